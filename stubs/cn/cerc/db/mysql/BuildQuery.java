// Stand-in for the framework's SELECT builder: select text, ANDed conditions and an order clause, opened as a MysqlQuery.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

import java.util.ArrayList;
import java.util.List;

public class BuildQuery {
    private final IHandle handle;
    private final List<String> select = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private String orderText = "";

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    /** field = value (field may be an expression such as "length(d.Code_)"). */
    public void byField(String field, Object value) {
        conditions.add(field + "=" + SqlWhere.literal(value));
    }

    /** A raw condition, parenthesised. */
    public void byParam(String condition) {
        conditions.add("(" + condition + ")");
    }

    /** (f1 like '%text%' or f2 like '%text%' ...). */
    public void byLink(String[] fields, String text) {
        List<String> parts = new ArrayList<>();
        String pattern = SqlWhere.literal("%" + (text == null ? "" : text.trim()) + "%");
        for (String f : fields)
            parts.add(f + " like " + pattern);
        conditions.add("(" + String.join(" or ", parts) + ")");
    }

    public void add(String text) {
        select.add(text);
    }

    public void add(String format, Object... args) {
        select.add(String.format(format, args));
    }

    public void setOrderText(String orderText) {
        this.orderText = orderText == null ? "" : orderText;
    }

    /** Runs select + where + order with write-back enabled (MysqlQuery.open()). */
    public MysqlQuery open() {
        MysqlQuery query = new MysqlQuery(handle);
        for (String s : select)
            query.add(s);
        if (!conditions.isEmpty())
            query.add("where " + String.join(" and ", conditions));
        if (!orderText.isEmpty())
            query.add(orderText);
        query.open();
        return query;
    }
}
