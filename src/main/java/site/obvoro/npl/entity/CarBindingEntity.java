/*
 * Holds one row of p_car_binding, which pairs a car, given by plate car_num_ and code car_no_,
 * with a second plate and code it is bound to. The row also carries the binding time, a
 * current-binding flag and a remark. Callers fill the binding fields and group_corp_. The two
 * overridden hooks then stamp corp_no_, the user codes and the times from the IHandle, replacing
 * whatever was set before. getHistoryLogger supplies an EntityHistoryLog under the 车辆管理 history
 * type, alongside the fields tagged @History.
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
 * Rows are keyed by corp_no_, car_num_ and binding_num_, so one plate can appear in several rows
 * provided each bound plate differs; only UID_ carries a declared unique index.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "car_num_", "binding_num_" }, corpNo = true)
@Table(name = CarBindingEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
@Description("车辆绑定")
public class CarBindingEntity extends CustomEntity {

    // Referenced by @Table above, so the table name is changed in this one place.
    public static final String TABLE = "p_car_binding";

    // Assigned through @GeneratedValue, so leave it null when building a new row.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;
    // Declared non-null, yet neither hook fills it, so every caller must set it before saving.
    @Column(name = "集团公司别", length = 10, nullable = false)
    private String group_corp_;
    // The only @History field with master = true; the other tagged fields are binding_num_,
    // current_binding_ and remark_.
    @History(master = true)
    @Column(name = "车牌号", length = 10, nullable = true)
    private String car_num_;
    @Column(name = "车辆编号", length = 20, nullable = true)
    private String car_no_;
    @History
    @Column(name = "绑定车牌号", length = 10, nullable = true)
    private String binding_num_;
    @Column(name = "绑定车辆编号", length = 20, nullable = true)
    private String binding_no_;
    // Not stamped by the hooks, unlike create_time_ and update_time_; the caller decides when the
    // binding took effect.
    @Column(name = "绑定时间", nullable = true, columnDefinition = "datetime")
    private Datetime binding_date_;
    // Primitive boolean, so a fresh instance reads false until setCurrentBinding_(true) is called.
    @History
    @Column(name = "当前绑定", length = 1, nullable = true)
    private boolean current_binding_;
    @History
    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;
    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;
    @Column(name = "创建时间", nullable = true, columnDefinition = "datetime")
    private Datetime create_time_;
    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;
    @Column(name = "更新时间", nullable = true, columnDefinition = "datetime")
    private Datetime update_time_;
    // JPA optimistic-lock counter; leave it to the persistence layer rather than setting it by
    // hand.
    @Column(name = "版本号", length = 11, nullable = true)
    @Version
    private Integer version_;

    public Integer getUid_() {
        return UID_;
    }

    public void setUid_(Integer uid_) {
        this.UID_ = uid_;
    }

    public String getCorpNo_() {
        return corp_no_;
    }

    public void setCorpNo_(String corpNo_) {
        this.corp_no_ = corpNo_;
    }

    public String getGroupCorp_() {
        return group_corp_;
    }

    public void setGroupCorp_(String groupCorp_) {
        this.group_corp_ = groupCorp_;
    }

    public String getCarNum_() {
        return car_num_;
    }

    public void setCarNum_(String carNum_) {
        this.car_num_ = carNum_;
    }

    public String getCarNo_() {
        return car_no_;
    }

    public void setCarNo_(String carNo_) {
        this.car_no_ = carNo_;
    }

    public String getBindingNum_() {
        return binding_num_;
    }

    public void setBindingNum_(String bindingNum_) {
        this.binding_num_ = bindingNum_;
    }

    public String getBindingNo_() {
        return binding_no_;
    }

    public void setBindingNo_(String bindingNo_) {
        this.binding_no_ = bindingNo_;
    }

    public Datetime getBindingDate_() {
        return binding_date_;
    }

    public void setBindingDate_(Datetime bindingDate_) {
        this.binding_date_ = bindingDate_;
    }

    // Uses the get prefix on a primitive boolean, so code looking for isCurrentBinding_ will not
    // find it.
    public boolean getCurrentBinding_() {
        return current_binding_;
    }

    public void setCurrentBinding_(boolean currentBinding_) {
        this.current_binding_ = currentBinding_;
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

    public void setCreateUser_(String createUser_) {
        this.create_user_ = createUser_;
    }

    public Datetime getCreateTime_() {
        return create_time_;
    }

    public void setCreateTime_(Datetime createTime_) {
        this.create_time_ = createTime_;
    }

    public String getUpdateUser_() {
        return update_user_;
    }

    public void setUpdateUser_(String updateUser_) {
        this.update_user_ = updateUser_;
    }

    public Datetime getUpdateTime_() {
        return update_time_;
    }

    public void setUpdateTime_(Datetime updateTime_) {
        this.update_time_ = updateTime_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Calls the parent hook first, then sets both times from separate new Datetime() objects. It
    // takes corp_no_ from handle.getCorpNo() and writes handle.getUserCode() into both user
    // fields, so values set earlier by the caller are overwritten.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);

        this.setCreateTime_(new Datetime());
        this.setUpdateTime_(new Datetime());
        this.setCorpNo_(handle.getCorpNo());
        this.setCreateUser_(handle.getUserCode());
        this.setUpdateUser_(handle.getUserCode());
    }

    // After the parent hook, refreshes update_time_ and update_user_ and sets corp_no_ again from
    // the handle, so a row saved under another corporation's handle takes that corporation's code;
    // create_time_ and create_user_ are left as they were.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

        this.setUpdateTime_(new Datetime());
        this.setCorpNo_(handle.getCorpNo());
        this.setUpdateUser_(handle.getUserCode());
    }

    // Builds a new EntityHistoryLog on each call, fixed to the 车辆管理 history type.
    public HistoryLoggerImpl getHistoryLogger() {
        return new EntityHistoryLog(HistoryType.车辆管理);
    }

}
