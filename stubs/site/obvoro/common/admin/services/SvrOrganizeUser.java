// Stand-in for the admin centre's SvrOrganizeUser: a user joining another corp's organisation (s_organize_user).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrOrganizeUser")
@Scope("prototype")
public class SvrOrganizeUser implements IService {

    /**
     * Records that user user_code_ (coming from origin_corp_no_) belongs to belong_corp_no_; a user
     * who already belongs there keeps his record. Answers the membership row.
     */
    @DataValidates({ @DataValidate(value = "user_code_", name = "用户代码"),
            @DataValidate(value = "belong_corp_no_", name = "归属企业") })
    public DataSet joinOrganization(IHandle handle, DataRow headIn) throws DataValidateException {
        String userCode = headIn.getString("user_code_");
        String belongCorpNo = headIn.getString("belong_corp_no_");
        MysqlQuery user = new MysqlQuery(handle);
        user.add("select Code_ from s_userinfo");
        user.addWhere().eq("Code_", userCode).build();
        user.openReadonly();
        DataValidateException.stopRun(String.format("用户 %s 不存在", userCode), user.eof());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_organize_user");
        query.addWhere().eq("belong_corp_no_", belongCorpNo).eq("user_code_", userCode).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("belong_corp_no_", belongCorpNo);
            query.setValue("user_code_", userCode);
            query.setValue("origin_corp_no_", headIn.getString("origin_corp_no_"));
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_time_", new Datetime());
            query.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current());
        return dataOut.setOk();
    }
}
