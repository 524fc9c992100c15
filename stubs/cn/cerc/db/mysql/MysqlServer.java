// Stand-in for the framework's MySQL server access: one JDBC connection per session, table metadata, row writes.
package cn.cerc.db.mysql;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Session;
import cn.cerc.db.redis.JedisFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * The connection of a session is opened on first use (jdbc:mariadb://db.host:db.port/db.name, autocommit on)
 * and kept under Session.CONNECTION; Session.close() closes it. Every write made here drops the Redis entity
 * cache of the table (keys "entity:<table>:*").
 */
public class MysqlServer {
    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<>();

    public static String getUrl() {
        return String.format("jdbc:mariadb://%s:%s/%s", ServerConfig.getProperty("db.host", "127.0.0.1"),
                ServerConfig.getProperty("db.port", "3306"), ServerConfig.getProperty("db.name", "npl"));
    }

    /** A new connection of its own (autocommit on); the caller closes it. */
    public static Connection openConnection() {
        try {
            return DriverManager.getConnection(getUrl(), ServerConfig.getProperty("db.user", "root"),
                    ServerConfig.getProperty("db.password", ""));
        } catch (SQLException e) {
            throw new RuntimeException("cannot connect to " + getUrl() + ": " + e.getMessage(), e);
        }
    }

    /** The session's connection, opened on first use. */
    public static Connection getConnection(ISession session) {
        if (session == null)
            throw new RuntimeException("no session: the handle has no database connection");
        Object value = session.getProperty(Session.CONNECTION);
        try {
            if (value instanceof Connection conn && !conn.isClosed())
                return conn;
        } catch (SQLException e) {
            // a broken connection is replaced below
        }
        Connection conn = openConnection();
        session.setProperty(Session.CONNECTION, conn);
        return conn;
    }

    public static Connection getConnection(IHandle handle) {
        return getConnection(handle.getSession());
    }

    /** true while a Transaction is open on the handle's connection. */
    public static boolean inTransaction(IHandle handle) {
        try {
            return !getConnection(handle).getAutoCommit();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs one statement (no result). */
    public static int execute(IHandle handle, String sql) {
        try (Statement st = getConnection(handle).createStatement()) {
            return st.executeUpdate(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    // ---- table metadata ----

    public static final class Column {
        public final String name;
        public final int sqlType;
        public final String typeName;
        public final boolean nullable;
        public final boolean autoIncrement;

        Column(String name, int sqlType, String typeName, boolean nullable, boolean autoIncrement) {
            this.name = name;
            this.sqlType = sqlType;
            this.typeName = typeName.toLowerCase(Locale.ROOT);
            this.nullable = nullable;
            this.autoIncrement = autoIncrement;
        }

        boolean isNumeric() {
            return switch (sqlType) {
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
                        Types.DOUBLE, Types.FLOAT, Types.REAL -> true;
                default -> false;
            };
        }

        boolean isBit() {
            return sqlType == Types.BIT || sqlType == Types.BOOLEAN;
        }

        boolean isDate() {
            return sqlType == Types.DATE || sqlType == Types.TIMESTAMP || sqlType == Types.TIME
                    || typeName.startsWith("datetime") || typeName.startsWith("timestamp") || typeName.equals("date");
        }
    }

    public static final class TableInfo {
        public final String name;
        /** Columns by name (case-insensitive). */
        public final TreeMap<String, Column> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final List<String> primaryKeys = new ArrayList<>();

        TableInfo(String name) {
            this.name = name;
        }

        public Column column(String name) {
            return columns.get(name);
        }
    }

    public static TableInfo getTable(IHandle handle, String table) {
        Connection conn = getConnection(handle);
        try {
            String catalog = conn.getCatalog();
            String cacheKey = catalog + "." + table.toLowerCase(Locale.ROOT);
            TableInfo info = TABLES.get(cacheKey);
            if (info != null)
                return info;
            info = new TableInfo(table);
            DatabaseMetaData md = conn.getMetaData();
            try (ResultSet rs = md.getColumns(catalog, null, table, null)) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME");
                    info.columns.put(name, new Column(name, rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
                            rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
                            "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"))));
                }
            }
            if (info.columns.isEmpty())
                throw new RuntimeException("table not found: " + table);
            try (ResultSet rs = md.getPrimaryKeys(catalog, null, table)) {
                TreeMap<Integer, String> keys = new TreeMap<>();
                while (rs.next())
                    keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                info.primaryKeys.addAll(keys.values());
            }
            TABLES.put(cacheKey, info);
            return info;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // ---- writes ----

    /**
     * Inserts the values that are columns of the table (null values and an empty auto-increment column are
     * left to the table's defaults). Returns the generated auto-increment value, or null.
     */
    public static Object insert(IHandle handle, String table, Map<String, Object> values) {
        TableInfo info = getTable(handle, table);
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        List<Column> cols = new ArrayList<>();
        String autoColumn = null;
        for (Column c : info.columns.values()) {
            if (c.autoIncrement)
                autoColumn = c.name;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Column c = info.column(e.getKey());
            if (c == null || e.getValue() == null)
                continue;
            Object v = e.getValue();
            if (c.autoIncrement && (isBlank(v) || (v instanceof Number n && n.longValue() == 0)))
                continue;
            if (isBlank(v) && (c.isDate() || c.isNumeric() || c.isBit()))
                continue;
            names.add("`" + c.name + "`");
            params.add(v);
            cols.add(c);
        }
        String sql = String.format("insert into %s (%s) values (%s)", table, String.join(",", names),
                String.join(",", java.util.Collections.nCopies(names.size(), "?")));
        Connection conn = getConnection(handle);
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.size(); i++)
                bind(ps, i + 1, cols.get(i), params.get(i));
            ps.executeUpdate();
            Object generated = null;
            if (autoColumn != null) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next())
                        generated = rs.getLong(1);
                }
            }
            written(handle, table);
            return generated;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    /** Updates the given column values of the rows matching every where value. Returns the count of rows changed. */
    public static int update(IHandle handle, String table, Map<String, Object> values, Map<String, Object> where) {
        TableInfo info = getTable(handle, table);
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        List<Column> cols = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Column c = info.column(e.getKey());
            if (c == null)
                continue;
            Object v = e.getValue();
            if ((v == null || isBlank(v)) && !c.nullable) {
                // a NOT NULL column gets its empty value instead of NULL (dates keep their value)
                if (c.isDate())
                    continue;
                v = c.isNumeric() || c.isBit() ? (Object) 0 : "";
            }
            sets.add("`" + c.name + "`=?");
            params.add(v);
            cols.add(c);
        }
        if (sets.isEmpty())
            return 0;
        StringBuilder sql = new StringBuilder("update " + table + " set " + String.join(",", sets));
        appendWhere(info, where, sql, params, cols);
        Connection conn = getConnection(handle);
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++)
                bind(ps, i + 1, cols.get(i), params.get(i));
            int count = ps.executeUpdate();
            written(handle, table);
            return count;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    /** Deletes the rows matching every where value. */
    public static int delete(IHandle handle, String table, Map<String, Object> where) {
        TableInfo info = getTable(handle, table);
        List<Object> params = new ArrayList<>();
        List<Column> cols = new ArrayList<>();
        StringBuilder sql = new StringBuilder("delete from " + table);
        appendWhere(info, where, sql, params, cols);
        Connection conn = getConnection(handle);
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++)
                bind(ps, i + 1, cols.get(i), params.get(i));
            int count = ps.executeUpdate();
            written(handle, table);
            return count;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    private static void appendWhere(TableInfo info, Map<String, Object> where, StringBuilder sql, List<Object> params,
            List<Column> cols) {
        if (where.isEmpty())
            throw new RuntimeException("refusing to write every row of " + info.name + ": no key values");
        List<String> conds = new ArrayList<>();
        for (Map.Entry<String, Object> e : where.entrySet()) {
            Column c = info.column(e.getKey());
            if (c == null)
                throw new RuntimeException("column not found: " + info.name + "." + e.getKey());
            if (e.getValue() == null) {
                conds.add("`" + c.name + "` is null");
            } else {
                conds.add("`" + c.name + "`=?");
                params.add(e.getValue());
                cols.add(c);
            }
        }
        sql.append(" where ").append(String.join(" and ", conds));
    }

    private static boolean isBlank(Object v) {
        return v instanceof String s && s.trim().isEmpty() || v instanceof Datetime dt && dt.isEmpty();
    }

    /** Binds a value by the column's type: enums as ordinals, booleans as 1/0, Datetime as its text. */
    static void bind(PreparedStatement ps, int index, Column c, Object value) throws SQLException {
        Object v = value instanceof Enum<?> e ? e.ordinal() : value;
        if (v == null || (v instanceof Datetime dt && dt.isEmpty())) {
            ps.setNull(index, c.sqlType);
            return;
        }
        if (c.isBit()) {
            boolean b = v instanceof Boolean bool ? bool
                    : v instanceof Number n ? n.doubleValue() != 0
                    : "true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim());
            ps.setBoolean(index, b);
            return;
        }
        if (v instanceof Boolean b) {
            if (c.isNumeric())
                ps.setInt(index, b ? 1 : 0);
            else
                ps.setString(index, b ? "1" : "0");
            return;
        }
        if (v instanceof Integer i) {
            ps.setInt(index, i);
            return;
        }
        if (v instanceof Long l) {
            ps.setLong(index, l);
            return;
        }
        if (v instanceof Double d) {
            ps.setDouble(index, d);
            return;
        }
        if (v instanceof Number n) {
            ps.setObject(index, n);
            return;
        }
        ps.setString(index, v.toString());
    }

    private static final String CHANGED_TABLES = "changedTables";

    /** Drops the table's entity cache now, and again when the open transaction ends (see Transaction). */
    @SuppressWarnings("unchecked")
    static void written(IHandle handle, String table) {
        tableChanged(table);
        if (inTransaction(handle)) {
            ISession session = handle.getSession();
            Set<String> tables = (Set<String>) session.getProperty(CHANGED_TABLES);
            if (tables == null) {
                tables = new HashSet<>();
                session.setProperty(CHANGED_TABLES, tables);
            }
            tables.add(table);
        }
    }

    /** Called by the outermost Transaction when it ends: drops the caches of the tables written in it. */
    @SuppressWarnings("unchecked")
    static void transactionEnded(IHandle handle) {
        ISession session = handle.getSession();
        Set<String> tables = (Set<String>) session.getProperty(CHANGED_TABLES);
        session.setProperty(CHANGED_TABLES, null);
        if (tables != null) {
            for (String table : tables)
                tableChanged(table);
        }
    }

    /** Drops the Redis entity cache of a table (keys "entity:<table>:*"). */
    public static void tableChanged(String table) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            String cursor = ScanParams.SCAN_POINTER_START;
            ScanParams params = new ScanParams().match("entity:" + table + ":*").count(500);
            do {
                ScanResult<String> result = jedis.scan(cursor, params);
                if (!result.getResult().isEmpty())
                    jedis.del(result.getResult().toArray(new String[0]));
                cursor = result.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
        }
    }
}
