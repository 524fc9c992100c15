package site.obvoro.npl.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.function.BiConsumer;

import site.obvoro.npl.entity.PCarRegistrationEntity;

/**
 * 车牌号列：车牌后附车辆归属图标（自有/租赁/挂靠/托管），以及调用方追加的内容
 */
public class PlateStatusField extends StringField {
    private BiConsumer<DataRow, HtmlWriter> appendText;
    private boolean showAffiliatedType = true;

    public PlateStatusField(DataGrid owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public PlateStatusField appendText(BiConsumer<DataRow, HtmlWriter> appendText) {
        this.appendText = appendText;
        return this;
    }

    public PlateStatusField hideAffiliatedType() {
        this.showAffiliatedType = false;
        return this;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        super.outputCell(html, row);
        // searchNew turns affiliated_type_ into the constant name, other lists keep the ordinal
        String type = row.getString("affiliated_type_");
        if (showAffiliatedType && !Utils.isEmpty(type)) {
            PCarRegistrationEntity.AffiliatedType item = Utils.isNumeric(type)
                    ? PCarRegistrationEntity.AffiliatedType.values()[Integer.parseInt(type)]
                    : PCarRegistrationEntity.AffiliatedType.valueOf(type);
            html.print("<img style='width: 18px;height: 18px;margin-left: 4px;' title='%s' src='%s'>",
                    item.name(), HtmlText.escape(item.getImage()));
        }
        if (appendText != null) {
            appendText.accept(row, html);
        }
    }
}
