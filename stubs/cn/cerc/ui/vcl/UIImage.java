// Stand-in for the framework's image element: <img src attributes/>.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * Writes a self-closing img tag from its attributes, including src from setSrc, and no children.
 */
public class UIImage extends UIComponent {

    public UIImage(UIComponent owner) {
        super(owner);
        setRootLabel("img");
    }

    public UIImage setSrc(String src) {
        setCssProperty("src", src);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<img");
        outputAttributes(html);
        html.print("/>");
    }

    @Override
    public UIImage setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIImage setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIImage setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIImage setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
