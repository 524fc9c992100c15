// Stand-in for the framework's date-time field: "yyyy-MM-dd HH:mm:ss" text in forms and grids.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"text\" class=\"datetime\"");
        outputInputAttributes(html, getField(), row.getString(getField()));
        html.print("/>");
    }
}
