// Stand-in for the framework's block grid: a table with one column per block and one row per record.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a table: blocks with display other than 2 become columns, headers are sized by their
 * share of the summed widths, and each record becomes a row. loadConfig copies a templateId set
 * before it into the id.
 */
public class VuiGrid extends UIComponent {
    private final List<GridBlock> blocks = new ArrayList<>();
    private DataSet dataSet;
    private String templateId;
    private IHandle handle;

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public <T extends GridBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    /** Binds the grid to the handle it runs for; the element id becomes the template id. */
    public VuiGrid loadConfig(IHandle handle) {
        this.handle = handle;
        if (templateId != null && !templateId.isEmpty())
            setId(templateId);
        return this;
    }

    public IHandle getHandle() {
        return handle;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        List<GridBlock> columns = new ArrayList<>();
        int sum = 0;
        for (GridBlock block : blocks) {
            if (block.display() != 2) {
                columns.add(block);
                sum += Math.max(block.width(), 0);
            }
        }
        html.print("<div id=\"%s\" class=\"vuiGrid\">", HtmlText.escape(getId()));
        html.print("<table class=\"dbgrid\"><thead><tr>");
        for (GridBlock block : columns)
            block.outputHead(html, sum);
        html.println("</tr></thead><tbody>");
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                html.print("<tr id=\"tr%d\">", dataSet.recNo());
                for (GridBlock block : columns)
                    block.outputCell(html, dataSet);
                html.println("</tr>");
            }
        }
        html.println("</tbody></table></div>");
        outputChildren(html);
    }
}
