// Stand-in for the framework's WHERE builder: conditions joined by AND, nested groups with AND(), or() for the conditions after it.
package cn.cerc.db.core;

import cn.cerc.mis.ado.CustomEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Values are written as SQL literals: text quoted and escaped, numbers as they are, booleans as 1/0, enums as
 * their ordinal, Datetime as 'yyyy-MM-dd HH:mm:ss'. build() writes " where ..." (" where 1=1" when no condition
 * was added, so text added after it can start with "and") into the owning SqlText and returns that SqlText.
 */
public class SqlWhere {
    public enum LinkOptionEnum {
        /** like '%value%' */
        All;
    }

    private final SqlText owner;
    private final SqlWhere parent;
    private final List<Object> items = new ArrayList<>();
    private final List<Boolean> orLinks = new ArrayList<>();
    private boolean nextOr;
    private boolean built;

    public SqlWhere(SqlText owner) {
        this.owner = owner;
        this.parent = null;
    }

    private SqlWhere(SqlWhere parent) {
        this.owner = parent.owner;
        this.parent = parent;
    }

    /** A where on the entity's table: "select * from <table> where <corp column>='<handle corp>'" (corp only when the key has corpNo = true). */
    public static SqlWhere create(IHandle handle, Class<? extends CustomEntity> clazz) {
        EntityMeta meta = EntityMeta.of(clazz);
        SqlText text = new SqlText(SqlServerType.Mysql);
        text.add("select * from " + meta.table());
        SqlWhere where = text.addWhere();
        if (meta.corpField() != null)
            where.eq(meta.corpField(), handle.getCorpNo());
        return where;
    }

    private SqlWhere addItem(Object item) {
        items.add(item);
        orLinks.add(nextOr);
        return this;
    }

    public SqlWhere eq(String field, Object value) {
        if (value == null)
            return addItem(field + " is null");
        return addItem(field + "=" + literal(value));
    }

    public SqlWhere neq(String field, Object value) {
        if (value == null)
            return addItem(field + " is not null");
        return addItem(field + "<>" + literal(value));
    }

    public SqlWhere lt(String field, Object value) {
        return addItem(field + "<" + literal(value));
    }

    public SqlWhere between(String field, Object from, Object to) {
        return addItem(field + " between " + literal(from) + " and " + literal(to));
    }

    /** isNull = true: "field is null"; false: "field is not null". */
    public SqlWhere isNull(String field, boolean isNull) {
        return addItem(field + (isNull ? " is null" : " is not null"));
    }

    /** field in (...); an empty collection gives a condition that is never true. */
    public SqlWhere in(String field, Collection<?> values) {
        if (values == null || values.isEmpty())
            return addItem("1=0");
        List<String> list = new ArrayList<>();
        for (Object v : values)
            list.add(literal(v));
        return addItem(field + " in (" + String.join(",", list) + ")");
    }

    /** field in (...) from a comma-separated text ("0,1,2"). */
    public SqlWhere in(String field, String commaList) {
        List<String> list = new ArrayList<>();
        if (commaList != null) {
            for (String s : commaList.split(",")) {
                if (!s.trim().isEmpty())
                    list.add(s.trim());
            }
        }
        return in(field, list);
    }

    /** like 'value%' (prefix match). */
    public SqlWhere like(String field, String value) {
        return addItem(field + " like " + quote(escapeLike(value) + "%"));
    }

    /** LinkOptionEnum.All: like '%value%'. */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        return addItem(field + " like " + quote("%" + escapeLike(value) + "%"));
    }

    /** The conditions added to this group after this call are joined with OR instead of AND. */
    public SqlWhere or() {
        nextOr = true;
        return this;
    }

    /** Opens a parenthesised group ANDed to this one (OR when or() came just before) and returns it. */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(this);
        addItem(child);
        return child;
    }

    /** Number of conditions (and groups) added to this group. */
    public int size() {
        return items.size();
    }

    private SqlWhere root() {
        SqlWhere w = this;
        while (w.parent != null)
            w = w.parent;
        return w;
    }

    /** The conditions as SQL text (no leading "where"); "" when there are none. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String part;
            if (item instanceof SqlWhere child) {
                String inner = child.text();
                if (inner.isEmpty())
                    continue;
                part = "(" + inner + ")";
            } else {
                part = (String) item;
            }
            if (sb.length() > 0)
                sb.append(orLinks.get(i) ? " or " : " and ");
            sb.append(part);
        }
        return sb.toString();
    }

    /** Writes " where ..." into the owning SqlText and returns it. */
    public SqlText build() {
        SqlWhere root = root();
        if (!root.built) {
            String text = root.text();
            root.owner.add("where " + (text.isEmpty() ? "1=1" : text));
            root.built = true;
        }
        return root.owner;
    }

    @Override
    public String toString() {
        return root().text();
    }

    static String escapeLike(String value) {
        return value == null ? "" : value;
    }

    static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** The SQL literal of a value. */
    public static String literal(Object value) {
        Object v = DataRow.normalize(value);
        if (v == null)
            return "null";
        if (v instanceof Boolean b)
            return b ? "1" : "0";
        if (v instanceof Number)
            return DataRow.toText(v);
        return quote(DataRow.toText(v));
    }
}
