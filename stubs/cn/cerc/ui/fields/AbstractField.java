// Stand-in for the framework's field: a labelled input in a form, or a column of a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetSource;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractField extends UIComponent {
    private String name;
    private String shortName;
    private String field;
    private int width;
    private String align;
    private boolean readonly;
    private boolean hidden;
    private boolean showStar;
    private boolean required;
    private boolean autofocus;
    private String placeholder;
    private String pattern;
    private String mark;
    private String dialog;
    private String[] dialogParams = new String[0];
    private BiConsumer<DataRow, HtmlWriter> textFunction;

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public String getField() {
        return field;
    }

    /** The caption (column title / label); raw HTML. */
    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    /** The short caption used by phone line layouts; null = use the caption. */
    public String getShortName() {
        return shortName;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public boolean isReadonly() {
        if (readonly)
            return true;
        IFieldOwner owner = findOwner(IFieldOwner.class);
        return owner != null && owner.readonly();
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setMark(String mark) {
        this.mark = mark;
        return this;
    }

    /** A picker: a button next to the input calls {@code jsFunction('inputIds', params...)}. */
    public AbstractField setDialog(String jsFunction, String... params) {
        this.dialog = jsFunction;
        this.dialogParams = params == null ? new String[0] : params;
        return this;
    }

    /** Replaces the default body of the cell (or input) with HTML written per record. */
    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textFunction) {
        this.textFunction = textFunction;
        return this;
    }

    /** The record of the nearest field owner (IFieldOwner, or a DataSetSource's current record). */
    public DataRow current() {
        UIComponent item = getOwner();
        while (item != null) {
            if (item instanceof IFieldOwner owner)
                return owner.current();
            if (item instanceof DataSetSource source)
                return source.getDataSet().map(DataSet::current).orElse(null);
            item = item.getOwner();
        }
        return null;
    }

    public String getString() {
        DataRow row = current();
        return row == null ? "" : row.getString(field);
    }

    public boolean getBoolean() {
        DataRow row = current();
        return row != null && row.getBoolean(field);
    }

    public int getInt(int def) {
        String value = getString().trim();
        if (value.isEmpty())
            return def;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Copies this field's request value into the row; an absent parameter leaves it unchanged. */
    public void readValue(HttpServletRequest request, DataRow row) {
        String value = request.getParameter(field);
        if (value != null)
            row.setValue(field, value);
    }

    // ---- grid rendering ----

    /** Writes the body of a grid cell for the row: createText output, else cellText(row). */
    public void outputCell(HtmlWriter html, DataRow row) {
        if (textFunction != null)
            textFunction.accept(row, html);
        else
            html.print(cellText(row));
    }

    /** The escaped text of a grid cell. */
    protected String cellText(DataRow row) {
        return HtmlText.escape(row.getString(field));
    }

    // ---- form rendering ----

    /** Renders label and input bound to the owner's current record. */
    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        DataRow row = current();
        if (row == null)
            row = new DataRow();
        if (hidden) {
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", HtmlText.escape(field),
                    HtmlText.escape(field), HtmlText.escape(row.getString(field)));
            return;
        }
        html.print("<div class=\"fieldItem\" role=\"%s\">", HtmlText.escape(field));
        outputLabel(html);
        if (textFunction != null)
            textFunction.accept(row, html);
        else
            outputInput(html, row);
        outputDialog(html);
        if (mark != null && !mark.isEmpty())
            html.print("<span class=\"mark\">%s</span>", mark);
        html.print("</div>");
    }

    protected void outputLabel(HtmlWriter html) {
        if (name == null || name.isEmpty())
            return;
        html.print("<label for=\"%s\">%s", HtmlText.escape(field), name);
        if (showStar)
            html.print("<span class=\"star\">*</span>");
        html.print("</label>");
    }

    /** Writes the input; the default is a text input. */
    protected void outputInput(HtmlWriter html, DataRow row) {
        html.print("<input type=\"text\"");
        outputInputAttributes(html, field, row.getString(field));
        html.print("/>");
    }

    /** id, name, value and the flags (readonly, required, autofocus, placeholder, pattern). */
    protected void outputInputAttributes(HtmlWriter html, String code, String value) {
        html.print(" id=\"%s\" name=\"%s\"", HtmlText.escape(code), HtmlText.escape(code));
        if (value != null)
            html.print(" value=\"%s\"", HtmlText.escape(value));
        if (isReadonly())
            html.print(" readonly");
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", HtmlText.escape(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", HtmlText.escape(pattern));
    }

    /** The ids handed to the dialog function: the field code. */
    protected String dialogTarget() {
        return field;
    }

    protected void outputDialog(HtmlWriter html) {
        if (dialog == null || dialog.isEmpty())
            return;
        StringBuilder call = new StringBuilder(dialog).append("('").append(dialogTarget()).append("'");
        for (String param : dialogParams)
            call.append(", '").append(param == null ? "" : param.replace("\\", "\\\\").replace("'", "\\'")).append("'");
        call.append(")");
        html.print("<button type=\"button\" class=\"dialogButton\" onclick=\"%s\">选择</button>",
                HtmlText.escape(call.toString()));
    }
}
