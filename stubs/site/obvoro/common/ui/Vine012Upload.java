// Stand-in for the platform's attachment upload page: a UIPage whose content holds the upload widgets.
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.page.UIPage;

public class Vine012Upload extends UIPage {

    public Vine012Upload(IForm form) {
        super(form);
        // the upload page brings its image viewer: the app's upload pages call $(...).viewer without adding it
        addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        addSummerCssFile("css/viewer/viewer.min.css");
    }

    @Override
    protected String bodyClass() {
        return " uploadPage";
    }
}
