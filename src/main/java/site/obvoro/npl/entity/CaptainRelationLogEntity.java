/*
 * Maps one row of table p_captain_relation_log, which records an operation between a captain and a
 * cargo owner within a company. A row holds the two user codes, a numeric operation code, a remark
 * and audit columns. Three setters return the entity so a log row can be filled in one chained
 * expression. The insert and update hooks then fill the company and audit fields from the caller's
 * IHandle.
 */
package site.obvoro.npl.entity;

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
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Only the UID_ primary index is unique. So, unlike the relation table, the table itself does not
 * stop several log rows from sharing one company, captain and owner triple.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "captain_user_code_", "owner_user_code_"}, corpNo = true)
@Table(name = CaptainRelationLogEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Description("车队长关联货主记录表")
public class CaptainRelationLogEntity extends CustomEntity {

    // Referenced by the @Table annotation above, so the table name is written in one place.
    public static final String TABLE = "p_captain_relation_log";

//    UID_	int(11)	NO	PRI	(NULL)	auto_increment	主键ID
    @Column(name = "主键ID", length = 11, nullable = false)
    @GeneratedValue
    @Id
    private Integer UID_;

//    corp_no_	varchar(10)	NO		-	-	公司别
    @Column(name = "公司别", length = 10, nullable = false)
    private String corp_no_;

//    captain_user_code_	varchar(10)	NO		-	-	车队长用户代码
    @Column(name = "车队长用户代码", length = 10, nullable = false)
    private String captain_user_code_;

//    owner_user_code_	varchar(10)	NO		-	-	货主用户代码
    @Column(name = "货主用户代码", length = 10, nullable = false)
    private String owner_user_code_;

//    operate_	int(4)	YES		-	-	操作
    @Column(name = "操作", length = 4)
    private Integer operate_;

//    remark_	varchar(100)	YES		-	-	备注
    @Column(name = "备注", length = 100)
    private String remark_;

//    create_user_	varchar(10)	NO		-	-	创建人
    @Column(name = "创建人", length = 10, nullable = false)
    private String create_user_;

//    create_time_	datetime	NO		-	-	创建时间
    @Column(name = "创建时间", columnDefinition = "datetime", nullable = false)
    private Datetime create_time_;

//    update_user_	varchar(10)	NO		-	-	更新人
    @Column(name = "更新人", length = 10, nullable = false)
    private String update_user_;

//    update_time_	datetime	NO		-	-	更新时间
    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime update_time_;

//    version_	int(11)	NO		-	-	版本号
    @Column(name = "版本号", length = 11, nullable = false)
    @Version
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getCaptain_user_code_() {
        return captain_user_code_;
    }

    // Returns this so calls can be chained. For example, new
    // CaptainRelationLogEntity().setCaptain_user_code_(a).setOwner_user_code_(b).setRemark_(r)
    // fills all three fields in one expression.
    public CaptainRelationLogEntity setCaptain_user_code_(String captain_user_code_) {
        this.captain_user_code_ = captain_user_code_;
        return this;
    }

    public String getOwner_user_code_() {
        return owner_user_code_;
    }

    public CaptainRelationLogEntity setOwner_user_code_(String owner_user_code_) {
        this.owner_user_code_ = owner_user_code_;
        return this;
    }

    public Integer getOperate_() {
        return operate_;
    }

    // Returns void, unlike the captain, owner and remark setters, so it has to be called as a
    // separate statement and cannot sit in the middle of a chain.
    public void setOperate_(Integer operate_) {
        this.operate_ = operate_;
    }

    public String getRemark_() {
        return remark_;
    }

    public CaptainRelationLogEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Runs the base insert hook first, then takes corp_no_ from the handle, overwriting any caller
    // value. The handle's user becomes both creator and updater, and each time gets its own new
    // Datetime.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setCreate_time_(new Datetime());
        this.setCreate_user_(handle.getUserCode());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }

    // Rewrites corp_no_ from the handle on every update, along with the updater and update time.
    // The creator fields are left unchanged.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setCorp_no_(handle.getCorpNo());
        this.setUpdate_time_(new Datetime());
        this.setUpdate_user_(handle.getUserCode());
    }
}
