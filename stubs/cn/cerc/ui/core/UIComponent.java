// Stand-in for the framework's visual component: a node of the page tree that renders itself, then its children.
package cn.cerc.ui.core;

import cn.cerc.mis.core.HtmlWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UIComponent {
    private static final AtomicInteger sequence = new AtomicInteger();
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> cssProperty = new LinkedHashMap<>();
    private String rootLabel;
    private String id;
    private String cssClass = "";
    private String cssStyle;
    private boolean visible = true;

    public UIComponent(UIComponent owner) {
        this.owner = owner;
        if (owner != null)
            owner.addComponent(this);
    }

    /** The HTML tag this component writes around its children; null writes the children only. */
    protected void setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
    }

    public UIComponent getOwner() {
        return owner;
    }

    /** Attaches this component to a (new) owner. */
    public UIComponent setOwner(UIComponent owner) {
        if (owner != null) {
            owner.addComponent(this);
        } else if (this.owner != null) {
            this.owner.components.remove(this);
            this.owner = null;
        }
        return this;
    }

    /** The nearest ancestor of the given class, or null. */
    public <T> T findOwner(Class<T> clazz) {
        UIComponent item = owner;
        while (item != null) {
            if (clazz.isInstance(item))
                return clazz.cast(item);
            item = item.owner;
        }
        return null;
    }

    /** Appends a child (taking it from its former owner) and returns it. */
    public UIComponent addComponent(UIComponent child) {
        if (child.owner != null && child.owner != this)
            child.owner.components.remove(child);
        child.owner = this;
        if (!components.contains(child))
            components.add(child);
        return child;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    /** True when the client is a phone; pages answer it, every other component asks its owner. */
    public boolean isPhone() {
        return owner != null && owner.isPhone();
    }

    public String getId() {
        if (id == null)
            id = getClass().getSimpleName().toLowerCase() + sequence.incrementAndGet();
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass == null ? "" : cssClass;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    public UIComponent setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    /** Sets an HTML attribute of the element (onclick, role, data-*, ...). */
    public UIComponent setCssProperty(String key, Object value) {
        cssProperty.put(key, value);
        return this;
    }

    public Object getCssProperty(String key) {
        return cssProperty.get(key);
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Writes the element (when it has a tag) and its children in order. */
    public void output(HtmlWriter html) {
        if (!visible)
            return;
        beginOutput(html);
        outputChildren(html);
        endOutput(html);
    }

    protected void beginOutput(HtmlWriter html) {
        if (rootLabel == null)
            return;
        html.print("<" + rootLabel);
        outputAttributes(html);
        html.print(">");
    }

    protected void endOutput(HtmlWriter html) {
        if (rootLabel != null)
            html.print("</" + rootLabel + ">");
    }

    protected void outputChildren(HtmlWriter html) {
        for (UIComponent child : new ArrayList<>(components))
            child.output(html);
    }

    /** Writes id, class, style and the other attributes, each preceded by a space. */
    protected void outputAttributes(HtmlWriter html) {
        if (id != null)
            html.print(" id=\"" + HtmlText.escape(id) + "\"");
        if (!cssClass.isBlank())
            html.print(" class=\"" + HtmlText.escape(cssClass.trim()) + "\"");
        if (cssStyle != null && !cssStyle.isBlank())
            html.print(" style=\"" + HtmlText.escape(cssStyle) + "\"");
        for (Map.Entry<String, Object> item : cssProperty.entrySet()) {
            if (item.getValue() == null)
                html.print(" " + item.getKey());
            else
                html.print(" " + item.getKey() + "=\"" + HtmlText.escape(item.getValue()) + "\"");
        }
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
