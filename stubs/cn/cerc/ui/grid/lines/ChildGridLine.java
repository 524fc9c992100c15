// Stand-in for the framework's extra grid line: a row under each record (e.g. notes), shown when visible.
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.grid.DataGrid;

public class ChildGridLine extends AbstractGridLine {

    public ChildGridLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public void output(HtmlWriter html, DataRow row, int recNo, String pageAttr) {
        html.print("<tr class=\"childLine\"%s>", pageAttr);
        outputCells(html, row, true);
        html.println("</tr>");
    }
}
