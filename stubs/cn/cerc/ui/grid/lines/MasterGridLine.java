// Stand-in for the framework's first grid line: one table row per record with id "tr{recNo}".
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.grid.DataGrid;

public class MasterGridLine extends AbstractGridLine {

    public MasterGridLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public void output(HtmlWriter html, DataRow row, int recNo, String pageAttr) {
        html.print("<tr id=\"tr%d\"%s>", recNo, pageAttr);
        outputCells(html, row, false);
        html.println("</tr>");
    }
}
