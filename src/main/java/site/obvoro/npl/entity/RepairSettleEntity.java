/*
 * Maps one repair settlement record to the MySQL table p_repair_settle, with one row per company
 * and document number (corp_no_ plus tb_no_) and a separate unique UID_ index. Most members are
 * plain getter/setter pairs over the column fields. The Status and DataSourceEnum fields hold enum
 * values, and each also has a setter that takes an integer position into the enum. The insert and
 * update hooks stamp the company, user and time from the IHandle. The insert hook also gives
 * to_bill_cp_ a starting value when none was set.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.IBillSource;

/**
 * The entity key lists the same columns as the unique index uk_corp_tb, so a tb_no_ value may
 * repeat only across different companies.
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Table(name = "p_repair_settle", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "uk_corp_tb", columnList = "corp_no_,tb_no_", unique = true),
})
@SqlServer(type = SqlServerType.Mysql)
@Description("维修结算单")
@LastModified(name = "王明", date = "2023-08-31")
public class RepairSettleEntity extends CustomEntity {

    // Repeats the @Table name, so both must change together.
    public static final String TABLE = "p_repair_settle";

    // Constant order matters because setStatus_(Integer) picks a constant by its position in
    // values(). Inserting or reordering constants changes what every stored integer means. For
    // example, 0 gives 草稿.
    public enum Status {
        草稿, 生效, 作废
    }

    // Positions are significant for the same reason, through setData_source_(int). For example, 3
    // gives excel导入 and 1 gives 手动创建.
    public enum DataSourceEnum {
        未知来源, 手动创建, 自动创建, excel导入
    }

    // Pairs each constant with a column name of this entity, which getCode returns. For example,
    // 送修日期.getCode() yields "send_repair_time_".
    public enum DateRangeType {
        建档日期("create_time_"),
        送修日期("send_repair_time_");
        private String code;

        DateRangeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    // Marked @GeneratedValue, so callers normally leave it unset when inserting.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;

    @Column(name = "单号", length = 20, nullable = true)
    private String tb_no_;

    @Column(name = "管理编号", length = 20, nullable = false)
    private String manage_no_;

    @Column(name = "供应商代码", length = 30, nullable = true)
    private String sup_code_;

    @Column(name = "车牌号", length = 10, nullable = true)
    private String car_num_;

    @Column(name = "送修人", length = 20, nullable = true)
    private String send_user_;

    @Column(name = "维修类型", length = 30, nullable = true)
    private String tb_type_;

    @Column(name = "状态", length = 4, nullable = true)
    private Status status_;

    @Column(name = "应付结账单号", length = 20, nullable = false)
    private String bill_cp_no_;

    // Has a declared default of "0", and onInsertPost also fills in 待抛转 when the field is still
    // null at insert time.
    @Column(name = "应付对账抛转否", length = 11, nullable = false)
    @Describe(def = "0")
    private IBillSource.ToBillTypeEnum to_bill_cp_;

    @Column(name = "月结单号", length = 20, nullable = false)
    private String ms_no_;

    // Held as a Double although the column is declared with precision 18 and scale 4, so values
    // are binary floating point in memory.
    @Column(name = "结算时总金额", precision = 18, scale = 4, nullable = false)
    private Double amount_;

    @Column(name = "是否自己登记的", length = 1, nullable = false)
    private Boolean is_register_self_;

    @Column(name = "数据来源", length = 1, nullable = true)
    private DataSourceEnum data_source_;

    @Column(name = "接收否", length = 1, nullable = false)
    private Boolean is_receive_;

    @Column(name = "送修时间", nullable = false, columnDefinition = "datetime")
    private Datetime send_repair_time_;

    @Column(name = "总成", length = 50, nullable = false)
    private String assembly_;

    @Column(name = "入账项目", length = 50, nullable = false)
    private String entry_items_;

    @Column(name = "入账金额", precision = 18, scale = 4, nullable = false)
    private Double entry_amount_;

    // An Integer stored in a column declared with length 6.
    @Column(name = "入账年月", length = 6, nullable = true)
    private Integer year_month_;

    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    @Column(name = "摘要说明", length = 100, nullable = false)
    private String explain_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", nullable = true, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;

    @Column(name = "更新时间", nullable = true, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "会计凭证单号", length = 20)
    private String to_acc_no_;

    // A plain Integer with declared default "0". No hook in this class sets it, unlike
    // to_bill_cp_.
    @Column(name = "抛转否", length = 11, nullable = false)
    @Describe(def = "0")
    private Integer to_acc_;

    // JPA @Version field, so the persistence layer, not callers, is expected to advance it.
    @Column(name = "版本号", length = 11, nullable = true)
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

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getSup_code_() {
        return sup_code_;
    }

    public void setSup_code_(String sup_code_) {
        this.sup_code_ = sup_code_;
    }

    public String getCar_num_() {
        return car_num_;
    }

    public void setCar_num_(String car_num_) {
        this.car_num_ = car_num_;
    }

    public String getTb_type_() {
        return tb_type_;
    }

    public void setTb_type_(String tb_type_) {
        this.tb_type_ = tb_type_;
    }

    public RepairSettleEntity.Status getStatus_() {
        return status_;
    }

    // Looks up the constant by position. For example, 2 yields 作废. A null argument fails when
    // unboxed (NullPointerException), and a value outside 0..2 throws
    // ArrayIndexOutOfBoundsException.
    public void setStatus_(Integer status_) {
        this.status_ = RepairSettleEntity.Status.values()[status_];
    }

    // Overload that stores the enum directly and accepts null.
    public void setStatus_(RepairSettleEntity.Status status_) {
        this.status_ = status_;
    }

    public String getBill_cp_no_() {
        return bill_cp_no_;
    }

    public void setBill_cp_no_(String bill_cp_no_) {
        this.bill_cp_no_ = bill_cp_no_;
    }

    public IBillSource.ToBillTypeEnum getTo_bill_cp_() {
        return to_bill_cp_;
    }

    public void setTo_bill_cp_(IBillSource.ToBillTypeEnum to_bill_cp_) {
        this.to_bill_cp_ = to_bill_cp_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Boolean getIs_register_self_() {
        return is_register_self_;
    }

    public void setIs_register_self_(Boolean is_register_self_) {
        this.is_register_self_ = is_register_self_;
    }

    public RepairSettleEntity.DataSourceEnum getData_source_() {
        return data_source_;
    }

    // Same position lookup as setStatus_(Integer), over the four DataSourceEnum constants. Any
    // value outside 0..3 throws ArrayIndexOutOfBoundsException.
    public void setData_source_(int dataSource) {
        this.data_source_ = RepairSettleEntity.DataSourceEnum.values()[dataSource];
    }

    public void setData_source_(RepairSettleEntity.DataSourceEnum data_source_) {
        this.data_source_ = data_source_;
    }

    public Boolean getIs_receive_() {
        return is_receive_;
    }

    public void setIs_receive_(Boolean is_receive_) {
        this.is_receive_ = is_receive_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

    // Runs after the parent hook and overwrites corp_no_ with the handle's company, so any company
    // a caller set is replaced. It fills the create and update stamps from the same user, each
    // time from its own new Datetime().
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        setCorp_no_(handle.getCorpNo());
        setCreate_time_(new Datetime());
        setCreate_user_(handle.getUserCode());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
        // Only a null is replaced, so a value the caller chose before insert is kept.
        if (to_bill_cp_ == null) {
            setTo_bill_cp_(IBillSource.ToBillTypeEnum.待抛转);
        }
    }

    // Leaves create_user_ and create_time_ untouched. It resets corp_no_ from the handle and
    // refreshes the update stamps on every update.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        setCorp_no_(handle.getCorpNo());
        setUpdate_time_(new Datetime());
        setUpdate_user_(handle.getUserCode());
    }

    public String getMs_no_() {
        return ms_no_;
    }

    public void setMs_no_(String ms_no_) {
        this.ms_no_ = ms_no_;
    }

    public Datetime getSend_repair_time_() {
        return send_repair_time_;
    }

    public void setSend_repair_time_(Datetime send_repair_time_) {
        this.send_repair_time_ = send_repair_time_;
    }

    public String getSend_user_() {
        return send_user_;
    }

    public void setSend_user_(String send_user_) {
        this.send_user_ = send_user_;
    }

    public String getAssembly_() {
        return assembly_;
    }

    public void setAssembly_(String assembly_) {
        this.assembly_ = assembly_;
    }

    public String getEntry_items_() {
        return entry_items_;
    }

    public void setEntry_items_(String entry_items_) {
        this.entry_items_ = entry_items_;
    }

    public Double getEntry_amount_() {
        return entry_amount_;
    }

    public void setEntry_amount_(Double entry_amount_) {
        this.entry_amount_ = entry_amount_;
    }

    public Integer getYear_month_() {
        return year_month_;
    }

    public void setYear_month_(Integer year_month_) {
        this.year_month_ = year_month_;
    }

    public String getExplain_() {
        return explain_;
    }

    public void setExplain_(String explain_) {
        this.explain_ = explain_;
    }

    public String getTo_acc_no_() {
        return to_acc_no_;
    }

    public void setTo_acc_no_(String to_acc_no_) {
        this.to_acc_no_ = to_acc_no_;
    }

    public Integer getTo_acc_() {
        return to_acc_;
    }

    public void setTo_acc_(Integer to_acc_) {
        this.to_acc_ = to_acc_;
    }
}
