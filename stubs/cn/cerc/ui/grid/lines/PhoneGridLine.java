// Stand-in for the framework's phone grid line: the chosen fields of a record on one line of its list item.
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public class PhoneGridLine extends AbstractGridLine {

    public PhoneGridLine(DataGrid grid) {
        super(grid);
    }

    private static String caption(AbstractField field) {
        return field.getShortName() != null ? field.getShortName() : field.getName();
    }

    @Override
    public void output(HtmlWriter html, DataRow row, int recNo, String pageAttr) {
        if (isTable()) {
            html.print("<table class=\"gridLine\"><tr>");
            for (AbstractField field : getFields()) {
                html.print("<td role=\"%s\">", HtmlText.escape(field.getField()));
                outputItem(html, field, row);
                html.print("</td>");
            }
            html.println("</tr></table>");
        } else {
            html.print("<div class=\"gridLine\">");
            for (AbstractField field : getFields()) {
                html.print("<span role=\"%s\">", HtmlText.escape(field.getField()));
                outputItem(html, field, row);
                html.print("</span>");
            }
            html.println("</div>");
        }
    }

    private void outputItem(HtmlWriter html, AbstractField field, DataRow row) {
        String caption = caption(field);
        if (caption != null && !caption.isEmpty())
            html.print("<em>%s：</em>", caption);
        html.print("<span>");
        field.outputCell(html, row);
        html.print("</span>");
    }
}
