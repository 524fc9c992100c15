/*
 * Searches the vehicle registration table for the caller's account and returns the matching rows,
 * optionally limited to cars the user may see and enriched with display names. process() builds
 * one read-only MysqlQuery. Each non-empty field of HeadInEntity adds one condition to the account
 * filter. After the query opens, ResourceAuthUtils may filter the result by car_num_. setDataSet
 * then fills name columns in memory from batch lookups and a remote category call, unless the
 * caller opts out.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.npl.entity.CarTypeEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.enums.GPSPlatformType;
import site.obvoro.npl.utils.ResourceAuthUtils;

@LastModified(main = "张三", name = "李四", date = "2024-02-03")
@Component
public class SvrPCarRegistrationBaseSearch extends CustomEntityService<SvrPCarRegistrationBaseSearch.HeadInEntity, EmptyEntity, EmptyEntity, PCarRegistrationEntity> {

    /**
     * Every field is optional: a null or empty string adds no condition, and a null Boolean flag
     * is treated as false.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {//自定义服务入参
        @Column(name = "司机用户代码", length = 30)
        String driver_user_code_;
        @Column(name = "车牌颜色", length = 11)
        String color_code_;
        @Column(name = "车牌号", length = 20)
        String car_num_;
        @Column(name = "车辆编号", length = 20)
        private String car_no_;
        @Column(name = "使用性质", length = 11)
        String nature_of_use_;
        @Column(name = "车辆类型", length = 30)
        String car_type_;
        @Column(name = "车辆能源类型", length = 20)
        String car_energy_type_;
        @Column(name = "品牌型号", length = 30)
        String model_number_;
        @Column(name = "车队", length = 20)
        String fleet_num_;
        @Column(name = "装载状态", length = 11)
        String load_status_;
        @Column(name = "车辆结构", length = 11)
        String vehicle_fabric_;
        @Column(name = "状态", length = 11)
        String status_;
        /**
         * Although labelled like status_, this field produces a not-equal test on status_, so it
         * can exclude one status while status_ requires another.
         */
        @Column(name = "状态", length = 11)
        String not_status_;
        @Column(name = "认证状态", length = 11)
        String auth_type_;
        /**
         * Read as a comma-separated list, so "1,2" becomes an IN over "1" and "2"; parts are not
         * trimmed, so spaces after commas stay in the values.
         */
        @Column(name = "经营类型", length = 11)
        String affiliated_type_;
        @Column(name = "购置状态", length = 11)
        String acquisition_status_;
        @Column(name = "成本类型", length = 11)
        String cost_type_;
        @Column(name = "所有人", length = 30)
        String plate_name_;
        /**
         * Partial-match counterpart of plate_name_; both may be given, and then both conditions
         * apply.
         */
        @Column(name = "所有人模糊查询条件", length = 30)
        String plate_name_like_;
        @Column(name = "车牌号查询条件", length = 30)
        String car_num_like_;
        @Column(name = "查询条件", length = 30)
        String search_text_;
        @Column(name = "查询条数", length = 4)
        Integer maxRecord;
        /**
         * Only true skips the unauthorized-car filtering in process.
         */
        @Column(name = "资源授权查询", length = 4)
        Boolean isResourceAuth;
        /**
         * Only true skips setDataSet, leaving the code columns without their added name columns.
         */
        @Column(name = "不设置车辆类型、车辆能源类型、车队、所属平台名称回显", length = 4)
        Boolean noSetName;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");

        // The account condition is added unconditionally and first, so every returned row belongs
        // to handle.getCorpNo().
        var where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());

        // With no input entity, the query is limited by account alone.
        if (headIn != null) {
            if (!Utils.isEmpty(headIn.driver_user_code_)) {
                where.eq("driver_user_code_", headIn.driver_user_code_);
            }
            if (!Utils.isEmpty(headIn.color_code_)) {
                where.eq("color_code_", headIn.color_code_);
            }
            if (!Utils.isEmpty(headIn.nature_of_use_)) {
                where.eq("nature_of_use_", headIn.nature_of_use_);
            }
            if (!Utils.isEmpty(headIn.car_type_)) {
                where.eq("car_type_", headIn.car_type_);
            }
            if (!Utils.isEmpty(headIn.car_energy_type_)) {
                where.eq("car_energy_type_", headIn.car_energy_type_);
            }
            if (!Utils.isEmpty(headIn.model_number_)) {
                where.eq("model_number_", headIn.model_number_);
            }
            if (!Utils.isEmpty(headIn.fleet_num_)) {
                where.eq("fleet_num_", headIn.fleet_num_);
            }
            if (!Utils.isEmpty(headIn.load_status_)) {
                where.eq("load_status_", headIn.load_status_);
            }
            if (!Utils.isEmpty(headIn.vehicle_fabric_)) {
                where.eq("vehicle_fabric_", headIn.vehicle_fabric_);
            }
            if (!Utils.isEmpty(headIn.status_)) {
                where.eq("status_", headIn.status_);
            }
            if (!Utils.isEmpty(headIn.not_status_)) {
                where.neq("status_", headIn.not_status_);
            }
            if (!Utils.isEmpty(headIn.auth_type_)) {
                where.eq("auth_type_", headIn.auth_type_);
            }
            if (!Utils.isEmpty(headIn.affiliated_type_)) {
                where.in("affiliated_type_", List.of(headIn.affiliated_type_.split(",")));
            }
            if (!Utils.isEmpty(headIn.acquisition_status_)) {
                where.eq("acquisition_status_", headIn.acquisition_status_);
            }
            if (!Utils.isEmpty(headIn.cost_type_)) {
                where.eq("cost_type_", headIn.cost_type_);
            }
            if (!Utils.isEmpty(headIn.car_num_)) {
                where.eq("car_num_", headIn.car_num_);
            }
            if (!Utils.isEmpty(headIn.car_no_)) {
                where.eq("car_no_", headIn.car_no_);
            }
            if (!Utils.isEmpty(headIn.plate_name_)) {
                where.eq("plate_name_", headIn.plate_name_);
            }
            // where.size() counts conditions already added, and the account condition is always
            // present here, so this path goes through the AND().or() sub group and narrows the
            // result.
            if (!Utils.isEmpty(headIn.plate_name_like_)) {
                var subWhere = where;
                if (where.size() > 0){
                    subWhere = where.AND().or();
                }
                subWhere.like("plate_name_",headIn.plate_name_like_, SqlWhere.LinkOptionEnum.All);
            }
            if (!Utils.isEmpty(headIn.car_num_like_)) {
                var subWhere = where;
                if (where.size() > 0){
                    subWhere = where.AND().or();
                }
                subWhere.like("car_num_",headIn.car_num_like_, SqlWhere.LinkOptionEnum.All);
            }
        }

        where.build();

        // Runs the query; the name columns that setDataSet writes later change only the loaded
        // rows.
        query.openReadonly();
        // The filtering hook applies to the default case, so a caller must pass isResourceAuth =
        // true to bypass it; car_num_ is the column it matches on.
        if (headIn == null || headIn.isResourceAuth == null || headIn.isResourceAuth == false){
            ResourceAuthUtils.hookUnauthorizedCar(handle, query, "car_num_");
        }
        // 填充车辆类型、车辆能源类型、车队所属平台名称字段
        if (headIn == null || headIn.noSetName == null || headIn.noSetName == false){
            setDataSet(handle, query);
        }
        // The same query object is the service's output data set.
        return query.setOk();
    }

    /**
     * Loads every lookup once before the row loop, so each row costs map lookups only and no
     * further query.
     */
    private void setDataSet(IHandle handle, DataSet dataSet) throws DataValidateException {
        var carTypeBatch = EntityQuery.findBatch(handle, CarTypeEntity.class);
        var deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // Energy-type names come from a remote category search under a fixed account code, keyed
        // by code_ with name_ as value.
        var categoryMap = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(handle),
                        DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(),
                                "corp_no_", "000000"))
                .dataOut()
                .toMap("code_", "name_");
        // Rewinds the cursor so the loop visits each row from the start.
        dataSet.first();
        while (dataSet.fetch()) {
            // The car type name comes from the CarTypeEntity batch, looked up by the row's
            // car_type_ code.
            String carTypeName = carTypeBatch.getOrDefault(CarTypeEntity::getName_,
                    dataSet.getString("car_type_"));
            dataSet.setValue("car_type__name", carTypeName);

            // The energy name is written only when the code is present in the map; otherwise
            // car_energy_type__name stays unset.
            if (!Utils.isEmpty(categoryMap) && categoryMap.containsKey(dataSet.getString("car_energy_type_"))) {
                dataSet.setValue("car_energy_type__name", categoryMap.get(dataSet.getString("car_energy_type_")));
            }

            // The fleet code is looked up as a department, so fleet_num__name holds that
            // department's name.
            String deptName = deptBatch.getOrDefault(DeptEntity::getName_, dataSet.getString("fleet_num_"));
            dataSet.setValue("fleet_num__name", deptName);

            if (!Utils.isEmpty(dataSet.getString("gps_platform_"))) {
                dataSet.setValue("gps_platform_name_", dataSet.getString("gps_platform_"));
                dataSet.setValue("gps_platform_", GPSPlatformType.getType(dataSet.getString("gps_platform_")));
            }
        }
    }
}
