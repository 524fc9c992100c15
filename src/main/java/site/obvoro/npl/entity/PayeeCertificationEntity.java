/*
 * Maps one row of p_payee_certification. The row holds a payee's identity, contact details,
 * ID-card validity dates and bank account. It also holds a certification category, a document
 * status and an authentication status, each typed by an enum nested here. Records are keyed by
 * company and payee user code, with caching disabled. The onInsertPost and onUpdatePost overrides
 * stamp audit users and times from the IHandle. getHistoryLogger sends changes of the @History
 * fields to a shared EntityHistoryLog tagged with HistoryType.车队长管理.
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
import cn.cerc.mis.ado.CustomEntity;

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
 * The key is corp_no_ plus payee_user_code_ with cache = CacheLevelEnum.Disabled; the only
 * declared index is the unique UID_ primary key.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "payee_user_code_" }, corpNo = true, cache = CacheLevelEnum.Disabled)
@Table(name = "p_payee_certification", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("结算车队长认证")
public class PayeeCertificationEntity extends CustomEntity {
    // This constant is named TABLE in upper case, while the driver binding entity uses Table; its
    // value matches the @Table name.
    public static final String TABLE = "p_payee_certification";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = true, length = 11)
    private Integer UID_;

    @Column(name = "公司别", nullable = true, length = 10)
    private String corp_no_;

    // payee_corp_no_ is separate from corp_no_. The hooks set only corp_no_, from the handle, so
    // payee_corp_no_ and audit_object_no_ come only from callers.
    @Column(name = "结算车队长公司别", nullable = true, length = 10)
    private String payee_corp_no_;

    @Column(name = "审核对象", nullable = true, length = 10)
    private String audit_object_no_;

    // The lookup key after corp_no_, and also a @History field, with the column limited to length
    // 10.
    @Column(name = "结算车队长用户代码", nullable = true, length = 10)
    @History
    private String payee_user_code_;

    @Column(name = "认证记录编号", nullable = true, length = 20)
    private String certification_number_;

    // This is the only @History(master = true) field and is declared nullable = false, yet it is
    // not part of the entity key, which uses payee_user_code_.
    @Column(name = "结算车队长编号", nullable = false, length = 20)
    @History(master = true)
    private String payee_no_;

    @Column(name = "结算车队长姓名", nullable = true, length = 30)
    @History
    private String payee_name_;

    @Column(name = "联系方式", nullable = true, length = 11)
    @History
    private String phone_number_;

    @Column(name = "身份证号", nullable = true, length = 18)
    @History
    private String identity_card_;

    @Column(name = "身份证地址", nullable = true, length = 100)
    @History
    private String identity_address_;

    // The validity start and end are Datetime values with a length of 10 in the column annotation;
    // nothing in this class relates the two dates.
    @Column(name = "有效期起", nullable = true, length = 10)
    @History
    private Datetime valid_start_;

    @Column(name = "有效期止", nullable = true, length = 10)
    @History
    private Datetime valid_end_;

    @Column(name = "银行卡号", nullable = true, length = 28)
    @History
    private String bank_card_;

    @Column(name = "银行名称", nullable = true, length = 50)
    @History
    private String bank_name_;

    @Column(name = "开户行", nullable = true, length = 100)
    @History
    private String bank_gateways_;

    @Column(name = "绑定手机", nullable = true, length = 11)
    @History
    private String bank_phone_;

    // certification_category_ takes CategoryStatus, with 司机认证 or 公司认证.
    @Column(name = "认证类别", nullable = true, length = 4)
    @History
    private CategoryStatus certification_category_;

    // status_ holds a CertificationStatus while certification_status_ below holds an AuthStatus;
    // the names do not line up with the types, so check the type before assigning.
    @Column(name = "单据状态", nullable = true, length = 4)
    @History
    private CertificationStatus status_;

    @Column(name = "认证状态", nullable = true, length = 4)
    @History
    private AuthStatus certification_status_;

    // A plain Integer with no enum or value check here. Its accessors are getPaymentMethod and
    // setPaymentMethod, without the trailing underscore the other accessors use.
    @Column(name = "收款方式", nullable = true, length = 4)
    @History
    private Integer payment_method_;

    // post_time_ and remark_ are declared nullable = false, but neither hook assigns them, so
    // callers supply both before saving.
    @Column(name = "认证时间", nullable = false, columnDefinition = "datetime")
    @History
    private Datetime post_time_;

    @Column(name = "备注", nullable = false, length = 100)
    @History
    private String remark_;

    @Column(name = "创建人", nullable = true, length = 10)
    private String create_user_;

    @Column(name = "创建时间", nullable = true, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", nullable = true, length = 10)
    private String update_user_;

    @Column(name = "更新时间", nullable = true, columnDefinition = "datetime")
    private Datetime update_time_;

    // Neither hook in this class assigns version_.
    @Column(name = "版本号", nullable = true, length = 11)
    @Version
    private Integer version_;

    // The constants of these three enums are what the enum columns above store. Renaming or
    // reordering a constant can change how rows that are already saved are read back.
    public enum CertificationStatus {
        草稿, 生效, 作废
    }

    public enum CategoryStatus {
        司机认证, 公司认证
    }

    public enum AuthStatus {
        未认证, 已认证
    }

    public Integer getUid_() {
        return UID_;
    }

    public void setUid_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return corp_no_;
    }

    public void setCorpNo_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getPayeeCorpNo_() {
        return payee_corp_no_;
    }

    public void setPayeeCorpNo_(String payee_corp_no_) {
        this.payee_corp_no_ = payee_corp_no_;
    }

    public String getAuditObjectNo_() {
        return audit_object_no_;
    }

    public void setAuditObjectNo_(String audit_object_no_) {
        this.audit_object_no_ = audit_object_no_;
    }

    public String getPayeeUserCode_() {
        return payee_user_code_;
    }

    public void setPayeeUserCode_(String payee_user_code_) {
        this.payee_user_code_ = payee_user_code_;
    }

    public String getCertificationNumber_() {
        return certification_number_;
    }

    public void setCertificationNumber_(String certification_number_) {
        this.certification_number_ = certification_number_;
    }

    public String getPayeeNo_() {
        return payee_no_;
    }

    public void setPayeeNo_(String payee_no_) {
        this.payee_no_ = payee_no_;
    }

    public String getPayeeName_() {
        return payee_name_;
    }

    public void setPayeeName_(String payee_name_) {
        this.payee_name_ = payee_name_;
    }

    public String getPhoneNumber_() {
        return phone_number_;
    }

    public void setPhoneNumber_(String phone_number_) {
        this.phone_number_ = phone_number_;
    }

    public String getIdentityCard_() {
        return identity_card_;
    }

    public void setIdentityCard_(String identity_card_) {
        this.identity_card_ = identity_card_;
    }

    public String getIdentityAddress_() {
        return identity_address_;
    }

    public void setIdentityAddress_(String identity_address_) {
        this.identity_address_ = identity_address_;
    }

    public Datetime getValidStart_() {
        return valid_start_;
    }

    public void setValidStart_(Datetime valid_start_) {
        this.valid_start_ = valid_start_;
    }

    public Datetime getValidEnd_() {
        return valid_end_;
    }

    public void setValidEnd_(Datetime valid_end_) {
        this.valid_end_ = valid_end_;
    }

    public String getBankCard_() {
        return bank_card_;
    }

    public void setBankCard_(String bank_card_) {
        this.bank_card_ = bank_card_;
    }

    public String getBankName_() {
        return bank_name_;
    }

    public void setBankName_(String bank_name_) {
        this.bank_name_ = bank_name_;
    }

    public String getBankGateways_() {
        return bank_gateways_;
    }

    public void setBankGateways_(String bank_gateways_) {
        this.bank_gateways_ = bank_gateways_;
    }

    public String getBankPhone_() {
        return bank_phone_;
    }

    public void setBankPhone_(String bank_phone_) {
        this.bank_phone_ = bank_phone_;
    }

    public CategoryStatus getCertificationCategory_() {
        return certification_category_;
    }

    public void setCertificationCategory_(CategoryStatus certification_category_) {
        this.certification_category_ = certification_category_;
    }

    public CertificationStatus getStatus_() {
        return status_;
    }

    public void setStatus_(CertificationStatus status_) {
        this.status_ = status_;
    }

    public AuthStatus getCertificationStatus_() {
        return certification_status_;
    }

    public void setCertificationStatus_(AuthStatus certification_status_) {
        this.certification_status_ = certification_status_;
    }

    // This accessor pair omits the trailing underscore, so callers must use these exact names.
    public Integer getPaymentMethod() {
        return payment_method_;
    }

    public void setPaymentMethod(Integer payment_method_) {
        this.payment_method_ = payment_method_;
    }

    public Datetime getPostTime_() {
        return post_time_;
    }

    public void setPostTime_(Datetime post_time_) {
        this.post_time_ = post_time_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreateUser_() {
        return create_user_;
    }

    public void setCreateUser_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreateTime_() {
        return create_time_;
    }

    public void setCreateTime_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdateUser_() {
        return update_user_;
    }

    public void setUpdateUser_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdateTime_() {
        return update_time_;
    }

    public void setUpdateTime_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // The super call runs first, and then create and update time and user are stamped and corp_no_
    // is taken from the handle. payee_corp_no_, post_time_ and version_ are left as the caller set
    // them. The two times come from separate Datetime instances and can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCreateTime_(new Datetime());
        this.setUpdateTime_(new Datetime());
        this.setCorpNo_(handle.getCorpNo());
        this.setCreateUser_(handle.getUserCode());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Only update time and user change here. Unlike the driver binding entity, corp_no_ is not
    // rewritten from the handle on update.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateTime_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Builds a new shared EntityHistoryLog on each call, with its history type fixed to 车队长管理
    // rather than a logger class for this entity alone.
    public HistoryLoggerImpl getHistoryLogger() {
        return new EntityHistoryLog(HistoryType.车队长管理);
    }

}
