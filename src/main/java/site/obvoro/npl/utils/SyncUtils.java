/*
 * Maps master data and copies driver, vehicle and attachment records between corps, each
 * identified by a corp number. Category, car type, fleet and energy codes are translated by
 * reading the code's name in the source corp, searching that name in the target corp, and
 * appending a new entry when nothing matches. Most lookups are routed one of three ways: a local
 * call when the corp is the handle's own, DriverServices with a DriverToken for corp "220701", and
 * a call with a RemoteToken for any other corp. syncDriverCarToAllCaptain loops over bound
 * captains and calls syncDriverCarToSingleCaptain, which overwrites the captain-side driver,
 * supplements its attachments, then creates or updates the driver's latest bound car and binding,
 * using the translation and attachment helpers along the way.
 */
package site.obvoro.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.DriverServices;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.entity.PDriverBindingRecordEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.services.SvrPCarRegistration;

/**
 * 执行说明：同步公用工具实现
 */
@LastModified(main = "李明", name = "李明", date = "2024-03-21")
public class SyncUtils {

    /**
     * Written to only by syncDriverCarToSingleCaptain, to record a binding that was skipped
     * because one already exists.
     */
    private static final Logger log = LoggerFactory.getLogger(SyncUtils.class);

    /**
     * ！注意，本方法只支持车辆类型和车辆能源类型之间的类别转换！
     */
    public static String getCategoryCode(IHandle handle, String categoryCode, CategoryEntity.CategoryType type,
                                         String sourceCorpNo, String targetCorpNo, String carNum)
            throws ServiceExecuteException, WorkingException {

        // 如果原始编号为空 目标编号也为空
        if (Utils.isEmpty(categoryCode)) {
            // An empty code returns null, while an unresolved type or a failed append returns ""
            // at the end, so callers can tell "no input" apart from "no result".
            return null;
        }
        //如果传入的编号是车辆类型
        if (type == CategoryEntity.CategoryType.车辆类型) {
            // Car types use their own services and defaults in getCarTypeCode; carNum is passed
            // along with the other arguments.
            return getCarTypeCode(handle, carNum, categoryCode, sourceCorpNo, targetCorpNo);
        }
        // Only the two category types handled here produce a code; any other type skips both
        // branches and returns "".
        if (type == CategoryEntity.CategoryType.车辆能源类型) {
            // 查找原始的编号对应的名称
            // 注意！这只是最常规的情况下的对应关系，最坏情况下会直接取用传入的编号
            String cateName = "柴油";
            // cateName stays at the default 柴油 unless the source lookup finds a row or the code
            // itself qualifies as a name. For example, an unknown code "X1" is translated as 柴油 in
            // the target.
            DataRow codeRow = DataRow.of("code_", categoryCode);
            //如果原始编号所指向的是自己
            if (handle.getCorpNo().equals(sourceCorpNo)) {
                // The source check on the handle's own corp comes before the "220701" check. If
                // the current corp is "220701" and it is also the source, the local service
                // answers, not DriverServices.
                ServiceSign categorySvr = FplServices.SvrCategory.download.callLocal(handle, codeRow);
                if (!categorySvr.dataOut().eof()) {
                    cateName = categorySvr.dataOut().getString("name_");
                } else {
                    //如果传入的code对应不了知名称,如果code为中文，则使用该code作为默认名称
                    if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                        // The regex accepts only characters in U+4E00–U+9FA5, so a code written
                        // purely in those characters is reused as the name. A code mixing letters
                        // or digits falls back to 柴油.
                        cateName = categoryCode;
                    }
                }
            } else if ("220701".equals(sourceCorpNo)) {
                // Corp "220701" is read through DriverServices with a DriverToken; the result type
                // differs but is read the same way, through eof() and name_.
                ChainsLauncherSign categorySvr = DriverServices.SvrTruckCategory.download.callRemote(new DriverToken(handle), codeRow);
                if (!categorySvr.dataOut().eof()) {
                    cateName = categorySvr.dataOut().getString("name_");
                } else {
                    //如果传入的code对应不了知名称,如果code为中文，则使用该code作为默认名称
                    if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                        cateName = categoryCode;
                    }
                }
            } else {
                // Any other source corp is queried with a RemoteToken addressed to that corp.
                ServiceSign categorySvr = FplServices.SvrCategory.download.callRemote(new RemoteToken(handle, sourceCorpNo), codeRow);
                if (!categorySvr.dataOut().eof()) {
                    cateName = categorySvr.dataOut().getString("name_");
                } else {
                    //如果传入的code对应不了知名称 code为中文则默认使用该code作为新增名称
                    if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                        cateName = categoryCode;
                    }
                }
            }

            // 通过目标名称去查找code
            DataRow nameRow = DataRow.of("parent_code_", type.getCode(), "name_", cateName);
            // nameRow carries parent_code_ from the type, so the name search is limited to that
            // category branch. On the target side, "220701" is tested before the handle's own
            // corp, the reverse of the source side. getDataOutElseThrow turns a failed call into
            // an exception rather than an empty set.
            DataSet platData;
            if ("220701".equals(targetCorpNo)) {
                platData = DriverServices.SvrTruckCategory.getCategoryByName.callRemote(new DriverToken(handle), nameRow).getDataOutElseThrow();
            } else {
                if (handle.getCorpNo().equals(targetCorpNo)) { // 如果目标账套是自己
                    platData = FplServices.SvrCategory.getCategoryByName.callLocal(handle, nameRow).getDataOutElseThrow();
                } else { // 目标账套是远程
                    platData = FplServices.SvrCategory.getCategoryByName.callRemote(new RemoteToken(handle, targetCorpNo), nameRow).getDataOutElseThrow();
                }
            }
            // A match in the target returns its first row's code_ without creating anything.
            if (!platData.eof()) {
                return platData.getString("code_");
            } else {
                DataSet appendData;
                // With business-center mode on and the handle being a service center, syncAppend
                // runs locally whatever targetCorpNo is. Otherwise the append is routed by target
                // corp, as the lookup was.
                if (EnableBusiCenterMode.isOn(handle) && ObvoroCommon.isServiceCenter(handle)) {
                    appendData = FplServices.SvrCategory.syncAppend.callLocal(handle, nameRow).getDataOutElseThrow();
                } else if ("220701".equals(targetCorpNo)) {
                    appendData = DriverServices.SvrTruckCategory.append.callRemote(new DriverToken(handle), nameRow).getDataOutElseThrow();
                } else {
                    if (handle.getCorpNo().equals(targetCorpNo)) { // 如果目标账套是自己
                        appendData = FplServices.SvrCategory.append.callLocal(handle, nameRow).getDataOutElseThrow();
                    } else { // 目标账套是远程
                        appendData = DriverServices.SvrTruckCategory.append.callRemote(new RemoteToken(handle, targetCorpNo), nameRow).getDataOutElseThrow();
                    }
                }

                // If the append returns no rows, control falls through to the final return "".
                if (!appendData.eof()) {
                    return appendData.getString("code_");
                }
            }
        }
        // Reached for unsupported types or an empty append result.
        return "";
    }

    /**
     * Mirrors the energy-type path but uses car-type services, the default name 未知车辆类型, and name_
     * alone as the search key with no parent code. There is no business-center branch here.
     */
    private static String getCarTypeCode(IHandle handle, String carNum, String categoryCode, String sourceCorpNo, String targetCorpNo) throws WorkingException, ServiceExecuteException {
        DataRow codeRow = DataRow.of("code_", categoryCode);
        String name = "未知车辆类型";
        if (handle.getCorpNo().equals(sourceCorpNo)) {
            ServiceSign categorySvr = FplServices.SvrCarType.download.callLocal(handle, codeRow);
            if (!categorySvr.dataOut().eof()) {
                name = categorySvr.dataOut().getString("name_");
            } else {
                //如果传入的code对应不了知名称,如果code为中文，则使用该code作为默认名称
                if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                    name = categoryCode;
                }
            }
        } else if ("220701".equals(sourceCorpNo)) {
            ChainsLauncherSign categorySvr = DriverServices.SvrTruckCarType.download.callRemote(new DriverToken(handle), codeRow);
            if (!categorySvr.dataOut().eof()) {
                name = categorySvr.dataOut().getString("name_");
            } else {
                //如果传入的code对应不了知名称,如果code为中文，则使用该code作为默认名称
                if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                    name = categoryCode;
                }
            }
        } else {
            ServiceSign categorySvr = FplServices.SvrCarType.download.callRemote(new RemoteToken(handle, sourceCorpNo), codeRow);
            if (!categorySvr.dataOut().eof()) {
                name = categorySvr.dataOut().getString("name_");
            } else {
                //如果传入的code对应不了知名称,如果code为中文，则使用该code作为默认名称
                if (categoryCode.matches("^[\\u4e00-\\u9fa5]{0,}$")) {
                    name = categoryCode;
                }
            }
        }
        // 通过目标名称去查找code
        DataSet platData;
        // As for energy types, the target corp decides the route: 220701 through DriverToken.
        if ("220701".equals(targetCorpNo)) {
            // The name found or defaulted above is the only key, so two source codes with the same
            // name map to the same target code.
            platData = DriverServices.SvrTruckCarType.downloadByName.callRemote(new DriverToken(handle), DataRow.of("name_", name)).getDataOutElseThrow();
        } else {
            if (handle.getCorpNo().equals(targetCorpNo)) { // 如果目标账套是自己
                platData = FplServices.SvrCarType.downloadByName.callLocal(handle, DataRow.of("name_", name)).getDataOutElseThrow();
            } else { // 目标账套是远程
                platData = DriverServices.SvrTruckCarType.downloadByName.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name)).getDataOutElseThrow();
            }
        }
        // No car type with that name exists in the target, so one is appended there and its code
        // returned. An empty append result yields "".
        if (platData.eof()) {
            DataSet appendSet;
            if ("220701".equals(targetCorpNo)) {
                appendSet = DriverServices.SvrTruckCarType.append.callRemote(new DriverToken(handle), DataRow.of("name_", name)).getDataOutElseThrow();
            } else {
                if (handle.getCorpNo().equals(targetCorpNo)) {
                    appendSet = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", name)).getDataOutElseThrow();
                } else {
                    appendSet = DriverServices.SvrTruckCarType.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name)).getDataOutElseThrow();
                }
            }
            if (!appendSet.eof()) {
                return appendSet.getString("code_");
            } else {
                return "";
            }
        } else {
            // An existing match returns its code_ unchanged.
            return platData.getString("code_");
        }
    }

    /**
     * 通过车队编号和某一账套查找当前账套所对应的车队编码，不存在时自动新增
     *
     * @return 车队编码
     */
    public static String getFleetCode(IHandle handle, String fleetNum, String anotherCorpNo) throws ServiceExecuteException {
        // An empty fleet number becomes 默认车队, so a name is always searched and a fleet always
        // resolved or created.
        if (Utils.isEmpty(fleetNum)) {
            fleetNum = "默认车队";
        }
        // The department services here use capitalised keys Code_ and Name_. The corp whose code
        // is being translated is anotherCorpNo, checked against the handle's own corp first, then
        // "220701".
        DataSet trustData = new DataSet();
        DataRow codeRow = DataRow.of("Code_", fleetNum);
        if (handle.getCorpNo().equals(anotherCorpNo)) {
            trustData = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, codeRow).getDataOutElseThrow();
        } else if ("220701".equals(anotherCorpNo)) {
            trustData = DriverServices.SvrTruckDept.downloadDeptInfo.callRemote(new DriverToken(handle), codeRow).getDataOutElseThrow();
        } else {
            trustData = FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, anotherCorpNo), codeRow).getDataOutElseThrow();
        }
        // When anotherCorpNo knows the code, its name replaces fleetNum. Otherwise the raw value
        // is used as a name: "F001" not found there is then searched as a fleet named "F001" in
        // the current corp.
        if (!trustData.eof()) {
            fleetNum = trustData.getString("Name_");
        }
        DataSet platData;
        // The lookup and append that follow always act on the handle's own corp, via DriverToken
        // when that corp is "220701" and locally otherwise.
        if ("220701".equals(handle.getCorpNo())) {
            platData = DriverServices.SvrTruckDept.downloadDeptInfo.callRemote(new DriverToken(handle), DataRow.of("Name_", fleetNum)).getDataOutElseThrow();
        } else {
            platData = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetNum)).getDataOutElseThrow();
        }
        // A missing fleet is created as a fleet (fleet_ true) with a remark marking it as
        // auto-added by the vehicle/driver sync.
        if (platData.eof()) {
            DataSet appendData;
            if ("220701".equals(handle.getCorpNo())) {
                appendData = DriverServices.SvrTruckDept.append.callRemote(new DriverToken(handle), DataRow.of("Name_", fleetNum,
                        "fleet_", true, "Remark_", "车辆/司机同步自动新增车队")).getDataOutElseThrow();
            } else {
                appendData = FplServices.SvrDept.append.callLocal(handle, DataRow.of("Name_", fleetNum,
                        "fleet_", true, "Remark_", "车辆/司机同步自动新增车队")).getDataOutElseThrow();
            }
            // For a new fleet the code is read from the append result's head under the key code_.
            return appendData.head().getString("code_");
        } else {
            // For an existing fleet the code comes from the current row under Code_.
            return platData.getString("Code_");
        }
    }

    /**
     * 传入原始 corp_no_ obj_code_ 目标 corp_no_ obj_code_
     * 同步两个 车辆/司机 的附件信息
     */
    public static void syncEnclosure(IHandle handle, String sourceCorpNo, String sourceObjCode,
                                     String targetCorpNo, String targetObjCode) {
        // 找出所有关于这辆车的附件
        MysqlQuery query1 = new MysqlQuery(handle);
        // Source attachments are rows of p_accessory for the source corp and object whose status_
        // equals the 未删除 ordinal, opened read-only since they are only copied.
        query1.add("select * from %s", "p_accessory");
        query1.addWhere().eq("corp_no_", sourceCorpNo)
                .eq("obj_code_", sourceObjCode)
                .eq("status_", PAccessorysEntity.Status.未删除.ordinal())
                .build();
        query1.openReadonly();

        // For target "220701" no local diff is made: the head gets the target object code and the
        // whole source set is passed to the remote syncData service.
        if ("220701".equals(targetCorpNo)) { // 如果目标账套为滴滴司机账套
            query1.head().setValue("obj_code_", targetObjCode);
            DriverServices.SvrTruckEnclosure.syncData.callRemote(new DriverToken(handle), query1);
        } else {
            // 目标车辆已有的附件
            MysqlQuery query2 = new MysqlQuery(handle);
            // The target set is opened editable, because rows are appended and status_ is edited
            // and posted back to p_accessory.
            query2.add("select * from %s", "p_accessory");
            query2.addWhere().eq("corp_no_", targetCorpNo)
                    .eq("obj_code_", targetObjCode)
                    .eq("status_", PAccessorysEntity.Status.未删除.ordinal())
                    .build();
            query2.open();

            // 遍历原始车辆的所有附件 如果目标车辆开始没有这个附件 则新增
            while (query1.fetch()) {
                // Attachments are matched by path_ alone, so a source row whose path already
                // exists on the target is not copied again, even if other fields differ.
                if (!query2.locate("path_", query1.getString("path_"))) {
                    // The copy keeps all source fields but switches ownership to the target corp
                    // and object. UID_ is cleared and version_ set to 1, so the post writes a new
                    // row rather than touching the source.
                    query2.append().current().copyValues(query1.current());
                    query2.setValue("corp_no_", targetCorpNo);
                    query2.setValue("obj_code_", targetObjCode);
                    query2.setValue("UID_", "");
                    query2.setValue("version_", 1);
                    query2.post();
                }
            }
            // 原始车辆已没有的附件 在目标车辆中标记为删除
            query2.first();
            while (query2.fetch()) {
                // Worked case: source paths {a, b} and target {b, c}. The first pass appends a,
                // this pass sets c to the 删除 ordinal, and b is left alone. Rows already deleted on
                // the target were never loaded, so a re-added path comes in as a new row.
                if (!query1.locate("path_", query2.getString("path_"))) {
                    query2.edit();
                    query2.setValue("status_", PAccessorysEntity.Status.删除.ordinal());
                    query2.post();
                }
            }
        }
    }

    /**
     * 传入原始 corp_no_ obj_code_ 目标 corp_no_ obj_code_ 所要补充的附件列表
     * 同步两个 车辆/司机 的附件信息
     */
    public static void supplementEnclosure(IHandle handle, String sourceCorpNo, String sourceObjCode,
                                           String targetCorpNo, String targetObjCode, List<PAccessorysEntity.ObjType> objtypes) {
        // Enum ordinals are the stored obj_type_ values. An empty type list returns before any
        // query, so no IN clause is built with no values.
        List<Object> list = objtypes.stream().<Object>map(item -> item.ordinal()).toList();
        if (list.isEmpty()) {
            return;
        }
        // 找出所有关于这车辆或司机的指定元素的附件
        MysqlQuery query1 = new MysqlQuery(handle);
        query1.add("select * from %s", "p_accessory");
        // Same filters as syncEnclosure plus obj_type_ in the requested ordinals.
        query1.addWhere().eq("corp_no_", sourceCorpNo)
                .eq("obj_code_", sourceObjCode)
                .in("obj_type_", list)
                .eq("status_", PAccessorysEntity.Status.未删除.ordinal())
                .build();
        query1.openReadonly();

        // 按 obj_type_ 分组
        Map<Integer, List<DataRow>> collect = query1.records().stream()
                .collect(Collectors.groupingBy(row -> row.getInt("obj_type_")));


        // 目标车辆已有的附件
        MysqlQuery query2 = new MysqlQuery(handle);
        // Only non-deleted target attachments of the requested types are loaded, so a type whose
        // target rows are all deleted counts as missing.
        query2.add("select * from %s", "p_accessory");
        query2.addWhere().eq("corp_no_", targetCorpNo)
                .eq("obj_code_", targetObjCode)
                .in("obj_type_", list)
                .eq("status_", PAccessorysEntity.Status.未删除.ordinal())
                .build();
        query2.open();

        // 遍历所要补充的附件类型 如果目标账套没有这个项的附件 则添加
        for (PAccessorysEntity.ObjType type : objtypes) {
            // Supplementing is all-or-nothing per type: if the target already has any row of a
            // type, nothing of that type is copied. For types [身份证, 驾驶证] with one target 身份证 row,
            // only the source 驾驶证 rows are added.
            if (!query2.locate("obj_type_", type.ordinal())) {
                // 没有找到这个项目则新增
                List<DataRow> rows = collect.getOrDefault(type.ordinal(), List.of());
                rows.forEach(row -> {
                    // Copied rows get new ownership, a cleared UID_ and version_ 1, as in
                    // syncEnclosure. Unlike syncEnclosure, nothing on the target is ever marked
                    // deleted.
                    query2.append().current().copyValues(row);
                    query2.setValue("corp_no_", targetCorpNo);
                    query2.setValue("obj_code_", targetObjCode);
                    query2.setValue("UID_", "");
                    query2.setValue("version_", 1);
                    query2.post();
                });
            }
        }
    }

    /**
     * 将指定司机及车辆信息同步至所有绑定他的车队长账套中
     *
     * @param handle         IHandle
     * @param driverUserCode 司机账号
     * @param syncStatus     是否同步状态 false 时保留车队长侧未认证司机的原状态 true 时同步车辆状态（车队长侧车辆使用中时除外）
     * @throws ServiceExecuteException
     * @throws DataValidateException
     */
    public static void syncDriverCarToAllCaptain(IHandle handle, String driverUserCode, boolean syncStatus)
            throws WorkingException, ServiceExecuteException, DataValidateException {
        // 查找到该司机绑定有的所有车队长
        MysqlQuery queryCaps = new MysqlQuery(handle);
        // Joins captain info to captain–driver bindings on corp and captain user code, so each
        // result row gives the captain's corp as captain_corp_no_.
        queryCaps.add("select ci.corp_no_ captain_corp_no_,ci.captain_name_,cdb.* from %s ci", "p_car_captain_info");
        queryCaps.add("inner join %s cdb on ci.corp_no_=cdb.corp_no_ and ci.captain_user_code_=cdb.captain_user_code_",
                "p_captain_driver_binding");
        // Only bindings whose binding_status_ is the 已绑定 ordinal count; other statuses are
        // ignored.
        queryCaps.addWhere().eq("cdb.driver_user_code_", driverUserCode).eq("cdb.binding_status_",
                BindingStatus.已绑定.ordinal()).build();
        queryCaps.openReadonly();
        // Each captain is synced with its own transaction. An exception from one call ends the
        // loop, and captains processed before it have already committed. A captain corp appearing
        // in several rows is synced once per row.
        while (queryCaps.fetch()) {
            String captainCorpNo = queryCaps.getString("captain_corp_no_");
            syncDriverCarToSingleCaptain(handle, driverUserCode, captainCorpNo, syncStatus);
        }
    }

    /**
     * 将指定司机及车辆信息同步至指定车队长账套中
     *
     * @param handle         IHandle
     * @param driverUserCode 司机账号
     * @param captainCorpNo  车队长账套
     * @param syncStatus     是否同步状态 false 时保留车队长侧未认证司机的原状态 true 时同步车辆状态（车队长侧车辆使用中时除外）
     * @throws ServiceExecuteException
     * @throws DataValidateException
     */
    public static void syncDriverCarToSingleCaptain(IHandle handle, String driverUserCode, String captainCorpNo, boolean syncStatus)
            throws WorkingException, ServiceExecuteException, DataValidateException {
        // 判断在车队长中 该司机账号是否被他所拥有
        ServiceSign driverSvr;
        // The captain corp must already hold this driver account; the search is local when the
        // captain corp is the handle's own.
        if (handle.getCorpNo().equals(captainCorpNo)) {
            driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_user_code_", driverUserCode));
        } else {
            driverSvr = FplServices.SvrDriverInfoBase.search.callRemote(new RemoteToken(handle, captainCorpNo),
                    DataRow.of("driver_user_code_", driverUserCode));
        }
        // stopRun throws DataValidateException when its condition is true, here when the captain
        // search returned no row, so nothing is written.
        DataValidateException.stopRun(String.format("同步失败: 该司机 %s 在车队长账套 %s 下不存在", driverUserCode, captainCorpNo),
                driverSvr.dataOut().eof());
        // 判断在滴滴司机中 该司机账号是否存在
        ChainsLauncherSign svr = DriverServices.SvrTruckDriverInfo.search.callRemote(
                new DriverToken(handle),
                DataRow.of("driver_user_code_", driverUserCode)
        );
        // A failed remote call is reported with its own message before the empty-result check, so
        // the two errors stay distinct.
        DataValidateException.stopRun(svr.message(), svr.isFail());
        DataValidateException.stopRun(String.format("同步失败: 该司机 %s 在司机之家不存在", driverUserCode), svr.dataOut().eof());
        // The driver-home record becomes the base entity whose fields are pushed to the captain
        // side.
        Optional<DriverInfoEntity> driverInfo = Optional.of(svr.dataOut().current().asEntity(DriverInfoEntity.class));
        try (Transaction tx = new Transaction(handle)) {
            // 将滴滴账号此司机信息覆盖到车队长账套下
            DriverInfoEntity captainDriver = driverSvr.dataOut().current().asEntity(DriverInfoEntity.class);
            // The captain's UID_, corp number and driver_no_ replace the source identity, so
            // modify updates the existing captain record instead of addressing the driver-home
            // one.
            DriverInfoEntity tmpDriver = driverInfo.get();
            tmpDriver.setUID_(captainDriver.getUID_());
            tmpDriver.setCorp_no_(captainCorpNo);
            // Status rule: if the captain side is already 已认证, the driver-home status is taken
            // regardless of syncStatus. If it is not, the captain status is kept when syncStatus
            // is false and the driver-home status is taken when it is true.
            tmpDriver.setDriver_no_(captainDriver.getDriver_no_());
            // 车队长侧司机未认证时
            if (DriverStatus.已认证 != captainDriver.getStatus_()) {
                // 不同步状态则保留车队长侧的审核状态
                if (!syncStatus)
                    tmpDriver.setStatus_(captainDriver.getStatus_());
            }
            // The type is forced to 挂靠. Work status, department, create/update audit fields and
            // version_ come from the captain record, so only the remaining profile fields are
            // overwritten by driver-home data.
            tmpDriver.setType_(DriverInfoEntity.Type.挂靠);
            tmpDriver.setWorkStatus_(captainDriver.getWorkStatus_());
            tmpDriver.setDept_code_(captainDriver.getDept_code_());
            tmpDriver.setCreate_time_(captainDriver.getCreate_time_());
            tmpDriver.setCreate_user_(captainDriver.getCreate_user_());
            tmpDriver.setUpdate_time_(captainDriver.getUpdate_time_());
            tmpDriver.setUpdate_user_(captainDriver.getUpdate_user_());
            tmpDriver.setVersion_(captainDriver.getVersion_());
            // 如果是本地账套 则直接修改 否则远程调用修改
            if (handle.getCorpNo().equals(captainCorpNo)) {
                // The payload is a one-row DataSet built from the merged entity.
                FplServices.SvrDriverInfoBase.modify.callLocal(
                        handle, new DataSet().createDataRow().loadFromEntity(tmpDriver).dataSet());
            } else {
                FplServices.SvrDriverInfoBase.modify.callRemote(
                        new RemoteToken(handle, captainCorpNo), new DataSet().createDataRow().loadFromEntity(tmpDriver).dataSet()
                );
            }
            // 将该账号的身份证、驾驶证、从业资格证相关的五种电子凭证进行补充
            SyncUtils.supplementEnclosure(handle, "220701", svr.dataOut().getString("driver_no_"), captainCorpNo, captainDriver.getDriver_no_(),
                    List.of(PAccessorysEntity.ObjType.身份证, PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.ObjType.驾驶证,
                            PAccessorysEntity.ObjType.驾驶证副页面, PAccessorysEntity.ObjType.从业资格证));
            // 查找该司机在滴滴司机账套下最新绑定的车牌号
            MysqlQuery query = new MysqlQuery(handle);
            // The binding history is read from the handle's own corp for this driver account and
            // sorted newest first, so the first row is the latest binding. binding_status_ is not
            // filtered, so the latest record is used whatever its status.
            query.add("select * from %s", "p_driver_binding_record");
            query.addWhere().eq("corp_no_", handle.getCorpNo())
                    .eq("driver_user_code_", driverUserCode).build();
            query.add("order by binding_date_ desc");
            query.openReadonly();
            // Without any binding record the vehicle part is skipped entirely, and only the driver
            // update and attachments are committed.
            if (!query.eof()) {
                // car_no_ from the binding is the car's internal number in the handle's corp, used
                // to load its registration.
                String driverCarNo = query.getString("car_no_");
                // 查找滴滴司机所绑定的这台车辆信息
                EntityOne<PCarRegistrationEntity> driverCarInfo = EntityOne.open(
                        handle, PCarRegistrationEntity.class, (SqlWhere where) -> where.eq("car_no_", driverCarNo));
                // If the bound car number has no registration row, no car or binding is synced for
                // the captain.
                if (driverCarInfo.isPresent()) {
                    PCarRegistrationEntity driverCar = driverCarInfo.get();
                    String carNum = driverCar.getCarNum_();
                    String carType = driverCar.getCarType_();
                    String carEnergy = driverCar.getCarEnergyType_();
                    String fleetNum = driverCar.getFleetNum_();
                    ServiceSign captainCarSvr;
                    // The captain corp is searched by plate number (car_num_), not car_no_,
                    // because the new car number allocated below is corp-specific.
                    if (handle.getCorpNo().equals(captainCorpNo)) {
                        captainCarSvr = FplServices.SvrPCarRegistrationBase.search
                                .callLocal(handle, DataRow.of("car_num_", driverCar.getCarNum_()));
                    } else {
                        captainCarSvr = FplServices.SvrPCarRegistrationBase.search
                                .callRemote(new RemoteToken(handle, captainCorpNo), DataRow.of("car_num_",
                                        driverCar.getCarNum_()));
                    }
                    PCarRegistrationEntity captainCarEntity;
                    // 判断车牌号所对应的是否有这辆车 否则则需要在车队长账套下新增此车牌对应车辆信息
                    if (captainCarSvr.dataOut().eof()) {
                        // The captain-side car number is allocated before the attachments are
                        // copied, since syncEnclosure needs it as the target object code.
                        String captainCarNo = SvrPCarRegistration.getCarNo(handle, captainCorpNo);
                        // The new captain car starts as a copy of the driver-home registration;
                        // the codes that differ per corp are translated next.
                        captainCarEntity = driverCarInfo.current().asEntity(PCarRegistrationEntity.class);
                        // 转换一下车辆类型
                        captainCarEntity.setCarType_(getCategoryCode(handle, carType, CategoryEntity.CategoryType.车辆类型,
                                handle.getCorpNo(), captainCorpNo, carNum));
                        // 转换一下车辆能源类型
                        captainCarEntity.setCarEnergyType_(getCategoryCode(handle, carEnergy, CategoryEntity.CategoryType.车辆能源类型,
                                handle.getCorpNo(), captainCorpNo, carNum));
                        // The fleet is mapped by name through changeFleet, creating the fleet in
                        // the captain corp if it is missing.
                        captainCarEntity.setFleetNum_(changeFleet(handle, fleetNum, handle.getCorpNo(), captainCorpNo));

                        // 同步此车辆的所有相关附件
                        syncEnclosure(handle, handle.getCorpNo(), driverCarNo, captainCorpNo, captainCarNo);
                        // 填充
                        captainCarEntity.setUid_(null);
                        // The uid is cleared just before this and the corp and car number are set
                        // after the conversions, so the append creates a new row owned by the
                        // captain corp. getDataOutElseThrow aborts the sync if the append fails.
                        captainCarEntity.setCorpNo_(captainCorpNo);
                        captainCarEntity.setCarNo_(captainCarNo);
                        captainCarEntity.setRemark_("由同步工具从司机之家同步至车队长");
                        FplServices.SvrPCarRegistrationBase.append.callRemote(new RemoteToken(handle, captainCorpNo),
                                new DataRow().loadFromEntity(captainCarEntity)).getDataOutElseThrow();
                    } else {
                        // 车队长账套下已有此车辆 则同步车辆信息
                        captainCarEntity = captainCarSvr.dataOut().current().asEntity(PCarRegistrationEntity.class);
                        captainCarEntity.getCarNo_();
                        // For a car the captain already has, only these registration details are
                        // copied. Car type, energy type, fleet, plate and car number keep their
                        // captain-side values.
                        captainCarEntity.setEngineNo_(driverCar.getEngineNo_());
                        captainCarEntity.setMandatoryScrapDate_(driverCar.getMandatoryScrapDate_());
                        captainCarEntity.setLicenseNo_(driverCar.getLicenseNo_());
                        captainCarEntity.setCertificate_organ_(driverCar.getCertificate_organ_());
                        captainCarEntity.setCertificate_date_(driverCar.getCertificate_date_());
                        captainCarEntity.setCartoon_no_(driverCar.getCartoon_no_());
                        captainCarEntity.setCar_brand_(driverCar.getCar_brand_());
                        captainCarEntity.setIssuingAuthority_(driverCar.getIssuingAuthority_());
                        captainCarEntity.setRegistrationDate_(driverCar.getRegistrationDate_());
                        captainCarEntity.setDateOfIssue_(driverCar.getDateOfIssue_());
                        captainCarEntity.setPlateName_(driverCar.getPlateName_());
                        captainCarEntity.setChipNo_(driverCar.getChipNo_());
                        captainCarEntity.setPreparationQuality_(driverCar.getPreparationQuality_());
                        captainCarEntity.setApprovedLoad_(driverCar.getApprovedLoad_());
                        captainCarEntity.setTotalMass_(driverCar.getTotalMass_());
                        captainCarEntity.setCarLength_(driverCar.getCarLength_());
                        captainCarEntity.setCarHeight_(driverCar.getCarHeight_());
                        captainCarEntity.setCarWidth_(driverCar.getCarWidth_());
                        // 车辆在车队长侧使用中时 不同步其车辆状态
                        if (PCarRegistrationEntity.CarStatus.使用中 != captainCarEntity.getStatus_() && syncStatus)
                            captainCarEntity.setStatus_(driverCar.getStatus_());
                        // The combined condition means status follows the driver-home side only
                        // when syncStatus is true and the captain's car is not 使用中.
                        FplServices.SvrPCarRegistrationBase.modify.callRemote(new RemoteToken(handle, captainCorpNo), new DataRow().loadFromEntity(captainCarEntity)).getDataOutElseThrow();
                    }

                    // 判断司机绑定车辆信息是否已被绑定
                    DataSet driverBindSet = FplServices.SvrDriverCarBindingBase.search.callRemote(
                            new RemoteToken(handle, captainCorpNo),
                            DataRow.of("current_binding_", true, "driver_no_", captainDriver.getDriver_no_())).getDataOutElseThrow();
                    // Two current-binding searches, one by driver and one by car; a new binding is
                    // made only when neither has a current binding.
                    DataSet carBindSet = FplServices.SvrDriverCarBindingBase.search.callRemote(
                            new RemoteToken(handle, captainCorpNo),
                            DataRow.of("current_binding_", true, "car_no_", captainCarEntity.getCarNo_())).getDataOutElseThrow();
                    // 判断此司机是否已有绑定的车 且 此车是否被绑定
                    if (driverBindSet.eof() && carBindSet.eof()) {
                        // 绑定司机与车辆
                        DataSet driverCarBind = FplServices.SvrDriverCarBindingBase.search.callRemote(
                                new RemoteToken(handle, captainCorpNo),
                                DataRow.of("driver_no_", captainDriver.getDriver_no_(), "car_no_", captainCarEntity.getCarNo_()))
                                .getDataOutElseThrow();
                        // Any existing record for this exact driver–car pair blocks a new one,
                        // whatever its current_binding_. For example, a pair unbound earlier is
                        // not rebound; it is only logged.
                        if (driverCarBind.eof()) {
                            // The new record is created as current, status 已绑定, dated now, and
                            // carries the driver's account code alongside the captain-side driver
                            // and car numbers.
                            PDriverBindingRecordEntity bindRecord = new PDriverBindingRecordEntity();
                            bindRecord.setCorpNo_(captainCorpNo);
                            bindRecord.setDriverNo_(captainDriver.getDriver_no_());
                            bindRecord.setCarNo_(captainCarEntity.getCarNo_());
                            bindRecord.setDriverUserCode_(driverUserCode);
                            bindRecord.setBindingDate_(new Datetime());
                            bindRecord.setBindingStatus_(BindingStatus.已绑定);
                            bindRecord.setCurrent_binding_(true);
                            bindRecord.setRemark_("同步工具从司机之家同步至车队长时自动绑定");
                            FplServices.SvrDriverCarBindingBase.append
                                    .callRemote(new RemoteToken(handle, captainCorpNo), new DataRow().loadFromEntity(bindRecord))
                                    .getDataOutElseThrow();
                        } else {
                            // Logged rather than thrown, so the transaction still commits the
                            // driver and car changes.
                            log.info("司机: {} 已与车辆 {} 拥有绑定记录，本次不进行绑定操作。", captainDriver.getDriver_no_(), captainCarEntity.getCarNo_());
                        }
                    } else {
                        // Either side already has a current binding; the sync continues without
                        // binding.
                        log.info("司机: {} 或车辆 {} 已经被绑定，本次不进行绑定操作。", captainDriver.getDriver_no_(), captainCarEntity.getCarNo_());
                    }
                }
            }
            // 提交数据并结束事务
            tx.commit();
        }
    }

    /**
     * Translates a car type code from sourceCorpNo to targetCorpNo by name, using dataOut()
     * without throwing. A failed source call therefore behaves like a missing code and falls back
     * to 默认车辆类型.
     */
    public static String changeCarType(IHandle handle, String carTypeCode, String sourceCorpNo,
                                       String targetCorpNo) {
        DataSet carType = null;
        if (handle.getCorpNo().equals(sourceCorpNo)) {
            carType = FplServices.SvrCarType.download.callLocal(handle, DataRow.of("code_", carTypeCode)).dataOut();
        } else if ("220701".equals(sourceCorpNo)) {
            carType = DriverServices.SvrTruckCarType.download.callRemote(new DriverToken(handle), DataRow.of("code_", carTypeCode)).dataOut();
        } else {
            carType = FplServices.SvrCarType.download.callRemote(new RemoteToken(handle, sourceCorpNo), DataRow.of("code_", carTypeCode)).dataOut();
        }
        // A source code that cannot be found is replaced by the name 默认车辆类型, so every missing code
        // maps to that one target type.
        String name = carType.eof() ? "默认车辆类型" : carType.getString("name_");
        DataSet targetCarType = new DataSet();
        if (handle.getCorpNo().equals(targetCorpNo)) {
            targetCarType = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("name_", name)).dataOut();
            if (targetCarType.eof()) {
                // When the target lacks the name it is appended as enabled, and the append result
                // supplies the returned code.
                targetCarType = FplServices.SvrCarTypeBase.append.callLocal(handle, DataRow.of("name_", name, "enable_", true)).dataOut();
            }
        } else if ("220701".equals(sourceCorpNo)) {
            // For a remote target, the service family is chosen by whether the source corp is
            // "220701": DriverServices in that case, FplServices otherwise, both addressed with a
            // RemoteToken for the target corp.
            targetCarType = DriverServices.SvrTruckCarType.search.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name)).dataOut();
            if (targetCarType.eof()) {
                targetCarType = DriverServices.SvrTruckCarTypeBase.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name, "enable_", true)).dataOut();
            }
        } else {
            targetCarType = FplServices.SvrCarType.search.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name)).dataOut();
            if (targetCarType.eof()) {
                targetCarType = FplServices.SvrCarTypeBase.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name, "enable_", true)).dataOut();
            }
        }
        // Returns code_ from whichever row was found or appended.
        return targetCarType.getString("code_");
    }

    /**
     * Translates a fleet (department) code by name using the capitalised Code_ and Name_ keys,
     * creating a missing fleet with Depute_ false and fleet_ true. Like changeCarType, errors are
     * not thrown here.
     */
    public static String changeFleet(IHandle handle, String fleetCode, String sourceCorpNo,
                                     String targetCorpNo) {
        DataSet sourceFleet = null;
        if (handle.getCorpNo().equals(sourceCorpNo)) {
            sourceFleet = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Code_", fleetCode)).dataOut();
        } else if ("220701".equals(sourceCorpNo)) {
            sourceFleet = DriverServices.SvrTruckDept.downloadDeptInfo.callRemote(new DriverToken(handle), DataRow.of("Code_", fleetCode)).dataOut();
        } else {
            sourceFleet = FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, sourceCorpNo), DataRow.of("Code_", fleetCode)).dataOut();
        }
        // Unknown source codes fall back to 默认车队, the same default name getFleetCode uses for an
        // empty fleet number.
        String name = "默认车队";
        if (!sourceFleet.eof()) {
            name = sourceFleet.getString("Name_");
        }
        DataSet targetFleet = new DataSet();
        if (handle.getCorpNo().equals(targetCorpNo)) {
            targetFleet = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", name)).dataOut();
            if (targetFleet.eof()) {
                // Appended locally through the base department service when the handle's own corp
                // is the target.
                targetFleet = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", name, "Depute_", false, "fleet_", true)).dataOut();
            }
        } else if ("220701".equals(sourceCorpNo)) {
            // As in changeCarType, a remote target goes to DriverServices when the source corp is
            // "220701" and to FplServices otherwise, always with a RemoteToken for the target.
            targetFleet = DriverServices.SvrTruckDept.downloadDeptInfo.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("Name_", name)).dataOut();
            if (targetFleet.eof()) {
                targetFleet = DriverServices.SvrTruckDeptBase.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("Name_", name, "Depute_", false, "fleet_", true)).dataOut();
            }
        } else {
            targetFleet = FplServices.SvrDept.downloadDeptInfo.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("Name_", name)).dataOut();
            if (targetFleet.eof()) {
                targetFleet = FplServices.SvrDeptBase.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("Name_", name, "Depute_", false, "fleet_", true)).dataOut();
            }
        }
        // Returns Code_ from the found or appended fleet row.
        return targetFleet.getString("Code_");
    }

    /**
     * Translates an energy category code by name. Unlike getCategoryCode, the target search sends
     * name_ only, without parent_code_, so a same-named category under another parent can match.
     */
    public static String changeEnergyType(IHandle handle, String categoryCode, String sourceCorpNo,
                                          String targetCorpNo) {
        DataSet sourceEnergyType = null;
        if (handle.getCorpNo().equals(sourceCorpNo)) {
            sourceEnergyType = FplServices.SvrCategory.download.callLocal(handle, DataRow.of("code_", categoryCode)).dataOut();
        } else if ("220701".equals(sourceCorpNo)) {
            sourceEnergyType = DriverServices.SvrTruckCategory.download.callRemote(new DriverToken(handle), DataRow.of("code_", categoryCode)).dataOut();
        } else {
            sourceEnergyType = FplServices.SvrCategory.download.callRemote(new RemoteToken(handle, sourceCorpNo), DataRow.of("code_", categoryCode)).dataOut();
        }
        // The default 柴油 applies whenever the source lookup returns no row, including after a
        // failed call, since dataOut() is read without checking for failure.
        String name = "柴油";
        if (!sourceEnergyType.eof()) {
            name = sourceEnergyType.getString("name_");
        }
        DataSet targetEnergyType = new DataSet();
        if (handle.getCorpNo().equals(targetCorpNo)) {
            targetEnergyType = FplServices.SvrCategory.getCategoryByName.callLocal(handle, DataRow.of("name_", name)).dataOut();
            if (targetEnergyType.eof()) {
                // New energy categories are created under the 车辆能源类型 parent code and marked not
                // disabled.
                targetEnergyType = FplServices.SvrCategoryBase.append.callLocal(handle, DataRow.of("name_", name, "parent_code_",
                        CategoryEntity.CategoryType.车辆能源类型.getCode(), "disable_", false)).dataOut();
            }
        } else if ("220701".equals(sourceCorpNo)) {
            targetEnergyType = DriverServices.SvrTruckCategory.getCategoryByName.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name)).dataOut();
            if (targetEnergyType.eof()) {
                targetEnergyType = DriverServices.SvrTruckCategoryBase.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name, "parent_code_",
                        CategoryEntity.CategoryType.车辆能源类型.getCode(), "disable_", false)).dataOut();
            }
        } else {
            targetEnergyType = FplServices.SvrCategory.getCategoryByName.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name)).dataOut();
            if (targetEnergyType.eof()) {
                targetEnergyType = FplServices.SvrCategoryBase.append.callRemote(new RemoteToken(handle, targetCorpNo), DataRow.of("name_", name, "parent_code_",
                        CategoryEntity.CategoryType.车辆能源类型.getCode(), "disable_", false)).dataOut();
            }
        }
        // Returns code_ from the matched or newly appended category row.
        return targetEnergyType.getString("code_");
    }
}
