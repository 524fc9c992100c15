// Stand-in for the platform's statistics sheet: a toolbar box whose children (StrongItem ...) are its lines.
package site.obvoro.common.ui.parts;

public class UISheetLine extends UISheet {

    public UISheetLine(UIToolbar owner) {
        super(owner, "");
    }
}
