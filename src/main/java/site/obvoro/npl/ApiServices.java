/*
 * Collects fixed service signatures for remote calls, one nested class per service, each exposing
 * public static final ServiceSign constants built from a "Class.method" code string. Callers
 * reference a constant such as SvrIdentityCheck.execute instead of repeating the code text. Most
 * signatures also attach a set of field names through setProperties, but several carry none.
 * SvrJuheOilPrice adds a getOilPrice method code, and SvrAMap exposes only getRouteDesign. The
 * constants are created when each nested class is first loaded and are shared by every caller.
 */
package site.obvoro.npl;

import cn.cerc.mis.client.ServiceSign;

import java.util.Set;

public class ApiServices {

    /** 身份验证 */
    public static class SvrIdentityCheck {
        /**
         * The code string is the only link from this constant to the remote service, so it must
         * name the class and method exactly. Set.of rejects duplicate or null elements, so a
         * repeated field name here would make loading this nested class fail.
         */
        public static final ServiceSign execute = new ServiceSign("SvrIdentityCheck.execute")
                .setProperties(Set.of("name_", "identity_card_"));
    }


    /** 聚合校验手机号和姓名是否验证通过 */
    public static class SvrJuhePhoneNameCheck {
        public static final ServiceSign execute = new ServiceSign("SvrJuhePhoneNameCheck.execute")
                .setProperties(Set.of("name_", "phone_"));
    }


    /** 出租车证OCR识别 阿里 */
    public static class SvrAliyunTaxiLicenseOCR {
        public static final ServiceSign execute = new ServiceSign("SvrAliyunTaxiLicenseOCR.execute")
                .setProperties(Set.of("data_"));
    }

    /**
     * 营运 行驶证OCR识别 华为
     * 通过传入type类型进行识别 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrHuaweiVehicleRoadOCR {
        public static final ServiceSign execute = new ServiceSign("SvrHuaweiVehicleRoadOCR.execute")
                .setProperties(Set.of("type_", "data_"));
    }

    /**
     * 通过传入数据类型进行识别 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrAliyunVehicleRoadOCR {
        public static final ServiceSign execute = new ServiceSign("SvrAliyunVehicleRoadOCR.execute")
                .setProperties(Set.of("data_"));
    }

    /**
     * 华为
     * 通过传入type类型进行识别 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrHuaweiDrivingLicenseOCR {
        public static final ServiceSign execute = new ServiceSign("SvrHuaweiDrivingLicenseOCR.execute")
                .setProperties(Set.of("data_", "ocr_type_", "ocr_side_", "issuing_authority_"));
    }

    /**
     * 通过传入型号类型进行识别 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrSinoiovVehicleLicenseOCR {
        /**
         * Unlike SvrHuaweiVehicleLicenseOCR below, this signature attaches no property set, so no
         * field names are declared for it here.
         */
        public static final ServiceSign execute = new ServiceSign("SvrSinoiovVehicleLicenseOCR.execute");
    }

    /**
     * 行驶证OCR识别 华为
     * 通过传入型号类型进行识别 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrHuaweiVehicleLicenseOCR {
        public static final ServiceSign execute = new ServiceSign("SvrHuaweiVehicleLicenseOCR.execute")
                .setProperties(Set.of("data_", "ocr_type_", "ocr_side_", "issuing_authority_"));
    }


    /**
     * 华为云-ocr识别身份证正反面
     * 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrHuaWeiIdCardOcr {
        public static final ServiceSign execute = new ServiceSign("SvrHuaWeiIdCardOcr.execute");
    }


    /**
     * 对应所传参数 如果识别出错或其他错误原因将导致抛出异常，且其中异常信息描述错误的原因
     */
    public static class SvrSinoiovDriverLicenseOCR {
        public static final ServiceSign execute = new ServiceSign("SvrSinoiovDriverLicenseOCR.execute");
    }

    /** 驾驶员从业资格证OCR识别 阿里 */
    public static class SvrAliyunDriverQualificationOCR {
        public static final ServiceSign execute = new ServiceSign("SvrAliyunDriverQualificationOCR.execute")
                .setProperties(Set.of("data_"));
    }

    /**
     * 聚合数据
     */
    public static class SvrJuheIdentityOCR {
        public static final ServiceSign execute = new ServiceSign("SvrJuheIdentityOCR.execute");
    }

    /** 营运 华为 从业资格证OCR */
    public static class SvrHuaweiDriverWorkingLicenseOCR {
        public static final ServiceSign execute = new ServiceSign("SvrHuaweiDriverWorkingLicenseOCR.execute")
                .setProperties(Set.of("data_", "type_"));
    }


    /**
     * 根据关键字校正银行信息
     */
    public static class SvrBankCorrection {
        /**
         * The single property is "keyword", without the trailing underscore used by the other
         * field names in this class.
         */
        public static final ServiceSign execute = new ServiceSign("SvrBankCorrection.execute")
                .setProperties(Set.of("keyword"));
    }

    /**
     * 根据银行卡号码获取银行卡信息
     */
    public static class SvrQueryBankByCard {
        public static final ServiceSign execute = new ServiceSign("SvrQueryBankByCard.execute")
                .setProperties(Set.of("bank_card_", "provi_", "city_"));
    }


    /**
     * 聚合 油价查询
     */
    public static class SvrJuheOilPrice {
        public static final ServiceSign execute = new ServiceSign("SvrJuheOilPrice.execute");
        /**
         * A second signature on the same service class; the two constants are independent and each
         * can be used on its own.
         */
        public static final ServiceSign getOilPrice = new ServiceSign("SvrJuheOilPrice.getOilPrice");
    }

    /** 华为 银行卡OCR识别 */
    public static class SvrHuaweiBankCardOcr {
        public static final ServiceSign execute = new ServiceSign("SvrHuaweiBankCardOcr.execute")
                .setProperties(Set.of("data_", "type_"));
    }

    /**
     * 高德地图api service
     */
    public static class SvrAMap {
        /**
         * The only constant for this service; there is no execute signature here.
         */
        public static final ServiceSign getRouteDesign = new ServiceSign("SvrAMap.getRouteDesign");
    }

}
