// Stand-in for the platform's main page: a UIPage with helpers for buffered values, forms, searches and grids.
package site.obvoro.common.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;

public class UICustomPage extends UIPage {

    public UICustomPage(IForm form) {
        super(form);
    }

    /**
     * The request parameter key when present (it is also stored in buff), else the value stored in buff;
     * never null.
     */
    public String getValue(MemoryBuffer buff, String key) {
        String value = getForm().getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        return buff.getString(key);
    }

    /** Puts a value into the request's attributes. */
    public void add(String key, Object value) {
        getForm().getRequest().setAttribute(key, value);
    }

    /** A POST edit form in the content area. */
    public UIFormVertical createForm() {
        return new UIFormVertical(getContent());
    }

    /** A search form in the content area; its values are remembered in buff. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        return new UIFormHorizontal(getContent(), buff);
    }

    /** A grid over dataSet inside owner, with the id "grid". */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet).setId("grid");
    }
}
