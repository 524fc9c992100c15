/*
 * Maps the table p_captain_driver_bind_history, which holds records of binding changes between a
 * driver account and a captain account within a company. Its index on corp_no_, driver_user_code_
 * and captain_user_code_ is not unique, so the same pair can have many rows, one per recorded
 * change. Only an insert hook is defined; it stamps the company, creation time and creator from
 * the IHandle. With no update hook, rows keep their creation stamps.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = CaptainDriverBindHistoryEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "ix_corp_driver_captain", columnList = "corp_no_,driver_user_code_,captain_user_code_", unique = false)
})
@EntityKey(fields = {"corp_no_", "driver_user_code_", "captain_user_code_"})
@Description("司机车队长绑定历史记录表")
@LastModified(name = "张三",date = "2023-11-09")
public class CaptainDriverBindHistoryEntity extends CustomEntity {
    public static final String TABLE = "p_captain_driver_bind_history";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "车队长账号", length = 10, nullable = false)
    private String captain_user_code_;

    @Column(name = "司机账号", length = 10, nullable = false)
    private String driver_user_code_;

    // The state recorded with the change is a Boolean here, not an enum like BindingStatus in the
    // car binding. The column is NOT NULL and the hook does not fill it, so it must be set before
    // insert.
    @Column(name = "绑定状态", length = 1, nullable = false)
    private Boolean binding_status_;

    // Who made the change, as one of OperateType's two constants. This column is also NOT NULL and
    // not filled by the hook.
    @Column(name = "操作类型", length = 4, nullable = false)
    private OperateType operate_type_;

    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
    private Datetime create_time_;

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

    public String getDriver_user_code_() {
        return driver_user_code_;
    }

    public void setDriver_user_code_(String driver_user_code_) {
        this.driver_user_code_ = driver_user_code_;
    }

    public Boolean getBinding_status_() {
        return binding_status_;
    }

    public void setBinding_status_(Boolean binding_status_) {
        this.binding_status_ = binding_status_;
    }

    public OperateType getOperate_type_() {
        return operate_type_;
    }

    public void setOperate_type_(OperateType operate_type_) {
        this.operate_type_ = operate_type_;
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


    @Override
    public void onInsertPost(IHandle handle) {
        // The parent hook runs first, then corp_no_ is overwritten with the handle's company, so
        // this entity cannot record a change under another company.
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
    }

    // Source of a binding change: 客服手动操作 is a manual action by customer service, 司机手动操作 a manual
    // action by the driver.
    public enum OperateType {
        客服手动操作,
        司机手动操作,
    }

}
