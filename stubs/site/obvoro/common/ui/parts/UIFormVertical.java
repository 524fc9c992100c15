// Stand-in for the platform's edit form: a POST form whose fields show and receive one record.
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.ui.page.UIPage;

public class UIFormVertical extends UIForm implements IFieldOwner {
    private DataRow current = new DataRow();

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }

    /** The record the fields show; readAll writes the submitted values into it. */
    @Override
    public DataRow current() {
        return current;
    }

    /** Binds the form to this record (kept by reference). */
    public void setRecord(DataRow record) {
        this.current = record == null ? new DataRow() : record;
    }

    /**
     * On a submit (the request carries "opera" or "submit") copies the request values of the fields into
     * current() and returns the submitted value ("submit" when it is empty); returns null otherwise (as
     * UIFormHorizontal: callers test either null or empty).
     */
    public String readAll() {
        HttpServletRequest request = getRequest();
        if (request == null)
            return null;
        String submit = request.getParameter("opera");
        if (submit == null)
            submit = request.getParameter("submit");
        if (submit == null)
            return null;
        for (AbstractField field : fieldsOf(this))
            field.readValue(request, current);
        return submit.isEmpty() ? "submit" : submit;
    }

    HttpServletRequest getRequest() {
        UIPage page = findOwner(UIPage.class);
        return page == null || page.getForm() == null ? null : page.getForm().getRequest();
    }

    /** The input fields inside a component (nested ones too), buttons left out. */
    static List<AbstractField> fieldsOf(UIComponent owner) {
        List<AbstractField> result = new ArrayList<>();
        for (UIComponent child : owner.getComponents()) {
            if (child instanceof ButtonField)
                continue;
            if (child instanceof AbstractField field)
                result.add(field);
            else
                result.addAll(fieldsOf(child));
        }
        return result;
    }

    @Override
    public void output(HtmlWriter html) {
        outputForm(html, "uiFormVertical");
    }

    /** Writes the form with its own class added to the one the caller set; role = id. */
    void outputForm(HtmlWriter html, String formClass) {
        String cssClass = getCssClass();
        setCssClass(cssClass == null || cssClass.isBlank() ? formClass : formClass + " " + cssClass);
        setRole(getId());
        try {
            super.output(html);
        } finally {
            setCssClass(cssClass);
        }
    }
}
