/*
 * Logs one data import per company and document number: file name, total and invoice amounts, row
 * count, import type, remark and audit stamps. The import type is stored as an integer and can be
 * set from the nested ImportType enum by its ordinal. The insert hook fills timestamps, company
 * and both user stamps from the handle. The update hook refreshes the update stamps and re-applies
 * the company, so callers supply only the import details.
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
import javax.persistence.Table;
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Entity
@Table(name = ImportLogEntity.TABLE, indexes = {
        @javax.persistence.Index(columnList = "UID_", unique = true, name = "PRIMARY")})
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
@Description("导入数据日志表")
@SqlServer(type = SqlServerType.Mysql)
public class ImportLogEntity extends CustomEntity {

    // Table name referenced by @Table.
    public static final String TABLE = "p_import_log";

    // The setter taking this enum stores ordinal(), so the declared order is the stored code: 货单运单
    // is 0, 车辆 1, 司机 2 and 结算车队长 3. Inserting or reordering constants changes the meaning of rows
    // already saved.
    public enum ImportType {
        货单运单, 车辆, 司机, 结算车队长
    }

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    // Key part with tb_no_. Both hooks overwrite it from the handle, so a value set by the caller
    // is replaced.
    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;

    @Column(name = "单号", length = 20, nullable = true)
    private String tb_no_;

    @Column(name = "所导入文件名称", length = 30, nullable = false)
    private String file_name_;

    // Declared with 18 digits and 4 decimals but held as a Double, so values pass through binary
    // floating point before reaching the column.
    @Column(name = "总金额", precision = 18, scale = 4, nullable = false)
    private Double amount_;

    @Column(name = "发票金额", precision = 18, scale = 4, nullable = false)
    private Double invoice_amount_;

    // Declared length 6 in the column annotation.
    @Column(name = "导入条数", length = 6, nullable = false)
    private Integer import_total_;

    // Raw integer code; see ImportType for how codes 0 to 3 are produced.
    @Column(name = "导入类型", length = 4, nullable = false)
    private Integer import_type_;

    @Column(name = "备注", length = 100, nullable = false)
    private String remark_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", nullable = true, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;

    @Column(name = "更新时间", nullable = true, columnDefinition = "datetime")
    private Datetime update_time_;

    // JPA @Version counter for optimistic locking.
    @Column(name = "版本号", length = 11, nullable = true)
    @Version
    private Integer version_;

    // getter/setter

    public Integer getUid_() {
        return UID_;
    }

    public void setUid_(Integer uid_) {
        UID_ = uid_;
    }

    public String getCorpNo_() {
        return corp_no_;
    }

    public void setCorpNo_(String corpNo_) {
        this.corp_no_ = corpNo_;
    }

    public String getTbNo_() {
        return tb_no_;
    }

    public void setTbNo_(String tbNo_) {
        tb_no_ = tbNo_;
    }

    public String getFileName_() { return file_name_; }

    public void setFileName_(String fileName_) { this.file_name_ = fileName_; }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public Double getInvoiceAmount_() {
        return invoice_amount_;
    }

    public void setInvoiceAmount_(Double invoiceAmount_) {
        this.invoice_amount_ = invoiceAmount_;
    }

    public Integer getImportTotal_() {
        return import_total_;
    }

    public void setImportTotal_(Integer importTotal_) {
        this.import_total_ = importTotal_;
    }

    public Integer getImportType_() {
        return import_type_;
    }

    public void setImportType_(Integer importType_) { this.import_type_ = importType_; }

    // Converts the enum to its ordinal; for example ImportType.司机 stores 2. A null argument throws
    // NullPointerException from the ordinal() call.
    public void setImportType_(ImportType importType_) { this.import_type_ = importType_.ordinal(); }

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

    public String getUpdateUser_() {
        return update_user_;
    }

    public void setUpdateUser_(String updateUser_) {
        this.update_user_ = updateUser_;
    }

    public Datetime getUpdateTime_() {
        return update_time_;
    }

    public void setUpdateTime_(Datetime updateTime_) {
        this.update_time_ = updateTime_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    // Calls super first, then stamps both times with separate new Datetime values, takes the
    // company from the handle and records the same user code as creator and updater.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);

        setCreateTime_(new Datetime());
        setUpdateTime_(new Datetime());

        // 从当前handle中获取公司别,设置到Entity中
        setCorpNo_(handle.getCorpNo());

        // 获取创建人UserCode
        setCreateUser_(handle.getUserCode());
        // 获取更新人UserCode
        setUpdateUser_(handle.getUserCode());
    }

    // Refreshes update_time_ and the updater and re-sets the company from the handle; creator
    // fields keep their insert values.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);

        setUpdateTime_(new Datetime());

        // 从当前handle中获取公司别,设置到Entity中
        setCorpNo_(handle.getCorpNo());

        // 获取更新人UserCode
        setUpdateUser_(handle.getUserCode());
    }
}
