// Stand-in for the admin centre's SvrDriverResourceAuth: the drivers authorised to a user (s_driver_resource_auth).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrDriverResourceAuth")
@Scope("prototype")
public class SvrDriverResourceAuth implements IService {

    /** The rows of user_code_ in the caller's corp, of status status_ when given. */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet list(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_driver_resource_auth");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("user_code_", headIn.getString("user_code_"));
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getInt("status_"));
        where.build();
        query.add("order by driver_no_");
        query.openReadonly();
        return query.setOk();
    }

    /**
     * Sets status_ of the head on user_code_'s authorisation of every driver_no_ of the rows (added
     * when missing); identity_card_ is stored when a row gives it.
     */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet batchSave(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("user_code_");
        int status = dataIn.head().getInt("status_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_driver_resource_auth");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("user_code_", userCode).build();
        query.open();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records()) {
                String driverNo = row.getString("driver_no_");
                if (driverNo.isEmpty())
                    continue;
                if (query.locate("driver_no_", driverNo)) {
                    query.edit();
                } else {
                    query.append();
                    query.setValue("corp_no_", handle.getCorpNo());
                    query.setValue("user_code_", userCode);
                    query.setValue("driver_no_", driverNo);
                    query.setValue("create_user_", handle.getUserCode());
                    query.setValue("create_date_", new Datetime());
                }
                if (row.hasValue("identity_card_"))
                    query.setValue("identity_card_", row.getString("identity_card_"));
                query.setValue("status_", status);
                query.setValue("update_user_", handle.getUserCode());
                query.setValue("update_date_", new Datetime());
                query.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** The authorisations of the caller's corp of status status_ and, when given, of identity card identity_card_. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_driver_resource_auth");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getInt("status_"));
        if (headIn.hasValue("identity_card_"))
            where.eq("identity_card_", headIn.getString("identity_card_"));
        where.build();
        query.add("order by update_date_ desc");
        query.openReadonly();
        return query.setOk();
    }
}
