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

/**
 * 司机车辆绑定记录(p_driver_binding_record)
 */
@Component
@Scope("prototype")
public class SvrDriverCarBindingBase implements IService {

    @Description("查询司机车辆绑定记录(含车牌号 car_num_)，条件均可选")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select r.*, c.car_num_ from %s r", "p_driver_binding_record");
        query.add("left join %s c on c.corp_no_=r.corp_no_ and c.car_no_=r.car_no_", "p_car_registration");
        SqlWhere where = query.addWhere().eq("r.corp_no_", handle.getCorpNo());
        for (String field : new String[]{"driver_user_code_", "driver_no_", "car_no_", "binding_status_"}) {
            if (headIn.hasValue(field)) {
                where.eq("r." + field, headIn.getString(field));
            }
        }
        if (headIn.hasValue("car_num_")) {
            where.eq("c.car_num_", headIn.getString("car_num_"));
        }
        if (headIn.hasValue("current_binding_")) {
            where.eq("r.current_binding_", headIn.getBoolean("current_binding_"));
        }
        where.build();
        query.add("order by r.binding_date_ desc, r.UID_ desc");
        query.openReadonly();
        return query.setOk();
    }
}
