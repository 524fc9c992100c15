// Stand-in for the product-data server's SvrCusSales: the customers authorised to a salesman (table cussales).
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrCusSales")
@Scope("prototype")
public class SvrCusSales implements IService {

    /** One row cus_code_ per customer of salesman SalesCode_ in this corp, of status Status_ when given. */
    @DataValidate(value = "SalesCode_", name = "业务员")
    public DataSet getCusBySalesCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct CusCode_ as cus_code_ from cussales");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("Status_"))
            where.eq("Status_", headIn.getInt("Status_"));
        where.build();
        query.add("order by CusCode_");
        query.openReadonly();
        return query.setOk();
    }
}
