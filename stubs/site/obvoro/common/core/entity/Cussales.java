// Stand-in for the platform's customer-salesman authorisation record (table cussales).
package site.obvoro.common.core.entity;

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

@Component
@Entity
@EntityKey(fields = {"CorpNo_", "CusCode_", "SalesCode_"}, corpNo = true)
@Table(name = Cussales.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("客户业务员授权")
public class Cussales extends CustomEntity {

    /** Stored as ordinal in Status_: 1 = 已授权. */
    public enum CusSalesStatus {
        未授权, 已授权
    }

    public static final String TABLE = "cussales";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "客户代码", length = 20, nullable = false)
    private String CusCode_;

    @Column(name = "业务员", length = 20, nullable = false)
    private String SalesCode_;

    @Column(name = "授权状态", length = 4, nullable = true)
    private CusSalesStatus Status_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String AppUser_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime AppDate_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = true)
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        CorpNo_ = handle.getCorpNo();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }
}
