/*
 * Holds one vehicle-type row of p_car_type: a code and name unique within a corporation, a
 * stevedoring fee, a standard tonnage, an enabled flag and a remark. The entity key of corp_no_
 * and code_ is declared with Redis as its cache level. The overridden hooks fill corp_no_ and the
 * audit fields from the IHandle, so callers only supply the business fields.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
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
 * The uk_code unique index on corp_no_ and code_ backs the entity key, so the same code can be
 * reused only in a different corporation.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true, cache = CacheLevelEnum.Redis)
@Table(name = CarTypeEntity.TABLE,
        indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
                @Index(name = "uk_code", columnList = "corp_no_,code_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("车辆类型")
public class CarTypeEntity extends CustomEntity {

    // Referenced by @Table above, so the table name is set in one place.
    public static final String TABLE = "p_car_type";

    // Generated via @GeneratedValue; leave it null for new rows.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;

    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;

    @Column(name = "编号", nullable = false, length = 20)
    private String code_;

    @Column(name = "类型名称", nullable = false, length = 30)
    private String name_;

    // Starts at 0.0 rather than null, so an unset fee reads as zero; the setter still accepts
    // null, which would replace the default.
    @Column(name = "装卸费", precision = 18, scale = 4)
    private Double stevedoring_fee_ = 0.0;

    // Also starts at 0.0 and is declared non-null, so a row saved without setting it keeps a
    // standard tonnage of zero.
    @Column(name = "标准吨位", nullable = false, precision = 18, scale = 4)
    private Double standard_ton_ = 0.0;

    // Primitive boolean, so a new type is disabled (false) until setEnable_(true) is called.
    @Column(name = "是否启用", nullable = false, length = 1)
    private boolean enable_;

    @Column(name = "备注", length = 100)
    private String remark_;

    @Column(name = "创建人", nullable = false, length = 10)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", nullable = false, length = 10)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // JPA optimistic-lock counter, maintained by the persistence layer.
    @Version
    @Column(name = "版本号", nullable = false, length = 11)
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

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    // Returns 0.0 for a fresh instance, or null if the setter was given null.
    public Double getStevedoring_fee_() {
        return stevedoring_fee_;
    }

    public void setStevedoring_fee_(Double stevedoring_fee_) {
        this.stevedoring_fee_ = stevedoring_fee_;
    }

    public Double getStandard_ton_() {
        return standard_ton_;
    }

    public void setStandard_ton_(Double standard_ton_) {
        this.standard_ton_ = standard_ton_;
    }

    // Uses the is prefix, unlike CarBindingEntity.getCurrentBinding_, which uses get for its
    // boolean.
    public boolean isEnable_() {
        return enable_;
    }

    public void setEnable_(boolean enable_) {
        this.enable_ = enable_;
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

    // After the parent hook, sets corp_no_ from the handle and writes the user code and a new
    // Datetime into the create and update fields, overwriting any values the caller set.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    // Resets corp_no_ from the handle and refreshes the update fields; the create fields keep
    // their inserted values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

        setCorp_no_(handle.getCorpNo());

        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }
}
