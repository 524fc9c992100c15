/*
 * Registers one new vehicle for the handle's corporation and returns the inserted row. process
 * first calls OurInfoList.validate on the corporation number, then normalises and checks the plate
 * and total mass. It fills in a vehicle structure and a vehicle number when they are missing,
 * refuses a plate that is already stored, and inserts the row. After the insert it grants the
 * current user resource rights on the plate and hands the input to a sync plugin if one is
 * registered. Last, it clears the cached vehicle statistics in Redis. Format errors come back as a
 * failed DataSet naming the field, while duplicates and failed rights saves throw
 * DataValidateException.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.npl.entity.FplDeptEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.xiaoya.VehiclePlateUtil;

/**
 * 新增车辆登记信息，并调用同步插件
 */
@Component
@LastModified(name = "王小明", date = "2023-11-27")
public class SvrPCarRegistrationBaseAppend extends CustomEntityService<SvrPCarRegistrationBaseAppend.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    /**
     * Input header read by process. Only car_num_ is declared non-nullable. affiliated_type_,
     * acquisition_status_, auth_type_, gps_platform_ and model_number_ have no accessors; process
     * reads them directly as fields.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * Defaults to true when the caller leaves it out; it travels with headIn to the sync
         * plugin.
         */
        @Column(name = "是否同步标志位-默认进行同步", length = 10)
        public Boolean enableSync = true;
        /**
         * process trims and upper-cases this before every check, so " 闽a12345 " is checked and
         * stored as "闽A12345".
         */
        @Column(name = "车牌号", length = 20, nullable = false)
        public String car_num_;
        @Column(name = "车辆编号", length = 20)
        public String car_no_;
        /**
         * Copied unchanged into the stored entity; no check is made on it here.
         */
        @Column(name = "使用性质", length = 11)
        PCarRegistrationEntity.CarNatureOfUse nature_of_use_;
        @Column(name = "车辆类型", length = 30)
        public String car_type_;
        @Column(name = "所有人", length = 30)
        String plate_name_;
        @Column(name = "识别代码", length = 32)
        String car_id_code_;
        @Column(name = "注册日期", columnDefinition = "datetime")
        Datetime registration_date_;
        @Column(name = "发证日期", columnDefinition = "datetime")
        Datetime date_of_issue_;
        @Column(name = "发动机号", length = 20)
        String engine_no_;
        @Column(name = "报废期止", columnDefinition = "datetime")
        Datetime mandatory_scrap_date_;
        @Column(name = "发证机关", length = 30)
        String issuing_authority_;
        @Column(name = "证芯编号", length = 30)
        String chip_no_;
        /**
         * Numeric fields are passed through to the entity as Double, null included.
         */
        @Column(name = "核定载重", length = 18)
        Double approved_load_;
        @Column(name = "车辆品牌", length = 30)
        String car_brand_;
        @Column(name = "装备质量", length = 18)
        Double preparation_quality_;
        @Column(name = "总质量", length = 18)
        Double total_mass_;
        @Column(name = "车长", length = 18)
        Double car_length_;
        @Column(name = "车高", length = 18)
        Double car_height_;
        @Column(name = "车宽", length = 18)
        Double car_width_;
        @Column(name = "核发机关", length = 100)
        String certificate_organ_;
        @Column(name = "运输证号", length = 100)
        String license_no_;
        /**
         * Copied to the entity only when non-null, so an omitted value leaves the entity's own
         * default in place.
         */
        @Column(name = "运输证有效年限", length = 4)
        Integer trans_lic_years_;
        @Column(name = "发证日期", columnDefinition = "datetime")
        Datetime certificate_date_;
        @Column(name = "所属人", length = 10)
        String owner_;
        @Column(name = "闽卡通号", length = 30)
        String cartoon_no_;
        @Column(name = "车队", length = 20)
        String fleet_num_;
        @Column(name = "车辆能源类型", length = 20)
        String car_energy_type_;
        /**
         * Copied to the entity only when non-null, like trans_lic_years_.
         */
        @Column(name = "行驶证正面附件暂存")
        Integer color_code_;
        @Column(name = "车牌颜色")
        String object_id_23;
        /**
         * Holds a VehicleFabric ordinal; when null, process derives it from the plate's last
         * character before the insert.
         */
        @Column(name = "车辆结构", length = 11)
        Integer vehicle_fabric_;
        @Column(name = "车辆颜色", length = 20)
        String car_color_;
        /**
         * When null, the stored row gets the ordinal of FplDeptEntity.AffiliatedType.挂靠.
         */
        @Column(name = "经营类型", length = 11)
        Integer affiliated_type_;
        /**
         * When null, the stored row gets the ordinal of
         * PCarRegistrationEntity.AcquisitionStatus.未知.
         */
        @Column(name = "购置状态", length = 11)
        Integer acquisition_status_;
        @Column(name = "认证类型", length = 11)
        Integer auth_type_;
        @Column(name = "所属GPS平台", length = 20)
        String gps_platform_;
        @Column(name = "品牌型号", length = 30)
        String model_number_;

        public Boolean getEnableSync() {
            return enableSync;
        }

        public void setEnableSync(Boolean enableSync) {
            this.enableSync = enableSync;
        }

        public String getCar_num_() {
            return car_num_;
        }

        public void setCar_num_(String car_num_) {
            this.car_num_ = car_num_;
        }

        public String getCar_no_() {
            return car_no_;
        }

        public void setCar_no_(String car_no_) {
            this.car_no_ = car_no_;
        }

        public PCarRegistrationEntity.CarNatureOfUse getNature_of_use_() {
            return nature_of_use_;
        }

        public void setNature_of_use_(PCarRegistrationEntity.CarNatureOfUse nature_of_use_) {
            this.nature_of_use_ = nature_of_use_;
        }

        public String getCar_type_() {
            return car_type_;
        }

        public void setCar_type_(String car_type_) {
            this.car_type_ = car_type_;
        }

        public String getPlate_name_() {
            return plate_name_;
        }

        public void setPlate_name_(String plate_name_) {
            this.plate_name_ = plate_name_;
        }

        public String getCar_id_code_() {
            return car_id_code_;
        }

        public void setCar_id_code_(String car_id_code_) {
            this.car_id_code_ = car_id_code_;
        }

        public Datetime getRegistration_date_() {
            return registration_date_;
        }

        public void setRegistration_date_(Datetime registration_date_) {
            this.registration_date_ = registration_date_;
        }

        public Datetime getDate_of_issue_() {
            return date_of_issue_;
        }

        public void setDate_of_issue_(Datetime date_of_issue_) {
            this.date_of_issue_ = date_of_issue_;
        }

        public String getEngine_no_() {
            return engine_no_;
        }

        public void setEngine_no_(String engine_no_) {
            this.engine_no_ = engine_no_;
        }

        public Datetime getMandatory_scrap_date_() {
            return mandatory_scrap_date_;
        }

        public void setMandatory_scrap_date_(Datetime mandatory_scrap_date_) {
            this.mandatory_scrap_date_ = mandatory_scrap_date_;
        }

        public String getIssuing_authority_() {
            return issuing_authority_;
        }

        public void setIssuing_authority_(String issuing_authority_) {
            this.issuing_authority_ = issuing_authority_;
        }

        public String getChip_no_() {
            return chip_no_;
        }

        public void setChip_no_(String chip_no_) {
            this.chip_no_ = chip_no_;
        }

        public Double getApproved_load_() {
            return approved_load_;
        }

        public void setApproved_load_(Double approved_load_) {
            this.approved_load_ = approved_load_;
        }

        public String getCar_brand_() {
            return car_brand_;
        }

        public void setCar_brand_(String car_brand_) {
            this.car_brand_ = car_brand_;
        }

        public Double getPreparation_quality_() {
            return preparation_quality_;
        }

        public void setPreparation_quality_(Double preparation_quality_) {
            this.preparation_quality_ = preparation_quality_;
        }

        public Double getTotal_mass_() {
            return total_mass_;
        }

        public void setTotal_mass_(Double total_mass_) {
            this.total_mass_ = total_mass_;
        }

        public Double getCar_length_() {
            return car_length_;
        }

        public void setCar_length_(Double car_length_) {
            this.car_length_ = car_length_;
        }

        public Double getCar_height_() {
            return car_height_;
        }

        public void setCar_height_(Double car_height_) {
            this.car_height_ = car_height_;
        }

        public Double getCar_width_() {
            return car_width_;
        }

        public void setCar_width_(Double car_width_) {
            this.car_width_ = car_width_;
        }

        public String getCertificate_organ_() {
            return certificate_organ_;
        }

        public void setCertificate_organ_(String certificate_organ_) {
            this.certificate_organ_ = certificate_organ_;
        }

        public String getLicense_no_() {
            return license_no_;
        }

        public void setLicense_no_(String license_no_) {
            this.license_no_ = license_no_;
        }

        public Datetime getCertificate_date_() {
            return certificate_date_;
        }

        public void setCertificate_date_(Datetime certificate_date_) {
            this.certificate_date_ = certificate_date_;
        }

        public String getOwner_() {
            return owner_;
        }

        public void setOwner_(String owner_) {
            this.owner_ = owner_;
        }

        public String getCartoon_no_() {
            return cartoon_no_;
        }

        public void setCartoon_no_(String cartoon_no_) {
            this.cartoon_no_ = cartoon_no_;
        }

        public String getFleet_num_() {
            return fleet_num_;
        }

        public void setFleet_num_(String fleet_num_) {
            this.fleet_num_ = fleet_num_;
        }

        public String getCar_energy_type_() {
            return car_energy_type_;
        }

        public void setCar_energy_type_(String car_energy_type_) {
            this.car_energy_type_ = car_energy_type_;
        }

        public Integer getColor_code_() {
            return color_code_;
        }

        public void setColor_code_(Integer color_code_) {
            this.color_code_ = color_code_;
        }

        public String getObject_id_23() {
            return object_id_23;
        }

        public void setObject_id_23(String object_id_23) {
            this.object_id_23 = object_id_23;
        }

        public Integer getVehicle_fabric_() {
            return vehicle_fabric_;
        }

        public void setVehicle_fabric_(Integer vehicle_fabric_) {
            this.vehicle_fabric_ = vehicle_fabric_;
        }

        public String getCar_color_() {
            return car_color_;
        }

        public void setCar_color_(String car_color_) {
            this.car_color_ = car_color_;
        }

        public Integer getTrans_lic_years_() {
            return trans_lic_years_;
        }

        public void setTrans_lic_years_(Integer trans_lic_years_) {
            this.trans_lic_years_ = trans_lic_years_;
        }
    }

    /**
     * Every check that returns an error DataSet runs before any write. The duplicate check runs
     * before the insert. The rights save, plugin call and cache delete all run after the insert,
     * so a throw from them happens once the row has been inserted.
     */
    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataValidateException {
        OurInfoList.validate(handle.getCorpNo());
        // Every later step uses this upper-cased plate: the length and province checks, the
        // duplicate lookup, the stored row, the rights request and the returned row.
        String carNum = Utils.trim(headIn.car_num_).toUpperCase();
        DataSet dataSet = new DataSet();

        // 验证总质量
        if (null != headIn.total_mass_ && Utils.isNotNumeric(String.valueOf(headIn.total_mass_))) {
            // The check runs only when a total mass was sent; the Double is turned into text such
            // as "12.5" and tested with Utils.isNotNumeric.
            dataSet.setMessage("总质量格式错误，请填写数值");
            // The error row names the offending field in field_name_, next to the message on the
            // DataSet, so the caller can point at the input.
            dataSet.append().setValue("field_name_", "total_mass_");
            return dataSet.setError();
        }

        // 校验车牌号长度
        if ((carNum.length() < 7) || (carNum.length() > 8)) {
            // String length counts each Chinese character as one char, so "闽A12345" has length 7
            // and passes, and "闽A123456" has length 8 and passes. An empty plate has length 0 and
            // fails here.
            dataSet.setMessage("车牌号长度必须是7位或8位");
            dataSet.append().setValue("field_name_", "car_num_");
            return dataSet.setError();
        }

        //如果存在车牌号，但车牌号省份简称不对，则返回错误
        if (!Utils.isEmpty(carNum) && !VehiclePlateUtil.isMacthArea1(carNum)) {
            // The first character of the plate is quoted in the message as the province
            // abbreviation that VehiclePlateUtil.isMacthArea1 rejected.
            dataSet.setMessage(String.format("车牌号省份简称 %s 有误，请核对车牌号并修改", carNum.substring(0, 1)));
            dataSet.append().setValue("field_name_", "car_num_");
            return dataSet.setError();
        }

        //车辆结构未填时：车牌号以“挂”结尾为挂车厢，否则为货车头
        if (headIn.vehicle_fabric_ == null) {
            // For example "闽A1234挂" gets the 挂车厢 ordinal and "闽A12345" gets the 货车头 ordinal.
            // Because ordinals are stored, reordering the VehicleFabric constants would change
            // what these values mean.
            headIn.setVehicle_fabric_((carNum.endsWith("挂") ? BaseCarInfoEntity.VehicleFabric.挂车厢 : BaseCarInfoEntity.VehicleFabric.货车头).ordinal());
        }
        //未传车辆编号时，自动生成车辆编号
        String carNo;
        if (Utils.isEmpty(headIn.car_no_)) {
            // With no caller-supplied number, the number comes from SvrPCarRegistration.getCarNo;
            // a supplied car_no_ is used exactly as given.
            carNo = SvrPCarRegistration.getCarNo(handle);
        } else {
            carNo = headIn.car_no_;
        }

        // The lookup filters only on the normalised plate; the same handle opens the entity that
        // orElseInsert later writes.
        EntityOne<PCarRegistrationEntity> carInfo = EntityOne.open(handle, PCarRegistrationEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("car_num_", carNum));
        // Unlike the format checks, a duplicate plate throws instead of returning an error
        // DataSet; the message names the corporation number and the plate.
        if (carInfo.isPresent()) {
            throw new DataValidateException(String.format("%s 已存在车牌号为 %s 的车辆", handle.getCorpNo(), carNum));
        }
        // Besides the caller's fields, every new row gets fixed starting values: unloaded, in use,
        // and not sent to the traffic bureau; acquisition and affiliated type default to 未知 and
        // 挂靠 when the caller sends none. Load status and affiliated type are stored as ordinals.
        carInfo.orElseInsert(item -> {
            // carNo is the number chosen above, generated or supplied, and the same value is later
            // written back into headIn for the plugin.
            item.setCarNo_(carNo);
            item.setCarNum_(carNum);
            item.setNatureOfUse_(headIn.nature_of_use_);
            item.setCarType_(headIn.car_type_);
            item.setPlateName_(headIn.plate_name_);
            item.setCarIdCode_(headIn.car_id_code_);
            item.setRegistrationDate_(headIn.registration_date_);
            item.setDateOfIssue_(headIn.date_of_issue_);
            item.setEngineNo_(headIn.engine_no_);
            item.setMandatoryScrapDate_(headIn.mandatory_scrap_date_);
            item.setIssuingAuthority_(headIn.issuing_authority_);
            item.setChipNo_(headIn.chip_no_);
            item.setCarEnergyType_(headIn.car_energy_type_);
            item.setApprovedLoad_(headIn.approved_load_);
            item.setCar_brand_(headIn.car_brand_);
            item.setTotalMass_(headIn.total_mass_);
            item.setPreparationQuality_(headIn.preparation_quality_);
            item.setCarLength_(headIn.car_length_);
            item.setCarWidth_(headIn.car_width_);
            item.setCarHeight_(headIn.car_height_);
            item.setCertificate_organ_(headIn.certificate_organ_);
            item.setLicenseNo_(headIn.license_no_);
            item.setCertificate_date_(headIn.certificate_date_);
            item.setOwner_(headIn.owner_);
            item.setCartoon_no_(headIn.cartoon_no_);
            item.setFleetNum_(headIn.fleet_num_);
            item.setLoad_status_(PCarRegistrationEntity.LoadStatus.空载.ordinal());
            item.setVehicle_fabric_(headIn.vehicle_fabric_);
            item.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
            item.setAcquisition_status_(headIn.acquisition_status_ != null ? headIn.acquisition_status_ : PCarRegistrationEntity.AcquisitionStatus.未知.ordinal());
            item.setAffiliatedType_(headIn.affiliated_type_ != null ? headIn.affiliated_type_ : FplDeptEntity.AffiliatedType.挂靠.ordinal());
            item.setAuthType_(headIn.auth_type_);
            item.setGpsPlatform_(headIn.gps_platform_);
            item.setModel_number_(headIn.model_number_);
            item.setToTrafficBureau(false);
            item.setCarColor_(headIn.car_color_);
            // Only a non-null color code is set, so an omitted one leaves the entity's value
            // untouched.
            if (!Objects.isNull(headIn.color_code_)) {
                item.setColorCode_(headIn.color_code_);
            }
            if (headIn.trans_lic_years_ != null) {
                item.setTransLicYears(headIn.trans_lic_years_);
            }
        });
        //为当前用户保存该车辆的资源权限
        DataSet ds = new DataSet();
        // The rights request is a head with status_ 1 and the current user's code, plus one body
        // row per plate; here there is exactly one row.
        DataRow head = ds.head();
        head.setValue("status_", 1);
        head.setValue("user_code_", handle.getUserCode());
        ds.append().setValue("car_num_", carNum);//添加车牌号
        // The rights service is called in-process with the same handle. If it fails, its message
        // is rethrown; the vehicle row has already been inserted at this point.
        ServiceSign batchSave = AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, ds);
        if (batchSave.isFail()) {
            throw new DataValidateException(batchSave.message());
        }

        {
            // 存在同步插件时调用插件同步数据
            Optional<SvrPCarRegistrationBaseAppend_processImpl> plugins = PluginsFactory.getPluginsOne(handle, SvrPCarRegistrationBaseAppend_processImpl.class);
            // The plugin step is optional: with no implementation registered for this handle, the
            // append finishes without syncing.
            if (plugins.isPresent()) {
                // Writing the final number back means the plugin sees a generated number even when
                // the caller sent car_no_ empty; bodyIn is passed through unchanged.
                headIn.setCar_no_(carNo);
                plugins.get().append_sync(handle, headIn, bodyIn);
            }
        }

        // 车辆主表有更新，清除redis中的车辆统计缓存
        String key = MemoryBuffer.buildObjectKey(SvrPCarRegistration.class, "carDataStat" + handle.getCorpNo(), 10);
        // try-with-resources closes the Jedis connection even if the delete throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
        }
        // The corporation number is set on the in-memory entity just before it is copied, so the
        // returned row carries the handle's corporation.
        carInfo.get().setCorpNo_(handle.getCorpNo());
        // The result holds a single row with all fields of the stored entity, including the
        // generated car number and the defaults set on insert.
        dataSet.append().current().loadFromEntity(carInfo.get());
        return dataSet.setOk();
    }

    /**
     * Public entry point that runs the same steps but drops the returned DataSet. A caller of this
     * method therefore sees only thrown exceptions; a plate or mass error returned as a failed
     * DataSet goes unnoticed.
     */
    public void runProcess(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataValidateException {
        process(handle, headIn, bodyIn);
    }

    /**
     * Sync hook, looked up once per call with PluginsFactory.getPluginsOne for the current handle.
     * It is invoked after the insert and the rights save, and before the cache is cleared.
     */
    public interface SvrPCarRegistrationBaseAppend_processImpl extends PluginsImpl {
        /**
         * Receives the same headIn that process validated, with the vehicle structure filled in
         * and car_no_ set to the final number. An exception thrown here propagates out of process
         * after the row exists.
         */
        void append_sync(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataValidateException;
    }
}
