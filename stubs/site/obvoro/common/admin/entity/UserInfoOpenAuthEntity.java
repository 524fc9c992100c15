// Stand-in for the admin centre's per-user resource-assignment switches (table s_userinfo_open_auth).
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
 * A switch that is on limits the user to the customers, cars, captains or drivers assigned to
 * him. Unset switches read as off.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "user_code_"}, corpNo = true)
@Table(name = UserInfoOpenAuthEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("用户资源分配开关")
public class UserInfoOpenAuthEntity extends CustomEntity {

    public static final String TABLE = "s_userinfo_open_auth";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "用户代码", length = 20, nullable = false)
    private String user_code_;

    @Column(name = "客户分配权限", length = 1, nullable = true)
    private Boolean cus_assign_auth_ = false;

    @Column(name = "车辆分配权限", length = 1, nullable = true)
    private Boolean car_assign_auth_ = false;

    @Column(name = "车队分配权限", length = 1, nullable = true)
    private Boolean captain_assign_auth_ = false;

    @Column(name = "司机分配权限", length = 1, nullable = true)
    private Boolean driver_assign_auth_ = false;

    public void setCorpNo_(String value) {
        this.corp_no_ = value;
    }

    public void setUserCode_(String value) {
        this.user_code_ = value;
    }

    public Boolean getCusAssignAuth_() {
        return Boolean.TRUE.equals(cus_assign_auth_);
    }

    public Boolean getCarAssignAuth_() {
        return Boolean.TRUE.equals(car_assign_auth_);
    }

    public Boolean getCaptainAssignAuth_() {
        return Boolean.TRUE.equals(captain_assign_auth_);
    }

    public Boolean getDriverAssignAuth_() {
        return Boolean.TRUE.equals(driver_assign_auth_);
    }
}
