// Stand-in for the admin centre's TAppOurInfo: group information of corps (table our_info).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("TAppOurInfo")
@Scope("prototype")
public class TAppOurInfo implements IService {

    /** The corps that name group Value_ as their group: CorpNo_, ShortName_, Name_. */
    @DataValidate(value = "Value_", name = "集团企业编号")
    public DataSet getGroupCompanyList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_,Name_ from our_info");
        query.addWhere().eq("GroupCorpNo_", headIn.getString("Value_")).neq("CorpNo_", headIn.getString("Value_")).build();
        query.add("order by CorpNo_");
        query.openReadonly();
        return query.setOk();
    }

    /** The record of the caller's corp when that corp is a group; no row otherwise. */
    public DataSet queryIsGroup(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_,Name_,IsGroup_,BusiCenterMode_ from our_info");
        query.addWhere().eq("CorpNo_", CallerCorp.of(handle)).eq("IsGroup_", true).build();
        query.openReadonly();
        return query.setOk();
    }
}
