// Stand-in for the admin centre's helpers: top-level department codes.
package site.obvoro.common.admin;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

import site.obvoro.common.pdm.PdmServices;

public class AdminTools {

    /**
     * The top-level department code for a department name: the object type of that name under
     * parent "1005" (created when missing, an existing one is reused).
     */
    public static String getDeptCodeByName(IHandle handle, String deptName) throws ServiceExecuteException {
        return PdmServices.TAppObjType.Append.callLocal(handle, DataRow.of("PCode_", "1005", "Name_", deptName,
                "Remark_", "(由部门资料自动建立)", "IgnoreError", true)).getHeadOutElseThrow().getString("Code_");
    }
}
