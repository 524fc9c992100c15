// Stand-in for the framework's yes/no field: a checkbox in forms (unchecked posts nothing), 是/否 in grids.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import javax.servlet.http.HttpServletRequest;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String cellText(DataRow row) {
        return row.getBoolean(getField()) ? "是" : "否";
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"", HtmlText.escape(getField()),
                HtmlText.escape(getField()));
        if (row.getBoolean(getField()))
            html.print(" checked");
        if (isReadonly())
            html.print(" onclick=\"return false;\"");
        html.print("/>");
    }

    /** A checked box posts its value; an absent parameter means unchecked. */
    @Override
    public void readValue(HttpServletRequest request, DataRow row) {
        String value = request.getParameter(getField());
        row.setValue(getField(), value != null && !"false".equals(value) && !"0".equals(value));
    }
}
