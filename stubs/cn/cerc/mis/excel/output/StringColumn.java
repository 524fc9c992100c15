// Stand-in for the framework's text column of an Excel export.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class StringColumn extends Column {

    @Override
    public String getText(DataRow record) {
        return record.getString(getCode());
    }
}
