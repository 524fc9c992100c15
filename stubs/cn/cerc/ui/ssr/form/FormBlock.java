// Stand-in for the framework's search-form block: one labelled input (or select) of a VuiForm bound to a field.
package cn.cerc.ui.ssr.form;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormBlock {
    private final String title;
    private String field;
    private final Map<String, String> options = new LinkedHashMap<>();
    private String dialog;
    private boolean readonly;
    private int display;
    private boolean fixed;

    public FormBlock(String title, String field) {
        this.title = title == null ? "" : title;
        this.field = field;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    public FormBlock field(String field) {
        this.field = field;
        return this;
    }

    /** Makes the input a select with these options (key = posted value, value = label). */
    public FormBlock toMap(Map<String, String> items) {
        options.putAll(items);
        return this;
    }

    public FormBlock toMap(String key, String text) {
        options.put(key, text);
        return this;
    }

    public Map<String, String> options() {
        return options;
    }

    /** A picker: the block writes a code input, a name input (field + "_name") and a dialog button. */
    public FormBlock dialog(String jsFunction) {
        this.dialog = jsFunction;
        return this;
    }

    public String dialog() {
        return dialog;
    }

    public FormBlock readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    /** A ViewDisplay ordinal: 0 默认显示, 1 选择显示, 2 默认隐藏 (written inside a "more" box). */
    public FormBlock display(int display) {
        this.display = display;
        return this;
    }

    public int display() {
        return display;
    }

    /** Pins the block: always shown, whatever its display. */
    public FormBlock fixed(VuiForm form) {
        this.fixed = true;
        return this;
    }

    public boolean isFixed() {
        return fixed;
    }

    /** The request parameters this block posts; VuiForm reads and buffers exactly these. */
    public List<String> fields() {
        List<String> result = new ArrayList<>();
        if (field != null && !field.isEmpty()) {
            result.add(field);
            if (dialog != null)
                result.add(field + "_name");
        }
        return result;
    }

    /** True when the block writes a submit button itself, so VuiForm adds none. */
    public boolean isSubmit() {
        return false;
    }

    /** Writes the block with its values taken from form.dataRow(). */
    public void output(HtmlWriter html, VuiForm form) {
        String value = form.dataRow().getString(field);
        html.print("<div class=\"formBlock\" role=\"%s\">", HtmlText.escape(field));
        if (!title.isEmpty())
            html.print("<label for=\"%s\">%s</label>", HtmlText.escape(field), title);
        if (!options.isEmpty()) {
            html.print("<select id=\"%s\" name=\"%s\"%s>", HtmlText.escape(field), HtmlText.escape(field),
                    readonly ? " disabled" : "");
            for (Map.Entry<String, String> item : options.entrySet()) {
                html.print("<option value=\"%s\"%s>%s</option>", HtmlText.escape(item.getKey()),
                        item.getKey().equals(value) ? " selected" : "", HtmlText.escape(item.getValue()));
            }
            html.print("</select>");
        } else if (dialog != null) {
            String nameField = field + "_name";
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", HtmlText.escape(field),
                    HtmlText.escape(field), HtmlText.escape(value));
            outputInput(html, "text", nameField, form.dataRow().getString(nameField));
            html.print("<button type=\"button\" class=\"dialogButton\" onclick=\"%s('%s,%s')\">选择</button>",
                    HtmlText.escape(dialog), HtmlText.escape(field), HtmlText.escape(nameField));
        } else {
            outputInput(html, inputType(), field, value);
        }
        html.print("</div>");
    }

    /** The type of the plain input ("text"). */
    protected String inputType() {
        return "text";
    }

    protected void outputInput(HtmlWriter html, String type, String name, String value) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"%s/>", type, HtmlText.escape(name),
                HtmlText.escape(name), HtmlText.escape(value), readonly ? " readonly" : "");
    }
}
