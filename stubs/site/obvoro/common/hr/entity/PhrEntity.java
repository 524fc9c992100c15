// Stand-in for the platform's staff record (table p_hr).
package site.obvoro.common.hr.entity;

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
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
@Table(name = PhrEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("员工资料")
public class PhrEntity extends CustomEntity {

    /** Stored as ordinal in ContractType_. */
    public enum ContractTypeEnum {
        劳动合同, 劳务派遣合同, 劳务合同
    }

    /** Stored as ordinal in WorkStatus_: 1 = 在职. */
    public enum WorkStatusEnum {
        试用, 在职, 离职
    }

    public static final String TABLE = "p_hr";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "员工代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "姓名", length = 30, nullable = false)
    private String Name_;

    @Column(name = "手机号", length = 20, nullable = false)
    private String Mobile_;

    @Column(name = "部门代码", length = 28, nullable = true)
    private String DeptCode_;

    @Column(name = "职位", length = 20, nullable = false)
    private String Position_;

    @Column(name = "身份证号", length = 30, nullable = true)
    private String IDNumber_;

    @Column(name = "身份证地址", length = 255, nullable = true)
    private String IDAddress_;

    @Column(name = "合同类型", length = 4, nullable = true)
    private ContractTypeEnum ContractType_;

    @Column(name = "在职状态", length = 4, nullable = true)
    private Integer WorkStatus_;

    @Column(name = "入职日期", columnDefinition = "datetime", nullable = true)
    private Datetime EntryDate_;

    @Column(name = "离职日期", columnDefinition = "datetime", nullable = true)
    private Datetime QuitDate_;

    @Column(name = "高管", length = 1, nullable = true)
    private Boolean SeniorManage_;

    @Column(name = "备注", length = 255, nullable = true)
    private String Remark_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String AppUser_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime AppDate_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = true)
    private Datetime UpdateDate_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getPosition_() {
        return Position_;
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

    public void setMobile_(String value) {
        this.Mobile_ = value;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String value) {
        this.DeptCode_ = value;
    }

    public void setPosition_(String value) {
        this.Position_ = value;
    }

    public void setIDNumber_(String value) {
        this.IDNumber_ = value;
    }

    public void setIDAddress_(String value) {
        this.IDAddress_ = value;
    }

    public void setContractType_(ContractTypeEnum value) {
        this.ContractType_ = value;
    }

    public void setWorkStatus_(Integer value) {
        this.WorkStatus_ = value;
    }

    public void setEntryDate_(Datetime value) {
        this.EntryDate_ = value;
    }

    public void setQuitDate_(Datetime value) {
        this.QuitDate_ = value;
    }

    public void setSeniorManage_(Boolean value) {
        this.SeniorManage_ = value;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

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
