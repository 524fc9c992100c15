/*
 * Classifies the expiry state of a vehicle or driver document held in a DataRow into one of the
 * ExpirationEnum values. Each public check reads its own due date, or for the transport permit
 * derives it from an issue date plus years. It returns 日期缺失 when that input is blank, and
 * otherwise hands the date and a grace in months to doCheck. The one-argument overloads fix the
 * grace at 3 months.
 */
package site.obvoro.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;

/**
 * 到期检查
 */
@Description("司机车辆证件到期检查工具类")
@LastModified(name = "张三", date = "2023-12-06")
public class LicenseExpirationCheckUtils {
    /**
     * 日期缺失 is produced only before doCheck runs; the other three values come only from doCheck.
     */
    public enum ExpirationEnum {
        尚未过期, 即将过期, 已经过期, 日期缺失,
    }

    /**
     * Both dates are cut to the start of the day, so the time of day never changes the result.
     * Example with grace 3 and a due date on the 10th of a month: from the 10th three months later
     * onward the result is 已经过期. From the day after the 10th one month earlier up to the day
     * before the due date it is 即将过期. Any other day gets 尚未过期, including days after the due date
     * that are still inside the grace.
     */
    private static ExpirationEnum doCheck(Datetime checkDate, int expireMonth) {
        var now = new Datetime().toDayStart();
        checkDate = checkDate.toDayStart();

        // 到期日期加上宽限月数后不晚于当前日期，视为已经过期
        if (!now.before(checkDate.inc(Datetime.DateType.Month, expireMonth))) {
            return ExpirationEnum.已经过期;
        }

        // 到期日期前一个月内，视为即将过期
        if (now.before(checkDate) && now.after(checkDate.inc(Datetime.DateType.Month, -1))) {
            return ExpirationEnum.即将过期;
        } else {
            return ExpirationEnum.尚未过期;
        }
    }

    /**
     * 检查车辆行驶证是否到期，默认宽限3个月
     *
     * @param headIn 待检查数据
     * @return 尚未过期、即将过期、已经过期、日期缺失
     */
    public static ExpirationEnum checkVehicleLicense(DataRow headIn) {
        return checkVehicleLicense(headIn, 3);
    }

    public static ExpirationEnum checkVehicleLicense(DataRow headIn, int expireMonth) {
        // 报废日期
        String checkDateStr = headIn.getString("mandatory_scrap_date_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        // The non-blank text is parsed by Datetime, so it must be in a form Datetime accepts.
        return doCheck(new Datetime(checkDateStr), expireMonth);
    }

    /**
     * 检查车辆道路运输证是否到期，默认宽限3个月
     *
     * @param headIn 待检查数据
     * @return 尚未过期、即将过期、已经过期、日期缺失
     */
    public static ExpirationEnum checkTransportLicense(DataRow headIn) {
        return checkTransportLicense(headIn, 3);
    }

    public static ExpirationEnum checkTransportLicense(DataRow headIn, int expireMonth) {
        String certificateDate = headIn.getString("certificate_date_");
        int transLicYears = headIn.getInt("trans_lic_years_");
        // A year count of 0 is reported as a missing date because no due date can be derived from
        // it.
        if (Utils.isEmpty(certificateDate) || transLicYears == 0) {
            return ExpirationEnum.日期缺失;
        }

        // The due date is the issue date plus the permit's validity. For example, 5 years gives
        // the same calendar day five years later, and doCheck then adds the grace to that.
        Datetime checkDate = new Datetime(certificateDate).inc(Datetime.DateType.Year, transLicYears);
        return doCheck(checkDate, expireMonth);
    }

    /**
     * 检查司机身份证是否到期，默认宽限3个月
     *
     * @param headIn 待检查数据
     * @return 尚未过期、即将过期、已经过期、日期缺失
     */
    public static ExpirationEnum checkIDCard(DataRow headIn) {
        return checkIDCard(headIn, 3);
    }

    public static ExpirationEnum checkIDCard(DataRow headIn, int expireMonth) {
        // 身份证到期日期
        String checkDateStr = headIn.getString("end_time_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        return doCheck(new Datetime(checkDateStr), expireMonth);
    }

    /**
     * 检查司机驾驶证是否到期，默认宽限3个月
     *
     * @param headIn 待检查数据
     * @return 尚未过期、即将过期、已经过期、日期缺失
     */
    public static ExpirationEnum checkDriverLicense(DataRow headIn) {
        return checkDriverLicense(headIn, 3);
    }

    public static ExpirationEnum checkDriverLicense(DataRow headIn, int expireMonth) {
        // 驾驶证到期日期
        String checkDateStr = headIn.getString("license_end_time_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        return doCheck(new Datetime(checkDateStr), expireMonth);
    }

    /**
     * 检查司机从业资格证是否到期，默认宽限3个月
     *
     * @param headIn 待检查数据
     * @return 尚未过期、即将过期、已经过期、日期缺失
     */
    public static ExpirationEnum checkQualificationLicense(DataRow headIn) {
        return checkQualificationLicense(headIn, 3);
    }

    public static ExpirationEnum checkQualificationLicense(DataRow headIn, int expireMonth) {
        // 资格证到期日期
        String checkDateStr = headIn.getString("qualification_end_date_");
        if (Utils.isEmpty(checkDateStr)) {
            return ExpirationEnum.日期缺失;
        }
        return doCheck(new Datetime(checkDateStr), expireMonth);
    }
}
