// Stand-in for the driver platform's SvrTruckDriverInfoBase: driver accounts and the platform's driver phone numbers.
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.services.SvrUserInfoManage;
import site.obvoro.common.core.WorkingException;

/**
 * Runs as the platform's corp (DriverToken) or as a target corp (RemoteToken); the drivers are
 * those of that corp (table p_driver_info).
 */
@Component("SvrTruckDriverInfoBase")
@Scope("prototype")
public class SvrTruckDriverInfoBase implements IService {

    /** The user account of corp corpNo with mobile mobile (created when there is none): one row userCode. */
    @DataValidates({ @DataValidate(value = "corpNo", name = "企业编号"),
            @DataValidate(value = "mobile", name = "手机号") })
    public DataSet importUser(IHandle handle, DataRow headIn) throws WorkingException {
        String userCode = SvrUserInfoManage.importUser(handle, headIn.getString("corpNo"), headIn.getString("mobile"),
                headIn.getString("name_"));
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("userCode", userCode);
        return dataOut.setOk();
    }

    /**
     * Sets phone_num_ = Mobile_ on the drivers of this corp whose user is UserCode_; refused when
     * another driver of this corp has that number.
     */
    @DataValidates({ @DataValidate(value = "UserCode_", name = "用户代码"),
            @DataValidate(value = "Mobile_", name = "手机号") })
    public DataSet updateDriverPhone(IHandle handle, DataRow headIn) throws DataValidateException {
        String userCode = headIn.getString("UserCode_");
        String mobile = headIn.getString("Mobile_");
        MysqlQuery other = new MysqlQuery(handle);
        other.add("select name_ from p_driver_info");
        other.addWhere().eq("corp_no_", handle.getCorpNo()).eq("phone_num_", mobile)
                .neq("driver_user_code_", userCode).build();
        other.openReadonly();
        DataValidateException.stopRun(String.format("手机号 %s 已被司机 %s 使用", mobile, other.getString("name_")),
                !other.eof());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from p_driver_info");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", userCode).build();
        query.open();
        try (Transaction tx = new Transaction(handle)) {
            query.first();
            while (query.fetch()) {
                query.edit();
                query.setValue("phone_num_", mobile);
                query.setValue("update_user_", handle.getUserCode());
                query.setValue("update_time_", new Datetime());
                query.setValue("version_", query.getInt("version_") + 1);
                query.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
