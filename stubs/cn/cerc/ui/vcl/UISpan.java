// Stand-in for the framework's span element: <span attributes>text children</span>.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text;

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public UISpan setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    /** Raw HTML written before the children. */
    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        beginOutput(html);
        if (text != null)
            html.print(text);
        outputChildren(html);
        endOutput(html);
    }

    @Override
    public UISpan setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UISpan setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UISpan setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UISpan setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
