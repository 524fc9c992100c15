/*
 * Records a period in which a driver held a given type within one company, identified by company,
 * driver number, driver user code and start time. That key is also backed by a unique index, so a
 * second record with the same four values for the same start cannot be stored. The insert hook
 * fills the company from the handle plus the creator and updater stamps, and no update hook is
 * defined here. Three fields are flagged for history, and getHistoryLogger supplies the logger
 * tagged for driver management.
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
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.mis.other.HistoryType;
import site.obvoro.mis.other.SystemHistoryLog;

/**
 * 司机类型变更记录表
 *
 */
@Component
@Entity
@Table(name = DriverTypeChangeRecordEntity.TABLE, indexes = {
        @javax.persistence.Index(columnList = "UID_", unique = true, name = "PRIMARY"),
        @javax.persistence.Index(columnList = "corp_no_,start_time_,end_time_", name = "ix_corp_start_end_time"),
        @javax.persistence.Index(columnList = "corp_no_,driver_no_", name = "ix_corp_driver_no"),
        @javax.persistence.Index(columnList = "corp_no_,driver_user_code_", name = "ix_corp_driver_user_code"),
        @javax.persistence.Index(columnList = "corp_no_,driver_no_,start_time_,type_", name = "uq_corp_driver_no_start_time_type"),
        @javax.persistence.Index(columnList = "corp_no_,driver_no_,driver_user_code_,start_time_", name = "uk_corp_driver_user_start_time", unique = true)

})
@EntityKey(fields = {"corp_no_", "driver_no_", "driver_user_code_", "start_time_"}, corpNo = true)
@Description("司机类型变更记录表")
@SqlServer(type = SqlServerType.Mysql)
public class DriverTypeChangeRecordEntity extends CustomEntity {

    // Table name referenced by @Table.
    public static final String TABLE = "p_driver_type_change_record";

    // Generated by the database. The unique PRIMARY index on it is separate from the four-column
    // business key.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = false)
    private Integer UID_;

    // First part of the key and of every secondary index. onInsertPost overwrites it with the
    // handle's company, so a value set before insert is not kept.
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    // Second key part, paired with corp_no_ in ix_corp_driver_no for lookups by driver number.
    @Column(name = "司机编号", length = 20, nullable = false)
    private String driver_no_;

    // Part of the key and one of the three fields carrying @History(master = true).
    @Column(name = "司机用户代码", length = 30, nullable = false)
    @History(master = true)
    private String driver_user_code_;

    // Holds a DriverInfoEntity.Type value rather than a raw integer.
    @Column(name = "司机类型(0员工,1挂靠,2托管)", length = 11, nullable = false)
    private DriverInfoEntity.Type type_;

    // Key part and start of the period. The ix_corp_start_end_time index pairs it with end_time_
    // for range queries within a company.
    @Column(name = "起始时间", nullable = false, columnDefinition = "datetime")
    @History(master = true)
    private Datetime start_time_;

    // The only time column here without nullable = false, so a record may be saved with no end
    // time.
    @Column(name = "结束时间", columnDefinition = "datetime")
    @History(master = true)
    private Datetime end_time_;

    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;

    // Carries no @Version annotation here, so as declared it is an ordinary integer column.
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    // Builds a new SystemHistoryLog on each call, tagged with HistoryType.司机管理.
    public HistoryLoggerImpl getHistoryLogger() {
        return new SystemHistoryLog(HistoryType.司机管理);
    }

    // Calls super first, then sets the company, creator and updater from the handle. Each
    // timestamp is a separate new Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_user_(handle.getUserCode());
        setCreate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
    }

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

    public DriverInfoEntity.Type getType_() {
        return type_;
    }

    public void setType_(DriverInfoEntity.Type type_) {
        this.type_ = type_;
    }

    public Datetime getStart_time_() {
        return start_time_;
    }

    public void setStart_time_(Datetime start_time_) {
        this.start_time_ = start_time_;
    }

    public Datetime getEnd_time_() {
        return end_time_;
    }

    public void setEnd_time_(Datetime end_time_) {
        this.end_time_ = end_time_;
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

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
