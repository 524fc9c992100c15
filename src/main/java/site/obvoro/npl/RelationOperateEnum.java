/*
 * Tags a relation log record with this constant's ordinal and posts it.
 */
package site.obvoro.npl;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.ado.EntityOne;

import site.obvoro.npl.entity.CaptainRelationLogEntity;

public enum RelationOperateEnum {
    已绑定, 已解绑;

    public void append(IHandle handle, CaptainRelationLogEntity record) {
        // Stores 0 for 已绑定 and 1 for 已解绑, so reordering the constants changes the stored codes.
        record.setOperate_(this.ordinal());
        // The 1 <> 1 filter selects no rows before post.
        EntityOne.open(handle, CaptainRelationLogEntity.class, (SqlWhere where) -> {
            where.neq("1", "1");
        }).post(record);
    }
}
