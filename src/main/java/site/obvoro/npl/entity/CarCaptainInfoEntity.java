/*
 * Holds one fleet-captain record of p_car_captain_info: the captain's account, name and phone,
 * identity card details with a validity window, bank payout details, and status, type and payment
 * settings. captain_status_, register_status_ and payment_type_ are held in fields of enum types.
 * captain_type_ and payment_method_ are raw Integers, even though matching enums are declared
 * alongside them. The overridden hooks stamp corp_no_, the user codes and the times from the
 * IHandle. getHistoryLogger supplies an EntityHistoryLog under the 车队长管理 history type for the
 * fields tagged @History.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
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

import site.obvoro.common.fpl.sync.entity.EntityHistoryLog;
import site.obvoro.mis.other.HistoryType;

/**
 * Besides the UID_ primary index, two unique indexes are declared. The first allows one captain
 * account per corporation, matching the entity key. The second covers the corporation, name and
 * phone, so two captains in the same corporation cannot share both name and phone.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "captain_user_code_" }, corpNo = true)
@Table(name = CarCaptainInfoEntity.TABLE,
        indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
                @Index(name = "uk_corp_captain", columnList = "corp_no_,captain_user_code_", unique = true),
                @Index(name = "uk_corp_name_phone", columnList = "corp_no_,captain_name_,captain_phone_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("车队长信息表")
@LastModified(name = "张三", date = "2024-01-26")
public class CarCaptainInfoEntity extends CustomEntity {

    // Referenced by @Table above, so the table name lives in one place.
    public static final String TABLE = "p_car_captain_info";

    /**
     * 主键ID
     */
    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;

    /**
     * 公司代码
     */
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;

    /**
     * 车队长编码
     */
    @Column(name = "车队长账号", nullable = false, length = 10)
    private String captain_user_code_;

    /**
     * 车队长名称
     */
    @History(master = true)
    @Column(name = "车队长名称", nullable = false, length = 10)
    private String captain_name_;

    /**
     * 车队长手机号
     */
    @History
    @Column(name = "车队长手机号", nullable = false, length = 11)
    private String captain_phone_;

    /**
     * 身份证号
     */
    @History
    @Column(name = "身份证号", length = 18)
    private String identity_card_;

    /**
     * 身份证地址
     */
    @History
    @Column(name = "身份证地址", length = 100)
    private String identity_address_;

    /**
     * 有效期起
     */
    @History
    @Column(name = "有效期起", columnDefinition = "datetime")
    private Datetime valid_start_;

    /**
     * 有效期止
     */
    @History
    @Column(name = "有效期止", columnDefinition = "datetime")
    private Datetime valid_end_;

    /**
     * 银行卡号
     */
    @History
    @Column(name = "银行卡号", length = 30)
    private String bank_card_;

    /**
     * 支行行号
     */
    @History
    @Column(name = "支行行号", length = 50)
    private String bank_cnaps_;

    /**
     * 银行所属省
     */
    @History
    @Column(name = "银行所属省", length = 50)
    private String bank_area1_;

    /**
     * 银行所属市
     */
    @History
    @Column(name = "银行所属市", length = 50)
    private String bank_area2_;

    /**
     * 银行名称
     */
    @History
    @Column(name = "银行名称", length = 50)
    private String bank_name_;

    /**
     * 开户行
     */
    @History
    @Column(name = "开户行", length = 100)
    private String bank_gateways_;

    /**
     * 预留手机号
     */
    @History
    @Column(name = "绑定手机", length = 11)
    private String bank_phone_;

    /**
     * 车队长状态 0-草稿 1-生效 2-作废
     */
    @History
    @Column(name = "车队长状态", nullable = false, length = 4)
    private CaptainStatus captain_status_;

    /**
     * 认证状态 0-未认证 1-已认证
     */
    @History
    @Column(name = "认证状态", nullable = false, length = 4)
    private RegisterStatus register_status_;

    /**
     * 车队长类型 0：普通车队长 1：结算型车队长
     */
    @History
    @Column(name = "车队长类型", nullable = true, length = 4)
    private Integer captain_type_;

    /**
     * 收款方式
     */
    @History
    @Column(name = "收款方式", nullable = true, length = 4)
    private Integer payment_method_;

    /**
     * 认证时间
     */
    @History
    @Column(name = "认证时间", columnDefinition = "datetime")
    private Datetime register_time_;

    /**
     * 是否允许车队长运单申请开票
     */
    @History
    @Column(name = "是否允许车队长运单申请开票", nullable = false, length = 1)
    private Boolean is_invoice_apply_;

    // Held as the PaymentType enum and declared non-null, so a value must be set before saving;
    // unlike the two status fields, it has no Integer overload.
    @History
    @Column(name = "收款类型", nullable = false, length = 4)
    private PaymentType payment_type_;

    // Nullable, unlike payment_type_, and returned as a plain String rather than wrapped in
    // Optional like fleet_num_code_.
    @History
    @Column(name = "供应商代码", nullable = true, length = 10)
    private String sup_code_;

    // Declared among the fields rather than with the other enums below; 个人收款 has ordinal 0 and
    // 企业收款 ordinal 1.
    public enum PaymentType {
        个人收款, 企业收款
    }

    // Length 28 and nullable; the getter wraps it in Optional, so readers get Optional.empty()
    // when it was never set or was set to null.
    @History
    @Column(name = "车队代码", nullable = true, length = 28)
    private String fleet_num_code_;

    /**
     * 备注
     */
    @Column(name = "备注", length = 100)
    private String remark_;

    /**
     * 创建人
     */
    @Column(name = "创建人", nullable = false, length = 10)
    private String create_user_;

    /**
     * 创建时间
     */
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    /**
     * 更新人
     */
    @Column(name = "更新人", nullable = false, length = 10)
    private String update_user_;

    /**
     * 更新时间
     */
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    /**
     * 版本号
     */
    @Version
    @Column(name = "版本号", nullable = false, length = 11)
    private Integer version_;

    // Order must follow the 0/1 codes in the register_status_ comment, because
    // setRegister_status_(Integer) indexes values(): 0 gives 未认证 and 1 gives 已认证.
    public enum RegisterStatus {
        未认证, 已认证;
    }

    // Order follows the 0-草稿 1-生效 2-作废 codes on captain_status_ and is read by position in
    // setCaptain_status_(Integer), so reordering or inserting constants changes what each integer
    // code maps to.
    public enum CaptainStatus {
        草稿, 生效, 作废;
    }

    // Ordinals match the 0/1 codes in the captain_type_ comment, but captain_type_ is an Integer
    // and this class never converts between the two.
    public enum CaptainType {
        普通车队长, 结算型车队长;
    }

    // Three constants with ordinals 0 to 2; payment_method_ is an Integer and this class does no
    // mapping to these constants.
    public enum PaymentMethod {
        电子钱包, 系统转账, 人工转账;
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCaptain_user_code_() {
        return captain_user_code_;
    }

    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    public String getCaptain_name_() {
        return captain_name_;
    }

    public void setCaptain_name_(String captain_name_) {
        this.captain_name_ = captain_name_;
    }

    public String getCaptain_phone_() {
        return captain_phone_;
    }

    public void setCaptain_phone_(String captain_phone_) {
        this.captain_phone_ = captain_phone_;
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

    public Datetime getValid_start_() {
        return valid_start_;
    }

    public void setValid_start_(Datetime valid_start_) {
        this.valid_start_ = valid_start_;
    }

    public Datetime getValid_end_() {
        return valid_end_;
    }

    public void setValid_end_(Datetime valid_end_) {
        this.valid_end_ = valid_end_;
    }

    public String getBank_card_() {
        return bank_card_;
    }

    public void setBank_card_(String bank_card_) {
        this.bank_card_ = bank_card_;
    }

    public String getBank_cnaps_() {
        return bank_cnaps_;
    }

    public void setBank_cnaps_(String bank_cnaps_) {
        this.bank_cnaps_ = bank_cnaps_;
    }

    public String getBank_area1_() {
        return bank_area1_;
    }

    public void setBank_area1_(String bank_area1_) {
        this.bank_area1_ = bank_area1_;
    }

    public String getBank_area2_() {
        return bank_area2_;
    }

    public void setBank_area2_(String bank_area2_) {
        this.bank_area2_ = bank_area2_;
    }

    public String getBank_name_() {
        return bank_name_;
    }

    public void setBank_name_(String bank_name_) {
        this.bank_name_ = bank_name_;
    }

    public String getBank_gateways_() {
        return bank_gateways_;
    }

    public void setBank_gateways_(String bank_gateways_) {
        this.bank_gateways_ = bank_gateways_;
    }

    public String getBank_phone_() {
        return bank_phone_;
    }

    public void setBank_phone_(String bank_phone_) {
        this.bank_phone_ = bank_phone_;
    }

    public CaptainStatus getCaptain_status_() {
        return captain_status_;
    }

    // Enum overload; pass the constant directly to skip the positional lookup done by the Integer
    // overload below.
    public void setCaptain_status_(CaptainStatus captain_status_) {
        this.captain_status_ = captain_status_;
    }

    // Converts a code by its position in CaptainStatus.values(), so 2 becomes 作废. A value of 3 or
    // below 0 throws ArrayIndexOutOfBoundsException, and a null Integer throws
    // NullPointerException on unboxing. A call with a bare null does not compile, since both
    // overloads accept it.
    public void setCaptain_status_(Integer captain_status_) {
        this.captain_status_ = CaptainStatus.values()[captain_status_];
    }

    public RegisterStatus getRegister_status_() {
        return register_status_;
    }

    // Same positional lookup as setCaptain_status_(Integer): 1 becomes 已认证, anything outside 0 to
    // 1 throws ArrayIndexOutOfBoundsException, and null throws on unboxing.
    public void setRegister_status_(Integer register_status_) {
        this.register_status_ = RegisterStatus.values()[register_status_];
    }

    public void setRegister_status_(RegisterStatus register_status_) {
        this.register_status_ = register_status_;
    }

    public Datetime getRegister_time_() {
        return register_time_;
    }

    public void setRegister_time_(Datetime register_time_) {
        this.register_time_ = register_time_;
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

    // Returns the raw code or null; which PaymentMethod constant it stands for is not decided in
    // this class.
    public Integer getPayment_method_() {
        return payment_method_;
    }

    public void setPayment_method_(Integer payment_method_) {
        this.payment_method_ = payment_method_;
    }

    // Returns the raw Integer, or null if never set. Per the field comment, 0 is an ordinary
    // captain and 1 a settlement captain, the same order as CaptainType.
    public Integer getCaptain_type_() {
        return captain_type_;
    }

    public void setCaptain_type_(Integer captain_type_) {
        this.captain_type_ = captain_type_;
    }

    public PaymentType getPayment_type_() {
        return payment_type_;
    }

    public void setPayment_type_(PaymentType payment_type_) {
        this.payment_type_ = payment_type_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    // Wraps the stored value with Optional.ofNullable, so null becomes Optional.empty(), while the
    // setter still takes a plain String.
    public Optional<String> getFleet_num_code_() {
        return Optional.ofNullable(this.fleet_num_code_);
    }

    public void setFleet_num_code_(String fleet_num_code_) {
        this.fleet_num_code_ = fleet_num_code_;
    }

    // After the parent hook, takes corp_no_ from the handle and writes the user code and a new
    // Datetime into both the create and update fields; anything the caller put in these five
    // fields beforehand is replaced.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    // Refreshes only corp_no_ and the update fields after the parent hook; create_user_ and
    // create_time_ keep their inserted values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    // Boxed Boolean, so it reads null until set even though the column is declared non-null;
    // callers must set it before saving.
    public Boolean getIs_invoice_apply_() {
        return is_invoice_apply_;
    }

    public void setIs_invoice_apply_(Boolean is_invoice_apply_) {
        this.is_invoice_apply_ = is_invoice_apply_;
    }

    // Returns a new EntityHistoryLog per call, under the 车队长管理 history type.
    public HistoryLoggerImpl getHistoryLogger() {
        return new EntityHistoryLog(HistoryType.车队长管理);
    }
}
