// Stand-in for the framework's factory of search-form blocks.
package cn.cerc.ui.ssr.form;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;

/**
 * Builds FormBlock instances for a VuiForm: plain text inputs, number inputs, a search box named
 * "searchText_", and a bare submit block. The last two report isSubmit true, so VuiForm adds no
 * extra submit button.
 */
public class SsrFormStyleDefault {

    public FormBlock getString(String title, String field) {
        return new FormBlock(title, field);
    }

    public FormBlock getNumber(String title, String field) {
        return new NumberBlock(title, field);
    }

    /** A free-text search box with the submit button next to it. */
    public FormBlock getSearchTextButton() {
        return new SearchTextBlock();
    }

    public FormBlock getSubmitButton() {
        return new SubmitBlock();
    }

    private static class NumberBlock extends FormBlock {

        NumberBlock(String title, String field) {
            super(title, field);
        }

        @Override
        protected String inputType() {
            return "number";
        }
    }

    private static class SearchTextBlock extends FormBlock {

        SearchTextBlock() {
            super("", "searchText_");
        }

        @Override
        public boolean isSubmit() {
            return true;
        }

        @Override
        public void output(HtmlWriter html, VuiForm form) {
            html.print("<div class=\"formBlock searchText\" role=\"%s\">", HtmlText.escape(field()));
            html.print("<input type=\"search\" id=\"%s\" name=\"%s\" value=\"%s\" placeholder=\"请输入查询条件\"/>",
                    HtmlText.escape(field()), HtmlText.escape(field()),
                    HtmlText.escape(form.dataRow().getString(field())));
            VuiForm.outputSubmitButton(html);
            html.print("</div>");
        }
    }

    private static class SubmitBlock extends FormBlock {

        SubmitBlock() {
            super("", "");
        }

        @Override
        public boolean isSubmit() {
            return true;
        }

        @Override
        public void output(HtmlWriter html, VuiForm form) {
            html.print("<div class=\"formBlock submit\">");
            VuiForm.outputSubmitButton(html);
            html.print("</div>");
        }
    }
}
