// Stand-in for the platform's date range field: a from/to pair of date inputs in a search form.
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFormHorizontal;

public class DateAreaField extends UIComponent {
    private final UIFormHorizontal form;
    private final String caption;
    private final String startField;
    private final String endField;
    private String pattern;

    public DateAreaField(UIFormHorizontal owner, String caption, String startField, String endField) {
        super(owner);
        this.form = owner;
        this.caption = caption;
        this.startField = startField;
        this.endField = endField;
    }

    /** The pattern (regular expression) both inputs must match. */
    public DateAreaField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public String getStartField() {
        return startField;
    }

    public String getEndField() {
        return endField;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        DataRow row = form.current();
        html.print("<div class=\"fieldItem dateArea\" role=\"%s\">", HtmlText.escape(startField));
        html.print("<label for=\"%s\">%s</label>", HtmlText.escape(startField), caption);
        outputInput(html, startField, row.getString(startField));
        html.print("<span>-</span>");
        outputInput(html, endField, row.getString(endField));
        html.print("</div>");
    }

    private void outputInput(HtmlWriter html, String field, String value) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", HtmlText.escape(field),
                HtmlText.escape(field), HtmlText.escape(value));
        if (pattern != null)
            html.print(" pattern=\"%s\" placeholder=\"yyyy-mm-dd\"", HtmlText.escape(pattern));
        html.print("/>");
    }
}
