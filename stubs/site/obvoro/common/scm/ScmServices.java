// Stand-in for the supply-chain server's service registry: the supplier services the app calls.
package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

public class ScmServices {

    /** 供应商资料 */
    public static class TAppSupInfo {
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download");
        public static final ServiceSign getSupAsShortName = new ServiceSign("TAppSupInfo.getSupAsShortName");
        public static final ServiceSign DownLoadSingle_1 = new ServiceSign("TAppSupInfo.DownLoadSingle_1");
    }
}
