// Stand-in for the driver platform's SvrTruckCategory: the categories of the corp the call runs as (table category).
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.services.NextCode;
import site.obvoro.common.core.WorkingException;

/** Entries of a type carry the type's code in parent_code_; their codes are parent_code_ + 4 digits. */
@Component("SvrTruckCategory")
@Scope("prototype")
public class SvrTruckCategory implements IService {

    /** The category code_ of this corp. */
    @DataValidate(value = "code_", name = "类别代码")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from category");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", headIn.getString("code_")).build();
        query.openReadonly();
        return query.setOk();
    }

    /** The categories of this corp named name_, of type parent_code_ when given. */
    @DataValidate(value = "name_", name = "类别名称")
    public DataSet getCategoryByName(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from category");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("name_", headIn.getString("name_"));
        if (headIn.hasValue("parent_code_"))
            where.eq("parent_code_", headIn.getString("parent_code_"));
        where.build();
        query.add("order by code_");
        query.openReadonly();
        return query.setOk();
    }

    /** Adds category name_ of type parent_code_ (an existing one of that name is answered instead): row code_. */
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码"),
            @DataValidate(value = "name_", name = "类别名称") })
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        return append(handle, headIn.getString("parent_code_"), headIn.getString("name_"),
                headIn.getBoolean("disable_"));
    }

    static DataSet append(IHandle handle, String parentCode, String name, boolean disable) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from category");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("parent_code_", parentCode).eq("name_", name).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("code_", NextCode.next(handle, "category", "corp_no_", handle.getCorpNo(), "code_",
                    parentCode, 4));
            query.setValue("name_", name);
            query.setValue("parent_code_", parentCode);
            query.setValue("disable_", disable);
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_date_", new Datetime());
            query.setValue("update_user_", handle.getUserCode());
            query.setValue("update_date_", new Datetime());
            query.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current());
        return dataOut.setOk();
    }
}
