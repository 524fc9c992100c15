// Stand-in for the admin centre's SvrCarResourceAuthBase: the plates authorised to a user (s_car_resource_auth).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrCarResourceAuthBase")
@Scope("prototype")
public class SvrCarResourceAuthBase implements IService {

    /** The rows of user_code_ in the caller's corp, of status status_ when given. */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet list(IHandle handle, DataRow headIn) {
        return ResourceAuthRows.list(handle, headIn, "s_car_resource_auth", "car_num_");
    }

    /** Sets status_ of the head on user_code_'s authorisation of every car_num_ of the rows (added when missing). */
    @DataValidate(value = "user_code_", name = "用户代码")
    public DataSet batchSave(IHandle handle, DataSet dataIn) {
        return ResourceAuthRows.batchSave(handle, dataIn, "s_car_resource_auth", "car_num_");
    }
}
