// Stand-in for the framework's div element: <div attributes>text children</div>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UITextElement<UIDiv> {

    /** A detached div; attach it later with addComponent. */
    public UIDiv() {
        this(null);
    }

    public UIDiv(UIComponent owner) {
        super(owner, "div");
    }
}
