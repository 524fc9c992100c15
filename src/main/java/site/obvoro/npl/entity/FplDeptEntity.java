/*
 * Maps a per-company department table keyed by company and department code. The key is declared
 * with corpNo, Redis caching and smallTable. Besides contacts, each row carries a fleet flag, an
 * operating-type integer and optional captain account and token, and the captain getters return
 * Optional. Both hooks overwrite corp_no_ with the handle's company on every insert and update.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = FplDeptEntity.fpl_dept, indexes = {
        @javax.persistence.Index(columnList = "UID_", unique = true, name = "PRIMARY")})
@EntityKey(fields = {"corp_no_", "dept_code_"}, corpNo = true, cache = CacheLevelEnum.Redis, smallTable = true)
@Description("呈链部门表")
@SqlServer(type = SqlServerType.Mysql)
@LastModified(name = "李四", date = "2023-01-31")
public class FplDeptEntity extends CustomEntity {

    // Table name referenced by @Table; unlike the other entities here it is named after the table,
    // not TABLE.
    public static final String fpl_dept = "fpl_dept";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "部门代码", length = 28, nullable = false)
    private String dept_code_;

    // A primitive boolean, so an entity built without setting it holds false, never null.
    @Column(name = "车队否", length = 1, nullable = true)
    private boolean fleet_;

    // Stored as an Integer even though AffiliatedType is declared below; nothing in this class
    // converts between the two.
    @Column(name = "经营类型", length = 4, nullable = true)
    private Integer affiliated_type_;

    @Column(name = "联系人", length = 20, nullable = false)
    private String contacts_;

    @Column(name = "手机号", length = 20, nullable = false)
    private String phone_num_;

    @Column(name = "车队长账号", length = 10)
    private String captain_user_code_;

    @Column(name = "车队长令牌", length = 50)
    private String captain_token_;

    // Operating types listed in the class but never used by its own methods.
    public enum AffiliatedType {
        自营, 托管, 挂靠
    }

    // getter/setter

    public String getDeptCode_() {
        return dept_code_;
    }

    public void setDeptCode_(String deptCode_) {
        dept_code_ = deptCode_;
    }

    public boolean getFleet_() {
        return fleet_;
    }

    public void setFleet_(boolean fleet_) {
        this.fleet_ = fleet_;
    }

    public String getContacts_() {
        return contacts_;
    }

    public Integer getAffiliatedType_() {
        return this.affiliated_type_;
    }

    public void setAffiliatedType_(Integer affiliated_type_) {
        this.affiliated_type_ = affiliated_type_;
    }

    public void setContacts_(String contacts_) {
        this.contacts_ = contacts_;
    }

    public String getPhoneNum_() {
        return phone_num_;
    }

    public void setPhoneNum_(String phoneNum_) {
        phone_num_ = phoneNum_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    // Wraps the nullable column in Optional, so a missing captain comes back as Optional.empty()
    // rather than null.
    public Optional<String> getCaptain_user_code_() {
        return Optional.ofNullable(captain_user_code_);
    }

    public void setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
    }

    // Same Optional wrapping as the captain account; a null token yields Optional.empty().
    public Optional<String> getCaptain_token_() {
        return Optional.ofNullable(captain_token_);
    }

    public void setCaptain_token_(String captain_token_) {
        this.captain_token_ = captain_token_;
    }

    // Sets only the company from the handle; this hook touches no other column.
    @Override
    public void onInsertPost(IHandle handle) {
        // 设置多租户的公司别
        this.setCorp_no_(handle.getCorpNo());
    }

    // Re-applies the handle's company on every update, so saving through a handle of another
    // company moves the row to that company.
    @Override
    public void onUpdatePost(IHandle handle) {
        // 设置多租户的公司别
        this.setCorp_no_(handle.getCorpNo());
    }
}
