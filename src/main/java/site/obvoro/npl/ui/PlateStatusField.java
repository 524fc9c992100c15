/*
 * Binds TypeBadgeField to the row's affiliated_type_ column, read as
 * PCarRegistrationEntity.AffiliatedType; TypeBadgeField accepts both an ordinal and a constant
 * name, so both forms of that column show the same icon.
 */
package site.obvoro.npl.ui;

import cn.cerc.ui.grid.DataGrid;

import site.obvoro.npl.entity.PCarRegistrationEntity;

/**
 * 车牌号列：车牌后附车辆归属图标（自有/租赁/挂靠/托管），以及调用方追加的内容；searchNew 把
 * affiliated_type_ 换成了名称，其他列表保留序号
 */
public class PlateStatusField extends TypeBadgeField<PCarRegistrationEntity.AffiliatedType> {

    public PlateStatusField(DataGrid owner, String name, String field, int width) {
        super(owner, name, field, width, "affiliated_type_", PCarRegistrationEntity.AffiliatedType.class,
                PCarRegistrationEntity.AffiliatedType::getImage);
    }
}
