/*
 * Maps one row of table p_captain_driver_binding. Each row ties a driver account to a captain
 * account within a company and carries a binding status, a binding type and audit columns. Rows
 * are keyed by company, driver code and captain code, and the uk_driver unique index has the same
 * three columns. The nested Ix_CaptainUserCode class keeps every column but uses a shorter key for
 * lookups by captain. The insert and update hooks fill the company and audit fields from the
 * caller's IHandle, so saving code only sets the business fields.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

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
 * The entity key and the uk_driver index list the same three columns, so a company can hold at
 * most one row for a given driver and captain pair.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "driver_user_code_", "captain_user_code_"})
@Table(name = CaptainDriverBindingEntity.TABLE, indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_driver", columnList = "corp_no_,driver_user_code_,captain_user_code_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Description("司机车队长绑定")
@LastModified(name = "张三", date = "2023-09-08")
public class CaptainDriverBindingEntity extends CustomEntity {
    // Inherits every column but keys only on company and captain code, so one key value can match
    // several rows, one per bound driver.
    @Description("根据车队长用户代码查询")
    @EntityKey(fields = {"corp_no_", "captain_user_code_"}, corpNo = true)
    public static class Ix_CaptainUserCode extends CaptainDriverBindingEntity {

    }

    // Referenced by the @Table annotation above, so the table name is written in one place.
    public static final String TABLE = "p_captain_driver_binding";

    // Constants get ordinals in declaration order: 普通型绑定 is 0 and 结算型绑定 is 1. The Integer setter
    // for binding_type_ relies on this order, so reordering the constants changes what stored
    // numbers mean.
    public enum BindingType {
        普通型绑定,
        结算型绑定,
    }

    //UID_	int(11)	NO	PRI	(NULL)	auto_increment	主键ID
    @Column(name = "主键ID", length = 11, nullable = false)
    @GeneratedValue
    @Id
    private Integer UID_;

    //corp_no_	varchar(10)	NO		-	-	公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    //captain_user_code_	varchar(10)	NO		-	-	车队长账号
    @History(master = true)
    @Column(name = "车队长账号", length = 10, nullable = false)
    private String captain_user_code_;

    // Holds up to 20 characters and is not part of the entity key or the unique index, so it has
    // no effect on which row a driver and captain pair maps to.
    @Column(name = "司机编号", length = 20, nullable = false)
    private String driver_no_;

    //driver_user_code_	varchar(10)	NO		-	-	司机账号
    @History(master = true)
    @Column(name = "司机账号", length = 10, nullable = false)
    private String driver_user_code_;

    //binding_status_	int(4)	NO		-	-	绑定状态
    @History
    @Column(name = "绑定状态", length = 4, nullable = false)
    private BindingStatus binding_status_;

    //remark_	varchar(100)	YES		-	-	备注
    @History
    @Column(name = "备注", length = 100)
    private String remark_;

    //create_user_	varchar(10)	NO		-	-	创建人
    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    //create_time_	datetime	NO		-	-	创建时间
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    //update_user_	varchar(10)	NO		-	-	更新人
    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    //update_time_	datetime	NO		-	-	更新时间
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    //version_	int(11)	NO		-	-	版本号
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    /**
     * 0普通绑定，1结算型绑定
     */
    //binding_type_	int(4)	NO		-	-	绑定类型
    @History
    @Column(name = "绑定类型", length = 4, nullable = false)
    private BindingType binding_type_;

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

    public String getDriver_no_() {
        return driver_no_;
    }

    public void setDriver_no_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    public String getDriver_user_code_() {
        return driver_user_code_;
    }

    public void setDriver_user_code_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    public BindingStatus getBinding_status_() {
        return binding_status_;
    }

    public void setBinding_status_(BindingStatus binding_status_) {
        this.binding_status_ = binding_status_;
    }

    // Picks the BindingStatus constant whose ordinal equals the argument. A null argument fails
    // with NullPointerException on unboxing. An index outside the enum's range throws
    // ArrayIndexOutOfBoundsException.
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


    public BindingType getBinding_type_() {
        return binding_type_;
    }

    public void setBinding_type_(BindingType binding_type_) {
        this.binding_type_ = binding_type_;
    }

    // Maps a number to a constant by ordinal, for example 1 gives 结算型绑定 and 0 gives 普通型绑定. Any
    // other value, such as 2, throws ArrayIndexOutOfBoundsException, and null throws
    // NullPointerException.
    public void setBinding_type_(Integer binding_type_) {
        this.binding_type_ = BindingType.values()[binding_type_];
    }

    // Runs the CustomEntity insert hook first, then stamps the row. The company comes from the
    // handle, so any corp_no_ the caller set is overwritten. The handle's user becomes both
    // creator and updater. The two times come from separate Datetime instances, so they can differ
    // slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    // Refreshes only the updater and update time. It leaves corp_no_, create_user_ and
    // create_time_ as they were.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }
}
