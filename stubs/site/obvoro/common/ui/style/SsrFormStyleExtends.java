// Stand-in for the platform's extra search blocks: tab bars (with search text) and a year-month input.
package site.obvoro.common.ui.style;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.ssr.form.FormBlock;
import cn.cerc.ui.ssr.form.VuiForm;

public class SsrFormStyleExtends {

    /** Tabs over field: one button per option (toMap); pressing one posts its key. */
    public FormBlock getTabs(String field) {
        return new TabsBlock(field);
    }

    /** Tabs over tabsField plus a search text box (searchField) and the maximum number of records (maxField). */
    public FormBlock getSearchTabs(String tabsField, String searchField, String maxField) {
        return new SearchTabsBlock(tabsField, searchField, maxField);
    }

    /** A year-month input (yyyy-MM). */
    public FormBlock getYearMonth(String title, String field) {
        return new FormBlock(title, field) {
            @Override
            protected String inputType() {
                return "month";
            }
        };
    }

    private static class TabsBlock extends FormBlock {

        TabsBlock(String field) {
            super("", field);
        }

        @Override
        public void output(HtmlWriter html, VuiForm form) {
            html.print("<div class=\"formBlock tabs\" role=\"%s\">", HtmlText.escape(field()));
            outputTabs(html, form);
            html.print("</div>");
        }

        /** A hidden input holds the tab; a tab button sets it and submits the form. */
        void outputTabs(HtmlWriter html, VuiForm form) {
            String value = form.dataRow().getString(field());
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\"/>", HtmlText.escape(field()),
                    HtmlText.escape(field()), HtmlText.escape(value));
            for (Map.Entry<String, String> item : options().entrySet()) {
                // the form's submit button is named "submit", which hides form.submit()
                String code = String.format("this.form.elements['%s'].value='%s';HTMLFormElement.prototype.submit.call(this.form);",
                        jsText(field()), jsText(item.getKey()));
                html.print("<button type=\"button\" class=\"tab%s\" onclick=\"%s\">%s</button>",
                        item.getKey().equals(value) ? " current" : "", HtmlText.escape(code),
                        HtmlText.escape(item.getValue()));
            }
        }

        private static String jsText(String text) {
            return text.replace("\\", "\\\\").replace("'", "\\'");
        }
    }

    private static class SearchTabsBlock extends TabsBlock {
        private final String searchField;
        private final String maxField;

        SearchTabsBlock(String tabsField, String searchField, String maxField) {
            super(tabsField);
            this.searchField = searchField;
            this.maxField = maxField;
        }

        @Override
        public List<String> fields() {
            List<String> result = new ArrayList<>(super.fields());
            result.add(searchField);
            result.add(maxField);
            return result;
        }

        @Override
        public boolean isSubmit() {
            return true;
        }

        @Override
        public void output(HtmlWriter html, VuiForm form) {
            html.print("<div class=\"formBlock tabs\" role=\"%s\">", HtmlText.escape(field()));
            outputTabs(html, form);
            html.print("</div>");
            html.print("<div class=\"formBlock searchText\" role=\"%s\">", HtmlText.escape(searchField));
            html.print("<input type=\"search\" id=\"%s\" name=\"%s\" value=\"%s\" placeholder=\"请输入查询条件\"/>",
                    HtmlText.escape(searchField), HtmlText.escape(searchField),
                    HtmlText.escape(form.dataRow().getString(searchField)));
            html.print("<label for=\"%s\">最大记录数</label>", HtmlText.escape(maxField));
            html.print("<input type=\"number\" id=\"%s\" name=\"%s\" value=\"%s\" min=\"1\"/>", HtmlText.escape(maxField),
                    HtmlText.escape(maxField), HtmlText.escape(form.dataRow().getString(maxField)));
            VuiForm.outputSubmitButton(html);
            html.print("</div>");
        }
    }
}
