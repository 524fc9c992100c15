// Stand-in for the fleet platform's common service registry: the captain-authorisation sign the app calls.
package site.obvoro.common.fpl;

import cn.cerc.mis.client.ServiceSign;

public class FplCommonServices {

    /** 车队长资源授权 */
    public static class SvrCaptainResourceAuth {
        public static final ServiceSign list = new ServiceSign("SvrCaptainResourceAuth.list");
    }
}
