// Stand-in for the framework's card line layout 2201: two equal cells.
package cn.cerc.ui.ssr.block;

public class VuiBlock2201 extends VuiBlockLine {

    public VuiBlock2201(VuiChunk chunk) {
        super(chunk, 2);
    }

    public VuiBlock2201 slot0(ChunkBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock2201 slot1(ChunkBlock block) {
        setSlot(1, block);
        return this;
    }
}
