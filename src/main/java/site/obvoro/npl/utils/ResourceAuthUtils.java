/*
 * Restricts what a user sees to the customers, vehicles, fleets and drivers assigned to them.
 * Every method first loads the user's assignment switches through getUserOpenAuth, which caches
 * them per user and fetches them from the central admin service only on a cache miss. The hook
 * methods filter the caller's DataSet in place, deleting rows whose key is not in the user's
 * authorized list. getAuthCarList and getAuthDriverList instead return the authorized keys for the
 * caller to apply. When the relevant switch is off, nothing is filtered or listed.
 */
package site.obvoro.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CarResourceAuthEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.UserInfoOpenAuthEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.pdm.PdmServices;

@LastModified(name = "李四", date = "2023-11-22")
public class ResourceAuthUtils {

    /**
     * 未授权客户隐藏
     *
     * @param handle  上下文
     * @param dataSet 查询结果
     * @param field   客户字段名
     */
    public static void hookUnauthorizedCus(IHandle handle, DataSet dataSet, String field) {
        // 是否开启客户分配权限
        var userAuth = getUserOpenAuth(handle);
        // With customer assignment off, the set is left untouched, so every customer stays
        // visible.
        if (!userAuth.getCusAssignAuth_()) {
            return;
        }

        // Only customers whose link to this user's sales code has the 已授权 status are fetched, and
        // rows are matched on cus_code_ against the caller-named column.
        DataSet dataIn = PdmServices.SvrCusSales.getCusBySalesCode.callLocal(handle, DataRow.of(
                "SalesCode_", handle.getUserCode(), "Status_", Cussales.CusSalesStatus.已授权.ordinal())).dataOut();

        // 删除
        dataSet.first();
        // Rows whose key column is empty are kept; only a key that is present but missing from the
        // authorized set removes a row.
        while (dataSet.fetch()) {
            // 防止客户编号为null
            if (dataSet.current().hasValue(field) && !dataIn.locate("cus_code_", dataSet.getString(field))) {
                dataSet.delete();
            }
        }
    }

    /**
     * 未授权车辆隐藏
     *
     * @param handle  上下文
     * @param dataSet 查询结果
     * @param field   车辆字段名
     */
    public static void hookUnauthorizedCar(IHandle handle, DataSet dataSet, String field) {
        var userAuth = getUserOpenAuth(handle);
        // 是否开启车辆分配权限
        if (!userAuth.getCarAssignAuth_()) {
            return;
        }

        // 查询用户支持的车辆授权
        DataSet carAuth = AdminServices.SvrCarResourceAuthBase.list.callLocal(handle, DataRow.of(
                "user_code_", handle.getUserCode(),
                "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
        )).dataOut();

        // 删除
        dataSet.first();
        // Same filter matched on car_num_. If the user has no authorized cars at all, every row
        // that carries a car number is deleted.
        while (dataSet.fetch()) {
            // 防止车辆编号为null
            if (dataSet.current().hasValue(field) && !carAuth.locate("car_num_", dataSet.getString(field))) {
                dataSet.delete();
            }
        }
    }

    /**
     * 未授权车队隐藏
     *
     * @param handle  上下文
     * @param dataSet 查询结果
     * @param field   车队字段名
     */
    public static void hookUnauthorizedCaptain(IHandle handle, DataSet dataSet, String field) {
        var userAuth = getUserOpenAuth(handle);
        // 是否开启车队分配权限
        if (!userAuth.getCaptainAssignAuth_()) {
            return;
        }

        // 查询用户支持的车队授权
        DataSet captainAuth = FplCommonServices.SvrCaptainResourceAuth.list.callLocal(handle, DataRow.of(
                "user_code_", handle.getUserCode(),
                "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
        )).dataOut();

        // 删除
        dataSet.first();
        while (dataSet.fetch()) {
            // 防止车队编号为null
            if (dataSet.current().hasValue(field) && !captainAuth.locate("captain_user_code_", dataSet.getString(field))) {
                dataSet.delete();
            }
        }
    }

