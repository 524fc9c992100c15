/*
 * Updates one stored vehicle registration record, found by plate number, from a single head record
 * of optional fields. process first validates the plate and total mass. It then takes a lock keyed
 * by the corp group and plate, loads the matching record or fails, and copies onto it only the
 * input fields that were supplied. It returns the updated record's DataSet. After the lock is
 * released, an optional plugin receives the same input. The plate is only the lookup key and is
 * never changed here, and the update always happens before the plugin runs.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.enums.GPSPlatformType;
import site.obvoro.npl.xiaoya.VehiclePlateUtil;

/**
 * Only the head input carries data. The body rows are EmptyEntity and are not read here; they are
 * just passed through to the plugin. The stored record type is PCarRegistrationEntity, and process
 * writes to it through EntityOne.
 */
@Component
@LastModified(main = "张三", name = "张三", date = "2024-04-16")
public class SvrPCarRegistrationBaseModify extends CustomEntityService<SvrPCarRegistrationBaseModify.HeadInEntity, EmptyEntity, EmptyEntity, PCarRegistrationEntity> {

    /**
     * Input head record for one modification. Most fields follow one rule in process: a null value
     * means "keep the stored value", so a caller sends only the fields it wants changed. The
     * exceptions are car_type_, car_energy_type_, fleet_num_ and remark_, which are also skipped
     * when empty.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * Defaults to true. process never reads this flag itself; it reaches the plugin only as
         * part of headIn, so any use of it is the plugin's.
         */
        @Column(name = "是否同步标志位-默认进行同步", length = 10)
        public Boolean enableSync = true;

        /**
         * The only required field. process trims and upper-cases it and uses it to find the
         * record, so "ab12345 " and "AB12345" select the same vehicle. It is never written back.
         */
        @Column(name = "车牌号", length = 20, nullable = false)
        public String car_num_;

        @Column(name = "车牌颜色", length = 11)
        Integer color_code_;

        /**
         * A null value means no change. Any constant of the enum is copied onto the record as the
         * enum itself.
         */
        @Column(name = "使用性质", length = 11)
        PCarRegistrationEntity.CarNatureOfUse nature_of_use_;

        @Column(name = "车辆类型", length = 30)
        String car_type_;

        @Column(name = "所有人", length = 30)
        String plate_name_;

        @Column(name = "识别代码", length = 32)
        String car_id_code_;

        /**
         * Like the other Datetime fields, this is applied only when non-null, so a stored date
         * cannot be cleared through this service.
         */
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
         * The Double fields (load, masses, dimensions) are copied as given. Only total_mass_ gets
         * an extra numeric check in process.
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

        @Column(name = "道路运输号", length = 100)
        String transport_no_;

        @Column(name = "运输证号", length = 100)
        String license_no_;

        /**
         * Optional. When present, process stores it through setTransLicYears.
         */
        @Column(name = "运输证有效年限", length = 4)
        Integer trans_lic_years_;

        /**
         * Shares its column label with date_of_issue_, but the two are separate inputs. process
         * writes them through different setters, setCertificate_date_ and setDateOfIssue_.
         */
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
         * Applied only when non-null, so the vehicle status changes only when the caller sends it
         * explicitly.
         */
        @Column(name = "状态", length = 11)
        PCarRegistrationEntity.CarStatus status_;

        @Column(name = "装载状态", length = 11)
        Integer load_status_;

        @Column(name = "车辆颜色", length = 11)
        String car_color_;

        @Column(name = "购置状态", length = 11)
        public PCarRegistrationEntity.AcquisitionStatus acquisition_status_;

        /**
         * process stores this as the constant's ordinal, not its name. Reordering or inserting
         * constants in AffiliatedType would change the meaning of values already stored.
         */
        @Column(name = "经营类型", length = 11)
        public PCarRegistrationEntity.AffiliatedType affiliated_type_;

        @Column(name = "成本类型", length = 11)
        PCarRegistrationEntity.CostTypeEnum cost_type_;

        /**
         * Expected to hold a numeric index into GPSPlatformType.values(). process stores the name
         * of the constant at that index, so "0" stores the first constant's name. Empty or
         * non-numeric text is ignored and the stored platform is kept.
         */
        @Column(name = "所属GPS平台", length = 20)
        String gps_platform_;

        @Column(name = "债权对象", length = 30)
        String debt_obj_;

