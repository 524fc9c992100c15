// Stand-in for the framework's row-number column.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
        setAlign("center");
    }

    /** The 1-based number of the record in its data set. */
    @Override
    protected String cellText(DataRow row) {
        return row.dataSet() == null ? "" : String.valueOf(row.dataSet().recNo());
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print(cellText(row));
    }
}
