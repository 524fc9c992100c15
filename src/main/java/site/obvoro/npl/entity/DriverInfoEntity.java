/*
 * Maps one row of the MySQL table p_driver_info, a per-company driver record that holds identity
 * card, qualification, driving licence, vehicle registration, own and designated-payee bank
 * details, plus authentication, work and application state. @AuthField tags tie each verifiable
 * field to a licence kind and a card side. @History tags mark the fields whose changes go through
 * the logger built by getHistoryLogger. The insert and update hooks fill audit columns. On update,
 * detection_notes_ is also refreshed from a RiskExamineImpl bean when one is found. Several status
 * columns are stored as enums and are set from integer codes by ordinal, and the nested Ix_
 * subclasses declare extra lookup keys over the same table.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LastModified;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.fpl.DriverAuthConfig;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.npl.AuthField;
import site.obvoro.npl.enums.License;
import site.obvoro.npl.enums.Side;
import site.obvoro.npl.log.DriverTypeChangeRecordHistoryLog;
import site.obvoro.npl.utils.RiskExamineImpl;

/**
 * The main key is company plus driver number, scoped to the handle's corp and not cached.
 * Ix_DriverUserCode adds a Redis-cached key on driver_user_code_, and Ix_NamePhoneNum adds an
 * uncached key on name plus phone. The table index makes UID_ unique.
 */
@Component
@Entity
@SqlServer(type = SqlServerType.Mysql)
@Strict(false)
@EntityKey(fields = {"corp_no_", "driver_no_"}, corpNo = true, cache = CacheLevelEnum.Disabled)
@Table(name = "p_driver_info", indexes = @Index(columnList = "UID_", name = "PRIMARY", unique = true))
@Description("司机信息表")
@LastModified(main = "张三", name = "李四", date = "2024-04-08")
public class DriverInfoEntity extends CustomEntity {
    // Must stay equal to the @Table name so that code building SQL from this constant hits the
    // same table the entity maps.
    public static final String TABLE = "p_driver_info";

