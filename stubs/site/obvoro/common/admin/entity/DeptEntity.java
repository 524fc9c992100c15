// Stand-in for the platform's department record (table dept).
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
 * Department codes grow by four characters per level; top-level codes are 8 long.
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = DeptEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("部门资料")
public class DeptEntity extends CustomEntity {

    public static final String TABLE = "dept";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "部门代码", length = 28, nullable = false)
    private String Code_;

    @Column(name = "部门名称", length = 50, nullable = false)
    private String Name_;

    @Column(name = "备注", length = 255, nullable = true)
    private String Remark_;

    @Column(name = "金额", nullable = true)
    private Double Amount_;

    @Column(name = "停用", length = 1, nullable = true)
    private Boolean Disable_;

    @Column(name = "委外", length = 1, nullable = true)
    private Boolean Depute_;

    @Column(name = "效率系数", nullable = true)
    private Double EfficiencyCoefficient_;

    @Column(name = "负责人", length = 20, nullable = true)
    private String Assignee_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String AppUser_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime AppDate_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = true)
    private Datetime UpdateDate_;

    @Column(name = "更新标识", length = 40, nullable = true)
    private String UpdateKey_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setCorpNo_(String value) {
        this.CorpNo_ = value;
    }

    public void setCode_(String value) {
        this.Code_ = value;
    }

    public void setName_(String value) {
        this.Name_ = value;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public void setAmount_(Double value) {
        this.Amount_ = value;
    }

    public void setDisable_(Boolean value) {
        this.Disable_ = value;
    }

    public void setDepute_(Boolean value) {
        this.Depute_ = value;
    }

    public void setEfficiencyCoefficient_(Double value) {
        this.EfficiencyCoefficient_ = value;
    }

    public void setAssignee_(String value) {
        this.Assignee_ = value;
    }

    // Unset amount and flags become 0/false; the row always belongs to the session's corp.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        CorpNo_ = handle.getCorpNo();
        if (Amount_ == null)
            Amount_ = 0.0;
        if (Disable_ == null)
            Disable_ = false;
        if (Depute_ == null)
            Depute_ = false;
        UpdateKey_ = java.util.UUID.randomUUID().toString();
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        UpdateKey_ = java.util.UUID.randomUUID().toString();
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }
}
