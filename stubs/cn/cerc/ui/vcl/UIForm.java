// Stand-in for the framework's form element: <form method=post ...> with hidden inputs, then the children.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a post form with optional action, enctype and role, then the other attributes, one hidden
 * input per addHidden name in insertion order (a repeated name keeps its last value), then the
 * children. The setters override only to return UIForm.
 */
public class UIForm extends UIComponent {
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private String action;
    private String enctype;
    private String role;

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    public String getAction() {
        return action;
    }

    /** Where the form posts; unset posts back to the current address. */
    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm setRole(String role) {
        this.role = role;
        return this;
    }

    public UIForm addHidden(String name, String value) {
        hiddens.put(name, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        getId(); // a form always carries its id (scripts submit it by id)
        html.print("<form method=\"post\"");
        if (action != null && !action.isEmpty())
            html.print(" action=\"%s\"", HtmlText.escape(action));
        if (enctype != null)
            html.print(" enctype=\"%s\"", HtmlText.escape(enctype));
        if (role != null)
            html.print(" role=\"%s\"", HtmlText.escape(role));
        outputAttributes(html);
        html.println(">");
        for (Map.Entry<String, String> item : hiddens.entrySet()) {
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", HtmlText.escape(item.getKey()),
                    HtmlText.escape(item.getKey()), HtmlText.escape(item.getValue()));
        }
        outputChildren(html);
        html.println("</form>");
    }

    @Override
    public UIForm setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIForm setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIForm setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UIForm setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
