// Stand-in for the driver platform's SvrTruckCarTypeBase: adding a car type to the corp the call runs as.
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;

@Component("SvrTruckCarTypeBase")
@Scope("prototype")
public class SvrTruckCarTypeBase implements IService {

    /** As SvrTruckCarType.append, enabled as enable_ says (enabled when not given): row code_. */
    @DataValidate(value = "name_", name = "车辆类型名称")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        return SvrTruckCarType.append(handle, headIn.getString("name_"),
                !headIn.exists("enable_") || headIn.getBoolean("enable_"));
    }
}
