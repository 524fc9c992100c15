// Stand-in for the admin centre's car authorisation of a user (table s_car_resource_auth).
package site.obvoro.common.admin.entity;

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
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * A user with car assignment on sees only the plates authorised to him here.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "user_code_", "car_num_"}, corpNo = true)
@Table(name = CarResourceAuthEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("车辆资源授权")
public class CarResourceAuthEntity extends CustomEntity {

    /** Stored as ordinal in status_: 1 = 已授权. */
    public enum CarResourceStatus {
        未授权, 已授权
    }

    public static final String TABLE = "s_car_resource_auth";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String corp_no_;

    @Column(name = "用户代码", length = 20, nullable = false)
    private String user_code_;

    @Column(name = "车牌号", length = 20, nullable = false)
    private String car_num_;

    @Column(name = "授权状态", length = 4, nullable = true)
    private CarResourceStatus status_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime create_date_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = true)
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_date_ = new Datetime();
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }
}
