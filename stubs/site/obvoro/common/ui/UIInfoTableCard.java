// Stand-in for the platform's info card: a title, an image, name/value lines and a link.
package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIInfoTableCard extends UIComponent {
    private final List<Line> lines = new ArrayList<>();
    private final UrlRecord url = new UrlRecord();
    private String title = "";
    private String image;
    private boolean preview;

    public UIInfoTableCard(UIComponent owner) {
        super(owner);
    }

    /** The card's title; raw HTML. */
    public UIInfoTableCard setTitle(String title) {
        this.title = title;
        return this;
    }

    public UIInfoTableCard setImage(String image) {
        this.image = image;
        return this;
    }

    /** A previewed image carries the "preview" class that the page's viewer picks up. */
    public UIInfoTableCard setPreview(boolean preview) {
        this.preview = preview;
        return this;
    }

    public UIInfoTableCard addLine(String name, String value) {
        return addLine(name, value, true);
    }

    /** A line; main = false shows it as a secondary line. */
    public UIInfoTableCard addLine(String name, String value, boolean main) {
        lines.add(new Line(name, value, main));
        return this;
    }

    /** The card's link (caption = its name). */
    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div class=\"tableCard\">");
        html.print("<div class=\"cardTitle\"><span>%s</span>", title);
        String link = url.getLink();
        if (!link.isEmpty()) {
            html.print("<a class=\"cardLink\" href=\"%s\"", HtmlText.escape(link));
            if (url.getTarget() != null && !url.getTarget().isEmpty())
                html.print(" target=\"%s\"", HtmlText.escape(url.getTarget()));
            html.print(">%s</a>", HtmlText.escape(url.getName() == null ? "" : url.getName()));
        }
        html.print("</div>");
        html.print("<div class=\"cardBody\">");
        if (image != null && !image.isEmpty()) {
            html.print("<div class=\"cardImage\"><img src=\"%s\" data-original=\"%s\"%s/></div>", HtmlText.escape(image),
                    HtmlText.escape(image), preview ? " class=\"preview\"" : "");
        }
        html.print("<ul class=\"cardLines\">");
        for (Line line : lines) {
            html.print("<li%s><span class=\"lineName\">%s：</span><span class=\"lineValue\">%s</span></li>",
                    line.main ? "" : " class=\"secondary\"", HtmlText.escape(line.name), HtmlText.escape(line.value));
        }
        html.print("</ul>");
        outputChildren(html);
        html.println("</div></div>");
    }

    private record Line(String name, String value, boolean main) {
    }
}
