// Stand-in for the platform's supplier record (table supinfo).
package site.obvoro.common.scm.entity;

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
@Table(name = SupInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("供应商资料")
public class SupInfoEntity extends CustomEntity {

    /** Stored as ordinal in SupType_. */
    public enum SupType {
        企业供应商, 个体户供应商
    }

    public static final String TABLE = "supinfo";

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "供应商代码", length = 20, nullable = false)
    private String Code_;

    @Column(name = "简称", length = 80, nullable = false)
    private String ShortName_;

    @Column(name = "全称", length = 100, nullable = true)
    private String Name_;

    @Column(name = "拼音码", length = 80, nullable = true)
    private String PYCode_;

    @Column(name = "联系人", length = 30, nullable = true)
    private String Contact_;

    @Column(name = "地址", length = 255, nullable = true)
    private String Address_;

    @Column(name = "电话", length = 30, nullable = true)
    private String Tel1_;

    @Column(name = "手机号", length = 20, nullable = true)
    private String Mobile_;

    @Column(name = "开户银行", length = 100, nullable = true)
    private String SupAccountBank_;

    @Column(name = "银行帐号", length = 50, nullable = true)
    private String SupAccountNo_;

    @Column(name = "币别", length = 10, nullable = true)
    private String Currency_;

    @Column(name = "期初金额", nullable = true)
    private Double InitAmount_;

    @Column(name = "业务员", length = 20, nullable = true)
    private String SalesCode_;

    @Column(name = "备注", length = 255, nullable = true)
    private String Remark_;

    @Column(name = "已上线", length = 1, nullable = true)
    private Boolean InVine_;

    @Column(name = "委外", length = 1, nullable = true)
    private Boolean Depute_;

    @Column(name = "对象类别", length = 20, nullable = true)
    private String ObjType_;

    @Column(name = "付款方式", length = 4, nullable = true)
    private Integer PayType_;

    @Column(name = "允许建料", length = 1, nullable = true)
    private Boolean AllowCreatePart_;

    @Column(name = "停用", length = 1, nullable = true)
    private Boolean Disable_;

    @Column(name = "取最近进价", length = 1, nullable = true)
    private Boolean GetLastUP_;

    @Column(name = "供应商类型", length = 4, nullable = true)
    private Integer SupType_;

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

    public String getShortName_() {
        return ShortName_;
    }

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

    public void setPYCode_(String value) {
        this.PYCode_ = value;
    }

    public void setContact_(String value) {
        this.Contact_ = value;
    }

    public void setAddress_(String value) {
        this.Address_ = value;
    }

    public void setTel1_(String value) {
        this.Tel1_ = value;
    }

    public void setMobile_(String value) {
        this.Mobile_ = value;
    }

    public void setSupAccountBank_(String value) {
        this.SupAccountBank_ = value;
    }

    public void setSupAccountNo_(String value) {
        this.SupAccountNo_ = value;
    }

    public void setCurrency_(String value) {
        this.Currency_ = value;
    }

    public void setInitAmount_(Double value) {
        this.InitAmount_ = value;
    }

    public void setSalesCode_(String value) {
        this.SalesCode_ = value;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public void setInVine_(Boolean value) {
        this.InVine_ = value;
    }

    public void setDepute_(Boolean value) {
        this.Depute_ = value;
    }

    public void setObjType_(String value) {
        this.ObjType_ = value;
    }

    public void setPayType_(Integer value) {
        this.PayType_ = value;
    }

    public void setAllowCreatePart_(Boolean value) {
        this.AllowCreatePart_ = value;
    }

    public void setDisable_(Boolean value) {
        this.Disable_ = value;
    }

    public void setGetLastUP_(Boolean value) {
        this.GetLastUP_ = value;
    }

    public void setSupType_(Integer value) {
        this.SupType_ = value;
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
