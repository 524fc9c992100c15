// Stand-in for the framework's code/name picker: a hidden code input, a visible name input and a dialog button.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import javax.servlet.http.HttpServletRequest;

public class CodeNameField extends AbstractField {

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    /** The field of the shown name: field + "_name". */
    public String getNameField() {
        return getField() + "_name";
    }

    @Override
    protected String cellText(DataRow row) {
        String text = row.getString(getNameField());
        return HtmlText.escape(text.isEmpty() ? row.getString(getField()) : text);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", HtmlText.escape(getField()),
                HtmlText.escape(getField()), HtmlText.escape(row.getString(getField())));
        html.print("<input type=\"text\"");
        outputInputAttributes(html, getNameField(), row.getString(getNameField()));
        html.print("/>");
    }

    /** The dialog gets both ids: "field,field_name". */
    @Override
    protected String dialogTarget() {
        return getField() + "," + getNameField();
    }

    @Override
    public void readValue(HttpServletRequest request, DataRow row) {
        super.readValue(request, row);
        String name = request.getParameter(getNameField());
        if (name != null)
            row.setValue(getNameField(), name);
    }
}
