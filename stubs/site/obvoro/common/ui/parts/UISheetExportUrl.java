// Stand-in for the platform's export sheet: the toolbar's list of export links.
package site.obvoro.common.ui.parts;

public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIToolbar owner) {
        super(owner, "数据导出");
    }
}
