// Stand-in for the admin centre's SvrUserInfoOpenAuthBase: a user's resource-assignment switches (s_userinfo_open_auth).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrUserInfoOpenAuthBase")
@Scope("prototype")
public class SvrUserInfoOpenAuthBase implements IService {

    /**
     * The switches of user user_code_ (user codes are unique over all corps) in the head:
     * corp_no_, user_code_ and the four *_assign_auth_ flags; an empty head when he has none.
     */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,user_code_,cus_assign_auth_,car_assign_auth_,captain_assign_auth_,driver_assign_auth_");
        query.add("from s_userinfo_open_auth");
        query.addWhere().eq("user_code_", headIn.getString("user_code_")).build();
        query.add("order by UID_");
        query.openReadonly();
        DataSet dataOut = new DataSet();
        if (!query.eof())
            dataOut.head().copyValues(query.current());
        return dataOut.setOk();
    }
}
