/*
 * Maps one row of table p_captain_owner_relation, which links a captain to a cargo owner within a
 * company. Each row holds both parties' codes, names and phones, a profit-sharing ratio, a numeric
 * status and audit columns. The entity key is company, captain code and owner code. The nested
 * Ix_OwnerUserCode class reuses all columns under a shorter key so rows can be found by owner. The
 * insert and update hooks take the company and acting user from the IHandle, and both hooks
 * rewrite corp_no_.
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The uk_captain_owner index covers only captain and owner codes, not corp_no_. So at table level
 * a captain and owner pair can appear only once across all companies, even though the entity key
 * also includes the company.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "captain_user_code_", "owner_user_code_"}, corpNo = true)
@Table(name = CaptainOwnerRelationEntity.TABLE, indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_captain_owner", columnList = "captain_user_code_,owner_user_code_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Description("车队长关联货主表")
public class CaptainOwnerRelationEntity extends CustomEntity {
    // Keys on company and owner code only, so one owner's lookup can return several rows, one per
    // linked captain.
    @Description("根据货主用户代码查询")
    @EntityKey(fields = {"corp_no_", "owner_user_code_"}, corpNo = true)
    public static class Ix_OwnerUserCode extends CaptainOwnerRelationEntity {

    }

    public static final String TABLE = "p_captain_owner_relation";

    // Constants take ordinals 0, 1 and 2 in the order listed: 未绑定, 已绑定, 待绑定.
    public enum Status {
        未绑定, 已绑定, 待绑定
    }

    @Column(name = "自增主键", length = 11, nullable = false)
    @GeneratedValue
    @Id
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长账号", length = 10, nullable = false)
    private String captain_user_code_;

    // The master history marker sits on the captain's name, not on captain_user_code_, which has
    // no @History annotation in this class.
    @History(master = true)
    @Column(name = "车队长", length = 30, nullable = false)
    private String captain_name_;

    @History
    @Column(name = "车队长手机", length = 20, nullable = false)
    private String captain_phone_;

    @Column(name = "货主帐号", length = 10, nullable = false)
    private String owner_user_code_;

    @Column(name = "货主", length = 30, nullable = false)
    private String owner_name_;

    @Column(name = "货主手机号", length = 20, nullable = false)
    private String owner_phone_;

    // The column is declared with precision 18 and scale 4, which allows up to four digits after
    // the decimal point, for example 0.3500.
    @History
    @Column(name = "分成比例", precision = 18, scale = 4)
    private Double shared_ratio_;

    // Stored as a plain Integer rather than the Status enum, with a declared default of "0". The
    // column label lists four codes from 0 to 3.
    @Describe(def = "0")
    @History
    @Column(name = "状态：0：待审核，1：已关联，2：已拒绝，3：已退出", length = 2, nullable = false)
    private Integer status_;

    @History
    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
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

    public Double getShared_ratio_() {
        return shared_ratio_;
    }

    public void setShared_ratio_(Double shared_ratio_) {
        this.shared_ratio_ = shared_ratio_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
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

    // Runs the base insert hook first, then stamps the row. corp_no_ is overwritten from the
    // handle. The handle's user becomes both creator and updater, and the create and update times
    // are set.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    // Sets corp_no_ from the handle again on every update, along with the updater and update time.
    // A row saved under a different company handle therefore takes that handle's company.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

}
