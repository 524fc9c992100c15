package site.obvoro.npl.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.function.BiConsumer;

import site.obvoro.npl.entity.DriverInfoEntity;

/**
 * 司机姓名列：姓名后附司机类型图标（员工/挂靠/托管），以及调用方追加的内容
 */
public class DriverStatusField extends StringField {
    private BiConsumer<DataRow, HtmlWriter> appendText;
    private boolean showAffiliatedType = true;

    public DriverStatusField(DataGrid owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public DriverStatusField appendText(BiConsumer<DataRow, HtmlWriter> appendText) {
        this.appendText = appendText;
        return this;
    }

    public DriverStatusField hideAffiliatedType() {
        this.showAffiliatedType = false;
        return this;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow row) {
        super.outputCell(html, row);
        String type = row.getString("type_");
        if (showAffiliatedType && !Utils.isEmpty(type)) {
            DriverInfoEntity.Type item = Utils.isNumeric(type) ? DriverInfoEntity.Type.values()[Integer.parseInt(type)]
                    : DriverInfoEntity.Type.valueOf(type);
            html.print("<img style='width: 18px;height: 18px;margin-left: 4px;' title='%s' src='%s'>",
                    item.name(), HtmlText.escape(item.getImage()));
        }
        if (appendText != null) {
            appendText.accept(row, html);
        }
    }
}
