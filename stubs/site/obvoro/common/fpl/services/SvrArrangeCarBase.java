// Stand-in for the dispatch module's SvrArrangeCarBase: drivers arranged for cargo orders (table t_arrange_car).
package site.obvoro.common.fpl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** arrange_car_status_ 2 = an arrangement that no longer holds (its driver may be arranged again). */
@Component("SvrArrangeCarBase")
@Scope("prototype")
public class SvrArrangeCarBase implements IService {

    /** The arrangements of cargo order cargo_no_ in this corp: driver_no_, arrange_car_status_ ... */
    @DataValidate(value = "cargo_no_", name = "货单编号")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from t_arrange_car");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cargo_no_", headIn.getString("cargo_no_")).build();
        query.add("order by UID_");
        query.openReadonly();
        return query.setOk();
    }
}
