// Stand-in for the admin centre's TAppUserInfo: the users of the caller's corp (table s_userinfo).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TAppUserInfo")
@Scope("prototype")
public class TAppUserInfo implements IService {

    /** The users of the caller's corp: Code_, Name_, Mobile_, DeptCode_, Enabled_. */
    public DataSet userList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Mobile_,DeptCode_,Enabled_ from s_userinfo");
        query.addWhere().eq("CorpNo_", CallerCorp.of(handle)).build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }
}