    // 主键ID
    @Id
    @Column(name = "主键ID", length = 11, nullable = true)
    @GeneratedValue
    private Integer UID_;
    // 公司别
    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;
    // 司机公司别
    @Column(name = "司机公司别", length = 10, nullable = true)
    private String driver_corp_no_;
    // 司机用户代码
    @Column(name = "司机用户代码", length = 30, nullable = true)
    private String driver_user_code_;
    // 司机编号
    @Column(name = "司机编号", length = 20, nullable = true)
    private String driver_no_;
    // 员工代码
    @Column(name = "员工代码", length = 10, nullable = true)
    private String hr_code_;
    // 手机号码
    @Column(name = "手机号码", length = 20, nullable = true)
    @History(master = true)
    private String phone_num_;
    // 真实姓名
    @AuthField(license = License.身份证, side = Side.正面, nullable = false)
    @Column(name = "真实姓名", length = 30, nullable = false)
    @History(master = true)
    private String name_;
    // 身份证号
    @AuthField(license = License.身份证, side = Side.正面, nullable = false, scanable = true)
    @Column(name = "身份证号", length = 18, nullable = true)
    @History(master = true)
    private String identity_card_;
    // 有效期起
    @AuthField(license = License.身份证, side = Side.反面, dateType = AuthField.DateValidityEnum.START, nullable = false)
    @Column(name = "有效期起", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime start_time_;
    // 有效期止
    @AuthField(license = License.身份证, side = Side.反面, dateType = AuthField.DateValidityEnum.END, nullable = false)
    @Column(name = "有效期止", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime end_time_;
    // 地址
    @AuthField(license = License.身份证, side = Side.正面, level = DriverAuthConfig.CheckLevel.二级认证)
    @Column(name = "地址", length = 100, nullable = true)
    @History
    private String identity_address_;

    // 发证机关
    @AuthField(license = License.身份证, side = Side.反面, ignore = true)
    @Column(name = "发证机关", length = 30, nullable = true)
    @History
    private String identity_issuing_authority_;
    // 从业资格证号
    @AuthField(license = License.从业资格证, level = DriverAuthConfig.CheckLevel.二级认证, nullable = false, scanable = true)
    @Column(name = "从业证号", length = 28, nullable = true)
    @History
    private String business_qualification_no_;
    // 开始日期
    @AuthField(license = License.从业资格证, level = DriverAuthConfig.CheckLevel.二级认证, dateType = AuthField.DateValidityEnum.START, nullable = false)
    @Column(name = "开始日期", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime qualification_start_date_;
    // 结束日期
    @AuthField(license = License.从业资格证, level = DriverAuthConfig.CheckLevel.二级认证, dateType = AuthField.DateValidityEnum.END, nullable = false)
    @Column(name = "结束日期", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime qualification_end_date_;
    // 发证机关
    @AuthField(license = License.从业资格证, ignore = true)
    @Column(name = "发证机关", length = 30, nullable = true)
    @History
    private String qualification_issuing_authority_;
    // 驾驶证姓名
    @AuthField(license = License.驾驶证, side = Side.正面, nullable = false, scanable = true)
    @Column(name = "驾驶证姓名", length = 30, nullable = true)
    @History
    private String patente_name_;
    // 驾驶证号
    @AuthField(license = License.驾驶证, side = Side.正面, nullable = false)
    @Column(name = "驾驶证号", length = 20, nullable = true)
    @History
    private String patente_no_;
    // 准驾车型
    @AuthField(license = License.驾驶证, side = Side.正面, nullable = false)
    @Column(name = "准驾车型", length = 28, nullable = true)
    @History
    private String license_type_;
    // 有效期起
    @AuthField(license = License.驾驶证, side = Side.正面, dateType = AuthField.DateValidityEnum.START, nullable = false)
    @Column(name = "有效期起", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime license_start_time_;
    // 有效期止
    @AuthField(license = License.驾驶证, side = Side.正面, dateType = AuthField.DateValidityEnum.END, nullable = false)
    @Column(name = "有效期止", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime license_end_time_;
    // 初次领证
    @AuthField(license = License.驾驶证, side = Side.正面, ignore = true)
    @Column(name = "初次领证", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime license_first_time_;
    // 发证机关
    @AuthField(license = License.驾驶证, side = Side.正面, ignore = true)
    @Column(name = "发证机关", length = 100, nullable = true)
    @History
    private String license_address_;
    // 档案编号
    @AuthField(license = License.驾驶证, side = Side.反面, level = DriverAuthConfig.CheckLevel.二级认证)
    @Column(name = "档案编号", length = 30, nullable = true)
    @History
    private String archives_no_;
    // 车牌号
    @Column(name = "车牌号", length = 20, nullable = true)
    @History
    private String plate_number_;
    // 所有人
    @Column(name = "行驶证所有人", length = 30, nullable = true)
    @History
    private String plate_name_;
    // 使用性质
    @Column(name = "使用性质", length = 30, nullable = true)
    @History
    private String registration_type_;
    // 车辆类型
    @Column(name = "车辆类型", length = 30, nullable = true)
    @History
    private String vehicle_type_;
    // 识别代码
    @Column(name = "识别代码", length = 40, nullable = true)
    @History
    private String registration_no_;
    // 注册日期
    @Column(name = "注册日期", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime registration_start_time_;
    // 发证日期
    @Column(name = "发证日期", columnDefinition = "datetime", nullable = true)
    @History
    private Datetime registration_grant_time_;
    // 证芯编号
    @Column(name = "证芯编号", length = 30, nullable = true)
    @History
    private String chip_no_;
    // 认证状态
    @Column(name = "认证状态", length = 4, nullable = true)
    @History
    private DriverStatus status_;
    // 认证方式
    @Column(name = "认证方式", length = 4, nullable = true)
    @History
    private Integer auth_method_;
    // 工作状态
    @Column(name = "工作状态", length = 4, nullable = true)
    @History
    private WorkStatus work_status_;
    // 图片识别状态(0未识别,1成功,2失败)
    @Column(name = "图片识别状态(0未识别,1成功,2失败)", length = 4, nullable = true)
    private Integer scan_type_;
    // 员工类型
    @Column(name = "员工类型", length = 4, nullable = true)
    @History
    private Type type_;
    // 提交时间
    @Column(name = "提交时间", nullable = true)
    private Datetime post_time_;
    // 车队（部门）
    @Column(name = "车队（部门）", length = 28, nullable = true)
    @History
    private String dept_code_;
    // 是否企业提供的工作手机号
    @Column(name = "是否企业提供的工作手机号", length = 1, nullable = true)
    private Boolean is_work_phone_;
    // 结算车队长编号
    @Column(name = "结算车队长编号", length = 20, nullable = true)
    private String payee_no_;
    // Free-text origin of the record, at most 10 characters. It has no @History, so changes to it
    // are not logged.
    @Column(name = "数据来源", length = 10, nullable = true)
    private String source_;
    // No nullable attribute is given, so the @Column default applies. onUpdatePost overwrites this
    // value on every update whenever a RiskExamineImpl bean is available, so hand edits made
    // before a save do not survive that save.
    @Column(name = "检测备注", length = 200)
    private String detection_notes_;
    // 备注
    @Column(name = "备注", length = 100, nullable = true)
    @History
    private String remark_;
    // 创建人
    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;
    // 创建时间
    @Column(name = "创建时间", nullable = true)
    private Datetime create_time_;
    // 更新人
    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;
    // 更新时间
    @Column(name = "更新时间", nullable = true)
    private Datetime update_time_;
    // 版本号
    @Column(name = "版本号", length = 11, nullable = true)
    @Version
    private Integer version_;
    // 认证时间
    @Column(name = "认证时间", nullable = true)
    private Datetime auth_time_;
    // 认证用户帐号
    @Column(name = "认证用户帐号", length = 10, nullable = true)
    private String auth_account_;
    // 认证类型
    @Column(name = "认证类型", length = 4, nullable = true)
    private Integer auth_type_;

    // 申请状态(0未申请,1已申请,2申请拒绝,3申请完成)
    @Column(name = "申请状态", length = 4, nullable = true)
    private DemandType demand_type_;

    // A separate counter from version_. Only version_ carries @Version. onInsertPost starts this
    // one at 0, and nothing in this class increments it.
    @Column(name = "版本", length = 11, nullable = true)
    private Integer edition_;

    // 司机状态
    @Column(name = "司机状态", length = 11, nullable = false)
    private Integer driver_status_;

    //银行卡
    @AuthField(license = License.银行卡, side = Side.正面, scanable = true)
    @Column(name = "银行卡号", length = 30, nullable = true)
    private String bank_card_;
    // Reserved phone and bank name sit on the same card side as bank_card_, but only the card
    // number is flagged scanable.
    @AuthField(license = License.银行卡, side = Side.正面)
    @Column(name = "预留号码", length = 11, nullable = true)
    private String bank_phone_num_;
    // Up to 100 characters. Like the other bank fields it has no @History, so changes here are not
    // logged.
    @AuthField(license = License.银行卡, side = Side.正面)
    @Column(name = "开户行", length = 100, nullable = true)
    private String bank_gateways_;

    // 以下为 指定收款人身份证字段
    @AuthField(license = License.指定收款人身份证, side = Side.正面)
    @Column(name = "真实姓名", length = 10, nullable = true)
    private String designated_bank_name_;
    // The payee's identity number is the only field of the designated-payee identity card flagged
    // scanable. Name, address and the back-side fields are not.
    @AuthField(license = License.指定收款人身份证, side = Side.正面, scanable = true)
    @Column(name = "身份证号", length = 18, nullable = true)
    private String designated_identity_card_;
    // Front-side address of the designated payee, limited to 100 characters, the same as
    // identity_address_.
    @AuthField(license = License.指定收款人身份证, side = Side.正面)
    @Column(name = "身份证地址", length = 100, nullable = true)
    private String designated_identity_address_;
    // Back side of the designated-payee card. Unlike the driver's own issuing authority, it is not
    // marked ignore, so it takes part in whatever checks read @AuthField.
    @AuthField(license = License.指定收款人身份证, side = Side.反面)
    @Column(name = "发证机关", length = 30, nullable = true)
    private String designated_identity_issuing_authority_;
    // Only a column name is given here, so length and nullability fall back to the @Column
    // defaults.
    @AuthField(license = License.指定收款人身份证, side = Side.反面)
    @Column(name = "有效期起")
    private Datetime designated_identity_valid_start_;
    // Like the start field above, it uses only @Column defaults beyond the name.
    @AuthField(license = License.指定收款人身份证, side = Side.反面)
    @Column(name = "有效期止")
    private Datetime designated_identity_valid_end_;

    // 指定收款人 银行卡
    @AuthField(license = License.指定收款人银行卡, side = Side.正面, scanable = true)
    @Column(name = "银行卡号", length = 30, nullable = true)
    private String designated_bank_card_;
    // Reserved phone for the designated bank card, at most 11 characters, the same limit as
    // bank_phone_num_.
    @AuthField(license = License.指定收款人银行卡, side = Side.正面)
    @Column(name = "预留号码", length = 11, nullable = true)
    private String designated_bank_phone_num_;
    // Bank name for the designated card. It has no @History, so edits are not recorded.
    @AuthField(license = License.指定收款人银行卡, side = Side.正面)
    @Column(name = "开户行", length = 100, nullable = true)
    private String designated_bank_gateways_;

    // Boolean switch stored in a length-1 column. It carries no @AuthField, so it is not part of
    // any licence check, and it may be null, as getEnable_designated_ returns it unchanged.
    @Column(name = "是否启用指定收款人进行收款", length = 1, nullable = true)
    private Boolean enable_designated_;

    // 根据司机用户代码查询
    @Description("根据司机用户代码查询")
    @EntityKey(fields = {"corp_no_", "driver_user_code_"}, corpNo = true, cache = CacheLevelEnum.Redis)
    public static class Ix_DriverUserCode extends DriverInfoEntity {
    }

    // 根据司机姓名手机号查询
    @Description("根据司机姓名手机号查询")
    @EntityKey(fields = {"corp_no_", "name_", "phone_num_"}, corpNo = true)
    public static class Ix_NamePhoneNum extends DriverInfoEntity {
    }

    // auth_method_ is held as a raw Integer, not as this enum. The ordinals are 0 人工认证 and 1 自动认证,
    // so changing the constant order changes what any stored code means relative to this enum.
    public static enum AuthMethod {
        人工认证, 自动认证
    }

    // auth_type_ is likewise a plain Integer. Here ordinal 0 is 平台认证 and 1 is 企业认证.
    public static enum Authtype {
        平台认证, 企业认证
    }

    // Stored directly on work_status_. setWorkStatus_(Integer) picks the constant by ordinal: 0 is
    // 未接单 and 1 is 已接单. Reordering or inserting constants would remap existing codes.
    public static enum WorkStatus {
        未接单, 已接单
    }

    // Employment type of the driver, set by setType_ either directly or by ordinal: 0 员工, 1 挂靠, 2
    // 托管. Its constant order is therefore part of the stored meaning.
    public static enum Type {
        员工, 挂靠, 托管;

        /**
         * Maps each type to its icon accessor on ImageConfig. The default branch is reached only
         * if a constant is added without its own case, and it then throws IllegalArgumentException
         * instead of returning null.
         */
        public String getImage() {
            return switch (this) {
                case 员工 -> ImageConfig.staff_icon();
                case 挂靠 -> ImageConfig.dependon_icon();
                case 托管 -> ImageConfig.deposit_icon();
                default -> throw new IllegalArgumentException("Unexpected value: " + this);
            };
        }
    }

    // Ordinals 0, 1 and 2 line up with the codes described in the scan_type_ column name. The
    // field itself stays an Integer, so this enum is not applied to it automatically.
    public static enum ScanType {
        未识别, 成功, 失败
    }

    // Ordinals 0 to 3 match the application-state codes in the demand_type_ comment. onInsertPost
    // passes 0 to setDemandType_(int), so new rows start as 未申请.
    public static enum DemandType {
        未申请, 已申请, 申请拒绝, 申请完成
    }

    // driver_status_ is a non-nullable Integer column, not this enum. Ordinal 0 is 正常, 1 is 请假 and
    // 2 is 其他.
    public static enum DriverStatusType {
        正常, 请假, 其他
    }

    // Shortcut that takes the company from the session handle and builds the same key as the
    // String overload.
    public static String buildGroupKey(IHandle iHandle) {
        return buildGroupKey(iHandle.getCorpNo());
    }

    // Joins the company code and the simple class name with a dot. For example, corp "A01" gives
    // "A01.DriverInfoEntity". A null corpNo is added by String.join as the text "null".
    public static String buildGroupKey(String corpNo) {
        return String.join(".", corpNo, DriverInfoEntity.class.getSimpleName());
    }

    // The year gap comes from Datetime.subtract in whole years. A gap above 30 returns the label
    // 长期, and anything up to 30 returns the end date as text. For example, a 50-year span yields
    // 长期, while a 30- or 20-year span yields endTime.toString(). A null endTime throws
    // NullPointerException at the subtract call.
    public static String getLongTerm(Datetime starTime, Datetime endTime) {
        int year = endTime.subtract(Datetime.DateType.Year, starTime);
        if (year > 30) {
            return "长期";
        } else {
            return endTime.toString();
        }

    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        this.UID_ = uID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    // The accessor name differs from the field driver_corp_no_. Any value set before insert is
    // replaced by onInsertPost.
    public String getDriverCorpNo_() {
        return driver_corp_no_;
    }

    public void setDriverCorpNo_(String driverCorpNo_) {
        this.driver_corp_no_ = driverCorpNo_;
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

    // May return null, because work_status_ is nullable and is only set through the two setters
    // below.
    public DriverInfoEntity.WorkStatus getWorkStatus_() {
        return work_status_;
    }

    public void setWorkStatus_(WorkStatus workStatus_) {
        this.work_status_ = workStatus_;
    }

    // Picks the constant by ordinal. A null argument throws NullPointerException on unboxing, and
    // a code of 2 or more, or a negative code, throws ArrayIndexOutOfBoundsException.
    public void setWorkStatus_(Integer workStatus_) {
        this.work_status_ = WorkStatus.values()[workStatus_];
    }

    // Selects a DriverStatus constant by ordinal, so the int must lie within that enum's range or
    // ArrayIndexOutOfBoundsException is thrown. It overloads the enum setter above.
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
        this.payee_no_ = payeeNo_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    public String getDriver_no_() {
        return driver_no_;
    }

    public void setDriver_no_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    // Wraps the nullable employee code so that callers get Optional.empty() instead of null when
    // no code is recorded. The setter still takes a plain String.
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

    // Returns the Boolean unchanged, so null is possible and unboxing it directly would throw.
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
        this.auth_type_ = authType_;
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
        this.plate_number_ = plateNumber_;
    }

    public String getPatenteName_() {
        return patente_name_;
    }

    public void setPatenteName_(String patenteName_) {
        this.patente_name_ = patenteName_;
    }

    public String getPatenteNo_() {
        return patente_no_;
    }

    public void setPatenteNo_(String patenteNo_) {
        this.patente_no_ = patenteNo_;
    }

    public String getDriver_user_code_() {
        return driver_user_code_;
    }

    public void setDriver_user_code_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    // Returns null until one of the setType_ overloads has run.
    public DriverInfoEntity.Type getType_() {
        return type_;
    }

    // Ordinal lookup into Type: 0 gives 员工, 1 gives 挂靠 and 2 gives 托管. A null argument throws on
    // unboxing, and 3 or higher throws ArrayIndexOutOfBoundsException.
    public void setType_(Integer type_) {
        this.type_ = Type.values()[type_];
    }

    // Enum overload. It bypasses the ordinal lookup and accepts null.
    public void setType_(Type type_) {
        this.type_ = type_;
    }

    public String getArchivesNo_() {
        return archives_no_;
    }

    public void setArchivesNo_(String archivesNo_) {
        this.archives_no_ = archivesNo_;
    }

    public String getRegistrationType_() {
        return registration_type_;
    }

    public void setRegistrationType_(String registrationType_) {
        this.registration_type_ = registrationType_;
    }

    public String getVehicleType_() {
        return vehicle_type_;
    }

    public void setVehicleType_(String vehicleType_) {
        this.vehicle_type_ = vehicleType_;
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
        this.registration_no_ = registrationNo_;
    }

    public Datetime getRegistrationStartTime_() {
        return registration_start_time_;
    }

    public void setRegistrationStartTime_(Datetime registrationStartTime_) {
        this.registration_start_time_ = registrationStartTime_;
    }

    public Datetime getRegistrationGrantTime_() {
        return registration_grant_time_;
    }

    public void setRegistrationGrantTime_(Datetime registrationGrantTime_) {
        this.registration_grant_time_ = registrationGrantTime_;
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
        this.chip_no_ = chipNo_;
    }

    public Datetime getLicenseFirstTime_() {
        return license_first_time_;
    }

    public void setLicenseFirstTime_(Datetime licenseFirstTime_) {
        this.license_first_time_ = licenseFirstTime_;
    }

    public String getPlateName_() {
        return plate_name_;
    }

    public void setPlateName_(String plateName_) {
        this.plate_name_ = plateName_;
    }

    // Raw code whose values follow the ScanType ordinals: 0 not scanned, 1 success, 2 failure. No
    // range check is done here.
    public Integer getScanType_() {
        return scan_type_;
    }

    public void setScanType_(Integer scanType_) {
        this.scan_type_ = scanType_;
    }

    public DemandType getDemandType_() {
        return demand_type_;
    }

    public void setDemandType_(DemandType demand_type_) {
        this.demand_type_ = demand_type_;
    }

    // Ordinal overload used by onInsertPost with 0, which maps to 未申请. Values outside 0 to 3 throw
    // ArrayIndexOutOfBoundsException.
    public void setDemandType_(int demand_type_) {
        this.demand_type_ = DemandType.values()[demand_type_];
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

    // May return null when the switch was never set, so callers must not unbox it blindly.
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

    public void setDesignated_identity_issuing_authority_(
            String designated_identity_issuing_authority_) {
        this.designated_identity_issuing_authority_ = designated_identity_issuing_authority_;
    }

    public Datetime getDesignated_identity_valid_start_() {
        return designated_identity_valid_start_;
    }

    public void setDesignated_identity_valid_start_(
            Datetime designated_identity_valid_start_) {
        this.designated_identity_valid_start_ = designated_identity_valid_start_;
    }

    public Datetime getDesignated_identity_valid_end_() {
        return designated_identity_valid_end_;
    }

    public void setDesignated_identity_valid_end_(
            Datetime designated_identity_valid_end_) {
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

    // Only onInsertPost sets this in the class, to 0 for every new row.
    public void setEdition_(Integer edition_) {
        this.edition_ = edition_;
    }

    public Integer getEdition_() {
        return edition_;
    }

    // The column is declared non-nullable, and no hook here fills it, so it has to be set before
    // insert.
    public Integer getDriver_status_() {
        return driver_status_;
    }

    public void setDriver_status_(Integer driver_status_) {
        this.driver_status_ = driver_status_;
    }

    // Runs the superclass hook first and then overwrites the audit, ownership and state fields.
    // Whatever a caller or the superclass put in these fields before insert is replaced by the
    // values below.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // Each new Datetime() is a separate call, so create, update and post times can differ by a
        // few milliseconds.
        this.setCreate_time_(new Datetime());
        this.setUpdate_time_(new Datetime());
        // Authentication time starts at a fixed constant timestamp rather than null, so the column
        // is never empty on insert.
        this.setAuthTime_(new Datetime(-62135625943000L));
        // Ordinal 0 of DemandType, meaning every new driver starts as 未申请.
        this.setDemandType_(0);
        // The company always comes from the session handle, which keeps the record inside the
        // caller's corp even if corp_no_ was set differently.
        this.setCorp_no_(handle.getCorpNo());
        // The driver company code is fixed to the same literal on every insert, whatever was set
        // earlier.
        this.setDriverCorpNo_("220701");
        // Creator and last updater are both the current user at insert time.
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_user_(handle.getUserCode());
        this.setPost_time_(new Datetime());
        // Starts the edition counter at 0. version_ is left to the @Version mechanism.
        this.setEdition_(0);
    }

    // Called on every update. It stamps the time and user first so that the risk check below sees
    // the refreshed audit fields.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        // Utils.isEmpty covers both a missing and a blank user code, and in either case the update
        // is attributed to the literal "admin".
        if (Utils.isEmpty(handle.getUserCode())) {
            this.setUpdate_user_("admin");
        } else {
            this.setUpdate_user_(handle.getUserCode());
        }
        // 更新风险检测备注
        RiskExamineImpl risk = Application.getBean(handle, RiskExamineImpl.class);
        // When the bean lookup yields null, the update still proceeds and detection_notes_ keeps
        // its previous value.
        if (risk != null) {
            // Notes are recomputed from this entity's current field values on each save and
            // replace the stored text entirely.
            this.setDetection_notes_(risk.getDriverDetectionNotes(handle, this));
        }
    }

    // Builds a new DriverTypeChangeRecordHistoryLog on each call, so no logger state is shared
    // between saves. This is the logger tied to the @History-tagged fields above.
    @Override
    public HistoryLoggerImpl getHistoryLogger() {
        return new DriverTypeChangeRecordHistoryLog();
    }


}
