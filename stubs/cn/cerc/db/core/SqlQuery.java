// Stand-in for the framework's SQL query: a data set filled by a SELECT, optionally writing its records back to the table.
package cn.cerc.db.core;

import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * open(): the records stay attached to the first table named after "from": append()/edit() + setValue +
 * post() insert/update that table (by its primary key), delete() deletes the row. openReadonly() and
 * disableStorage() keep every change in memory. Read values: text as String, integers as Integer/Long,
 * decimals as Double, bit/boolean columns as Boolean, DATE/DATETIME/TIMESTAMP as Datetime, NULL as null.
 */
public class SqlQuery extends DataSet implements IHandle {
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+`?([\\w.]+)`?", Pattern.CASE_INSENSITIVE);
    private ISession session;
    private final SqlText sql = new SqlText(SqlServerType.Mysql);
    private boolean storage;
    private String table;

    public SqlQuery(IHandle handle) {
        this.session = handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public SqlText sql() {
        return sql;
    }

    /** Appends literal SQL text. */
    public SqlQuery add(String text) {
        sql.add(text);
        return this;
    }

    /** Appends String.format(format, args). */
    public SqlQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    /** WHERE builder bound to this query's text (no implicit corp condition). */
    public SqlWhere addWhere() {
        return sql.addWhere();
    }

    /** Row limit: -1 = none (default), 0 = structure only. */
    public void setMaximum(int maximum) {
        sql.setMaximum(maximum);
    }

    public SqlQuery open() {
        load(true);
        return this;
    }

    public SqlQuery openReadonly() {
        load(false);
        return this;
    }

    @Override
    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    private void load(boolean withStorage) {
        String command = sql.getCommand();
        records().clear();
        Connection conn = MysqlServer.getConnection(this);
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(command)) {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            for (int i = 1; i <= count; i++)
                fields().add(md.getColumnLabel(i));
            while (rs.next()) {
                DataRow row = newRecord();
                for (int i = 1; i <= count; i++)
                    row.setValue(md.getColumnLabel(i), readValue(rs, md, i));
                if (withStorage)
                    row.original = row.copyItems();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\nSQL: " + command, e);
        }
        this.storage = withStorage;
        Matcher m = FROM.matcher(sql.text());
        this.table = m.find() ? m.group(1) : null;
        onLoaded();
    }

    static Object readValue(ResultSet rs, ResultSetMetaData md, int i) throws SQLException {
        int type = md.getColumnType(i);
        switch (type) {
            case Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> {
                String text = rs.getString(i);
                if (text == null)
                    return null;
                return type == Types.DATE ? new FastDate(text) : new Datetime(text);
            }
            case Types.BIT, Types.BOOLEAN -> {
                if (md.getPrecision(i) > 1 && type == Types.BIT) {
                    long v = rs.getLong(i);
                    return rs.wasNull() ? null : v;
                }
                boolean b = rs.getBoolean(i);
                return rs.wasNull() ? null : b;
            }
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> {
                long v = rs.getLong(i);
                if (rs.wasNull())
                    return null;
                return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
            }
            case Types.DECIMAL, Types.NUMERIC -> {
                java.math.BigDecimal v = rs.getBigDecimal(i);
                if (v == null)
                    return null;
                if (v.scale() <= 0 && v.abs().compareTo(java.math.BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0)
                    return v.intValue();
                if (v.scale() <= 0 && v.abs().compareTo(java.math.BigDecimal.valueOf(Long.MAX_VALUE)) <= 0)
                    return v.longValue();
                return v.doubleValue();
            }
            case Types.DOUBLE, Types.FLOAT, Types.REAL -> {
                double v = rs.getDouble(i);
                return rs.wasNull() ? null : v;
            }
            default -> {
                return rs.getString(i);
            }
        }
    }

    /** Marks the current record for editing; post() writes the changes. */
    public void edit() {
        if (current() == null)
            throw new RuntimeException("no current record to edit");
    }

    /** Writes the current record to the table: INSERT for an appended record, else UPDATE of the changed fields. */
    public void post() {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("no current record to post");
        if (!storage)
            throw new RuntimeException("the query is read-only (openReadonly/disableStorage): post is not possible");
        if (table == null)
            throw new RuntimeException("no table found in the query text: " + sql.text());
        MysqlServer.TableInfo info = MysqlServer.getTable(this, table);
        if (row.original == null) {
            LinkedHashMap<String, Object> values = new LinkedHashMap<>(row.rawItems());
            Object id = MysqlServer.insert(this, table, values);
            if (id != null) {
                for (MysqlServer.Column c : info.columns.values()) {
                    if (c.autoIncrement) {
                        long v = ((Number) id).longValue();
                        row.setValue(c.name, v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v);
                    }
                }
            }
        } else {
            LinkedHashMap<String, Object> changed = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.rawItems().entrySet()) {
                if (info.column(e.getKey()) == null)
                    continue;
                Object old = row.original.get(e.getKey());
                if (!row.original.containsKey(e.getKey()) || !DataRow.toText(old).equals(DataRow.toText(e.getValue()))
                        || (old == null) != (e.getValue() == null))
                    changed.put(e.getKey(), e.getValue());
            }
            if (!changed.isEmpty())
                MysqlServer.update(this, table, changed, keyOf(info, row));
        }
        row.original = row.copyItems();
    }

    /** Removes the current record; with storage the row is deleted from the table too. */
    @Override
    public void delete() {
        DataRow row = current();
        if (storage && row != null && row.original != null) {
            if (table == null)
                throw new RuntimeException("no table found in the query text: " + sql.text());
            MysqlServer.delete(this, table, keyOf(MysqlServer.getTable(this, table), row));
        }
        super.delete();
    }

    private Map<String, Object> keyOf(MysqlServer.TableInfo info, DataRow row) {
        List<String> keys = new ArrayList<>(info.primaryKeys);
        if (keys.isEmpty())
            throw new RuntimeException("table " + table + " has no primary key: its rows cannot be written back");
        Map<String, Object> where = new HashMap<>();
        for (String k : keys) {
            String field = findField(row.original, k);
            if (field == null)
                throw new RuntimeException("the query does not read the key column " + k + " of " + table);
            where.put(k, row.original.get(field));
        }
        return where;
    }

    private static String findField(Map<String, Object> items, String column) {
        for (String f : items.keySet()) {
            if (f.equalsIgnoreCase(column))
                return f;
        }
        return null;
    }
}
