// Stand-in for the framework's entity mapping: table, key and column fields of an entity class, read by field reflection.
package cn.cerc.db.core;

import cn.cerc.mis.ado.CustomEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Rules: the table is @Table(name) of the class or of its nearest superclass that has one; the key is the
 * @EntityKey of the class or of its nearest superclass that has one; the columns are the non-static,
 * non-transient fields declared in the class chain below CustomEntity (below Object for other classes),
 * superclass fields first, and the Java field name is the column name. Enums are stored as ordinals.
 */
public final class EntityMeta {
    private static final Map<Class<?>, EntityMeta> CACHE = new ConcurrentHashMap<>();
    private final Class<?> clazz;
    private final String table;
    private final EntityKey key;
    private final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
    private Field idField;
    private boolean idGenerated;
    private Field versionField;

    private EntityMeta(Class<?> clazz) {
        this.clazz = clazz;
        String tableName = null;
        EntityKey entityKey = null;
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class && c != CustomEntity.class; c = c.getSuperclass()) {
            chain.add(c);
            if (tableName == null && c.getAnnotation(Table.class) != null)
                tableName = c.getAnnotation(Table.class).name();
            if (entityKey == null && c.getAnnotation(EntityKey.class) != null)
                entityKey = c.getAnnotation(EntityKey.class);
        }
        this.table = tableName;
        this.key = entityKey;
        Collections.reverse(chain);
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.getAnnotation(Transient.class) != null)
                    continue;
                f.setAccessible(true);
                fields.put(f.getName(), f);
                if (f.getAnnotation(Id.class) != null) {
                    idField = f;
                    idGenerated = f.getAnnotation(GeneratedValue.class) != null;
                }
                if (f.getAnnotation(Version.class) != null)
                    versionField = f;
            }
        }
    }

    public static EntityMeta of(Class<?> clazz) {
        return CACHE.computeIfAbsent(clazz, EntityMeta::new);
    }

    /** Table name; throws when neither the class nor a superclass has @Table. */
    public String table() {
        if (table == null || table.isEmpty())
            throw new RuntimeException(clazz.getName() + " has no @Table");
        return table;
    }

    public EntityKey key() {
        return key;
    }

    /**
     * The corp column when the key has corpNo = true, else null: the first key field when it is the corp column
     * (corp_no_ / CorpNo_), otherwise the entity's corp_no_ / CorpNo_ field.
     */
    public String corpField() {
        if (key == null || !key.corpNo())
            return null;
        if (key.fields().length > 0 && isCorpName(key.fields()[0]))
            return key.fields()[0];
        for (String name : fields.keySet()) {
            if (isCorpName(name))
                return name;
        }
        return null;
    }

    private static boolean isCorpName(String name) {
        return name.replace("_", "").equalsIgnoreCase("corpno");
    }

    /** Key fields a caller gives values for: the key fields without the corp column. */
    public String[] valueKeyFields() {
        if (key == null)
            return new String[0];
        String corp = corpField();
        List<String> rest = new ArrayList<>();
        for (String f : key.fields()) {
            if (!f.equals(corp))
                rest.add(f);
        }
        return rest.toArray(new String[0]);
    }

    public Map<String, Field> fields() {
        return fields;
    }

    public Field idField() {
        return idField;
    }

    public boolean idGenerated() {
        return idGenerated;
    }

    public Field versionField() {
        return versionField;
    }

    public <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    public Object get(Object entity, String name) {
        try {
            return fields.get(name).get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void set(Object entity, String name, Object rowValue) {
        Field f = fields.get(name);
        Object v = convert(rowValue, f.getType());
        if (v == null && f.getType().isPrimitive())
            return;
        try {
            f.set(entity, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Row -> entity: every mapped field that the row holds. */
    public void readRow(DataRow row, Object entity) {
        for (String name : fields.keySet()) {
            if (row.exists(name))
                set(entity, name, row.getValue(name));
        }
    }

    /** Entity -> row: every mapped field (enums as ordinals, nulls kept). */
    public void writeRow(Object entity, DataRow row) {
        for (String name : fields.keySet())
            row.setValue(name, get(entity, name));
    }

    /** Entity -> ordered column map (enums as ordinals). */
    public LinkedHashMap<String, Object> values(Object entity) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (String name : fields.keySet())
            map.put(name, DataRow.normalize(get(entity, name)));
        return map;
    }

    /** A value as text, the way DataRow.getString gives it. */
    public static String text(Object value) {
        return DataRow.toText(DataRow.normalize(value));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object convert(Object v, Class<?> type) {
        if (v == null)
            return null;
        if (type == String.class)
            return DataRow.toText(v);
        if (type == Integer.class || type == int.class) {
            if (isBlank(v))
                return null;
            return (int) DataRow.toLong(v);
        }
        if (type == Long.class || type == long.class) {
            if (isBlank(v))
                return null;
            return DataRow.toLong(v);
        }
        if (type == Double.class || type == double.class) {
            if (isBlank(v))
                return null;
            return DataRow.toDouble(v);
        }
        if (type == Float.class || type == float.class) {
            if (isBlank(v))
                return null;
            return (float) DataRow.toDouble(v);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (isBlank(v))
                return null;
            return DataRow.toBoolean(v);
        }
        if (type == FastDate.class) {
            if (v instanceof FastDate)
                return v;
            return isBlank(v) ? null : new FastDate(DataRow.toText(v));
        }
        if (type == Datetime.class) {
            if (v instanceof Datetime)
                return v;
            return isBlank(v) ? null : new Datetime(DataRow.toText(v));
        }
        if (type.isEnum())
            return DataRow.toEnum(v, (Class<Enum>) type);
        if (type.isInstance(v))
            return v;
        return null;
    }

    private static boolean isBlank(Object v) {
        return v instanceof String s && s.trim().isEmpty()
                || v instanceof Datetime dt && dt.isEmpty();
    }
}
