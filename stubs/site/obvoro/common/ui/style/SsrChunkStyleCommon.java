// Stand-in for the platform's extra phone card cells: cells whose HTML a supplier writes per record.
package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.block.ChunkBlock;

public class SsrChunkStyleCommon {

    /** A whole-width cell: caption and the supplier's HTML. */
    public ChunkBlock getCustomRowString(String title, String field, Supplier<String> html) {
        return new ChunkBlock(title, field).row(true).text(html);
    }

    /** A cell: caption and the supplier's HTML. */
    public ChunkBlock getCustomString(String title, String field, Supplier<String> html) {
        return new ChunkBlock(title, field).text(html);
    }
}
