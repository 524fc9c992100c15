// Stand-in for the platform's customer record (table cusinfo).
package site.obvoro.common.crm.entity;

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
@Table(name = CusInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("客户资料")
public class CusInfoEntity extends CustomEntity {

    public static final String TABLE = "cusinfo";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "客户代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "简称", length = 80, nullable = false)
    private String ShortName_;

    @Column(name = "全称", length = 100, nullable = true)
    private String Name_;

    @Column(name = "对象类别", length = 20, nullable = true)
    private String ObjType_;

    @Column(name = "拼音码", length = 80, nullable = true)
    private String PYCode_;

    @Column(name = "联系人", length = 30, nullable = true)
    private String Contact_;

    @Column(name = "电话", length = 30, nullable = true)
    private String Tel1_;

    @Column(name = "手机号", length = 20, nullable = true)
    private String Mobile_;

    @Column(name = "业务员", length = 20, nullable = true)
    private String SalesCode_;

    @Column(name = "币别", length = 10, nullable = true)
    private String Currency_;

    @Column(name = "期初金额", nullable = true)
    private Double InitAmount_;

    @Column(name = "地址", length = 255, nullable = true)
    private String Address_;

    @Column(name = "备注", length = 255, nullable = true)
    private String Remark_;

    @Column(name = "生效", length = 1, nullable = true)
    private Boolean Final_;

    @Column(name = "授权", length = 4, nullable = true)
    private Integer Accredit_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String AppUser_;

    @Column(name = "创建时间", columnDefinition = "datetime", nullable = true)
    private Datetime AppDate_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = true)
    private Datetime UpdateDate_;

    public void setCorpNo_(String value) {
        this.CorpNo_ = value;
    }

    public void setCode_(String value) {
        this.Code_ = value;
    }

    public void setShortName_(String value) {
        this.ShortName_ = value;
    }

    public void setName_(String value) {
        this.Name_ = value;
    }

    public void setObjType_(String value) {
        this.ObjType_ = value;
    }

    public void setPYCode_(String value) {
        this.PYCode_ = value;
    }

    public void setContact_(String value) {
        this.Contact_ = value;
    }

    public void setTel1_(String value) {
        this.Tel1_ = value;
    }

    public void setMobile_(String value) {
        this.Mobile_ = value;
    }

    public void setSalesCode_(String value) {
        this.SalesCode_ = value;
    }

    public void setCurrency_(String value) {
        this.Currency_ = value;
    }

    public void setInitAmount_(Double value) {
        this.InitAmount_ = value;
    }

    public void setAddress_(String value) {
        this.Address_ = value;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public void setFinal_(Boolean value) {
        this.Final_ = value;
    }

    public void setAccredit_(Integer value) {
        this.Accredit_ = value;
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
