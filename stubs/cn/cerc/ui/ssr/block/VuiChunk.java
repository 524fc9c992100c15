// Stand-in for the framework's card list: one div[role='chunkBox'] per record holding its VuiBlock lines.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    /** Moves the data set's cursor over every record and writes the block lines for each. */
    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.println("<div id=\"%s\" class=\"vuiChunk\">", HtmlText.escape(getId()));
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                html.print("<div role=\"chunkBox\" class=\"chunkBox\" data-recno=\"%d\">", dataSet.recNo());
                for (UIComponent child : getComponents()) {
                    if (child instanceof VuiBlockLine line)
                        line.outputRecord(html, dataSet);
                }
                html.println("</div>");
            }
        }
        html.println("</div>");
    }
}
