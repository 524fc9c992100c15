// Stand-in for the framework's Excel column: field code, caption, and the cell text of a record.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Text written into the cell of this column for a record. */
    public abstract String getText(DataRow record);
}
