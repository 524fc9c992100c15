// Stand-in for the framework's paragraph element: <p attributes>text children</p>.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIP extends UIComponent {
    private String text;

    public UIP(UIComponent owner) {
        super(owner);
        setRootLabel("p");
    }

    /** Raw HTML written before the children. */
    public UIP setText(String text) {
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
    public UIP setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIP setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIP setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIP setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
