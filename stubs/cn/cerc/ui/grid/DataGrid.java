// Stand-in for the framework's data grid: an HTML table (or a phone list) written by walking the data set's cursor.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;
import cn.cerc.ui.grid.lines.MasterGridLine;
import cn.cerc.ui.grid.lines.PhoneGridLine;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DataGrid extends UIComponent implements IFieldOwner {
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private final List<AbstractGridLine> phoneLines = new ArrayList<>();
    private final GridPages pages = new GridPages();
    private final MasterGridLine masterLine;
    private DataSet dataSet;
    private Consumer<AbstractGridLine> beforeOutput;
    private SsrBlock block;

    public DataGrid(UIComponent owner) {
        super(owner);
        masterLine = new MasterGridLine(this);
        lines.add(masterLine);
    }

    /** Fields created with the grid as owner are the columns of the master line. */
    @Override
    public UIComponent addComponent(UIComponent child) {
        super.addComponent(child);
        if (child instanceof AbstractField field && masterLine != null && !masterLine.getFields().contains(field))
            masterLine.getFields().add(field);
        return child;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataRow current() {
        return dataSet == null || dataSet.eof() ? null : dataSet.current();
    }

    public GridPages getPages() {
        return pages;
    }

    public AbstractGridLine getMasterLine() {
        return masterLine;
    }

    /** Line 0 is the master line; higher indexes are extra lines written under each record. */
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new ChildGridLine(this));
        return lines.get(index);
    }

    /** A phone layout line; once any exists, records are written as list items of these lines. */
    public AbstractGridLine addLine() {
        PhoneGridLine line = new PhoneGridLine(this);
        phoneLines.add(line);
        return line;
    }

    /** Runs before each extra line of each record; the line may hide itself with setVisible(false). */
    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    /** Each record is written through this block (phone layout). */
    public DataGrid setBlock(SsrBlock block) {
        this.block = block;
        return this;
    }

    @Override
    public DataGrid setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<div id=\"%s\" class=\"dataGrid\">", HtmlText.escape(getId()));
        int total = 0;
        if (block != null || !phoneLines.isEmpty())
            total = outputList(html);
        else
            total = outputTable(html);
        outputPager(html, total);
        html.println("</div>");
    }

    private String pageAttr(int recNo) {
        int page = pages.pageOf(recNo);
        return page == 1 ? " data-page=\"1\"" : String.format(" data-page=\"%d\" style=\"display:none\"", page);
    }

    private int outputTable(HtmlWriter html) {
        html.println("<table class=\"dbgrid\">");
        html.print("<thead><tr>");
        int sum = 0;
        for (AbstractField field : masterLine.getFields())
            sum += field.isHidden() ? 0 : Math.max(field.getWidth(), 0);
        for (AbstractField field : masterLine.getFields()) {
            html.print("<th");
            if (field.isHidden())
                html.print(" style=\"display:none\"");
            else if (sum > 0 && field.getWidth() > 0)
                html.print(" width=\"%d%%\"", field.getWidth() * 100 / sum);
            html.print(">%s</th>", field.getName() == null ? "" : field.getName());
        }
        html.println("</tr></thead>");
        html.println("<tbody>");
        int total = 0;
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                DataRow row = dataSet.current();
                int recNo = dataSet.recNo();
                total++;
                String pageAttr = pageAttr(recNo);
                masterLine.output(html, row, recNo, pageAttr);
                for (int i = 1; i < lines.size(); i++) {
                    AbstractGridLine line = lines.get(i);
                    line.setVisible(true);
                    if (beforeOutput != null)
                        beforeOutput.accept(line);
                    if (line.isVisible())
                        line.output(html, row, recNo, pageAttr);
                }
            }
        }
        html.println("</tbody></table>");
        return total;
    }

    private int outputList(HtmlWriter html) {
        html.println("<ul class=\"dbgrid-phone\">");
        int total = 0;
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                DataRow row = dataSet.current();
                int recNo = dataSet.recNo();
                total++;
                html.print("<li id=\"tr%d\"%s>", recNo, pageAttr(recNo));
                if (block != null)
                    block.output(html, row);
                else {
                    for (AbstractGridLine line : phoneLines)
                        line.output(html, row, recNo, "");
                }
                html.println("</li>");
            }
        }
        html.println("</ul>");
        return total;
    }

    /** Page buttons that show the rows of one page (plain inline script). */
    private void outputPager(HtmlWriter html, int total) {
        int count = pages.pageCount(total);
        if (count <= 1)
            return;
        html.print("<div class=\"gridPager\">");
        for (int page = 1; page <= count; page++) {
            html.print("<button type=\"button\" onclick=\"var g=this.closest('.dataGrid');"
                    + "g.querySelectorAll('[data-page]').forEach(function(e){"
                    + "e.style.display=e.getAttribute('data-page')=='%d'?'':'none';});\">%d</button>", page, page);
        }
        html.println("</div>");
    }
}
