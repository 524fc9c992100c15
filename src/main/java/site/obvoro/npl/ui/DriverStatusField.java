/*
 * Binds TypeBadgeField to the row's type_ column, read as DriverInfoEntity.Type, with each
 * constant's getImage as the icon source.
 */
package site.obvoro.npl.ui;

import cn.cerc.ui.grid.DataGrid;

import site.obvoro.npl.entity.DriverInfoEntity;

/**
 * 司机姓名列：姓名后附司机类型图标（员工/挂靠/托管），以及调用方追加的内容
 */
public class DriverStatusField extends TypeBadgeField<DriverInfoEntity.Type> {

    public DriverStatusField(DataGrid owner, String name, String field, int width) {
        super(owner, name, field, width, "type_", DriverInfoEntity.Type.class, DriverInfoEntity.Type::getImage);
    }
}
