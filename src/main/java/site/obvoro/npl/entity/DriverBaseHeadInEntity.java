/*
 * Holds one driver's extended record as a flat set of annotated fields on a CustomEntity subclass.
 * The fields cover identity card, qualification certificate, driving licence, vehicle
 * registration, certification and work state, and the driver's own and a designated payee's bank
 * details. Most accessors store or return the field reference as given, with no checks. The
 * exceptions are getHr_code_, which wraps its value in Optional, and the integer setter overloads,
 * which turn an ordinal into an enum constant. Each setter touches only its own field, so calls
 * may come in any order.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;

import site.obvoro.common.fpl.sync.enums.DriverStatus;

@Strict(false)
@LastModified(name = "李华", date = "2023-11-04")
@Description("司机信息表实体类拓展类")
public class DriverBaseHeadInEntity extends CustomEntity {

    @Column(name = "车队名", length = 10)
    private String fleet_name_;
    /**
     * The 0 and 1 suffixes split the identity-card attachment references by side, front and back
     * by their labels, each at most 30 characters.
     */
    @Column(name = "身份证正面附件暂存", length = 30)
    private String object_id_0;
    @Column(name = "身份证反面附件暂存", length = 30)
    private String object_id_1;
    /**
     * A primitive boolean, so a fresh entity starts at false and the value can never be null,
     * unlike the boxed Boolean flags further down.
     */
    @Column(name = "是否跳过归属企业校验")
    private boolean skip_enterprise_validation_;
    /**
     * corp_no_ and driver_corp_no_ are stored independently, so setting one never changes the
     * other.
     */
    @Column(name = "公司别", length = 10)
    private String corp_no_;
    @Column(name = "司机公司别", length = 10)
    private String driver_corp_no_;
    @Column(name = "司机用户代码", length = 30)
    private String driver_user_code_;
    @Column(name = "司机编号", length = 20)
    private String driver_no_;
    /**
     * Stored as a plain nullable String but read back through getHr_code_, which wraps it in
     * Optional.
     */
    @Column(name = "员工代码", length = 10)
    private String hr_code_;
    @Column(name = "手机号码", length = 20)
    private String phone_num_;
    @Column(name = "真实姓名", length = 30)
    private String name_;
    @Column(name = "身份证号", length = 18)
    private String identity_card_;
    /**
     * These identity-card validity dates and the qualification dates below declare an explicit
     * datetime column definition, while the licence and registration dates declare none.
     */
    @Column(name = "有效期起", columnDefinition = "datetime")
    private Datetime start_time_;
    @Column(name = "有效期止", columnDefinition = "datetime")
    private Datetime end_time_;
    @Column(name = "地址", length = 100)
    private String identity_address_;
    @Column(name = "发证机关", length = 30)
    private String identity_issuing_authority_;
    @Column(name = "从业证号", length = 28)
    private String business_qualification_no_;
    @Column(name = "开始日期", columnDefinition = "datetime")
    private Datetime qualification_start_date_;
    @Column(name = "结束日期", columnDefinition = "datetime")
    private Datetime qualification_end_date_;
    @Column(name = "发证机关", length = 30)
    private String qualification_issuing_authority_;
    @Column(name = "驾驶证姓名", length = 30)
    private String patente_name_;
    @Column(name = "驾驶证号", length = 20)
    private String patente_no_;
    @Column(name = "准驾车型", length = 28)
    private String license_type_;
    @Column(name = "有效期起")
    private Datetime license_start_time_;
    @Column(name = "有效期止")
    private Datetime license_end_time_;
    @Column(name = "初次领证")
    private Datetime license_first_time_;
    /**
     * Despite the field name, its label is the licence issuing authority, and it allows 100
     * characters against 30 for the other two issuing-authority fields.
     */
    @Column(name = "发证机关", length = 100)
    private String license_address_;
    @Column(name = "档案编号", length = 30)
    private String archives_no_;
    @Column(name = "车牌号", length = 20)
    private String plate_number_;
    @Column(name = "行驶证所有人", length = 30)
    private String plate_name_;
    @Column(name = "使用性质", length = 30)
    private String registration_type_;
    @Column(name = "车辆类型", length = 30)
    private String vehicle_type_;
    @Column(name = "识别代码", length = 40)
    private String registration_no_;
    @Column(name = "注册日期")
    private Datetime registration_start_time_;
    @Column(name = "发证日期")
    private Datetime registration_grant_time_;
    @Column(name = "证芯编号", length = 30)
    private String chip_no_;
    /**
     * The certification state is held as a DriverStatus constant and can be set either from the
     * enum or from its ordinal through setStatus_(int).
     */
    @Column(name = "认证状态", length = 4)
    private DriverStatus status_;
    /**
     * auth_method_, auth_type_ and scan_type_ stay raw Integers with no enum behind them. Their
     * setters store any number, including ones outside the 0, 1, 2 codes that scan_type_'s label
     * lists.
     */
    @Column(name = "认证方式", length = 4)
    private Integer auth_method_;
    /**
     * work_status_, type_ and demand_type_ use enums nested in DriverInfoEntity, and each has a
     * setter overload that converts an ordinal.
     */
    @Column(name = "工作状态", length = 4)
    private DriverInfoEntity.WorkStatus work_status_;
    @Column(name = "图片识别状态(0未识别,1成功,2失败)")
    private Integer scan_type_;
    @Column(name = "员工类型", length = 4)
    private DriverInfoEntity.Type type_;
    @Column(name = "提交时间")
    private Datetime post_time_;
    @Column(name = "车队（部门）", length = 28)
    private String dept_code_;
    /**
     * Boxed Boolean, so an entity that never had it set returns null from getIsWorkPhone_;
     * unboxing that null into a boolean throws NullPointerException.
     */
    @Column(name = "是否企业提供的工作手机号", length = 1)
    private Boolean is_work_phone_;
    @Column(name = "结算车队长编号", length = 20)
    private String payee_no_;
    @Column(name = "数据来源", length = 10)
    private String source_;
    @Column(name = "检测备注", length = 200)
    private String detection_notes_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "认证时间")
    private Datetime auth_time_;
    @Column(name = "认证用户帐号", length = 10)
    private String auth_account_;
    @Column(name = "认证类型", length = 4)
    private Integer auth_type_;
    @Column(name = "申请状态", length = 4)
    private DriverInfoEntity.DemandType demand_type_;
    /**
     * edition_ and driver_status_ are plain Integers. driver_status_ is separate from the
     * enum-typed status_, and neither setter updates the other.
     */
    @Column(name = "版本", length = 11)
    private Integer edition_;
    @Column(name = "司机状态", length = 11)
    private Integer driver_status_;
    /**
     * The driver's own bank details. The designated_ fields below hold a second payee's identity
     * and bank details alongside them.
     */
    @Column(name = "银行卡号", length = 30)
    private String bank_card_;
    @Column(name = "银行卡预留手机号", length = 11)
    private String bank_phone_num_;
    @Column(name = "开户行", length = 100)
    private String bank_gateways_;
    @Column(name = "指定收款人姓名", length = 10)
    private String designated_bank_name_;
    @Column(name = "指定收款人身份证", length = 18)
    private String designated_identity_card_;
    @Column(name = "指定收款人身份证地址", length = 100)
    private String designated_identity_address_;
    @Column(name = "指定收款人身份证发证机关", length = 30)
    private String designated_identity_issuing_authority_;
    @Column(name = "指定收款人身份证有效期起")
    private Datetime designated_identity_valid_start_;
    @Column(name = "指定收款人身份证有效期止")
    private Datetime designated_identity_valid_end_;
    @Column(name = "指定收款人银行卡号", length = 30)
    private String designated_bank_card_;
    @Column(name = "指定收款人银行卡预留手机号", length = 11)
    private String designated_bank_phone_num_;
    @Column(name = "指定收款人开户行", length = 100)
    private String designated_bank_gateways_;
    /**
     * Boxed flag that, by its label, switches collection to the designated payee. It may be null,
     * and no accessor here checks that the designated fields are filled when it is true.
     */
    @Column(name = "是否启用指定收款人进行收款", length = 1)
    private Boolean enable_designated_;

    public String getFleet_name_() {
        return fleet_name_;
    }

    public void setFleet_name_(String fleet_name_) {
        this.fleet_name_ = fleet_name_;
    }

    public String getObject_id_0() {
        return object_id_0;
    }

    public void setObject_id_0(String object_id_0) {
        this.object_id_0 = object_id_0;
    }

    public String getObject_id_1() {
        return object_id_1;
    }

    public void setObject_id_1(String object_id_1) {
        this.object_id_1 = object_id_1;
    }

    /**
     * Because the field is primitive, this is-style getter returns false rather than null for an
     * entity where it was never set.
     */
    public boolean isSkip_enterprise_validation_() {
        return skip_enterprise_validation_;
    }

    public void setSkip_enterprise_validation_(boolean skip_enterprise_validation_) {
        this.skip_enterprise_validation_ = skip_enterprise_validation_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    /**
     * The accessor names for this field drop the underscore spelling of the field name, so callers
     * must use getDriverCorpNo_ and setDriverCorpNo_.
     */
    public String getDriverCorpNo_() {
        return driver_corp_no_;
    }

    public void setDriverCorpNo_(String driverCorpNo_) {
        driver_corp_no_ = driverCorpNo_;
    }

    public String getDetection_notes_() {
        return detection_notes_;
    }

    public void setDetection_notes_(String detection_notes_) {
        this.detection_notes_ = detection_notes_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public String getIdentity_card_() {
        return identity_card_;
    }

    public void setIdentity_card_(String identity_card_) {
        this.identity_card_ = identity_card_;
    }

    public String getIdentity_address_() {
        return identity_address_;
    }

    public void setIdentity_address_(String identity_address_) {
        this.identity_address_ = identity_address_;
    }

    public DriverStatus getStatus_() {
        return status_;
    }

    public void setStatus_(DriverStatus status_) {
        this.status_ = status_;
    }

    public Integer getAuth_method_() {
        return auth_method_;
    }

    public void setAuth_method_(Integer auth_method_) {
        this.auth_method_ = auth_method_;
    }

    public DriverInfoEntity.WorkStatus getWorkStatus_() {
        return work_status_;
    }

    /**
     * Passing a literal null to setWorkStatus_ does not compile, because both this overload and
     * the Integer one accept null; cast the null to pick one.
     */
    public void setWorkStatus_(DriverInfoEntity.WorkStatus workStatus_) {
        work_status_ = workStatus_;
    }

    /**
     * Maps an ordinal to the constant at that position in declaration order, so 0 picks the first
     * WorkStatus constant and 1 the second. A null Integer throws NullPointerException on
     * unboxing, and a negative number or one at or past the constant count throws
     * ArrayIndexOutOfBoundsException. Because position is what counts, reordering the enum's
     * constants changes what stored numbers mean.
     */
    public void setWorkStatus_(Integer workStatus_) {
        work_status_ = DriverInfoEntity.WorkStatus.values()[workStatus_];
    }

    /**
     * Same ordinal lookup for DriverStatus: an int of 2 selects values()[2], the third declared
     * constant. Any index outside 0 to count minus one throws ArrayIndexOutOfBoundsException. A
     * null argument resolves to setStatus_(DriverStatus) instead, since int cannot take null.
     */
    public void setStatus_(int status_) {
        this.status_ = DriverStatus.values()[status_];
    }

    public Datetime getPost_time_() {
        return post_time_;
    }

    public void setPost_time_(Datetime post_time_) {
        this.post_time_ = post_time_;
    }

    public String getPayeeNo_() {
        return payee_no_;
    }

    public void setPayeeNo_(String payeeNo_) {
        payee_no_ = payeeNo_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getDriver_no_() {
        return driver_no_;
    }

    public void setDriver_no_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    /**
     * Returns Optional.empty() when no code was set, so callers must unwrap it. It is the only
     * getter here that does not return its field directly.
     */
    public Optional<String> getHr_code_() {
        return Optional.ofNullable(hr_code_);
    }

    public void setHr_code_(String hr_code_) {
        this.hr_code_ = hr_code_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    /**
     * May return null when the flag was never set.
     */
    public Boolean getIsWorkPhone_() {
        return is_work_phone_;
    }

    public void setIsWorkPhone_(Boolean is_work_phone_) {
        this.is_work_phone_ = is_work_phone_;
    }

    public String getPhone_num_() {
        return phone_num_;
    }

    public void setPhone_num_(String phone_num_) {
        this.phone_num_ = phone_num_;
    }

    public Integer getAuthType_() {
        return auth_type_;
    }

    public void setAuthType_(Integer authType_) {
        auth_type_ = authType_;
    }

    public Datetime getAuthTime_() {
        return auth_time_;
    }

    public void setAuthTime_(Datetime auth_time_) {
        this.auth_time_ = auth_time_;
    }

    public String getAuthAccount_() {
        return auth_account_;
    }

    public void setAuthAccount_(String auth_account_) {
        this.auth_account_ = auth_account_;
    }

    public String getSource_() {
        return source_;
    }

    public void setSource_(String source_) {
        this.source_ = source_;
    }

    public Datetime getStart_time_() {
        return start_time_;
    }

    public void setStart_time_(Datetime start_time_) {
        this.start_time_ = start_time_;
    }

    public Datetime getEnd_time_() {
        return end_time_;
    }

    public void setEnd_time_(Datetime end_time_) {
        this.end_time_ = end_time_;
    }

    public String getLicense_type_() {
        return license_type_;
    }

    public void setLicense_type_(String license_type_) {
        this.license_type_ = license_type_;
    }

    public String getLicense_address_() {
        return license_address_;
    }

    public void setLicense_address_(String license_address_) {
        this.license_address_ = license_address_;
    }

    public Datetime getLicense_start_time_() {
        return license_start_time_;
    }

    public void setLicense_start_time_(Datetime license_start_time_) {
        this.license_start_time_ = license_start_time_;
    }

    public Datetime getLicense_end_time_() {
        return license_end_time_;
    }

    public void setLicense_end_time_(Datetime license_end_time_) {
        this.license_end_time_ = license_end_time_;
    }

    public String getPlateNumber_() {
        return plate_number_;
    }

    public void setPlateNumber_(String plateNumber_) {
        plate_number_ = plateNumber_;
    }

    public String getPatenteName_() {
        return patente_name_;
    }

    public void setPatenteName_(String patenteName_) {
        patente_name_ = patenteName_;
    }

    public String getPatenteNo_() {
        return patente_no_;
    }

    public void setPatenteNo_(String patenteNo_) {
        patente_no_ = patenteNo_;
    }

    public String getDriver_user_code_() {
        return driver_user_code_;
    }

    public void setDriver_user_code_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    public DriverInfoEntity.Type getType_() {
        return type_;
    }

    /**
     * Ordinal lookup into DriverInfoEntity.Type, so 1 selects the second declared constant. A null
     * Integer throws NullPointerException on unboxing, and a value outside the constant range
     * throws ArrayIndexOutOfBoundsException. setType_(null) is ambiguous between this and the enum
     * overload and does not compile.
     */
    public void setType_(Integer type_) {
        this.type_ = DriverInfoEntity.Type.values()[type_];
    }

    public void setType_(DriverInfoEntity.Type type_) {
        this.type_ = type_;
    }

    public String getArchivesNo_() {
        return archives_no_;
    }

    public void setArchivesNo_(String archivesNo_) {
        archives_no_ = archivesNo_;
    }

    public String getRegistrationType_() {
        return registration_type_;
    }

    public void setRegistrationType_(String registrationType_) {
        registration_type_ = registrationType_;
    }

    public String getVehicleType_() {
        return vehicle_type_;
    }

    public void setVehicleType_(String vehicleType_) {
        vehicle_type_ = vehicleType_;
    }

    public String getBusiness_qualification_no_() {
        return business_qualification_no_;
    }

    public void setBusiness_qualification_no_(String business_qualification_no_) {
        this.business_qualification_no_ = business_qualification_no_;
    }

    public String getRegistrationNo_() {
        return registration_no_;
    }

    public void setRegistrationNo_(String registrationNo_) {
        registration_no_ = registrationNo_;
    }

    public Datetime getRegistrationStartTime_() {
        return registration_start_time_;
    }

    public void setRegistrationStartTime_(Datetime registrationStartTime_) {
        registration_start_time_ = registrationStartTime_;
    }

    public Datetime getRegistrationGrantTime_() {
        return registration_grant_time_;
    }

    public void setRegistrationGrantTime_(Datetime registrationGrantTime_) {
        registration_grant_time_ = registrationGrantTime_;
    }

    public String getIdentityIssuingAuthority_() {
        return identity_issuing_authority_;
    }

    public void setIdentityIssuingAuthority_(String identity_issuing_authority_) {
        this.identity_issuing_authority_ = identity_issuing_authority_;
    }

    public String getQualificationIssuingAuthority_() {
        return qualification_issuing_authority_;
    }

    public void setQualificationIssuingAuthority_(String qualification_issuing_authority_) {
        this.qualification_issuing_authority_ = qualification_issuing_authority_;
    }

    public Datetime getQualificationEndDate_() {
        return qualification_end_date_;
    }

    public void setQualificationEndDate_(Datetime qualification_end_date_) {
        this.qualification_end_date_ = qualification_end_date_;
    }

    public Datetime getQualificationStartDate_() {
        return qualification_start_date_;
    }

    public void setQualificationStartDate_(Datetime qualification_start_date_) {
        this.qualification_start_date_ = qualification_start_date_;
    }

    public String getChipNo_() {
        return chip_no_;
    }

    public void setChipNo_(String chipNo_) {
        chip_no_ = chipNo_;
    }

    public Datetime getLicenseFirstTime_() {
        return license_first_time_;
    }

    public void setLicenseFirstTime_(Datetime licenseFirstTime_) {
        license_first_time_ = licenseFirstTime_;
    }

    public String getPlateName_() {
        return plate_name_;
    }

    public void setPlateName_(String plateName_) {
        plate_name_ = plateName_;
    }

    public Integer getScanType_() {
        return scan_type_;
    }

    public void setScanType_(Integer scanType_) {
        scan_type_ = scanType_;
    }

    public DriverInfoEntity.DemandType getDemandType_() {
        return demand_type_;
    }

    public void setDemandType_(DriverInfoEntity.DemandType demand_type_) {
        this.demand_type_ = demand_type_;
    }

    /**
     * Ordinal lookup into DemandType, with the same range rule as the other int setters. A null
     * argument goes to the enum overload above, since int cannot hold null.
     */
    public void setDemandType_(int demand_type_) {
        this.demand_type_ = DriverInfoEntity.DemandType.values()[demand_type_];
    }

    public String getBank_card_() {
        return bank_card_;
    }

    public void setBank_card_(String bank_card_) {
        this.bank_card_ = bank_card_;
    }

    public String getDesignated_bank_card_() {
        return designated_bank_card_;
    }

    public void setDesignated_bank_card_(String designated_bank_card_) {
        this.designated_bank_card_ = designated_bank_card_;
    }

    public String getDesignated_bank_name_() {
        return designated_bank_name_;
    }

    public void setDesignated_bank_name_(String designated_bank_name_) {
        this.designated_bank_name_ = designated_bank_name_;
    }

    /**
     * Returns the boxed flag as stored, so null, true and false are all possible.
     */
    public Boolean getEnable_designated_() {
        return enable_designated_;
    }

    public void setEnable_designated_(Boolean enable_designated_) {
        this.enable_designated_ = enable_designated_;
    }

    public String getBank_phone_num_() {
        return bank_phone_num_;
    }

    public void setBank_phone_num_(String bank_phone_num_) {
        this.bank_phone_num_ = bank_phone_num_;
    }

    public String getBank_gateways_() {
        return bank_gateways_;
    }

    public void setBank_gateways_(String bank_gateways_) {
        this.bank_gateways_ = bank_gateways_;
    }

    public String getDesignated_identity_card_() {
        return designated_identity_card_;
    }

    public void setDesignated_identity_card_(String designated_identity_card_) {
        this.designated_identity_card_ = designated_identity_card_;
    }

    public String getDesignated_identity_address_() {
        return designated_identity_address_;
    }

    public void setDesignated_identity_address_(String designated_identity_address_) {
        this.designated_identity_address_ = designated_identity_address_;
    }

    public String getDesignated_identity_issuing_authority_() {
        return designated_identity_issuing_authority_;
    }

    public void setDesignated_identity_issuing_authority_(String designated_identity_issuing_authority_) {
        this.designated_identity_issuing_authority_ = designated_identity_issuing_authority_;
    }

    public Datetime getDesignated_identity_valid_start_() {
        return designated_identity_valid_start_;
    }

    public void setDesignated_identity_valid_start_(Datetime designated_identity_valid_start_) {
        this.designated_identity_valid_start_ = designated_identity_valid_start_;
    }

    public Datetime getDesignated_identity_valid_end_() {
        return designated_identity_valid_end_;
    }

    public void setDesignated_identity_valid_end_(Datetime designated_identity_valid_end_) {
        this.designated_identity_valid_end_ = designated_identity_valid_end_;
    }

    public String getDesignated_bank_phone_num_() {
        return designated_bank_phone_num_;
    }

    public void setDesignated_bank_phone_num_(String designated_bank_phone_num_) {
        this.designated_bank_phone_num_ = designated_bank_phone_num_;
    }

    public String getDesignated_bank_gateways_() {
        return designated_bank_gateways_;
    }

    public void setDesignated_bank_gateways_(String designated_bank_gateways_) {
        this.designated_bank_gateways_ = designated_bank_gateways_;
    }

    /**
     * No check or increment happens here; whatever number the caller passes is stored as given.
     */
    public void setEdition_(Integer edition_) {
        this.edition_ = edition_;
    }

    public Integer getEdition_() {
        return edition_;
    }

    /**
     * Raw integer state independent of getStatus_. The two can disagree, because nothing here
     * keeps them in step.
     */
    public Integer getDriver_status_() {
        return driver_status_;
    }

    public void setDriver_status_(Integer driver_status_) {
        this.driver_status_ = driver_status_;
    }

}
