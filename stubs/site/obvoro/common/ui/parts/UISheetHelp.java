// Stand-in for the platform's help sheet: lines of raw HTML in the toolbar.
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;

public class UISheetHelp extends UISheet {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIToolbar owner) {
        super(owner, "操作提示");
    }

    /** A line of raw HTML. */
    public void addLine(String html) {
        lines.add(html);
    }

    /** A line of raw HTML built with String.format. */
    public void addLine(String format, Object... args) {
        lines.add(String.format(format, args));
    }

    @Override
    protected boolean isEmpty() {
        return lines.isEmpty() && super.isEmpty();
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        for (String line : lines)
            html.print("<p>%s</p>", line);
        super.outputBody(html);
    }
}
