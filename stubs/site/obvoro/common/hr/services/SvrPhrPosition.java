// Stand-in for the HR server's SvrPhrPosition: staff positions of the corp the call runs as (table p_hr_position).
package site.obvoro.common.hr.services;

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

import site.obvoro.common.admin.services.NextCode;
import site.obvoro.common.core.WorkingException;

/** Position codes are 4-digit serials within the corp. */
@Component("SvrPhrPosition")
@Scope("prototype")
public class SvrPhrPosition implements IService {

    /** The next free position code: one row Code_. */
    public DataSet getCode(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("Code_",
                NextCode.next(handle, "p_hr_position", "CorpNo_", handle.getCorpNo(), "Code_", "", 4));
        return dataOut.setOk();
    }

    /** Adds position Code_ named Name_; fails when the code is taken. Answers the stored row. */
    @DataValidates({ @DataValidate(value = "Code_", name = "职位代码"),
            @DataValidate(value = "Name_", name = "职位名称") })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String code = headIn.getString("Code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from p_hr_position");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        DataValidateException.stopRun(String.format("职位代码 %s 已存在", code), !query.eof());
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("Code_", code);
        query.setValue("Name_", headIn.getString("Name_"));
        query.setValue("Remark_", headIn.getString("Remark_"));
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current());
        return dataOut.setOk();
    }
}
