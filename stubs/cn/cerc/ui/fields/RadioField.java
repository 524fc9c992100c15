// Stand-in for the framework's radio field: the constant name of the stored ordinal in grids, radio buttons in forms.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** Adds one choice per constant; the stored value is the ordinal. */
    public RadioField add(Enum<?>[] values) {
        for (Enum<?> item : values)
            items.add(item.name());
        return this;
    }

    private String label(String value) {
        try {
            int index = Integer.parseInt(value.trim());
            if (index >= 0 && index < items.size())
                return items.get(index);
        } catch (NumberFormatException e) {
            // not an ordinal: shown as stored
        }
        return value;
    }

    @Override
    protected String cellText(DataRow row) {
        return HtmlText.escape(label(row.getString(getField())));
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow row) {
        String value = row.getString(getField());
        for (int i = 0; i < items.size(); i++) {
            html.print("<label><input type=\"radio\" name=\"%s\" value=\"%s\"%s%s/>%s</label>",
                    HtmlText.escape(getField()), i, String.valueOf(i).equals(value) ? " checked" : "",
                    isReadonly() ? " disabled" : "", HtmlText.escape(items.get(i)));
        }
    }
}
