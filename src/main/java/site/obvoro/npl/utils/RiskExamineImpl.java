package site.obvoro.npl.utils;

import cn.cerc.db.core.IHandle;

import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;

/**
 * Implementations return warning text for one car or one driver, given the caller's context.
 */
public interface RiskExamineImpl {
    /**
     * 获取车辆风险警告
     *
     * @param handle 上下文
     * @param car    车辆
     * @return 指定车辆的风险
     */
    String getCarDetectionNotes(IHandle handle, PCarRegistrationEntity car);

    /**
     * 获取司机风险警告
     *
     * @param handle 上下文
     * @param driver 司机
     * @return 指定司机的风险
     */
    String getDriverDetectionNotes(IHandle handle, DriverInfoEntity driver);
}
