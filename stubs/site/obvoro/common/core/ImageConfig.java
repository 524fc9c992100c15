// Stand-in for the platform's image locations: paths of the images the pages show, under the web root.
package site.obvoro.common.core;

public class ImageConfig {
    // Pages live under /forms/, so the web root is one level up.
    private static final String ROOT = "../images/";

    public static String FrmAuthList_IDCardObverse() {
        return ROOT + "idcard-obverse.png";
    }

    public static String FrmAuthList_IDCardObverse_noData() {
        return ROOT + "idcard-obverse-nodata.png";
    }

    public static String FrmAuthList_IDCardReverse() {
        return ROOT + "idcard-reverse.png";
    }

    public static String FrmAuthList_Other_Obverse() {
        return ROOT + "other-obverse.png";
    }

    public static String FrmAuthList_Other_Obverse_noData() {
        return ROOT + "other-obverse-nodata.png";
    }

    public static String FrmAuthList_RoadTransport_obverse() {
        return ROOT + "roadtransport-obverse.png";
    }

    public static String FrmAuthList_RoadTransport_obverse_noData() {
        return ROOT + "roadtransport-obverse-nodata.png";
    }

    public static String FrmAuthList_RoadTransport_reverse() {
        return ROOT + "roadtransport-reverse.png";
    }

    public static String FrmAuthList_RoadTransport_reverse_noData() {
        return ROOT + "roadtransport-reverse-nodata.png";
    }

    public static String FrmAuthList_Vehicle_obverse() {
        return ROOT + "vehicle-obverse.png";
    }

    public static String FrmAuthList_Vehicle_obverse_noData() {
        return ROOT + "vehicle-obverse-nodata.png";
    }

    public static String FrmAuthList_Vehicle_reverse() {
        return ROOT + "vehicle-reverse.png";
    }

    public static String FrmAuthList_driverWorking() {
        return ROOT + "driver-working.png";
    }

    public static String FrmAuthList_driverWorking_noData() {
        return ROOT + "driver-working-nodata.png";
    }

    public static String FrmAuthList_driving_obverse() {
        return ROOT + "driving-obverse.png";
    }

    public static String FrmAuthList_driving_reverse() {
        return ROOT + "driving-reverse.png";
    }

    public static String FrmAuthList_uploading_small() {
        return ROOT + "uploading-small.png";
    }

    public static String Image_404() {
        return ROOT + "image-404.png";
    }

    public static String SEARCH_ICON() {
        return ROOT + "search-icon.png";
    }

    public static String PlateNumber_Icon_Warn() {
        return ROOT + "icon-warn.png";
    }

    public static String PlateNumber_Icon_Error() {
        return ROOT + "icon-error.png";
    }

    // file-type icons
    public static String IMG() {
        return ROOT + "file-img.png";
    }

    public static String TXT() {
        return ROOT + "file-txt.png";
    }

    public static String PPT() {
        return ROOT + "file-ppt.png";
    }

    public static String OTHER() {
        return ROOT + "file-other.png";
    }

    public static String fileSuffix_PDF() {
        return ROOT + "file-pdf.png";
    }

    public static String fileSuffix_WORD() {
        return ROOT + "file-word.png";
    }

    public static String fileSuffix_EXCEL() {
        return ROOT + "file-excel.png";
    }

    // driver and car type icons
    public static String staff_icon() {
        return ROOT + "type-staff.png";
    }

    public static String dependon_icon() {
        return ROOT + "type-dependon.png";
    }

    public static String deposit_icon() {
        return ROOT + "type-deposit.png";
    }

    public static String owner_icon() {
        return ROOT + "type-owner.png";
    }

    public static String hire_icon() {
        return ROOT + "type-hire.png";
    }

    public static String attach_icon() {
        return ROOT + "type-attach.png";
    }
}
