// Stand-in for the platform's user master record (table s_userinfo).
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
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

/**
 * User codes are unique over all corps. RoleCode_ holds a RolePassport.RoleEnum name ('' =
 * ordinary staff); Permissions_ is "*" or a comma list.
 */
@Component
@Entity
@EntityKey(fields = {"Code_"})
@Table(name = UserInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("用户资料")
public class UserInfoEntity extends CustomEntity {

    public static final String TABLE = "s_userinfo";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "用户代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "用户名称", length = 50, nullable = false)
    private String Name_;

    @Column(name = "手机号", length = 20, nullable = false)
    private String Mobile_;

    @Column(name = "部门代码", length = 28, nullable = false)
    private String DeptCode_;

    @Column(name = "角色", length = 20, nullable = false)
    private String RoleCode_;

    @Column(name = "权限", length = 500, nullable = false)
    private String Permissions_;

    @Column(name = "启用", length = 1, nullable = false)
    private Boolean Enabled_;

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public String getRoleCode_() {
        return RoleCode_;
    }

    public void setRoleCode_(String roleCode_) {
        RoleCode_ = roleCode_;
    }

    public void setPermissions_(String permissions_) {
        Permissions_ = permissions_;
    }

    public void setEnabled_(Boolean enabled_) {
        Enabled_ = enabled_;
    }
}
