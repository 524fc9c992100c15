// Stand-in for the framework's paragraph element: <p attributes>text children</p>.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIP extends UITextElement<UIP> {

    public UIP(UIComponent owner) {
        super(owner, "p");
    }
}