        /**
         * Optional ordering value, copied only when non-null.
         */
        @Column(name = "排序", length = 4)
        Integer sort_;

        @Column(name = "备注", length = 100)
        String remark_;

        /**
         * Unlike most fields this one is private. process can still read it directly because
         * HeadInEntity is nested in the service class.
         */
        @Column(name = "车辆结构", length = 11)
        private Integer vehicle_fabric_;

        /**
         * The accessors below only read and write the fields above. process reads the fields
         * directly, except for car_energy_type_, where it uses the getter, which returns the same
         * value.
         */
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

        public Integer getColor_code_() {
            return color_code_;
        }

        public void setColor_code_(Integer color_code_) {
            this.color_code_ = color_code_;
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

        public String getTransport_no_() {
            return transport_no_;
        }

        public void setTransport_no_(String transport_no_) {
            this.transport_no_ = transport_no_;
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

        public PCarRegistrationEntity.CarStatus getStatus_() {
            return status_;
        }

        public void setStatus_(PCarRegistrationEntity.CarStatus status_) {
            this.status_ = status_;
        }

        public Integer getLoad_status_() {
            return load_status_;
        }

        public void setLoad_status_(Integer load_status_) {
            this.load_status_ = load_status_;
        }

        public String getCar_color_() {
            return car_color_;
        }

        public void setCar_color_(String car_color_) {
            this.car_color_ = car_color_;
        }

        public PCarRegistrationEntity.AcquisitionStatus getAcquisition_status_() {
            return acquisition_status_;
        }

        public void setAcquisition_status_(PCarRegistrationEntity.AcquisitionStatus acquisition_status_) {
            this.acquisition_status_ = acquisition_status_;
        }

        public PCarRegistrationEntity.AffiliatedType getAffiliated_type_() {
            return affiliated_type_;
        }

        public void setAffiliated_type_(PCarRegistrationEntity.AffiliatedType affiliated_type_) {
            this.affiliated_type_ = affiliated_type_;
        }

        public PCarRegistrationEntity.CostTypeEnum getCost_type_() {
            return cost_type_;
        }

        public void setCost_type_(PCarRegistrationEntity.CostTypeEnum cost_type_) {
            this.cost_type_ = cost_type_;
        }

        public String getGps_platform_() {
            return gps_platform_;
        }

        public void setGps_platform_(String gps_platform_) {
            this.gps_platform_ = gps_platform_;
        }

        public String getDebt_obj_() {
            return debt_obj_;
        }

        public void setDebt_obj_(String debt_obj_) {
            this.debt_obj_ = debt_obj_;
        }

        public Integer getSort_() {
            return sort_;
        }

        public void setSort_(Integer sort_) {
            this.sort_ = sort_;
        }

        public String getRemark_() {
            return remark_;
        }

        public void setRemark_(String remark_) {
            this.remark_ = remark_;
        }

        public Integer getVehicle_fabric_() {
            return vehicle_fabric_;
        }

        public void setVehicle_fabric_(Integer vehicle_fabric_) {
            this.vehicle_fabric_ = vehicle_fabric_;
        }

        public Integer getTrans_lic_years_() {
            return trans_lic_years_;
        }

        public void setTrans_lic_years_(Integer trans_lic_years_) {
            this.trans_lic_years_ = trans_lic_years_;
        }
    }

    /**
     * Extension point found through PluginsFactory. process calls modify_sync after the record
     * update has returned and after the lock is released. It passes the same headIn, with the
     * original car_num_ text, and the same bodyIn. Any exception it throws leaves process after
     * the update call has already completed.
     */
    public interface SvrPCarRegistrationBaseModify_processImpl extends PluginsImpl {
        void modify_sync(IHandle handle, HeadInEntity inEntity, List<EmptyEntity> bodyIn) throws DataQueryException, ServiceException, DataValidateException;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataValidateException, DataQueryException {
        // Normalised once and used for validation, the lock key, the query and the error messages.
        // All four therefore see the same upper-cased plate.
        String carNum = Utils.trim(headIn.car_num_).toUpperCase();
        // 总质量
        if (null != headIn.total_mass_) {
            // Runs only when a total mass is given. The Double is turned into its text form, for
            // example 12.5 becomes "12.5", and that text is checked.
            if (Utils.isNotNumeric(String.valueOf(headIn.total_mass_))) {
                throw new DataValidateException("总质量格式错误，请填写数值");
            }
        }
        // Applied to the normalised plate, so surrounding blanks do not count. For example,
        // "AB12345" (7 chars) passes, while "AB1234" (6) or a 9-char plate is rejected before any
        // lock is taken.
        if (carNum.length() < 7 || carNum.length() > 8) {
            throw new DataValidateException("车牌号长度必须是7位或8位");
        }
        if (!Utils.isEmpty(carNum)) {
            // VehiclePlateUtil.isMacthArea1 checks the plate. The error quotes only its first
            // character as the province abbreviation to correct.
            if (!VehiclePlateUtil.isMacthArea1(carNum)) {
                throw new DataValidateException(String.format("车牌号省份简称 %s 有误，请核对车牌号并修改", carNum.substring(0, 1)));
            }
        }
        // Stays empty unless the update inside the lock finishes. On the success path it is always
        // replaced by the record's DataSet.
        DataSet resultSet = new DataSet();
        // Keyed by the corp's group key plus the plate, so concurrent modifications of the same
        // vehicle run one at a time while other plates proceed. try-with-resources releases the
        // lock even when validation or the query throws.
        try (Locker lock = new Locker(PCarRegistrationEntity.buildGroupKey(handle), carNum)) {
            // Waits up to 3000 for the lock. If it is not acquired, nothing is read or written and
            // the lock's own message is returned as a validation error.
            if (!lock.requestLock("修改车辆资料", 3000)) {
                throw new DataValidateException(lock.message());
            }
            // Selects the record whose car_num_ equals the normalised plate. If none exists, a
            // DataQueryException naming the corp number and plate is thrown and update is never
            // called. Otherwise the lambda edits the loaded row, and update writes it back.
            EntityOne<PCarRegistrationEntity> carInfo = EntityOne.open(handle, PCarRegistrationEntity.class, (SqlWhere where) -> where.eq("car_num_", carNum))
                    .isEmptyThrow(() -> new DataQueryException("%s 没有车牌号为 %s 的车辆", handle.getCorpNo(), carNum))
                    .update((item) -> {
                        // Each field below is copied only when supplied. Null checks allow an
                        // empty string to overwrite a stored text field (for example, plate_name_
                        // "" clears the owner name). The isEmpty checks used for car type, energy
                        // type, fleet and remark mean those four can never be cleared this way.
                        if (headIn.color_code_ != null) {
                            item.setColorCode_(headIn.color_code_);
                        }
                        if (headIn.nature_of_use_ != null) {
                            item.setNatureOfUse_(headIn.nature_of_use_);
                        }
                        // Uses isEmpty rather than a null check, so a blank car type sent by a
                        // form keeps the existing type.
                        if (!Utils.isEmpty(headIn.car_type_)) {
                            item.setCarType_(headIn.car_type_);
                        }
                        if (headIn.plate_name_ != null) {
                            item.setPlateName_(headIn.plate_name_);
                        }
                        if (headIn.car_id_code_ != null) {
                            item.setCarIdCode_(headIn.car_id_code_);
                        }
                        if (headIn.registration_date_ != null) {
                            item.setRegistrationDate_(headIn.registration_date_);
                        }
                        if (headIn.date_of_issue_ != null) {
                            item.setDateOfIssue_(headIn.date_of_issue_);
                        }
                        if (headIn.engine_no_ != null) {
                            item.setEngineNo_(headIn.engine_no_);
                        }
                        if (headIn.issuing_authority_ != null) {
                            item.setIssuingAuthority_(headIn.issuing_authority_);
                        }
                        if (headIn.chip_no_ != null) {
                            item.setChipNo_(headIn.chip_no_);
                        }
                        if (!Utils.isEmpty(headIn.car_energy_type_)) {
                            item.setCarEnergyType_(headIn.getCar_energy_type_());
                        }
                        if (headIn.approved_load_ != null) {
                            item.setApprovedLoad_(headIn.approved_load_);
                        }
                        if (headIn.car_brand_ != null) {
                            item.setCar_brand_(headIn.car_brand_);
                        }
                        if (headIn.total_mass_ != null) {
                            item.setTotalMass_(headIn.total_mass_);
                        }
                        if (headIn.car_length_ != null) {
                            item.setCarLength_(headIn.car_length_);
                        }
                        if (headIn.car_width_ != null) {
                            item.setCarWidth_(headIn.car_width_);
                        }
                        if (headIn.car_height_ != null) {
                            item.setCarHeight_(headIn.car_height_);
                        }
                        if (headIn.certificate_organ_ != null) {
                            item.setCertificate_organ_(headIn.certificate_organ_);
                        }
                        if (headIn.transport_no_ != null) {
                            item.setTransportNo_(headIn.transport_no_);
                        }
                        if (headIn.license_no_ != null) {
                            item.setLicenseNo_(headIn.license_no_);
                        }
                        if (headIn.certificate_date_ != null) {
                            item.setCertificate_date_(headIn.certificate_date_);
                        }
                        if (headIn.owner_ != null) {
                            item.setOwner_(headIn.owner_);
                        }
                        if (headIn.cartoon_no_ != null) {
                            item.setCartoon_no_(headIn.cartoon_no_);
                        }
                        if (!Utils.isEmpty(headIn.fleet_num_)) {
                            item.setFleetNum_(headIn.fleet_num_);
                        }
                        if (headIn.status_ != null) {
                            item.setStatus_(headIn.status_);
                        }
                        if (headIn.load_status_ != null) {
                            item.setLoad_status_(headIn.load_status_);
                        }
                        if (headIn.car_color_ != null) {
                            item.setCarColor_(headIn.car_color_);
                        }
                        if (headIn.acquisition_status_ != null) {
                            item.setAcquisition_status_(headIn.acquisition_status_);
                        }
                        if (headIn.affiliated_type_ != null) {
                            // Converted to its ordinal before storing. For example, the third
                            // constant of AffiliatedType is stored as 2.
                            item.setAffiliatedType_(headIn.affiliated_type_.ordinal());
                        }
                        if (headIn.cost_type_ != null) {
                            item.setCost_type_(headIn.cost_type_);
                        }
                        // Both conditions must hold. The text is parsed as an int and used as an
                        // array index, and the stored value is the constant's name, not the number
                        // sent.
                        if (!Utils.isEmpty(headIn.gps_platform_) && Utils.isNumeric(headIn.gps_platform_)) {
                            item.setGpsPlatform_(GPSPlatformType.values()[Integer.valueOf(headIn.gps_platform_)].name());
                        }
                        if (headIn.debt_obj_ != null) {
                            item.setDebt_obj_(headIn.debt_obj_);
                        }
                        // An empty remark is ignored, so an existing remark cannot be erased
                        // through this service.
                        if (!Utils.isEmpty(headIn.remark_)) {
                            item.setRemark_(headIn.remark_);
                        }
                        if (headIn.mandatory_scrap_date_ != null) {
                            item.setMandatoryScrapDate_(headIn.mandatory_scrap_date_);
                        }
                        if (headIn.preparation_quality_ != null) {
                            item.setPreparationQuality_(headIn.preparation_quality_);
                        }
                        if (headIn.vehicle_fabric_ != null) {
                            item.setVehicle_fabric_(headIn.vehicle_fabric_);
                        }
                        if (headIn.trans_lic_years_ != null) {
                            item.setTransLicYears(headIn.trans_lic_years_);
                        }
                        if (headIn.sort_ != null) {
                            item.setSort_(headIn.sort_);
                        }
                    });
            // Taken after update has returned, so the returned data reflects the values just
            // written rather than the values loaded.
            resultSet = carInfo.dataSet();

        }
        // At most one plugin is looked up for this interface. If none is registered for the
        // handle, the synchronisation step is skipped and only the local update takes effect.
        Optional<SvrPCarRegistrationBaseModify_processImpl> plugins = PluginsFactory.getPluginsOne(handle, SvrPCarRegistrationBaseModify_processImpl.class);
        if (plugins.isPresent()) {
            plugins.get().modify_sync(handle, headIn, bodyIn);
        }
        // Marks the result as successful. If no exception was thrown, this holds the updated
        // vehicle record.
        return resultSet.setOk();
    }

    /**
     * Public entry point for callers that only need the update and plugin side effects. It runs
     * the same validation, locking and plugin steps but discards the DataSet that process returns.
     */
    public void runProcess(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataValidateException, DataQueryException {
        process(handle, headIn, bodyIn);
    }
}
