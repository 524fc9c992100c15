/*
 * Maps one MySQL table that binds a driver's phone number to a plate number and a user code, keyed
 * by phone_, with two nested subclasses that reuse every column under a different key. The insert
 * and update hooks stamp the audit columns from the calling handle, so callers fill in only
 * phone_, plate_number_, user_code_ and remark_. Insert sets both the creator and the updater, and
 * update later overwrites only the updater pair.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * @Description 司机绑定车辆表（司机自主维护）
 **/
@LastModified(name = "张三", date = "2023-08-30")
@Component
@Entity
@Table(name = DriverCarUniqueEntity.TABLE, indexes = {
        @javax.persistence.Index(columnList = "UID_", unique = true, name = "PRIMARY")
})
@EntityKey(fields = "phone_")
@Description("司机绑定车辆表（司机自主维护）")
@SqlServer(type = SqlServerType.Mysql)
public class DriverCarUniqueEntity extends CustomEntity {

    // Table name shared by the @Table annotation and any caller that builds SQL against this
    // table.
    public static final String TABLE = "p_driver_car_binding";

    // Inherits all columns and both hooks but declares plate_number_ as its key instead of the
    // parent's phone_.
    @EntityKey(fields = { "plate_number_" })
    public static class Ix_PlateNumber extends DriverCarUniqueEntity {

    }

    // Same columns and hooks as the parent, keyed by user_code_ instead of phone_.
    @EntityKey(fields = { "user_code_" })
    public static class Ix_UserCode extends DriverCarUniqueEntity {

    }

    // Generated by the database; the only unique index declared on the table is on this column.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "手机号", length = 20, nullable = true)
    private String phone_;

    @Column(name = "车牌号", length = 20, nullable = true)
    private String plate_number_;

    @Column(name = "用户代码", length = 10, nullable = false)
    private String user_code_;

    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = true)
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = true)
    private Datetime update_time_;

    // Marked with the JPA @Version annotation, the optimistic-lock counter, so the setter is
    // normally left to the persistence layer.
    @Column(name = "版本号", length = 11, nullable = true)
    @Version
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getPhone_() {
        return phone_;
    }

    public void setPhone_(String phone_) {
        this.phone_ = phone_;
    }

    public String getPlate_number_() {
        return plate_number_;
    }

    public void setPlate_number_(String plate_number_) {
        this.plate_number_ = plate_number_;
    }

    public String getUser_code_() {
        return user_code_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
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

    // Runs super first, then gives the creator and updater the same user code from the handle.
    // Each timestamp is its own new Datetime, so the two times can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }

    // Refreshes only the updater pair; create_user_ and create_time_ keep the values set at
    // insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }

}
