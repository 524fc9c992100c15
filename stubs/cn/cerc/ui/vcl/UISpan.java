// Stand-in for the framework's span element: <span attributes>text children</span>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UISpan extends UITextElement<UISpan> {

    public UISpan(UIComponent owner) {
        super(owner, "span");
    }

    public UISpan setOnclick(String onclick) {
        return setCssProperty("onclick", onclick);
    }
}
