// Stand-in for the platform's corp master record (table our_info).
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * One row per corp. A sub-corp names its group in GroupCorpNo_; the group corp has IsGroup_ set
 * and BusiCenterMode_ says whether business-centre mode is on.
 */
@Component
@Entity
@EntityKey(fields = {"CorpNo_"})
@Table(name = OurInfoEntity.TABLE)
@SqlServer(type = SqlServerType.Mysql)
@Description("企业资料")
public class OurInfoEntity extends CustomEntity {

    public static final String TABLE = "our_info";

    /** Status_ is stored as the ordinal: 1 = 已启用. */
    public enum CorpStatus {
        未启用, 已启用, 已停用
    }

    @Id
    @Column(name = "企业编号", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "企业简称", length = 50, nullable = false)
    private String ShortName_;

    @Column(name = "企业名称", length = 100, nullable = false)
    private String Name_;

    @Column(name = "企业状态", length = 11, nullable = false)
    private Integer Status_;

    @Column(name = "是否集团", length = 1, nullable = false)
    private Boolean IsGroup_;

    @Column(name = "所属集团", length = 10, nullable = false)
    private String GroupCorpNo_;

    @Column(name = "业务中心模式", length = 1, nullable = false)
    private Boolean BusiCenterMode_;

    @Column(name = "行业", length = 20, nullable = false)
    private String Industry_;

    @Column(name = "允许新增导入", length = 1, nullable = false)
    private Boolean Permit_;

    @Column(name = "联系人", length = 30, nullable = false)
    private String Contact_;

    @Column(name = "联系电话", length = 30, nullable = false)
    private String Tel_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String shortName_) {
        ShortName_ = shortName_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public Boolean getIsGroup_() {
        return IsGroup_;
    }

    public void setIsGroup_(Boolean isGroup_) {
        IsGroup_ = isGroup_;
    }

    public String getGroupCorpNo_() {
        return GroupCorpNo_;
    }

    public void setGroupCorpNo_(String groupCorpNo_) {
        GroupCorpNo_ = groupCorpNo_;
    }

    public Boolean getBusiCenterMode_() {
        return BusiCenterMode_;
    }

    public void setBusiCenterMode_(Boolean busiCenterMode_) {
        BusiCenterMode_ = busiCenterMode_;
    }

    public String getIndustry_() {
        return Industry_;
    }

    public void setIndustry_(String industry_) {
        Industry_ = industry_;
    }

    public Boolean getPermit_() {
        return Permit_;
    }

    public void setPermit_(Boolean permit_) {
        Permit_ = permit_;
    }

    public String getContact_() {
        return Contact_;
    }

    public void setContact_(String contact_) {
        Contact_ = contact_;
    }

    public String getTel_() {
        return Tel_;
    }

    public void setTel_(String tel_) {
        Tel_ = tel_;
    }
}
