// Stand-in for the framework's factory of card cells for VuiBlock slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlText;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** The record number. */
    public ChunkBlock getIt() {
        return new ChunkBlock("", "_it_") {
            @Override
            protected String value(DataSet dataSet) {
                return String.valueOf(dataSet.recNo());
            }
        };
    }

    public ChunkBlock getRowString2(String title, String field) {
        return new ChunkBlock(title, field).row(true);
    }

    public ChunkBlock getString2(String title, String field) {
        return new ChunkBlock(title, field);
    }

    /** A "内容" link to the supplied address (a URL or "javascript: ..."). */
    public ChunkBlock getOpera(Supplier<String> href) {
        return new ChunkBlock("", "_opera_") {
            @Override
            protected String value(DataSet dataSet) {
                return String.format("<a href=\"%s\">内容</a>", HtmlText.escape(href.get()));
            }
        };
    }

    public ChunkBlock getNumber(String title, String field) {
        return new ChunkBlock(title, field);
    }

    public ChunkBlock getRowNumber(String title, String field) {
        return new ChunkBlock(title, field).row(true);
    }

    public ChunkBlock getBoolean(String title, String field) {
        return new BooleanBlock(title, field);
    }

    public ChunkBlock getRowBoolean(String title, String field) {
        return new BooleanBlock(title, field).row(true);
    }

    private static class BooleanBlock extends ChunkBlock {

        BooleanBlock(String title, String field) {
            super(title, field);
        }

        @Override
        protected String value(DataSet dataSet) {
            return dataSet.current().getBoolean(field()) ? "是" : "否";
        }
    }
}
