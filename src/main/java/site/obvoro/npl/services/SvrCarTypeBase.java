package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrCarTypeBase implements IService {

    @Description("新增车辆类型，按 enable_ 启用（未传时启用）")
    @DataValidate(value = "name_", name = "车辆类型名称", message = "%s 不能为空")
    public DataSet append(IHandle handle, DataRow headIn) {
        return SvrCarType.append(handle, headIn.getString("name_").trim(),
                !headIn.exists("enable_") || headIn.getBoolean("enable_"));
    }
}
