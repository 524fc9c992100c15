/*
 * Prints the cell through StringField, then an icon for the enum value stored in another column,
 * then any HTML the caller adds. Subclasses fix the type column, enum class and image lookup;
 * callers configure the column with the chainable appendText and hideAffiliatedType before the
 * grid is rendered.
 */
package site.obvoro.npl.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * 表格列：字段值后附类型图标（类型字段存序号或名称），以及调用方追加的内容
 */
public abstract class TypeBadgeField<E extends Enum<E>> extends StringField {
    private final String typeField;
    private final Class<E> typeClass;
    private final Function<E, String> image;
    private BiConsumer<DataRow, HtmlWriter> appendText;
    /**
     * The icon is shown by default; hideAffiliatedType turns it off for every row of this column.
     */
    private boolean showAffiliatedType = true;

    protected TypeBadgeField(DataGrid owner, String name, String field, int width, String typeField, Class<E> typeClass,
            Function<E, String> image) {
        super(owner, name, field, width);
        this.typeField = typeField;
        this.typeClass = typeClass;
        this.image = image;
    }

    public TypeBadgeField<E> appendText(BiConsumer<DataRow, HtmlWriter> appendText) {
        this.appendText = appendText;
        return this;
    }

    public TypeBadgeField<E> hideAffiliatedType() {
        this.showAffiliatedType = false;
        return this;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        super.outputCell(html, row);
        String type = row.getString(typeField);
        if (showAffiliatedType && !Utils.isEmpty(type)) {
            // A numeric value is used as an ordinal index, e.g. "2" picks the third constant and
            // an index past the last constant throws; any other text must be an exact constant
            // name, or Enum.valueOf throws IllegalArgumentException.
            E item = Utils.isNumeric(type) ? typeClass.getEnumConstants()[Integer.parseInt(type)]
                    : Enum.valueOf(typeClass, type);
            // The title shows the constant's name; the image path is HTML-escaped before it goes
            // into src.
            html.print("<img style='width: 18px;height: 18px;margin-left: 4px;' title='%s' src='%s'>",
                    item.name(), HtmlText.escape(image.apply(item)));
        }
        // appendText runs even when the icon is hidden or the type column is empty.
        if (appendText != null) {
            appendText.accept(row, html);
        }
    }
}
