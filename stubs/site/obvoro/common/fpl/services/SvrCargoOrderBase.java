// Stand-in for the dispatch module's SvrCargoOrderBase: cargo orders of the corp the call runs as (table t_cargo_order).
package site.obvoro.common.fpl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrCargoOrderBase")
@Scope("prototype")
public class SvrCargoOrderBase implements IService {

    /** The cargo order cargo_no_ of this corp; no row when there is none. */
    @DataValidate(value = "cargo_no_", name = "货单编号")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from t_cargo_order");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cargo_no_", headIn.getString("cargo_no_")).build();
        query.openReadonly();
        return query.setOk();
    }
}
