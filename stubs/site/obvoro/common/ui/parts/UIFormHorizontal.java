// Stand-in for the platform's search form: a row of fields and buttons whose values are remembered per user.
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.ui.DateAreaField;
import site.obvoro.common.ui.page.UIPage;

public class UIFormHorizontal extends UIForm implements IFieldOwner {
    private final DataRow current = new DataRow();
    private final MemoryBuffer buffer;
    private final Buttons buttons;

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buffer) {
        super(owner);
        this.buffer = buffer;
        this.buttons = new Buttons(this);
    }

    /** The search values: defaults set by the caller, then the submitted or remembered ones. */
    @Override
    public DataRow current() {
        return current;
    }

    /** The owner of the form's buttons (ButtonField). */
    public UIComponent getButtons() {
        return buttons;
    }

    /**
     * A submit (a button of the form, or "submit"/"opera", in the request): copies the field values into
     * current(), remembers them in the buffer and returns the pressed button's value. Otherwise the remembered
     * values replace the defaults and null is returned.
     */
    public String readAll() {
        UIPage page = findOwner(UIPage.class);
        HttpServletRequest request = page == null || page.getForm() == null ? null : page.getForm().getRequest();
        if (request == null)
            return null;
        String submit = null;
        for (UIComponent child : buttons.getComponents()) {
            if (child instanceof ButtonField button && request.getParameter(button.getId()) != null) {
                submit = request.getParameter(button.getId());
                break;
            }
        }
        if (submit == null)
            submit = request.getParameter("submit");
        if (submit == null)
            submit = request.getParameter("opera");
        List<String> codes = new ArrayList<>();
        List<AbstractField> fields = new ArrayList<>();
        collect(this, fields, codes);
        if (submit != null) {
            for (AbstractField field : fields)
                field.readValue(request, current);
            for (String code : codes) {
                String value = request.getParameter(code);
                if (value != null)
                    current.setValue(code, value);
            }
            for (AbstractField field : fields) {
                remember(field.getField());
                if (current.exists(field.getField() + "_name"))
                    remember(field.getField() + "_name");
            }
            for (String code : codes)
                remember(code);
            return submit;
        }
        if (buffer != null) {
            List<String> names = new ArrayList<>(codes);
            for (AbstractField field : fields) {
                names.add(field.getField());
                names.add(field.getField() + "_name");
            }
            for (String name : names) {
                String saved = buffer.getString(name);
                if (!saved.isEmpty())
                    current.setValue(name, saved);
            }
        }
        return null;
    }

    private void remember(String name) {
        if (buffer != null)
            buffer.setValue(name, current.getString(name));
    }

    /** Fields of the form (outside the buttons) and the inputs of its date areas. */
    private void collect(UIComponent owner, List<AbstractField> fields, List<String> codes) {
        for (UIComponent child : owner.getComponents()) {
            if (child == buttons || child instanceof ButtonField)
                continue;
            if (child instanceof AbstractField field) {
                fields.add(field);
            } else if (child instanceof DateAreaField area) {
                codes.add(area.getStartField());
                codes.add(area.getEndField());
            } else {
                collect(child, fields, codes);
            }
        }
    }

    @Override
    public void output(HtmlWriter html) {
        String cssClass = getCssClass();
        setCssClass(cssClass == null || cssClass.isBlank() ? "uiFormHorizontal" : "uiFormHorizontal " + cssClass);
        setRole(getId());
        try {
            super.output(html);
        } finally {
            setCssClass(cssClass);
        }
    }

    /** The fields first, the button area last. */
    @Override
    protected void outputChildren(HtmlWriter html) {
        for (UIComponent child : new ArrayList<>(getComponents())) {
            if (child != buttons)
                child.output(html);
        }
        buttons.output(html);
    }

    private static class Buttons extends UIComponent {

        Buttons(UIComponent owner) {
            super(owner);
            setRootLabel("div");
            setCssClass("buttons");
        }
    }
}
