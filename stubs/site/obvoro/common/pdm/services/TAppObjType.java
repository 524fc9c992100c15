// Stand-in for the product-data server's TAppObjType: object types of the corp the call runs as (table objtype).
package site.obvoro.common.pdm.services;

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

import site.obvoro.common.admin.services.NextCode;
import site.obvoro.common.core.WorkingException;

/**
 * Codes are PCode_ + a 4-digit serial. The types under parent 1005 are the top-level departments,
 * so the serial also counts past the codes already used in table dept.
 */
@Component("TAppObjType")
@Scope("prototype")
public class TAppObjType implements IService {

    /**
     * Adds type Name_ under PCode_ and answers its code in the head (Code_). A type of that name
     * under that parent is an error, or, with IgnoreError, is answered as it is.
     */
    @DataValidates({ @DataValidate(value = "PCode_", name = "上级代码"),
            @DataValidate(value = "Name_", name = "名称") })
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String pCode = headIn.getString("PCode_");
        String name = headIn.getString("Name_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from objtype");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PCode_", pCode).eq("Name_", name).build();
        query.open();
        if (!query.eof()) {
            DataValidateException.stopRun(String.format("%s 已存在", name), !headIn.getBoolean("IgnoreError"));
        } else {
            int serial = Math.max(
                    NextCode.maxSerial(handle, "objtype", "CorpNo_", handle.getCorpNo(), "Code_", pCode, 4),
                    NextCode.maxSerial(handle, "dept", "CorpNo_", handle.getCorpNo(), "Code_", pCode, 4));
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Code_", NextCode.format(pCode, serial + 1, 4));
            query.setValue("PCode_", pCode);
            query.setValue("Name_", name);
            query.setValue("Remark_", headIn.getString("Remark_"));
            query.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Code_", query.getString("Code_")).setValue("Name_", name);
        return dataOut.setOk();
    }
}
