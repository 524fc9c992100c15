// Stand-in for the framework's card line layout 310101: the card head: number, title, operation.
package cn.cerc.ui.ssr.block;

public class VuiBlock310101 extends VuiBlockLine {

    public VuiBlock310101(VuiChunk chunk) {
        super(chunk, 3);
    }

    public VuiBlock310101 slot0(ChunkBlock block) {
        setSlot(0, block);
        return this;
    }

    public VuiBlock310101 slot1(ChunkBlock block) {
        setSlot(1, block);
        return this;
    }

    public VuiBlock310101 slot2(ChunkBlock block) {
        setSlot(2, block);
        return this;
    }
}
