/*
 * Stores one binding or unbinding event between a vehicle and a trailer in the MySQL table
 * p_trailer_binding_record, together with where the event came from. The entity key is company,
 * car number and trailer number, but the only index declared in @Table is the unique UID_ primary
 * index. The accessors use camel-case names over snake-case fields. An insert hook stamps the
 * company, creator and creation time; there is no update hook, so rows carry no update stamps.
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

@Component
@Entity
@EntityKey(fields = {"corp_no_", "car_num_", "trailer_num_"}, corpNo = true)
@Table(name = "p_trailer_binding_record", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true)
})
@SqlServer(type = SqlServerType.Mysql)
@Description("挂车绑定记录")
public class TrailerBindingRecordEntity extends CustomEntity {

    public static final String TABLE = "p_trailer_binding_record";

    // Stored as the field action_. Each record holds one of the two actions.
    public enum TrailerAction {
        绑定, 解绑
    }

    // Stored as the field source_, recording which of the two entry paths produced the record.
    public enum TrailerSource {
        车辆资料维护, 物流运单派车
    }

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;

    // Both the plate-number and the code-number columns exist for the vehicle and for the trailer.
    // Only the plate numbers (car_num_, trailer_num_) are in the entity key.
    @Column(name = "车牌号", length = 20, nullable = true)
    private String car_num_;

    @Column(name = "车辆编号", length = 20, nullable = true)
    private String car_no_;

    @Column(name = "挂车车牌", length = 20, nullable = true)
    private String trailer_num_;

    @Column(name = "挂车编号", length = 20, nullable = true)
    private String trailer_no_;

    @Column(name = "操作", length = 4, nullable = true)
    private TrailerAction action_;

    @Column(name = "来源", length = 4, nullable = true)
    private TrailerSource source_;

    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", nullable = true, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "版本号", length = 11, nullable = true)
    @Version
    private Integer version_;

    // Accessor names do not follow the field names (getUid_ reads UID_, getCorpNo_ reads
    // corp_no_), so code looking up properties by field name cannot rely on these names.
    public Integer getUid_() {
        return UID_;
    }

    public void setUid_(Integer uid_) {
        this.UID_ = uid_;
    }

    public String getCorpNo_() {
        return corp_no_;
    }

    public void setCorpNo_(String corpNo_) {
        this.corp_no_ = corpNo_;
    }

    public String getCarNum_() {
        return car_num_;
    }

    public void setCarNum_(String carNum_) {
        this.car_num_ = carNum_;
    }

    public String getCarNo_() {
        return car_no_;
    }

    public void setCarNo_(String carNo_) {
        this.car_no_ = carNo_;
    }

    public String getTrailerNum_() {
        return trailer_num_;
    }

    public void setTrailerNum_(String trailerNum_) {
        this.trailer_num_ = trailerNum_;
    }

    public String getTrailerNo_() {
        return trailer_no_;
    }

    public void setTrailerNo_(String trailerNo_) {
        this.trailer_no_ = trailerNo_;
    }

    public TrailerAction getAction_() {
        return action_;
    }

    public void setAction_(TrailerAction action_) {
        this.action_ = action_;
    }

    public TrailerSource getSource_() {
        return source_;
    }

    public void setSource_(TrailerSource source_) {
        this.source_ = source_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreateUser_() {
        return create_user_;
    }

    public void setCreateUser_(String createUser_) {
        this.create_user_ = createUser_;
    }

    public Datetime getCreateTime_() {
        return create_time_;
    }

    public void setCreateTime_(Datetime createTime_) {
        this.create_time_ = createTime_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Runs after the parent hook. It always replaces corp_no_ and create_user_ with the handle's
    // company and user, discarding any caller values, and sets create_time_ to a new Datetime().
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCreateTime_(new Datetime());

        setCorpNo_(handle.getCorpNo());
        setCreateUser_(handle.getUserCode());
    }
}
