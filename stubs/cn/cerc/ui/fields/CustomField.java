// Stand-in for the framework's custom column: no data field, content only from createText.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "_custom_", width);
    }

    /** Without createText the column stays blank. */
    @Override
    protected String cellText(DataRow row) {
        return "";
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print(cellText(row));
    }
}
