// Stand-in for the framework's select element: <select name id> with one option per map entry, the selected key marked.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a select with its name, attributes and disabled when readonly, then one option per entry
 * of the last setOptions map, in that map's order, marking the key equal to setSelected.
 */
public class UISelect extends UIComponent {
    private final Map<String, String> options = new LinkedHashMap<>();
    private String name;
    private String selected;
    private boolean readonly;

    public UISelect(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    public UISelect setOptions(Map<String, String> options) {
        this.options.clear();
        this.options.putAll(options);
        return this;
    }

    public UISelect setName(String name) {
        this.name = name;
        return this;
    }

    public UISelect setSelected(String selected) {
        this.selected = selected;
        return this;
    }

    public UISelect setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<select");
        if (name != null)
            html.print(" name=\"%s\"", HtmlText.escape(name));
        outputAttributes(html);
        if (readonly)
            html.print(" disabled");
        html.print(">");
        for (Map.Entry<String, String> item : options.entrySet()) {
            html.print("<option value=\"%s\"%s>%s</option>", HtmlText.escape(item.getKey()),
                    item.getKey().equals(selected) ? " selected" : "", HtmlText.escape(item.getValue()));
        }
        html.print("</select>");
    }

    @Override
    public UISelect setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UISelect setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UISelect setCssStyle(String cssStyle) {
        super.setCssStyle(cssStyle);
        return this;
    }

    @Override
    public UISelect setCssProperty(String key, Object value) {
        super.setCssProperty(key, value);
        return this;
    }
}
