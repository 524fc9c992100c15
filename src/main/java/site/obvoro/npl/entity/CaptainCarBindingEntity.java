/*
 * Maps the MySQL table p_captain_car_binding, where each row binds one captain account to one car
 * within a company. The entity key and the unique index uk_captain_car both use corp_no_,
 * captain_user_code_ and car_no_, so the index rejects a second row for the same trio. Two post
 * hooks fill the audit columns from the IHandle. On insert they stamp the company, creator and
 * updater with the current time; on update they restamp only the company and updater, leaving the
 * creation values as first written.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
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

import site.obvoro.npl.enums.BindingStatus;

/**
 * 车辆车队长绑定表
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "captain_user_code_", "car_no_"}, corpNo = true)
@Table(name = CaptainCarBindingEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_captain_car", columnList = "corp_no_,captain_user_code_,car_no_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("车辆车队长绑定")
public class CaptainCarBindingEntity extends CustomEntity {
    public static final String TABLE = "p_captain_car_binding";

    // Generated surrogate key, kept unique by the PRIMARY index; the business key is the company,
    // captain and car trio.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长账号", length = 20, nullable = false)
    @History
    private String captain_user_code_;

    @Column(name = "车辆编号", length = 20, nullable = false)
    @History
    private String car_no_;

    @Column(name = "车牌号", length = 10, nullable = false)
    @History(master = true)
    private String car_num_;

    @Column(name = "绑定状态", length = 4, nullable = false)
    @History
    private BindingStatus binding_status_;

    @Column(name = "备注", length = 100)
    @History
    private String remark_;

    // These four audit columns are NOT NULL. They are filled by onInsertPost and onUpdatePost
    // rather than by callers.
    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime update_time_;

    // JPA version column for optimistic locking; neither hook in this class touches it.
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

    public String getCaptain_user_code_() {
        return captain_user_code_;
    }

    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    public String getCar_no_() {
        return car_no_;
    }

    public void setCar_no_(String car_no_) {
        this.car_no_ = car_no_;
    }

    public String getCar_num_() {
        return car_num_;
    }

    public void setCar_num_(String car_num_) {
        this.car_num_ = car_num_;
    }

    public BindingStatus getBinding_status_() {
        return binding_status_;
    }

    public void setBinding_status_(BindingStatus binding_status_) {
        this.binding_status_ = binding_status_;
    }

    // Maps an integer to a BindingStatus by ordinal: 0 gives the first declared constant, 1 the
    // second. Reordering the enum's constants therefore changes which stored number means what. A
    // number past the last constant or below 0 throws ArrayIndexOutOfBoundsException, and null
    // throws NullPointerException on unboxing.
    public void setBinding_status_(Integer binding_status_) {
        this.binding_status_ = BindingStatus.values()[binding_status_];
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

    @Override
    public void onInsertPost(IHandle handle) {
        // The parent hook runs first, so the values set below win over anything it sets on these
        // fields. corp_no_ is overwritten with the handle's company whatever the caller put there.
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        // The creation and update stamps come from two separate new Datetime() calls, so on one
        // insert they can differ by a few milliseconds.
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // Only the company and update stamps are rewritten; create_user_ and create_time_ keep
        // their insert values.
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }
}
