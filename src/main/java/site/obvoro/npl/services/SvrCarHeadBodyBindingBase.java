/*
 * Lists the car head and trailer binding rows of the caller's account set as a read-only result,
 * optionally narrowed by whether the binding is current.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.CarBindingEntity;

/**
 * 车头挂车绑定基础服务
 */
@Component
@Scope("prototype")
public class SvrCarHeadBodyBindingBase implements IService {

    @Description("查询车头挂车绑定记录")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CarBindingEntity.TABLE);
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        // hasValue skips this filter when current_binding_ is absent, so the caller gets current
        // and ended bindings together, while passing false returns only ended ones.
        if (headIn.hasValue("current_binding_")) {
            where.eq("current_binding_", headIn.getBoolean("current_binding_"));
        }
        where.build();
        query.openReadonly();
        return query.setOk();
    }
}
