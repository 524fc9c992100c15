// Stand-in for the manufacture server's service registry: the sign the app hands to an Excel export.
package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

public class ManufactureServices {

    /** 委外加工 */
    public static class TAppProcDepute {
        public static final ServiceSign Search_ProcDeputeBDetail = new ServiceSign(
                "TAppProcDepute.Search_ProcDeputeBDetail");
    }
}
