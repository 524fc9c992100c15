/*
 * Decides whether a driver passes first-level certification by reflecting over DriverInfoEntity's
 * declared fields. Each field marked @AuthField at level 一级认证 that is neither ignored nor nullable
 * must hold a value on the driver row, each license it names needs an uploaded image for the
 * annotated side, and for END date fields those licenses must not be expired. Uploaded images are
 * read once into a set of obj_type_ strings and checked by ordinal. The result is one row with the
 * driver code and an isAuth flag; which check failed is not reported.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.fpl.DriverAuthConfig;
import site.obvoro.npl.AuthField;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.enums.License;
import site.obvoro.npl.enums.Side;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils.ExpirationEnum;

@Component
@Scope("prototype")
public class SvrLicenseValidityCheck implements IService {

    /**
     * 一级认证中不可为空的字段（@AuthField）都有值，其证件对应面的附件都已上传，且证件未过期时 isAuth 为 true。
     */
    @Description("检查司机证件及附件是否齐全有效")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet enclosureValidity(IHandle handle, DataRow headIn) throws DataValidateException {
        String driverUserCode = headIn.getString("driver_user_code_");
        // The driver is looked up through the Ix_DriverUserCode entity; an unknown code throws
        // with the corp and code in the message.
        DataRow driver = EntityOne.open(handle, DriverInfoEntity.Ix_DriverUserCode.class, driverUserCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("未查找到账套 %s 下 code为 %s 的司机",
                        handle.getCorpNo(), driverUserCode)))
                .current();
        // Only 未删除 attachments of type 司机 for the driver's driver_no_ count. type_ and obj_type_
        // are compared as ordinal strings, so the set holds values like "3" rather than constant
        // names.
        Set<String> uploaded = EntityMany.open(handle, PAccessorysEntity.class, where -> {
            where.eq("obj_code_", driver.getString("driver_no_"));
            where.eq("type_", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
            where.eq("status_", PAccessorysEntity.Status.未删除.ordinal());
        }).stream().map(PAccessorysEntity::getObj_type_).collect(Collectors.toSet());

        // isAuth starts true and is only ever cleared; the loop keeps going after a failure.
        boolean isAuth = true;
        for (Field field : DriverInfoEntity.class.getDeclaredFields()) {
            AuthField auth = field.getAnnotation(AuthField.class);
            // Nullable fields are skipped entirely, so their licenses and expiry are not checked
            // either.
            if (auth == null || auth.ignore() || auth.nullable() || auth.level() != DriverAuthConfig.CheckLevel.一级认证) {
                continue;
            }
            // The Java field name is used as the column name, so entity field names must match the
            // driver row's columns.
            if (!driver.hasValue(field.getName())) {
                isAuth = false;
            }
            for (License license : auth.license()) {
                // 反面 picks the license's back-side image type and any other side the front; a null
                // type means no image is required for that side.
                PAccessorysEntity.ObjType objType = auth.side() == Side.反面 ? license.getBackSide() : license.getFrontSide();
                if (objType != null && !uploaded.contains(String.valueOf(objType.ordinal()))) {
                    isAuth = false;
                }
                // Expiry is checked once per listed license and only on fields whose dateType is
                // END.
                if (auth.dateType() == AuthField.DateValidityEnum.END && expired(license, driver)) {
                    isAuth = false;
                }
            }
        }
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("driver_user_code_", driverUserCode).setValue("isAuth", isAuth);
        return dataOut.setOk();
    }

    /**
     * Dispatches to the date check for the three licenses that have one; any other license counts
     * as not expired, and only a 已经过期 result returns true.
     */
    private static boolean expired(License license, DataRow driver) {
        ExpirationEnum result = switch (license) {
            case 身份证 -> LicenseExpirationCheckUtils.checkIDCard(driver);
            case 驾驶证 -> LicenseExpirationCheckUtils.checkDriverLicense(driver);
            case 从业资格证 -> LicenseExpirationCheckUtils.checkQualificationLicense(driver);
            default -> ExpirationEnum.尚未过期;
        };
        return result == ExpirationEnum.已经过期;
    }
}
