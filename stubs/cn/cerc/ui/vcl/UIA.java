// Stand-in for the framework's link element: <a href onclick attributes>text children</a>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIA extends UITextElement<UIA> {

    public UIA(UIComponent owner) {
        super(owner, "a");
    }

    public UIA setHref(String href) {
        return setCssProperty("href", href);
    }

    public UIA setOnclick(String onclick) {
        return setCssProperty("onclick", onclick);
    }
}
