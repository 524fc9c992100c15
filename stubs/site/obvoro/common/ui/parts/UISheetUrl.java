// Stand-in for the platform's link sheet: a list of links in the toolbar.
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UrlRecord;

public class UISheetUrl extends UISheet {
    private final List<UrlRecord> urls = new ArrayList<>();

    public UISheetUrl(UIToolbar owner) {
        this(owner, "相关操作");
    }

    protected UISheetUrl(UIToolbar owner, String caption) {
        super(owner, caption);
    }

    /** A new link of this sheet; the caller fills name, site, parameters and target. */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    protected boolean isEmpty() {
        return urls.isEmpty() && super.isEmpty();
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        for (UrlRecord url : urls) {
            html.print("<p><a href=\"%s\"", HtmlText.escape(url.getLink()));
            if (url.getTarget() != null && !url.getTarget().isEmpty())
                html.print(" target=\"%s\"", HtmlText.escape(url.getTarget()));
            if (url.getOnclick() != null && !url.getOnclick().isEmpty())
                html.print(" onclick=\"%s\"", HtmlText.escape(url.getOnclick()));
            html.print(">%s</a></p>", HtmlText.escape(url.getName() == null ? url.getUrl() : url.getName()));
        }
        super.outputBody(html);
    }
}
