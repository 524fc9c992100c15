// Stand-in for the framework's factory of VuiGrid columns.
package cn.cerc.ui.ssr.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlText;

/**
 * Builds GridBlock columns for a VuiGrid; subclasses override value to show the record number, an
 * enum name matched by stored ordinal, 是/否 for booleans, or the fixed text 内容.
 */
public class SsrGridStyleDefault {

    /** The row number column. */
    public GridBlock getIt() {
        return new GridBlock("序", "_it_", 2) {
            @Override
            protected String value(DataSet dataSet) {
                return String.valueOf(dataSet.recNo());
            }
        };
    }

    public GridBlock getString(String title, String field, int width) {
        return new GridBlock(title, field, width);
    }

    public GridBlock getDatetime(String title, String field) {
        return new GridBlock(title, field, 6);
    }

    /** The constant name of the stored ordinal. */
    public GridBlock getOption(String title, String field, int width, Enum<?>[] values) {
        return new GridBlock(title, field, width) {
            @Override
            protected String value(DataSet dataSet) {
                String value = dataSet.current().getString(field);
                for (Enum<?> item : values) {
                    if (String.valueOf(item.ordinal()).equals(value))
                        return HtmlText.escape(item.name());
                }
                return HtmlText.escape(value);
            }
        };
    }

    public GridBlock getBoolean(String title, String field, int width) {
        return new GridBlock(title, field, width) {
            @Override
            protected String value(DataSet dataSet) {
                return dataSet.current().getBoolean(field) ? "是" : "否";
            }
        };
    }

    /** The operation column: a "内容" link to the "url" callback. */
    public GridBlock getOpera(int width) {
        return new GridBlock("操作", "_opera_", width) {
            @Override
            protected String value(DataSet dataSet) {
                return "内容";
            }
        };
    }
}
