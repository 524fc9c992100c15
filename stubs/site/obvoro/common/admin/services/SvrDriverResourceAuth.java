// Stand-in for the admin centre's SvrDriverResourceAuth: the drivers authorised to a user (s_driver_resource_auth).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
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
        return ResourceAuthRows.list(handle, headIn, "s_driver_resource_auth", "driver_no_");
    }

    /** Sets status_ of the head on user_code_'s authorisation of every driver_no_ of the rows (added when missing). */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet batchSave(IHandle handle, DataSet dataIn) {
        return ResourceAuthRows.batchSave(handle, dataIn, "s_driver_resource_auth", "driver_no_", "identity_card_");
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
