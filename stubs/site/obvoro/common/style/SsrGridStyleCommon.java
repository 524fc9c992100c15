// Stand-in for the platform's extra grid columns: a column whose cell HTML a supplier writes per record.
package site.obvoro.common.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.grid.GridBlock;

public class SsrGridStyleCommon {

    public GridBlock getCustomString(String title, String field, Supplier<String> html, int width) {
        return new GridBlock(title, field, width).text(html);
    }
}
