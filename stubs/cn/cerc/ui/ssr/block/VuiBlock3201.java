// Stand-in for the framework's card line layout 3201: three cells.
package cn.cerc.ui.ssr.block;

public class VuiBlock3201 extends VuiBlockLine {

    public VuiBlock3201(VuiChunk chunk) {
        super(chunk, 3);
    }

    public VuiBlock3201 slot0(ChunkBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock3201 slot1(ChunkBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock3201 slot2(ChunkBlock block) {
        setSlot(2, block);
        return this;
    }
}
