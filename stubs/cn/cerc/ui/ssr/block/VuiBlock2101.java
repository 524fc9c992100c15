// Stand-in for the framework's card line layout 2101: two cells, the first wide.
package cn.cerc.ui.ssr.block;

public class VuiBlock2101 extends VuiBlockLine {

    public VuiBlock2101(VuiChunk chunk) {
        super(chunk, 2);
    }

    public VuiBlock2101 slot0(ChunkBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock2101 slot1(ChunkBlock block) {
        setSlot(1, block);
        return this;
    }
}
