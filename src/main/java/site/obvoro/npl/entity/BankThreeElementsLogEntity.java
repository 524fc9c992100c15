/*
 * Maps rows of the bank authentication log table, holding an information string, a status code,
 * returned data and a message per attempt. Audit columns are filled by the insert and update hooks
 * from the handle's user code and the current time. UID_ is the generated primary key, while the
 * entity key used by the framework is information_ plus code_.
 */
package site.obvoro.npl.entity;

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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * The entity key matches the ix_information_code index, which is not declared unique; only the
 * UID_ index is unique, so several rows may share one information and code pair.
 */
@Component
@Entity
@EntityKey(fields = {"information_", "code_"})
@Table(name = "bank_three_elements_log", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "ix_information_code", columnList = "information_,code_")
})
@SqlServer(type = SqlServerType.Mysql)
@Description(value = "银行认证日志表")
public class BankThreeElementsLogEntity extends CustomEntity {
    // Table name constant, kept equal to the @Table name so other code can refer to it.
    public final static String TABLE = "bank_three_elements_log";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;

    @Column(name = "个人信息", nullable = false, length = 32)
    private String information_;

    @Column(name = "状态码(99999：执行失败，10000：执行成功)", nullable = false, length = 4)
    private Integer code_;

    @Column(name = "返回数据", nullable = true, length = 30)
    private String data_;

    @Column(name = "信息", nullable = true, length = 255)
    private String msg_;

    @Column(name = "创建人", nullable = false, length = 10)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", nullable = false, length = 10)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    // Neither hook below assigns version_.
    @Column(name = "版本号", nullable = false, length = 11)
    private Integer version_;

    // Runs after the base hook and stamps both create and update time with the current time and
    // both users with the handle's user code, so a new row starts with matching created and
    // updated values.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCreate_time_(new Datetime());
        this.setUpdate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_user_(handle.getUserCode());
    }

    // Only the update pair is refreshed here; create_user_ and create_time_ keep the values set at
    // insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getInformation_() {
        return information_;
    }

    public void setInformation_(String information_) {
        this.information_ = information_;
    }

    public Integer getCode_() {
        return code_;
    }

    public void setCode_(Integer code_) {
        this.code_ = code_;
    }

    public String getData_() {
        return data_;
    }

    public void setData_(String data_) {
        this.data_ = data_;
    }

    public String getMsg_() {
        return msg_;
    }

    public void setMsg_(String msg_) {
        this.msg_ = msg_;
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
}
