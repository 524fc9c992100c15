/*
 * Lists one driver's captain binding history in the caller's corp, joined with each captain's name
 * and phone and sorted newest first. A corp_no_ in the request must equal the caller's own corp.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.CaptainDriverBindHistoryEntity;

/**
 * 司机与车队长的绑定历史(p_captain_driver_bind_history)
 */
@Component
@Scope("prototype")
public class SvrCaptainDriverBindHistory implements IService {

    @Description("查询司机的车队长绑定历史(新的在前)，corp_no_ 为空时查询当前帐套")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Example: a caller in corp A may send corp_no_=A or omit it, but sending B throws
        // IllegalArgumentException before any query runs.
        String corpNo = headIn.hasValue("corp_no_") ? headIn.getString("corp_no_") : handle.getCorpNo();
        if (!corpNo.equals(handle.getCorpNo()))
            throw new IllegalArgumentException("无权查询其它帐套的数据");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.*, c.captain_name_, c.captain_phone_ from %s h", CaptainDriverBindHistoryEntity.TABLE);
        query.add("left join %s c on c.corp_no_=h.corp_no_ and c.captain_user_code_=h.captain_user_code_",
                "p_car_captain_info");
        query.addWhere().eq("h.corp_no_", corpNo).eq("h.driver_user_code_", headIn.getString("driver_user_code_"))
                .build();
        // UID_ breaks ties between rows sharing a create_time_, so the order stays stable.
        query.add("order by h.create_time_ desc, h.UID_ desc");
        query.openReadonly();
        return query.setOk();
    }
}
