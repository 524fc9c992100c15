// Stand-in for the platform's page footer: the bottom bar of buttons (links or "javascript:" code) and the check-all box.
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class UIFooter extends UIComponent {
    private static final String JAVASCRIPT = "javascript:";
    private final List<String[]> buttons = new ArrayList<>();
    private final Operation operation;
    private String checkAllTargetId;
    private boolean buttonStyle;

    public UIFooter(UIComponent owner) {
        super(owner);
        this.operation = new Operation(this);
    }

    /** A button: url is a page address (a link) or "javascript:code" (run on click). */
    public void addButton(String caption, String url) {
        buttons.add(new String[] { caption, url });
    }

    public Operation getOperation() {
        return operation;
    }

    /** Shows the check-all box; it checks every checkbox named targetId (e.g. the grid's "items"). */
    public void setCheckAllTargetId(String targetId) {
        this.checkAllTargetId = targetId;
    }

    /** Writes every item as a button element, links included. */
    public void setButtonStyle() {
        this.buttonStyle = true;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || (buttons.isEmpty() && checkAllTargetId == null))
            return;
        html.print("<footer class=\"uiFooter\">");
        if (checkAllTargetId != null)
            operation.output(html);
        for (String[] button : buttons) {
            String caption = button[0];
            String url = button[1] == null ? "" : button[1];
            if (url.startsWith(JAVASCRIPT)) {
                html.print("<button type=\"button\" onclick=\"%s\">%s</button>",
                        HtmlText.escape(url.substring(JAVASCRIPT.length())), caption);
            } else if (buttonStyle) {
                html.print("<button type=\"button\" onclick=\"%s\">%s</button>",
                        HtmlText.escape("location.href='" + url.replace("\\", "\\\\").replace("'", "\\'") + "'"), caption);
            } else {
                html.print("<a href=\"%s\">%s</a>", HtmlText.escape(url), caption);
            }
        }
        html.println("</footer>");
    }

    /** The footer's operation area: holds the check-all box. */
    public static class Operation extends UIComponent {
        private final CheckAll checkAll;
        private final UIFooter footer;

        Operation(UIFooter footer) {
            super(null);
            this.footer = footer;
            this.checkAll = new CheckAll(this);
        }

        public CheckAll getCheckAll() {
            return checkAll;
        }

        @Override
        public void output(HtmlWriter html) {
            checkAll.output(html, footer.checkAllTargetId);
        }
    }

    /** The check-all box of the footer. */
    public static class CheckAll extends UIComponent {
        private String caption = "全选";

        CheckAll(UIComponent owner) {
            super(owner);
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        void output(HtmlWriter html, String targetId) {
            String code = String.format("$('input[name=\"%s\"]').prop('checked', this.checked);", targetId);
            html.print("<label class=\"checkAll\"><input type=\"checkbox\" onclick=\"%s\"/>%s</label>",
                    HtmlText.escape(code), HtmlText.escape(caption));
        }
    }
}
