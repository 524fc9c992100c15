// Stand-in for the framework's card line layout: a fixed number of slots, each holding a ChunkBlock.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class VuiBlockLine extends UIComponent {
    private final ChunkBlock[] slots;

    protected VuiBlockLine(VuiChunk chunk, int slotCount) {
        super(chunk);
        this.slots = new ChunkBlock[slotCount];
    }

    protected void setSlot(int index, ChunkBlock block) {
        slots[index] = block;
    }

    /** Writes this line for the current record; the css class is the layout's class name. */
    public void outputRecord(HtmlWriter html, DataSet dataSet) {
        if (!isVisible())
            return;
        html.print("<div class=\"vuiBlock %s\">", getClass().getSimpleName());
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null)
                continue;
            html.print("<div class=\"slot%d\">", i);
            slots[i].output(html, dataSet);
            html.print("</div>");
        }
        html.println("</div>");
    }
}
