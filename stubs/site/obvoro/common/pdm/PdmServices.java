// Stand-in for the product-data server's service registry: the services the app calls.
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

public class PdmServices {

    /** 客户业务员授权 */
    public static class SvrCusSales {
        public static final ServiceSign getCusBySalesCode = new ServiceSign("SvrCusSales.getCusBySalesCode");
    }

    /** 部门资料 */
    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
    }

    /** 对象类别 */
    public static class TAppObjType {
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
    }
}
