package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrCategoryBase implements IService {

    @Description("新增类别，按 disable_ 停用")
    @DataValidates({ @DataValidate(value = "parent_code_", name = "上级代码", message = "%s 不能为空"),
            @DataValidate(value = "name_", name = "类别名称", message = "%s 不能为空") })
    public DataSet append(IHandle handle, DataRow headIn) {
        return SvrCategory.append(handle, headIn.getString("parent_code_"), headIn.getString("name_").trim(),
                headIn.getBoolean("disable_"));
    }
}
