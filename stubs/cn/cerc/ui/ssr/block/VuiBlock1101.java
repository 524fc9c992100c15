// Stand-in for the framework's card line layout 1101: one full-width cell.
package cn.cerc.ui.ssr.block;

public class VuiBlock1101 extends VuiBlockLine {

    public VuiBlock1101(VuiChunk chunk) {
        super(chunk, 1);
    }

    public VuiBlock1101 slot0(ChunkBlock block) {
        setSlot(0, block);
        return this;
    }
}
