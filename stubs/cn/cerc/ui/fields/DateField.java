// Stand-in for the framework's date field: a date input in forms, yyyy-MM-dd in grids.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    private static String datePart(String value) {
        return value.length() > 10 ? value.substring(0, 10) : value;
    }

    @Override
    protected String cellText(DataRow row) {
        return HtmlText.escape(datePart(row.getString(getField())));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"date\"");
        outputInputAttributes(html, getField(), datePart(row.getString(getField())));
        html.print("/>");
    }
}
