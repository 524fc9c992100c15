// Stand-in for the framework's search form: blocks bound to a DataRow, filled from the request or the user's buffer.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent {
    private final List<FormBlock> blocks = new ArrayList<>();
    private DataRow dataRow = new DataRow();
    private MemoryBuffer buffer;
    private boolean strict = true;
    private String action;
    private String templateId;
    private IHandle handle;
    private boolean explicitId;

    public VuiForm(UIComponent owner) {
        super(owner);
    }

    /** Values read by readAll are written to this buffer, and read back when the request has none. */
    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    /** Strict: a submit without a block's parameter clears its buffered value; non-strict keeps it. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** The default values; the row itself is kept and receives the request values. */
    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    /** Where the form posts; null posts back to the current address. */
    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public <T extends FormBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    public List<FormBlock> getBlocks() {
        return blocks;
    }

    /** Binds the form to the handle (the form) it runs for; blocks may read it through getHandle(). */
    public VuiForm loadConfig(IHandle handle) {
        this.handle = handle;
        return this;
    }

    public IHandle getHandle() {
        return handle;
    }

    @Override
    public VuiForm setId(String id) {
        super.setId(id);
        this.explicitId = true;
        return this;
    }

    /** The id set, else the template id, else a generated one. */
    @Override
    public String getId() {
        if (!explicitId && templateId != null && !templateId.isEmpty())
            return templateId;
        return super.getId();
    }

    /**
     * Fills dataRow() from the request: a parameter that is present wins (and is buffered); an absent one
     * takes the buffered value. A submit is a request carrying one of submitNames. Returns whether it was one.
     */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        boolean submitted = false;
        for (String name : submitNames) {
            if (request.getParameter(name) != null)
                submitted = true;
        }
        for (FormBlock block : blocks) {
            for (String name : block.fields()) {
                String value = request.getParameter(name);
                if (value != null) {
                    dataRow.setValue(name, value);
                    if (buffer != null)
                        buffer.setValue(name, value);
                } else if (submitted && strict) {
                    if (buffer != null)
                        buffer.setValue(name, "");
                } else if (buffer != null) {
                    String saved = buffer.getString(name);
                    if (!saved.isEmpty())
                        dataRow.setValue(name, saved);
                }
            }
        }
        return submitted;
    }

    /** The submit button the form posts with: name "submit". */
    public static void outputSubmitButton(HtmlWriter html) {
        html.print("<button type=\"submit\" name=\"submit\" value=\"search\">查询</button>");
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<form method=\"post\" id=\"%s\" class=\"vuiForm\"", HtmlText.escape(getId()));
        if (action != null && !action.isEmpty())
            html.print(" action=\"%s\"", HtmlText.escape(action));
        html.println(">");
        boolean hasSubmit = false;
        List<FormBlock> hidden = new ArrayList<>();
        for (FormBlock block : blocks) {
            hasSubmit = hasSubmit || block.isSubmit();
            if (block.display() == 2 && !block.isFixed())
                hidden.add(block);
            else
                block.output(html, this);
        }
        if (!hidden.isEmpty()) {
            html.print("<details class=\"vuiFormMore\"><summary>更多条件</summary>");
            for (FormBlock block : hidden)
                block.output(html, this);
            html.print("</details>");
        }
        if (!hasSubmit)
            outputSubmitButton(html);
        outputChildren(html);
        html.println("</form>");
    }
}
