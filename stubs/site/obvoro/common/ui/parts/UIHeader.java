// Stand-in for the platform's page header: the page title, the link to the menu and the left menu (back) links.
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class UIHeader extends UIComponent {
    private final List<String[]> leftMenus = new ArrayList<>();
    private String pageTitle;

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    /** A link to a page the user came from, shown before the title. */
    public void addLeftMenu(String url, String caption) {
        leftMenus.add(new String[] { url, caption });
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /** Writes the header with the given title (the page supplies a default when none was set), led by the menu at home. */
    public void outputHeader(HtmlWriter html, String title, String home) {
        html.print("<header class=\"uiHeader\">");
        html.print("<nav class=\"leftMenu\">");
        html.print("<a href=\"%s\">首页</a> ", HtmlText.escape(home));
        for (String[] menu : leftMenus)
            html.print("<a href=\"%s\">%s</a> ", HtmlText.escape(menu[0]), HtmlText.escape(menu[1]));
        html.print("</nav>");
        html.print("<span class=\"pageTitle\">%s</span>", HtmlText.escape(title));
        html.println("</header>");
    }
}
