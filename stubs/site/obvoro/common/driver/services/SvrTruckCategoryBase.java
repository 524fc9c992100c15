// Stand-in for the driver platform's SvrTruckCategoryBase: adding a category to the corp the call runs as.
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;

@Component("SvrTruckCategoryBase")
@Scope("prototype")
public class SvrTruckCategoryBase implements IService {

    /** As SvrTruckCategory.append, with disable_ from the head: row code_. */
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码"),
            @DataValidate(value = "name_", name = "类别名称") })
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        return SvrTruckCategory.append(handle, headIn.getString("parent_code_"), headIn.getString("name_"),
                headIn.getBoolean("disable_"));
    }
}
