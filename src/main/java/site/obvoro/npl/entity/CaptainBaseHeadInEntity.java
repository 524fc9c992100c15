/*
 * Carries a captain's base record as a CustomEntity subclass with no table mapping of its own:
 * account, name and phone, identity card, bank account, status, payment settings and sync flags.
 * Two static lists sit beside the fields. fieldList names a subset of them, and enclosureList
 * names the attachment kinds that go with the record. Each field has a plain getter and setter.
 * The five nullable flag and code fields are read back wrapped in Optional, so an unset value
 * comes out as Optional.empty() rather than null.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

@Strict(false)
public class CaptainBaseHeadInEntity extends CustomEntity {
    /**
     * Names 17 of the fields below by their exact field names, so these strings must track any
     * rename. The listed ones are the identity, bank, status and payment fields. Left out are the
     * captain's account, name and phone, register_time_, sup_code_, remark_, the three sync fields
     * and fleet_num_code_.
     */
    public static final List<String> fieldList = List.of("identity_card_", "identity_address_", "valid_start_", "valid_end_", "bank_card_", "bank_cnaps_", "bank_area1_", "bank_area2_", "bank_name_", "bank_gateways_",
            "bank_phone_", "captain_status_", "register_status_", "captain_type_", "payment_method_", "is_invoice_apply_", "payment_type_");

    /**
     * Attachment kinds tied to this record, in this order: the identity card front, its reverse
     * side, then the bank card. List.of makes the list immutable.
     */
    public static final List<PAccessorysEntity.ObjType> enclosureList = List.of(PAccessorysEntity.ObjType.身份证, PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.ObjType.银行卡);

    @Column(name = "车队长账号", length = 10)
    private String captain_user_code_;
    @Column(name = "车队长名称", length = 10)
    private String captain_name_;
    @Column(name = "车队长手机号", length = 11)
    private String captain_phone_;
    @Column(name = "身份证号", length = 18)
    private String identity_card_;
    @Column(name = "身份证地址", length = 100)
    private String identity_address_;
    /**
     * Start and end of the identity card's validity. Nothing in this class checks that the start
     * comes before the end.
     */
    @Column(name = "有效期起")
    private Datetime valid_start_;
    @Column(name = "有效期止")
    private Datetime valid_end_;
    @Column(name = "银行卡号", length = 30)
    private String bank_card_;
    /**
     * Branch bank code, held apart from bank_name_ (the bank's name) and bank_gateways_ (the
     * opening branch).
     */
    @Column(name = "支行行号", length = 50)
    private String bank_cnaps_;
    /**
     * Location of the bank: area1 holds the province and area2 the city.
     */
    @Column(name = "银行所属省", length = 50)
    private String bank_area1_;
    @Column(name = "银行所属市", length = 50)
    private String bank_area2_;
    @Column(name = "银行名称", length = 50)
    private String bank_name_;
    @Column(name = "开户行", length = 100)
    private String bank_gateways_;
    @Column(name = "绑定手机", length = 11)
    private String bank_phone_;
    /**
     * Captain status and register status use enums nested in CarCaptainInfoEntity, so this record
     * shares their constant sets with that entity.
     */
    @Column(name = "车队长状态", length = 4)
    private CarCaptainInfoEntity.CaptainStatus captain_status_;
    @Column(name = "认证状态", length = 4)
    private CarCaptainInfoEntity.RegisterStatus register_status_;
    /**
     * Captain type and payment method are raw Integer codes, and this class gives the numbers no
     * meaning of its own.
     */
    @Column(name = "车队长类型", length = 4)
    private Integer captain_type_;
    @Column(name = "收款方式", length = 4)
    private Integer payment_method_;
    /**
     * Time of authentication; unlike register_status_, it is not named in fieldList.
     */
    @Column(name = "认证时间")
    private Datetime register_time_;
    @Column(name = "是否允许车队长运单申请开票", length = 1)
    private Boolean is_invoice_apply_;
    @Column(name = "收款类型", length = 4)
    private CarCaptainInfoEntity.PaymentType payment_type_;
    @Column(name = "供应商代码", length = 10)
    private String sup_code_;
    @Column(name = "备注", length = 100)
    private String remark_;
    @Column(name = "同步资料", length = 1)
    private Boolean sync_data_;
    @Column(name = "同步源头帐套", length = 10)
    private String sync_source_corp_;
    /**
     * The label speaks of syncing by default, but nothing here assigns a default. The field stays
     * null until set, and getSync_sub_corp_ then returns Optional.empty(), so whoever reads it
     * picks the fallback, e.g. orElse(true).
     */
    @Column(name = "是否同步到子公司（默认同步）", length = 1)
    private Boolean sync_sub_corp_;
    @Column(name = "车队代码", length = 28)
    private String fleet_num_code_;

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

    public CarCaptainInfoEntity.CaptainStatus getCaptain_status_() {
        return captain_status_;
    }

    public void setCaptain_status_(CarCaptainInfoEntity.CaptainStatus captain_status_) {
        this.captain_status_ = captain_status_;
    }

    public CarCaptainInfoEntity.RegisterStatus getRegister_status_() {
        return register_status_;
    }

    public void setRegister_status_(CarCaptainInfoEntity.RegisterStatus register_status_) {
        this.register_status_ = register_status_;
    }

    /**
     * Wraps the nullable code, so a record with no captain type gives Optional.empty(). The setter
     * still takes a plain Integer, null included.
     */
    public Optional<Integer> getCaptain_type_() {
        return Optional.ofNullable(captain_type_);
    }

    public void setCaptain_type_(Integer captain_type_) {
        this.captain_type_ = captain_type_;
    }

    /**
     * Same wrapping as getCaptain_type_: null becomes Optional.empty(), so a caller must unwrap
     * before comparing codes.
     */
    public Optional<Integer> getPayment_method_() {
        return Optional.ofNullable(payment_method_);
    }

    public void setPayment_method_(Integer payment_method_) {
        this.payment_method_ = payment_method_;
    }

    public Datetime getRegister_time_() {
        return register_time_;
    }

    public void setRegister_time_(Datetime register_time_) {
        this.register_time_ = register_time_;
    }

    /**
     * Returns Optional<Boolean> despite the is prefix, so it cannot serve directly as a condition.
     * An unset flag gives Optional.empty(), which is distinct from Optional.of(false).
     */
    public Optional<Boolean> isIs_invoice_apply_() {
        return Optional.ofNullable(is_invoice_apply_);
    }

    public void setIs_invoice_apply_(Boolean is_invoice_apply_) {
        this.is_invoice_apply_ = is_invoice_apply_;
    }

    public CarCaptainInfoEntity.PaymentType getPayment_type_() {
        return payment_type_;
    }

    public void setPayment_type_(CarCaptainInfoEntity.PaymentType payment_type_) {
        this.payment_type_ = payment_type_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    /**
     * Same three-way result as isIs_invoice_apply_: empty when unset, otherwise the wrapped true
     * or false.
     */
    public Optional<Boolean> isSync_data_() {
        return Optional.ofNullable(sync_data_);
    }

    public void setSync_data_(Boolean sync_data_) {
        this.sync_data_ = sync_data_;
    }

    public String getSync_source_corp_() {
        return sync_source_corp_;
    }

    public void setSync_source_corp_(String sync_source_corp_) {
        this.sync_source_corp_ = sync_source_corp_;
    }

    public Optional<Boolean> getSync_sub_corp_() {
        return Optional.ofNullable(sync_sub_corp_);
    }

    public void setSync_sub_corp_(Boolean sync_sub_corp_) {
        this.sync_sub_corp_ = sync_sub_corp_;
    }

    public String getFleet_num_code_() {
        return fleet_num_code_;
    }

    public void setFleet_num_code_(String fleet_num_code_) {
        this.fleet_num_code_ = fleet_num_code_;
    }
}
