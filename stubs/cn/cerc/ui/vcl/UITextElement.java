// Stand-in for the framework's plain text elements (div, p, span, a): <tag attributes>text children</tag>.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** T is the element class itself, so the fluent setters keep its type. */
public abstract class UITextElement<T extends UITextElement<T>> extends UIComponent {
    private String text;

    protected UITextElement(UIComponent owner, String tag) {
        super(owner);
        setRootLabel(tag);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** Raw HTML written before the children. */
    public T setText(String text) {
        this.text = text;
        return self();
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
    public T setId(String id) {
        super.setId(id);
        return self();
    }

    @Override
    public T setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return self();
    }

    @Override
    public T setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return self();
    }

    @Override
    public T setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return self();
    }
}
