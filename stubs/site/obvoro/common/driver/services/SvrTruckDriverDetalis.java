// Stand-in for the driver platform's SvrTruckDriverDetalis: the phone number of the platform's own driver records.
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Runs as the platform's corp (DriverToken): sets new_phone_num_ on the platform's drivers of user driver_user_code_
 * (those of this corp only; the records of the other corps on this database are the application's).
 */
@Component("SvrTruckDriverDetalis")
@Scope("prototype")
public class SvrTruckDriverDetalis implements IService {

    @DataValidates({ @DataValidate(value = "driver_user_code_", name = "司机用户代码"),
            @DataValidate(value = "new_phone_num_", name = "新手机号") })
    public DataSet updateDriverPhone(IHandle handle, DataRow headIn) throws DataValidateException {
        return new SvrTruckDriverInfoBase().updateDriverPhone(handle,
                DataRow.of("UserCode_", headIn.getString("driver_user_code_"), "Mobile_", headIn.getString("new_phone_num_")));
    }
}
