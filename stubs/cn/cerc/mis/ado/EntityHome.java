// Stand-in for the framework's entity loading and saving shared by EntityOne and EntityMany.
package cn.cerc.mis.ado;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.EntityMeta;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.HistoryTypeEnum;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the loaded rows (a plain DataSet, in memory) and their entities. Insert: onInsertPost, @Version = 1,
 * INSERT, the generated @Id read back. Update: onUpdatePost, @Version + 1, UPDATE of the changed columns where
 * @Id (or, without one, the key fields as loaded). Then the entity's history logger (if any) is called.
 */
final class EntityHome<T extends CustomEntity> {
    final IHandle handle;
    final Class<T> clazz;
    final EntityMeta meta;
    final DataSet dataSet = new DataSet();
    final List<T> entities = new ArrayList<>();

    EntityHome(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
        this.meta = EntityMeta.of(clazz);
        // an edited row of dataSet is saved on post(), as its entity would be
        dataSet.setStorage((before, row) -> {
            T entity = meta.newInstance(clazz);
            meta.readRow(row, entity);
            row.copyValues(before);
            update(dataSet.records().indexOf(row), entity);
        });
    }

    /** "select * from <table>" with the corp condition when the key has corpNo = true. */
    SqlWhere newWhere() {
        SqlText text = new SqlText(SqlServerType.Mysql);
        text.add("select * from " + meta.table());
        SqlWhere where = text.addWhere();
        if (meta.corpField() != null)
            where.eq(meta.corpField(), handle.getCorpNo());
        return where;
    }

    /** Where on the key values (the key fields after the corp column, in order; fewer values = leading fields). */
    SqlWhere keyWhere(String... values) {
        String[] keys = meta.valueKeyFields();
        if (values.length > keys.length)
            throw new IllegalArgumentException(String.format("%s: %d key values given, the key has %d",
                    clazz.getSimpleName(), values.length, keys.length));
        SqlWhere where = newWhere();
        for (int i = 0; i < values.length; i++)
            where.eq(keys[i], values[i]);
        return where;
    }

    void load(SqlText text) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(text.text());
        query.setMaximum(text.getMaximum());
        query.openReadonly();
        for (DataRow row : query.records())
            addLoaded(row);
        dataSet.first();
    }

    void addLoaded(DataRow source) {
        DataRow row = dataSet.append().current();
        row.copyValues(source);
        T entity = meta.newInstance(clazz);
        meta.readRow(row, entity);
        entity.home = this;
        entities.add(entity);
    }

    // ---- Redis entity cache ----

    /** "entity:<table>:<corp>:<field>=<value>,..." for key-value lookups of a key with cache = Redis, else null. */
    String cacheKey(String... values) {
        EntityKey key = meta.key();
        if (key == null || key.cache() != CacheLevelEnum.Redis)
            return null;
        String[] keys = meta.valueKeyFields();
        if (values.length != keys.length)
            return null;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < keys.length; i++)
            parts.add(keys[i] + "=" + values[i]);
        String corp = meta.corpField() != null ? handle.getCorpNo() : "";
        return "entity:" + meta.table() + ":" + corp + ":" + String.join(",", parts);
    }

    // ---- writes ----

    int indexOf(CustomEntity entity) {
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i) == entity)
                return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    void save(CustomEntity entity) {
        int index = indexOf(entity);
        if (index >= 0)
            update(index, (T) entity);
        else
            insert((T) entity);
    }

    T insert(T entity) {
        entity.onInsertPost(handle);
        Field version = meta.versionField();
        if (version != null)
            meta.set(entity, version.getName(), 1);
        Object id = MysqlServer.insert(handle, meta.table(), meta.values(entity));
        Field idField = meta.idField();
        if (id != null && idField != null && (meta.idGenerated() || meta.get(entity, idField.getName()) == null))
            meta.set(entity, idField.getName(), id);
        DataRow row = dataSet.append().current();
        meta.writeRow(entity, row);
        entity.home = this;
        entities.add(entity);
        log(entity, HistoryTypeEnum.INSERT, new DataRow());
        return entity;
    }

    /** Updates the row at index with the values of entity (which then takes that place). */
    void update(int index, T entity) {
        DataRow row = dataSet.records().get(index);
        DataRow before = new DataRow().copyValues(row);
        entity.onUpdatePost(handle);
        Field version = meta.versionField();
        if (version != null) {
            Object old = meta.get(entity, version.getName());
            meta.set(entity, version.getName(), old == null ? 1 : ((Number) old).intValue() + 1);
        }
        LinkedHashMap<String, Object> values = meta.values(entity);
        LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object old = before.getValue(e.getKey());
            boolean same = (old == null) == (e.getValue() == null)
                    && EntityMeta.text(old).equals(EntityMeta.text(e.getValue()));
            if (!same)
                changed.put(e.getKey(), e.getValue());
        }
        if (!changed.isEmpty())
            MysqlServer.update(handle, meta.table(), changed, rowKey(before));
        meta.writeRow(entity, row);
        entity.home = this;
        entities.set(index, entity);
        log(entity, HistoryTypeEnum.UPDATE, before);
    }

    private Map<String, Object> rowKey(DataRow before) {
        Map<String, Object> where = new LinkedHashMap<>();
        Field idField = meta.idField();
        if (idField != null && before.getValue(idField.getName()) != null) {
            where.put(idField.getName(), before.getValue(idField.getName()));
            return where;
        }
        EntityKey key = meta.key();
        if (key == null)
            throw new RuntimeException(clazz.getSimpleName() + " has neither @Id nor @EntityKey: it cannot be updated");
        for (String f : key.fields())
            where.put(f, before.getValue(f));
        return where;
    }

    private void log(T entity, HistoryTypeEnum type, DataRow before) {
        HistoryLoggerImpl logger = entity.getHistoryLogger();
        if (logger != null)
            logger.execute(handle, entity, type, before);
    }
}
