// Stand-in for the platform's attachment upload page: a UIPage whose content holds the upload widgets.
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.page.UIPage;

public class Vine012Upload extends UIPage {

    public Vine012Upload(IForm form) {
        super(form);
    }

    @Override
    protected String bodyClass() {
        return " uploadPage";
    }
}
