// Stand-in for the framework's data row: one record (or a head) of named, dynamically typed values.
package cn.cerc.db.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values: setValue stores an enum as its ORDINAL, a non-String CharSequence as its text, anything else as
 * given. Getters convert and never return null: absent or null values give "", 0, false, an empty Datetime.
 */
public class DataRow {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final LinkedHashMap<String, Object> items = new LinkedHashMap<>();
    private DataSet dataSet;
    /** Values as loaded from / last written to the table (storage-enabled queries); null for a new record. */
    Map<String, Object> original;

    public DataRow() {
    }

    DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Builds a row from name/value pairs: of("a", 1, "b", "x"). */
    public static DataRow of(Object... pairs) {
        if (pairs.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of needs name/value pairs");
        DataRow row = new DataRow();
        for (int i = 0; i < pairs.length; i += 2)
            row.setValue(String.valueOf(pairs[i]), pairs[i + 1]);
        return row;
    }

    /** The data set this record belongs to (null for a standalone row or a head). */
    public DataSet dataSet() {
        return dataSet;
    }

    void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataRow setValue(String field, Object value) {
        Object v = normalize(value);
        if (dataSet != null && !items.containsKey(field))
            dataSet.fields().add(field);
        items.put(field, v);
        return this;
    }

    static Object normalize(Object value) {
        if (value instanceof Enum<?> e)
            return e.ordinal();
        if (value instanceof CharSequence cs && !(value instanceof String))
            return cs.toString();
        if (value instanceof BigDecimal bd)
            return bd.doubleValue();
        return value;
    }

    /** Raw value (a computed field of the owning data set gives its text); null when absent. */
    public Object getValue(String field) {
        if (items.containsKey(field))
            return items.get(field);
        if (dataSet != null) {
            FieldMeta meta = dataSet.fields().get(field);
            if (meta != null && meta.getTextFunction() != null)
                return meta.getTextFunction().apply(new DataCell(this, field));
        }
        return null;
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    /** The field exists and its value is neither null nor "". */
    public boolean hasValue(String field) {
        Object v = getValue(field);
        return v != null && !"".equals(toText(v));
    }

    /** true when the field is absent or SQL NULL. */
    public boolean isNull(String field) {
        return getValue(field) == null;
    }

    public String getString(String field) {
        return toText(getValue(field));
    }

    public int getInt(String field) {
        return (int) toLong(getValue(field));
    }

    public long getLong(String field) {
        return toLong(getValue(field));
    }

    public double getDouble(String field) {
        return toDouble(getValue(field));
    }

    public boolean getBoolean(String field) {
        return toBoolean(getValue(field));
    }

    /** Parses the value; an absent/empty value gives an empty Datetime; a bad text throws IllegalArgumentException. */
    public Datetime getDatetime(String field) {
        Object v = getValue(field);
        if (v instanceof Datetime dt)
            return dt;
        return new Datetime(toText(v));
    }

    /** Parses the value as a date; a bad text throws IllegalArgumentException. */
    public FastDate getFastDate(String field) {
        Object v = getValue(field);
        if (v instanceof FastDate fd)
            return fd;
        return new FastDate(toText(v));
    }

    /** Stored ordinal (or constant name) back to the enum constant; null when absent or out of range. */
    public <E extends Enum<E>> E getEnum(String field, Class<E> clazz) {
        Object value = getValue(field);
        // like getInt, an absent or empty value gives ordinal 0
        if (value == null || toText(value).trim().isEmpty())
            return clazz.getEnumConstants()[0];
        return toEnum(value, clazz);
    }

    /** Copies every field of source into this row (same names are overwritten). */
    public DataRow copyValues(DataRow source) {
        for (Map.Entry<String, Object> e : source.items.entrySet())
            setValue(e.getKey(), e.getValue());
        return this;
    }

    /** The fields and values in order (read-only view). */
    public Map<String, Object> items() {
        return Collections.unmodifiableMap(items);
    }

    /** The field definitions of this row (its own fields, in order). */
    public FieldDefs fields() {
        FieldDefs defs = new FieldDefs();
        for (String name : items.keySet()) {
            FieldMeta meta = defs.add(name);
            if (dataSet != null && dataSet.fields().get(name) != null
                    && dataSet.fields().get(name).getTextFunction() != null)
                meta.onGetText(dataSet.fields().get(name).getTextFunction());
        }
        return defs;
    }

    public FieldDefs getFields() {
        return fields();
    }

    void clear() {
        items.clear();
    }

    /** Copies every mapped field of an entity (see EntityMeta) into this row. */
    public DataRow loadFromEntity(Object entity) {
        EntityMeta.of(entity.getClass()).writeRow(entity, this);
        return this;
    }

    /** A new instance of clazz filled from the same-named fields of this row. */
    public <T> T asEntity(Class<T> clazz) {
        EntityMeta meta = EntityMeta.of(clazz);
        T entity = meta.newInstance(clazz);
        meta.readRow(this, entity);
        return entity;
    }

    /** JSON object {"field": value, ...} of the stored fields (computed fields are not included); Datetime as its text. */
    public String json() {
        return GSON.toJson(toJson());
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        for (String name : items.keySet())
            obj.add(name, toJsonValue(items.get(name)));
        return obj;
    }

    /** Replaces the content with the fields of a json() text. */
    public DataRow setJson(String json) {
        items.clear();
        if (json != null && !json.isBlank())
            loadJson(JsonParser.parseString(json).getAsJsonObject());
        return this;
    }

    void loadJson(JsonObject obj) {
        for (Map.Entry<String, JsonElement> e : obj.entrySet())
            setValue(e.getKey(), fromJsonValue(e.getValue()));
    }

    @Override
    public String toString() {
        return json();
    }

    // ---- value conversions shared with DataSet, queries and entity mapping ----

    static JsonElement toJsonValue(Object v) {
        if (v == null)
            return JsonNull.INSTANCE;
        if (v instanceof Boolean b)
            return new JsonPrimitive(b);
        if (v instanceof Number n)
            return new JsonPrimitive(n);
        if (v instanceof Enum<?> e)
            return new JsonPrimitive(e.ordinal());
        return new JsonPrimitive(toText(v));
    }

    static Object fromJsonValue(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean())
                return p.getAsBoolean();
            if (p.isNumber()) {
                String s = p.getAsString();
                if (s.matches("-?\\d+")) {
                    long l = Long.parseLong(s);
                    if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                        return (int) l;
                    return l;
                }
                return p.getAsDouble();
            }
            return p.getAsString();
        }
        if (e instanceof JsonArray || e instanceof JsonObject)
            return e.toString();
        return e.toString();
    }

