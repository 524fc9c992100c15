// Stand-in for the corp option "default acquisition status": only its enum is used.
package site.obvoro.common.admin.options.corp;

public class DefaultAcquisitionStatus {

    /** 购置信息 (stored as ordinal in p_car_registration.acquisition_status_) */
    public enum AcquisitionStatus {
        全资, 贷款, 外部租赁, 未知
    }
}
