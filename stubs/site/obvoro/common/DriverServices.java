// Stand-in for the driver platform's service registry: the platform services the app calls through DriverToken.
package site.obvoro.common;

import site.obvoro.common.gateway.launcher.ChainsLauncherSign;

/**
 * The driver platform runs this same application as its own corp. Where the app already holds
 * the same service, the sign names the app's service; the other ids name platform services.
 */
public class DriverServices {

    /** 司机资料 */
    public static class SvrTruckDriverInfoBase {
        public static final ChainsLauncherSign search = new ChainsLauncherSign("SvrDriverInfoSearch");
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrDriverInfoAppend");
        public static final ChainsLauncherSign modify = new ChainsLauncherSign("SvrDriverInfoModify");
        public static final ChainsLauncherSign importUser = new ChainsLauncherSign(
                "SvrTruckDriverInfoBase.importUser");
        public static final ChainsLauncherSign updateDriverPhone = new ChainsLauncherSign(
                "SvrTruckDriverInfoBase.updateDriverPhone");
    }

    /** 司机详情 */
    public static class SvrTruckDriverDetalis {
        public static final ChainsLauncherSign updateDriverPhone = new ChainsLauncherSign(
                "SvrTruckDriverDetalis.updateDriverPhone");
    }

    /** 司机查询 */
    public static class SvrTruckDriverInfo {
        public static final ChainsLauncherSign search = new ChainsLauncherSign("SvrDriverInfoSearch");
    }

    /** 司机关联企业 */
    public static class SvrTruckDriverRelatedBase {
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrTruckDriverRelatedBase.append");
    }

    /** 车队 */
    public static class SvrTruckDept {
        public static final ChainsLauncherSign downloadDeptInfo = new ChainsLauncherSign("SvrDept.downloadDeptInfo");
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrDept.append");
    }

    /** 车队新增 */
    public static class SvrTruckDeptBase {
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrDeptAppend");
    }

    /** 类别 */
    public static class SvrTruckCategory {
        public static final ChainsLauncherSign download = new ChainsLauncherSign("SvrCategory.download");
        public static final ChainsLauncherSign getCategoryByName = new ChainsLauncherSign(
                "SvrCategory.getCategoryByName");
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrCategory.append");
    }

    /** 类别新增 */
    public static class SvrTruckCategoryBase {
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrCategory.append");
    }

    /** 车辆类型 */
    public static class SvrTruckCarType {
        public static final ChainsLauncherSign download = new ChainsLauncherSign("SvrCarType.download");
        public static final ChainsLauncherSign downloadByName = new ChainsLauncherSign(
                "SvrCarType.downloadByName");
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrCarType.append");
        public static final ChainsLauncherSign search = new ChainsLauncherSign("SvrCarType.search");
    }

    /** 车辆类型新增 */
    public static class SvrTruckCarTypeBase {
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrCarType.append");
    }

    /** 附件同步 */
    public static class SvrTruckEnclosure {
        public static final ChainsLauncherSign syncData = new ChainsLauncherSign("SvrTruckEnclosure.syncData");
    }

    /** 车辆同步新增 */
    public static class SvrTruckPCarRegistration {
        public static final ChainsLauncherSign append = new ChainsLauncherSign("SvrTruckPCarRegistration.append");
    }

    /** 跨帐套车辆查询 */
    public static class SvrTruckPCarRegistrationSubBase {
        public static final ChainsLauncherSign search = new ChainsLauncherSign(
                "SvrTruckPCarRegistrationSubBase.search");
    }

    /** 水印相机照片 */
    public static class SvrTruckWatermarkCamera {
        public static final ChainsLauncherSign search = new ChainsLauncherSign("SvrTruckWatermarkCamera.search");
    }
}
