// Stand-in for the platform's toolbar sheet: a captioned box of the right-hand toolbar.
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class UISheet extends UIComponent {
    private String caption;

    protected UISheet(UIToolbar owner, String caption) {
        super(owner);
        this.caption = caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || isEmpty())
            return;
        html.print("<div class=\"uiSheet %s\">", getClass().getSimpleName());
        if (caption != null && !caption.isEmpty())
            html.print("<div class=\"sheetCaption\">%s</div>", HtmlText.escape(caption));
        html.print("<div class=\"sheetBody\">");
        outputBody(html);
        html.println("</div></div>");
    }

    /** An empty sheet is not written. */
    protected boolean isEmpty() {
        return getComponents().isEmpty();
    }

    /** The sheet's lines: by default its child components. */
    protected void outputBody(HtmlWriter html) {
        outputChildren(html);
    }
}
