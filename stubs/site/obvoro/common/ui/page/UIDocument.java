// Stand-in for the platform's page document: the body area of a page holding its content container.
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDocument extends UIComponent {
    private final Content content;

    public UIDocument(UIComponent owner) {
        super(owner);
        this.content = new Content(this);
    }

    public UIComponent getContent() {
        return content;
    }

    @Override
    public void output(HtmlWriter html) {
        content.output(html);
    }

    private static class Content extends UIComponent {

        Content(UIComponent owner) {
            super(owner);
            setRootLabel("div");
            setId("content");
            setCssClass("content scrollArea");
        }
    }
}
