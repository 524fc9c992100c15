// Stand-in for the HR server's service registry: the position services the app calls.
package site.obvoro.common.hr;

import cn.cerc.mis.client.ServiceSign;

public class HrServices {

    /** 职位资料 */
    public static class SvrPhrPosition {
        public static final ServiceSign getCode = new ServiceSign("SvrPhrPosition.getCode");
        public static final ServiceSign append = new ServiceSign("SvrPhrPosition.append");
    }
}
