// Stand-in for the admin centre's ApiUserInfo: users (s_userinfo) and departments (dept) of a corp.
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ApiUserInfo")
@Scope("prototype")
public class ApiUserInfo implements IService {

    /**
     * The user with that mobile in corp CorpNo_ (its own corp, or a corp it joined through
     * SvrOrganizeUser.joinOrganization); no row when there is none.
     */
    @DataValidates({ @DataValidate(value = "CorpNo_", name = "企业编号"),
            @DataValidate(value = "Mobile_", name = "手机号") })
    public DataSet getUserInfoByCorpCodeAndPhone(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("CorpNo_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Mobile_,CorpNo_,DeptCode_ from s_userinfo");
        query.addWhere().eq("Mobile_", headIn.getString("Mobile_")).build();
        query.add("and (CorpNo_=%s or Code_ in (select user_code_ from s_organize_user where belong_corp_no_=%s))",
                SqlWhere.literal(corpNo), SqlWhere.literal(corpNo));
        query.add("order by UID_");
        query.openReadonly();
        return query.setOk();
    }

    /** The staff (enabled users) of department DeptCode_ of corp CorpNo_: Code_, Name_, Mobile_, DeptCode_. */
    @DataValidate(value = "CorpNo_", name = "企业编号")
    public DataSet searchDept(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Mobile_,DeptCode_ from s_userinfo");
        query.addWhere()
                .eq("CorpNo_", headIn.getString("CorpNo_"))
                .eq("DeptCode_", headIn.getString("DeptCode_"))
                .eq("Enabled_", true)
                .build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The staff (enabled users) of corp CorpNo_ whose department code starts with DeptCode_. */
    @DataValidate(value = "CorpNo_", name = "企业编号")
    public DataSet searchStaff(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Mobile_,DeptCode_ from s_userinfo");
        query.addWhere()
                .eq("CorpNo_", headIn.getString("CorpNo_"))
                .like("DeptCode_", headIn.getString("DeptCode_"))
                .eq("Enabled_", true)
                .build();
        query.add("order by DeptCode_,Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The departments of corp CorpNo_ whose code starts with DeptCode_ (that department and all below it). */
    @DataValidate(value = "CorpNo_", name = "企业编号")
    public DataSet searchAllDept(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from dept");
        query.addWhere()
                .eq("CorpNo_", headIn.getString("CorpNo_"))
                .like("Code_", headIn.getString("DeptCode_"))
                .build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }
}
