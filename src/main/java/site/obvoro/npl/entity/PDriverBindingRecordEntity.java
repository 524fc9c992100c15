/*
 * Maps one row of p_driver_binding_record, which links a company's car number to a driver number
 * and driver user code, with binding and unbinding dates, a binding status and a current-binding
 * flag. The onInsertPost and onUpdatePost overrides fill the audit fields, company and version
 * from the caller's IHandle, overwriting whatever the caller put there. Two nested subclasses
 * declare alternate lookup keys over the same table. getHistoryLogger hands change tracking to
 * DriverBindingRecordHistoryLog.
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

import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.log.DriverBindingRecordHistoryLog;

/**
 * The entity key is company, car number and driver number, with corpNo = true as on every
 * EntityKey in this class; the only declared index is the unique UID_ primary key.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "car_no_", "driver_no_" }, corpNo = true)
@Table(name = "p_driver_binding_record", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("司机绑定记录表")
public class PDriverBindingRecordEntity extends CustomEntity {
    // Holds the same name as the @Table annotation, so code elsewhere can refer to the table
    // without repeating the literal.
    public static final String Table = "p_driver_binding_record";

    // Generated surrogate id; lookups by business key go through the EntityKey fields rather than
    // this column.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = true, length = 11)
    private Integer UID_;

    @Column(name = "公司别", nullable = true, length = 10)
    private String corp_no_;

    // Car and driver numbers are the two @History(master = true) fields, and after corp_no_ they
    // are also the entity key.
    @Column(name = "车辆编号", nullable = true, length = 20)
    @History(master = true)
    private String car_no_;

    @Column(name = "司机编号", nullable = true, length = 20)
    @History(master = true)
    private String driver_no_;

    // The only column here declared nullable = false, and neither hook fills it, so it has to be
    // set before insert.
    @Column(name = "司机用户代码", nullable = false, length = 30)
    private String driver_user_code_;

    @Column(name = "绑定日期", nullable = true)
    private Datetime binding_date_;

    @Column(name = "解绑日期", nullable = true)
    private Datetime unbinding_date_;

    // Together with current_binding_ below, this is part of the Redis-cached key in
    // Ix_CarNo_Binding.
    @Column(name = "绑定状态", nullable = true, length = 4)
    private BindingStatus binding_status_;

    @Column(name = "当前绑定", nullable = true, length = 1)
    @History
    private Boolean current_binding_;

    @Column(name = "备注", nullable = true, length = 100)
    private String remark_;

    @Column(name = "创建人", nullable = true, length = 10)
    private String create_user_;

    @Column(name = "创建时间", nullable = true)
    private Datetime create_time_;

    @Column(name = "更新人", nullable = true, length = 10)
    private String update_user_;

    @Column(name = "更新时间", nullable = true)
    private Datetime update_time_;

    // onInsertPost starts this at 1, and onUpdatePost leaves it alone.
    @Column(name = "版本号", nullable = true, length = 11)
    @Version
    private Integer version_;

    // Same table and fields; the subclass only carries an alternate key that uses
    // driver_user_code_ in place of driver_no_.
    @Description("根据车辆编号和司机用户代码查询")
    @EntityKey(fields = { "corp_no_", "car_no_", "driver_user_code_" }, corpNo = true)
    public static class Ix_CarNo_DriverUserCode extends PDriverBindingRecordEntity {
    }

    // This key adds current_binding_ and binding_status_ to the car number and requests Redis
    // caching, which the class-level key does not name.
    @Description("根据车辆编号查询当前绑定记录")
    @EntityKey(fields = { "corp_no_", "car_no_", "current_binding_", "binding_status_" }, corpNo = true, cache = CacheLevelEnum.Redis)
    public static class Ix_CarNo_Binding extends PDriverBindingRecordEntity {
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

    public String getCarNo_() {
        return car_no_;
    }

    public void setCarNo_(String car_no_) {
        this.car_no_ = car_no_;
    }

    public String getDriverNo_() {
        return driver_no_;
    }

    public void setDriverNo_(String driver_no_) {
        this.driver_no_ = driver_no_;
    }

    public String getDriverUserCode_() {
        return driver_user_code_;
    }

    public void setDriverUserCode_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    public Datetime getBindingDate_() {
        return binding_date_;
    }

    public void setBindingDate_(Datetime binding_date_) {
        this.binding_date_ = binding_date_;
    }

    public Datetime getUnbindingDate_() {
        return unbinding_date_;
    }

    public void setUnbindingDate_(Datetime unbinding_date_) {
        this.unbinding_date_ = unbinding_date_;
    }

    public BindingStatus getBindingStatus_() {
        return binding_status_;
    }

    public void setBindingStatus_(BindingStatus binding_status_) {
        this.binding_status_ = binding_status_;
    }

    public Boolean getCurrent_binding_() {
        return current_binding_;
    }

    public void setCurrent_binding_(Boolean current_binding_) {
        this.current_binding_ = current_binding_;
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

    // The super call runs first, and then the stamps are applied. binding_date_ is always replaced
    // with the insert time, so a value set by the caller is lost. Create and update times come
    // from two separate Datetime instances and can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCreateTime_(new Datetime());
        this.setUpdateTime_(new Datetime());
        this.setBindingDate_(new Datetime());
        this.setCorpNo_(handle.getCorpNo());
        this.setCreateUser_(handle.getUserCode());
        this.setUpdateUser_(handle.getUserCode());
        setVersion_(1);
    }

    // Only update time and user are refreshed, and corp_no_ is rewritten from the handle; create
    // fields, binding_date_ and version_ keep their stored values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateTime_(new Datetime());
        this.setCorpNo_(handle.getCorpNo());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Builds a new logger instance on every call.
    public HistoryLoggerImpl getHistoryLogger() {
        return new DriverBindingRecordHistoryLog();
    }

}
