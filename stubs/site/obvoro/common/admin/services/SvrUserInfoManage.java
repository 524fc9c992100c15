// Stand-in for the admin centre's SvrUserInfoManage: creating user accounts and changing their mobile (s_userinfo).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;

@Component("SvrUserInfoManage")
@Scope("prototype")
public class SvrUserInfoManage implements IService {

    /** The user of corp corpNo with mobile mobile (created when there is none): one row userCode. */
    @DataValidates({ @DataValidate(value = "corpNo", name = "企业编号"),
            @DataValidate(value = "mobile", name = "手机号") })
    public DataSet importUser(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = importUser(handle, headIn.getString("corpNo"), headIn.getString("mobile"),
                headIn.getString("name_"));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("userCode", userCode);
        return dataOut.setOk();
    }

    /**
     * The code of the user of corpNo with that mobile; a new user (code = corpNo + 4-digit serial,
     * no page permissions) when there is none.
     */
    public static String importUser(IHandle handle, String corpNo, String mobile, String name) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_userinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("Mobile_", mobile).build();
        query.add("order by UID_");
        query.open();
        if (!query.eof())
            return query.getString("Code_");
        String userCode = NextCode.next(handle, "s_userinfo", null, null, "Code_", corpNo, 4);
        query.append();
        query.setValue("CorpNo_", corpNo);
        query.setValue("Code_", userCode);
        query.setValue("Name_", name);
        query.setValue("Mobile_", mobile);
        query.setValue("Permissions_", "");
        query.setValue("Enabled_", true);
        query.post();
        return userCode;
    }

    /** Changes the mobile of user UserCode_ to Mobile_; refused when another user of his corp has it. */
    @DataValidates({ @DataValidate(value = "UserCode_", name = "用户代码"),
            @DataValidate(value = "Mobile_", name = "手机号") })
    public DataSet updateDriverPhone(IHandle handle, DataRow headIn) throws DataValidateException {
        String userCode = headIn.getString("UserCode_");
        String mobile = headIn.getString("Mobile_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_userinfo");
        query.addWhere().eq("Code_", userCode).build();
        query.open();
        DataValidateException.stopRun(String.format("用户 %s 不存在", userCode), query.eof());

        MysqlQuery other = new MysqlQuery(handle);
        other.add("select Code_,Name_ from s_userinfo");
        other.addWhere().eq("CorpNo_", query.getString("CorpNo_")).eq("Mobile_", mobile).neq("Code_", userCode).build();
        other.openReadonly();
        DataValidateException.stopRun(String.format("手机号 %s 已被用户 %s 使用", mobile, other.getString("Name_")),
                !other.eof());

        query.edit();
        query.setValue("Mobile_", mobile);
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Code_", userCode).setValue("Mobile_", mobile);
        return dataOut.setOk();
    }
}
