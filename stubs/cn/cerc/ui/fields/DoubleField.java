// Stand-in for the framework's number field: a numeric input.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"number\" step=\"any\"");
        outputInputAttributes(html, getField(), row.getString(getField()));
        html.print("/>");
    }
}
