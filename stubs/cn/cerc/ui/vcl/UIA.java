// Stand-in for the framework's link element: <a href onclick attributes>text children</a>.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIA extends UIComponent {
    private String text;

    public UIA(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIA setHref(String href) {
        setCssProperty("href", href);
        return this;
    }

    public UIA setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    /** Raw HTML written before the children. */
    public UIA setText(String text) {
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
    public UIA setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIA setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIA setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIA setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
