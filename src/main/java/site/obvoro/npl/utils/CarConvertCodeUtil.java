package site.obvoro.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.FplDeptEntity;

/**
 * 车队名称与车队代码的转换
 */
public class CarConvertCodeUtil {

    /**
     * Returns the code of the fleet with this name in the current corp, creating the fleet when
     * there is none.
     */
    public static String getFleetNumCode(IHandle handle, String fleetName) throws ServiceExecuteException {
        DataSet dept = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetName))
                .getDataOutElseThrow();
        if (!dept.eof()) {
            return dept.getString("Code_");
        }
        DataRow row = DataRow.of("Name_", fleetName, "Remark_", "生成的默认车队", "Depute_", false, "fleet_", true,
                "affiliated_type_", FplDeptEntity.AffiliatedType.自营);
        return FplServices.SvrDept.append.callLocal(handle, row).getDataOutElseThrow().head().getString("code_");
    }
}
