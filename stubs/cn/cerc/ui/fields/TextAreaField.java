// Stand-in for the framework's multi-line text field.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<textarea");
        outputInputAttributes(html, getField(), null);
        html.print(">%s</textarea>", HtmlText.escape(row.getString(getField())));
    }
}