    /**
     * 未授权司机隐藏
     *
     * @param handle  上下文
     * @param dataSet 查询结果
     */
    public static void hookUnauthorizedDriver(IHandle handle, DataSet dataSet) {
        var userAuth = getUserOpenAuth(handle);
        // 是否开启司机分配权限
        if (!userAuth.getDriverAssignAuth_()) {
            return;
        }

        // 查询用户支持的司机授权
        DataSet captainAuth = AdminServices.SvrDriverResourceAuth.list.callLocal(handle, DataRow.of(
                "user_code_", handle.getUserCode(),
                "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
        )).dataOut();

        // 删除
        dataSet.first();
        while (dataSet.fetch()) {
            // 防止司机编号为null
            if (dataSet.current().hasValue("driver_no_") && !captainAuth.locate("driver_no_", dataSet.getString("driver_no_"))) {
                dataSet.delete();
            }
        }
    }

    /**
     * Returns the user's assignment switches. The buffer is keyed by user code and this class's
     * simple name, so all methods here share one cached copy per user. On a miss, the head row of
     * the remote download is cached as JSON even when it is empty, so a user with no record is not
     * queried again while the cache holds it.
     */
    public static UserInfoOpenAuthEntity getUserOpenAuth(IHandle handle) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), ResourceAuthUtils.class.getSimpleName())) {
            DataRow userAuth;
            if (buff.hasValue("userAuth")) {
                userAuth = new DataRow();
                userAuth.setJson(buff.getString("userAuth"));
            } else {
                userAuth = AdminServices.SvrUserInfoOpenAuthBase.download.callRemote(new CenterToken(handle), DataRow.of(
                        "user_code_", handle.getUserCode()
                )).dataOut().head();
                buff.setValue("userAuth", userAuth.json());
            }
            // If there is no stored record, a bare entity carrying only the corp and user code is
            // returned, and every switch keeps the entity's default value.
            if (!userAuth.hasValue("user_code_")) {
                UserInfoOpenAuthEntity userInfo = new UserInfoOpenAuthEntity();
                userInfo.setCorpNo_(handle.getCorpNo());
                userInfo.setUserCode_(handle.getUserCode());
                return userInfo;
            }

            return userAuth.asEntity(UserInfoOpenAuthEntity.class);
        }
    }

    /**
     * There are three outcomes. If car assignment is off, the result is an empty mutable list. If
     * it is on but no car is authorized, the result is a single "default" entry. Otherwise it is
     * the authorized car_num_ values. The marker keeps the on-but-empty case distinct from the off
     * case.
     */
    @Description(value = "获取授权车辆列表")
    public static List<String> getAuthCarList(IHandle handle) {
        List<String> list = new ArrayList<>();
        var userAuth = getUserOpenAuth(handle);
        // 是否开启车辆分配权限
        if (userAuth.getCarAssignAuth_()) {
            DataSet carAuth = AdminServices.SvrCarResourceAuthBase.list.callLocal(handle, DataRow.of(
                    "user_code_", handle.getUserCode(),
                    "status_", CarResourceAuthEntity.CarResourceStatus.已授权.ordinal()
            )).dataOut();
            // 如果查不到数据
            if (carAuth.eof()) {
                // 加入默认值
                list.add("default");
            } else {
                // Stream.toList() returns an unmodifiable list, so unlike the other two outcomes
                // the caller cannot add to this one.
                list = carAuth.records().stream().map(e -> e.getString("car_num_")).toList();
            }
        }
        return list;
    }

    /**
     * Same three outcomes as getAuthCarList, built from driver_no_ in the driver authorization
     * list.
     */
    @Description(value = "获取授权司机列表")
    public static List<String> getAuthDriverList(IHandle handle) {
        List<String> list = new ArrayList<>();
        var userAuth = getUserOpenAuth(handle);
        // 是否开启司机分配权限
        if (userAuth.getDriverAssignAuth_()) {
            DataSet driverAuth = AdminServices.SvrDriverResourceAuth.list.callLocal(handle, DataRow.of(
                    "user_code_", handle.getUserCode(),
                    "status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal()
            )).dataOut();
            // 如果查不到数据
            if (driverAuth.eof()) {
                // 加入默认值
                list.add("default");
            } else {
                list = driverAuth.records().stream().map(e -> e.getString("driver_no_")).toList();
            }
        }
        return list;
    }
}
