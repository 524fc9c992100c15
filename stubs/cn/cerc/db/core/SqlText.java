// Stand-in for the framework's SQL text builder (text plus a row limit).
package cn.cerc.db.core;

public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private int maximum = -1;

    public SqlText(SqlServerType type) {
    }

    /** Appends literal text (a new line is started between pieces). */
    public SqlText add(String sql) {
        if (text.length() > 0)
            text.append("\n");
        text.append(sql);
        return this;
    }

    /** Appends String.format(format, args); Datetime arguments give their "yyyy-MM-dd HH:mm:ss" text. */
    public SqlText add(String format, Object... args) {
        return add(String.format(format, args));
    }

    /** A WHERE builder whose build() writes " where ..." into this text and returns it. */
    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    /** Row limit when the text is run: -1 = none (default), 0 = no rows (structure only). */
    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public int getMaximum() {
        return maximum;
    }

    public String text() {
        return text.toString();
    }

    /** The text with " limit n" added when a maximum is set. */
    public String getCommand() {
        return maximum >= 0 ? text + "\nlimit " + maximum : text.toString();
    }

    void clear() {
        text.setLength(0);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
