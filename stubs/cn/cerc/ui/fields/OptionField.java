// Stand-in for the framework's option field: a select in forms, the option text in grids.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.LinkedHashMap;
import java.util.Map;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field, 0);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    /** Options keyed by ordinal (as text), labelled by constant name. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.put(String.valueOf(item.ordinal()), item.name());
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    @Override
    public OptionField setReadonly(boolean readonly) {
        super.setReadonly(readonly);
        return this;
    }

    @Override
    public OptionField setShowStar(boolean showStar) {
        super.setShowStar(showStar);
        return this;
    }

    @Override
    protected String cellText(DataRow row) {
        String value = row.getString(getField());
        return HtmlText.escape(items.getOrDefault(value, value));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        String value = row.getString(getField());
        html.print("<select id=\"%s\" name=\"%s\"", HtmlText.escape(getField()), HtmlText.escape(getField()));
        if (isReadonly())
            html.print(" disabled");
        html.print(">");
        for (Map.Entry<String, String> item : items.entrySet()) {
            html.print("<option value=\"%s\"%s>%s</option>", HtmlText.escape(item.getKey()),
                    item.getKey().equals(value) ? " selected" : "", HtmlText.escape(item.getValue()));
        }
        html.print("</select>");
    }
}
