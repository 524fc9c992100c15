// Stand-in for the admin centre's service registry: the signs of the centre's services the app calls.
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

public class AdminServices {

    /** 用户与部门查询 */
    public static class ApiUserInfo {
        public static final ServiceSign getUserInfoByCorpCodeAndPhone = new ServiceSign(
                "ApiUserInfo.getUserInfoByCorpCodeAndPhone");
        public static final ServiceSign searchDept = new ServiceSign("ApiUserInfo.searchDept");
        public static final ServiceSign searchStaff = new ServiceSign("ApiUserInfo.searchStaff");
        public static final ServiceSign searchAllDept = new ServiceSign("ApiUserInfo.searchAllDept");
    }

    /** 车辆资源授权 */
    public static class SvrCarResourceAuthBase {
        public static final ServiceSign list = new ServiceSign("SvrCarResourceAuthBase.list");
        public static final ServiceSign batchSave = new ServiceSign("SvrCarResourceAuthBase.batchSave");
    }

    /** 平台公共类别 */
    public static class SvrCategoryCommon {
        public static final ServiceSign search = new ServiceSign("SvrCategoryCommon.search");
    }

    /** 司机资源授权 */
    public static class SvrDriverResourceAuth {
        public static final ServiceSign list = new ServiceSign("SvrDriverResourceAuth.list");
        public static final ServiceSign batchSave = new ServiceSign("SvrDriverResourceAuth.batchSave");
        public static final ServiceSign search = new ServiceSign("SvrDriverResourceAuth.search");
    }

    /** 用户归属组织 */
    public static class SvrOrganizeUser {
        public static final ServiceSign joinOrganization = new ServiceSign("SvrOrganizeUser.joinOrganization");
    }

    /** 二维码 */
    public static class SvrQRCode {
        public static final ServiceSign create = new ServiceSign("SvrQRCode.create");
        public static final ServiceSign download = new ServiceSign("SvrQRCode.download");
    }

    /** 用户帐号管理 */
    public static class SvrUserInfoManage {
        public static final ServiceSign importUser = new ServiceSign("SvrUserInfoManage.importUser");
        public static final ServiceSign updateDriverPhone = new ServiceSign("SvrUserInfoManage.updateDriverPhone");
    }

    /** 用户资源分配开关 */
    public static class SvrUserInfoOpenAuthBase {
        public static final ServiceSign download = new ServiceSign("SvrUserInfoOpenAuthBase.download");
    }

    /** 企业资料 */
    public static class TAppOurInfo {
        public static final ServiceSign getGroupCompanyList = new ServiceSign("TAppOurInfo.getGroupCompanyList");
        public static final ServiceSign queryIsGroup = new ServiceSign("TAppOurInfo.queryIsGroup");
    }

    /** 用户资料 */
    public static class TAppUserInfo {
        public static final ServiceSign userList = new ServiceSign("TAppUserInfo.userList");
    }
}
