// Stand-in for the framework's input element: <input type id name value readonly/>; the name is the id.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

/**
 * Writes an input of the set type, its attributes, then a name equal to the id unless a name
 * attribute exists, plus a non-null value and readonly.
 */
public class UIInput extends UIComponent {
    private String inputType = "text";
    private String value;
    private boolean readonly;

    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInput setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        String id = getId();
        html.print("<input type=\"%s\"", HtmlText.escape(inputType));
        outputAttributes(html);
        if (getCssProperty("name") == null)
            html.print(" name=\"%s\"", HtmlText.escape(id));
        if (value != null)
            html.print(" value=\"%s\"", HtmlText.escape(value));
        if (readonly)
            html.print(" readonly");
        html.print("/>");
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIInput setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIInput setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIInput setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
