/*
 * Maps one row of the MySQL table p_owner_info: an owner record per company and customer code,
 * holding contact, bank, tax rate and waybill settlement settings. Callers set fields through
 * plain getters and setters. The two post hooks inherited from CustomEntity then stamp the
 * company, users and times from the current IHandle session, so callers need not fill the audit
 * columns. The entity key and the unique index uk_corp_owner both use corp_no_ plus cus_code_, so
 * a customer code can exist only once per company.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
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

/**
 * 货主信息表
 *
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "cus_code_"}, corpNo = true)
@Table(name = OwnerInfoEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_owner", columnList = "corp_no_,cus_code_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("货主信息表")
public class OwnerInfoEntity extends CustomEntity {
    // The @Table annotation reads this constant, so changing it changes which table the entity
    // maps to.
    public static final String TABLE = "p_owner_info";

    // Holds the choices for settlement_type_, which is non-nullable and not filled by either hook,
    // so callers must set it before inserting.
    public enum SettlementType {
        卸货磅单, 装货磅单, 两者最小, 两者最大
    }

    // Holds the choices for settlement_method_, which is likewise non-nullable and left for the
    // caller to set.
    public enum SettlementMethodEnum {
        建档时间, 装货时间, 卸货时间
    }

    // Generated surrogate key backed by the PRIMARY unique index; entity-key lookups use corp_no_
    // and cus_code_ instead.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = false)
    private Integer UID_;

    // Both post hooks replace this with the session's company, so a value set by the caller does
    // not outlast either hook.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Second half of the entity key; together with corp_no_ it must be unique, as uk_corp_owner
    // enforces.
    @Column(name = "货主客户代码", length = 10, nullable = false)
    private String cus_code_;

    @Column(name = "货主用户代码", length = 10)
    private String owner_user_code_;

    @Column(name = "货主名称", length = 30)
    private String owner_name_;

    @Column(name = "货主手机号", length = 50)
    private String owner_phone_;

    // Kept with four decimal places and defaulted to 0.0000 through @Describe; a rate of 0.09 is
    // stored as 0.0900.
    @Column(name = "税率", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double tax_rate_;

    @Column(name = "银行卡号", length = 30)
    private String bank_card_;

    @Column(name = "支行行号", length = 50)
    private String bank_cnaps_;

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

    // Only this column and settlement_method_ carry @History in this entity.
    @Column(name = "运单结算取值", length = 4, nullable = false)
    @History
    private SettlementType settlement_type_;

    @Column(name = "运单结算方式", length = 4, nullable = false)
    @History
    private SettlementMethodEnum settlement_method_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    // create_time_ and create_user_ are written only by onInsertPost; onUpdatePost leaves them as
    // loaded.
    @Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime update_time_;

    // Declared as the JPA @Version column and non-nullable; neither hook here changes it.
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;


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

    public String getCus_code_() {
        return cus_code_;
    }

    public void setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
    }

    public String getOwner_user_code_() {
        return owner_user_code_;
    }

    public void setOwner_user_code_(String owner_user_code_) {
        this.owner_user_code_ = owner_user_code_;
    }

    public String getOwner_name_() {
        return owner_name_;
    }

    public void setOwner_name_(String owner_name_) {
        this.owner_name_ = owner_name_;
    }

    public String getOwner_phone_() {
        return owner_phone_;
    }

    public void setOwner_phone_(String owner_phone_) {
        this.owner_phone_ = owner_phone_;
    }

    public Double getTax_rate_() {
        return tax_rate_;
    }

    public void setTax_rate_(Double tax_rate_) {
        this.tax_rate_ = tax_rate_;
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

    public SettlementType getSettlement_type_() {
        return settlement_type_;
    }

    public void setSettlement_type_(SettlementType settlement_type_) {
        this.settlement_type_ = settlement_type_;
    }

    public SettlementMethodEnum getSettlement_method_() {
        return settlement_method_;
    }

    public void setSettlement_method_(SettlementMethodEnum settlement_method_) {
        this.settlement_method_ = settlement_method_;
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

    // The parent hook runs first, then the company and both user/time pairs are filled from the
    // handle; the two new Datetime() calls are separate, so create and update times may differ
    // slightly on one insert.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    // Refreshes only the update pair, plus corp_no_ from the session, so the row carries the
    // company of the handle that last saved it.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }
}
