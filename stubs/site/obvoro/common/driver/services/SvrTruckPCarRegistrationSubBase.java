// Stand-in for the driver platform's SvrTruckPCarRegistrationSubBase: the corps holding a plate (p_car_registration, every corp).
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrTruckPCarRegistrationSubBase")
@Scope("prototype")
public class SvrTruckPCarRegistrationSubBase implements IService {

    /** One row corp_no_, car_no_, car_num_ per car with plate car_num_, over all corps. */
    @DataValidate(value = "car_num_", name = "车牌号")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,car_no_,car_num_ from p_car_registration");
        query.addWhere().eq("car_num_", headIn.getString("car_num_")).build();
        query.add("order by corp_no_");
        query.openReadonly();
        return query.setOk();
    }
}
