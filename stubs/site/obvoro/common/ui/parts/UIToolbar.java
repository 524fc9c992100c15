// Stand-in for the platform's right-hand toolbar: the box that holds the page's sheets (help, links, statistics).
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIToolbar extends UIComponent {
    private UISheetHelp sheetHelp;

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    /** The toolbar's own help sheet, created on first use. */
    public UISheetHelp getSheetHelp() {
        if (sheetHelp == null)
            sheetHelp = new UISheetHelp(this);
        return sheetHelp;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || getComponents().isEmpty())
            return;
        html.print("<aside id=\"toolbar\" class=\"uiToolbar\">");
        outputChildren(html);
        html.println("</aside>");
    }
}
