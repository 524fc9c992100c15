// Stand-in for the framework's submit button: posts name (= id) = data.
package cn.cerc.ui.fields;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends AbstractField {
    private String data;

    public ButtonField(UIComponent owner, String name, String id) {
        super(owner, name, id, 0);
        if (id != null)
            setId(id);
    }

    public ButtonField(UIComponent owner, String name, String id, String data) {
        this(owner, name, id);
        this.data = data;
    }

    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || isHidden())
            return;
        html.print("<button type=\"submit\" id=\"%s\" name=\"%s\"", HtmlText.escape(getId()),
                HtmlText.escape(getId()));
        if (data != null)
            html.print(" value=\"%s\"", HtmlText.escape(data));
        html.print(">%s</button>", getName() == null ? "" : getName());
    }
}
