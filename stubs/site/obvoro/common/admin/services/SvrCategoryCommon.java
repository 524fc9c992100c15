// Stand-in for the admin centre's SvrCategoryCommon: the category entries of a type (table category).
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

@Component("SvrCategoryCommon")
@Scope("prototype")
public class SvrCategoryCommon implements IService {

    /**
     * The entries of type parent_code_ in corp corp_no_ (the caller's corp when not given),
     * narrowed to name name_ and to disable_ when those are given.
     */
    @DataValidate(value = "parent_code_", name = "上级代码")
    public DataSet search(IHandle handle, DataRow headIn) {
        String corpNo = headIn.hasValue("corp_no_") ? headIn.getString("corp_no_") : handle.getCorpNo();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from category");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", corpNo).eq("parent_code_", headIn.getString("parent_code_"));
        if (headIn.hasValue("name_"))
            where.eq("name_", headIn.getString("name_"));
        if (headIn.hasValue("disable_"))
            where.eq("disable_", headIn.getBoolean("disable_"));
        where.build();
        query.add("order by code_");
        query.openReadonly();
        return query.setOk();
    }
}
