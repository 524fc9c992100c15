// Stand-in for the product-data server's TAppDept: the departments of the corp the call runs as (table dept).
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TAppDept")
@Scope("prototype")
public class TAppDept implements IService {

    /** Every department of this corp, by code. */
    public DataSet Download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from dept");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }
}