    static String toText(Object v) {
        if (v == null)
            return "";
        if (v instanceof String s)
            return s;
        if (v instanceof Double d) {
            if (!d.isInfinite() && !d.isNaN() && d == Math.rint(d) && Math.abs(d) < 1e15)
                return String.valueOf(d);
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Enum<?> e)
            return String.valueOf(e.ordinal());
        if (v instanceof byte[] b)
            return new String(b, java.nio.charset.StandardCharsets.UTF_8);
        return v.toString();
    }

    static long toLong(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Number n)
            return n.longValue();
        if (v instanceof Boolean b)
            return b ? 1 : 0;
        if (v instanceof Enum<?> e)
            return e.ordinal();
        String s = toText(v).trim();
        if (s.isEmpty())
            return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                if ("true".equalsIgnoreCase(s))
                    return 1;
                return 0;
            }
        }
    }

    static double toDouble(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Number n)
            return n.doubleValue();
        if (v instanceof Boolean b)
            return b ? 1 : 0;
        String s = toText(v).trim();
        if (s.isEmpty())
            return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean toBoolean(Object v) {
        if (v == null)
            return false;
        if (v instanceof Boolean b)
            return b;
        if (v instanceof Number n)
            return n.doubleValue() != 0;
        String s = toText(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    static <E extends Enum<E>> E toEnum(Object v, Class<E> clazz) {
        if (v == null)
            return null;
        if (clazz.isInstance(v))
            return clazz.cast(v);
        E[] constants = clazz.getEnumConstants();
        if (v instanceof Number n) {
            int i = n.intValue();
            return i >= 0 && i < constants.length ? constants[i] : null;
        }
        String s = toText(v).trim();
        if (s.isEmpty())
            return null;
        if (s.matches("-?\\d+")) {
            int i = Integer.parseInt(s);
            return i >= 0 && i < constants.length ? constants[i] : null;
        }
        for (E c : constants) {
            if (c.name().equals(s))
                return c;
        }
        return null;
    }

    /** Equality used by locate: numbers numerically, booleans as 1/0, anything else by its text. */
    static boolean sameValue(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null)
            return toText(a).equals(toText(b));
        boolean na = a instanceof Number || a instanceof Boolean;
        boolean nb = b instanceof Number || b instanceof Boolean;
        if (na || nb) {
            String ta = toText(a).trim();
            String tb = toText(b).trim();
            boolean numA = na || Utils.isNumeric(ta);
            boolean numB = nb || Utils.isNumeric(tb);
            if (numA && numB)
                return toDouble(a) == toDouble(b);
        }
        return toText(a).equals(toText(b));
    }

    /** Order used by setSort: numbers numerically, Datetime by time, anything else by text. */
    static int compareValues(Object a, Object b) {
        if (a == null && b == null)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        if (a instanceof Datetime da && b instanceof Datetime db)
            return da.compareTo(db);
        boolean numA = a instanceof Number || a instanceof Boolean || Utils.isNumeric(toText(a).trim());
        boolean numB = b instanceof Number || b instanceof Boolean || Utils.isNumeric(toText(b).trim());
        if (numA && numB)
            return Double.compare(toDouble(a), toDouble(b));
        return toText(a).compareTo(toText(b));
    }

    Map<String, Object> copyItems() {
        return new HashMap<>(items);
    }

    LinkedHashMap<String, Object> rawItems() {
        return items;
    }
}
