/*
 * Creates a department and its matching fleet-department record, or returns the code of one that
 * already exists. `process` first picks a department code: it calls the object-type service when
 * no parent code is given, or appends the next four-digit suffix under the parent. It then checks
 * for an existing department by name (and by code, if one was passed), then for a fleet record
 * under the picked code. If neither exists, it inserts both rows in one transaction. After the
 * commit it binds the captain to the new fleet and runs an optional plugin.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.FplDeptEntity;

/**
 * 新增部门以及车队档案
 */
@Component
@LastModified(name = "李明", date = "2024-01-31")
public class SvrDeptAppend extends CustomEntityService<SvrDeptAppend.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Input header for one department; `process` reads the fields directly, and the getters wrap
     * two of them in Optional.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "部门名称", length = 30, nullable = false)
        String Name_;
        @Column(name = "备注", length = 100)
        String Remark_;
        @Column(name = "外发否", length = 1, nullable = false)
        Boolean Depute_;
        /**
         * Only narrows the lookup for an existing department; a newly inserted department always
         * gets the generated code instead.
         */
        @Column(name = "部门代码", length = 28)
        String Code_;
        /**
         * Decides how the code is generated: empty means the object-type service, otherwise a
         * child suffix is appended to this parent code.
         */
        @Column(name = "上级部门代码", length = 28)
        String PCode_;
        // 车队
        @Column(name = "车队否", length = 1, nullable = false)
        public Boolean fleet_;
        // 经营类型
        @Column(name = "经营类型", length = 4)
        Integer affiliated_type_;
        // 车队效率系数
        @Column(name = "效率系数", length = 4)
        Double EfficiencyCoefficient_;
        @Column(name = "责任人")
        String Assignee_;
        @Column(name = "车队长账号", length = 10)
        String captain_user_code_;
        /**
         * Fifty characters here matches the explicit length check at the start of `process`.
         */
        @Column(name = "车队长令牌", length = 50)
        String captain_token_;

        public String getName_() {
            return Name_;
        }

        public void setName_(String name_) {
            Name_ = name_;
        }

        public String getRemark_() {
            return Remark_;
        }

        public void setRemark_(String remark_) {
            Remark_ = remark_;
        }

        public Boolean getDepute_() {
            return Depute_;
        }

        public void setDepute_(Boolean depute_) {
            Depute_ = depute_;
        }

        public String getCode_() {
            return Code_;
        }

        public void setCode_(String code_) {
            Code_ = code_;
        }

        public Boolean getFleet_() {
            return fleet_;
        }

        public void setFleet_(Boolean fleet_) {
            this.fleet_ = fleet_;
        }

        public Integer getAffiliated_type_() {
            return affiliated_type_;
        }

        public void setAffiliated_type_(Integer affiliated_type_) {
            this.affiliated_type_ = affiliated_type_;
        }

        /**
         * Returned as Optional so `process` copies the coefficient only when one was supplied and
         * leaves the entity default otherwise.
         */
        public Optional<Double> getEfficiencyCoefficient_() {
            return Optional.ofNullable(EfficiencyCoefficient_);
        }

        public void setEfficiencyCoefficient_(Double efficiencyCoefficient_) {
            EfficiencyCoefficient_ = efficiencyCoefficient_;
        }

        public String getPCode_() {
            return PCode_;
        }

        public void setPCode_(String pCode_) {
            PCode_ = pCode_;
        }

        public Optional<String> getAssignee_() {
            return Optional.ofNullable(Assignee_);
        }

        public void setAssignee_(String assignee_) {
            Assignee_ = assignee_;
        }

        public String getCaptain_user_code_() {
            return captain_user_code_;
        }

        public void setCaptain_user_code_(String captain_user_code_) {
            this.captain_user_code_ = captain_user_code_;
        }

        public String getCaptain_token_() {
            return captain_token_;

        }

        public void setCaptain_token_(String captain_token_) {
            this.captain_token_ = captain_token_;
        }
    }

    // 自定义扩展插件
    public interface SvrDeptAppend_processImpl extends PluginsImpl {
        /**
         * Called after the insert has committed and the captain is bound, with the same input the
         * service received.
         */
        void process_sync(IHandle handle, HeadInEntity headIn);
    }

    /**
     * Runs the service directly and discards the returned DataSet; validation and service failures
     * still propagate as exceptions.
     */
    public boolean runProcess(IHandle handle, HeadInEntity headIn) throws ServiceException, DataValidateException {
        process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws ServiceException, DataValidateException {
        // 车队令牌校验
        if (!Utils.isEmpty(headIn.getCaptain_token_()) && headIn.captain_token_.length() > 50) {
            // Checked before any code is generated or any row is read, so an oversized token never
            // reaches the database.
            throw new DataValidateException("车队长令牌超出最大允许长度：50");
        }

        // 扩展
        Optional<SvrDeptAppend_processImpl> pluginsOne = PluginsFactory.getPluginsOne(this,
                SvrDeptAppend_processImpl.class);

        // The code is generated before the existence checks below, so the service call or the
        // max-code query runs even when the method then returns an existing code.
        String code = "";           // 部门编号
        String name = headIn.Name_.trim();        // 部门名称
        if (Utils.isEmpty(headIn.PCode_)) {
            code = getDeptCodeByName(handle, name);
        } else {
            code = getNewDeptCode(handle, headIn.PCode_);
        }
        // Effectively-final copy so the insert and update lambdas below can capture it.
        String deptCode = code;

        var dataOut = new DataSet();
        // Name alone is enough to match; when a code is also passed, both must match. For example,
        // Name_ "Fleet A" with Code_ "1001" matches only that pair.
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, where -> {
            where.eq("Name_", name);
            // 传入部门代码时，同时按部门代码匹配
            if (!Utils.isEmpty(headIn.Code_)) {
                where.eq("Code_", headIn.Code_);
            }
        });
        // An existing department short-circuits the call: its own code is returned, and neither
        // table, the captain nor the plugin is touched.
        if (dept.isPresent()) {
            dataOut.append().setValue("Code_", dept.get().getCode_());
            return dataOut.setOk();
        }

        // Looked up by the freshly generated code; if a fleet record already holds it, that
        // record's code is returned without inserting anything.
        EntityOne<FplDeptEntity> fplDept = EntityOne.open(handle, FplDeptEntity.class, deptCode);
        if (fplDept.isPresent()) {
            dataOut.append().setValue("Code_", fplDept.get().getDeptCode_());
            return dataOut.setOk();
        }

        try (Transaction tx = new Transaction(handle)) {
            // Both lookups above came back empty, so each `orElseInsert` here inserts a new row
            // rather than reusing one.
            dept.orElseInsert(entity -> {
                entity.setCode_(deptCode);
                entity.setName_(name);
                entity.setDepute_(headIn.Depute_);
                entity.setRemark_(headIn.Remark_);
                if (headIn.getEfficiencyCoefficient_().isPresent())
                    entity.setEfficiencyCoefficient_(headIn.getEfficiencyCoefficient_().get());
                if (headIn.getAssignee_().isPresent())
                    entity.setAssignee_(headIn.getAssignee_().get());
            });

            fplDept.orElseInsert(entity -> {
                entity.setDeptCode_(deptCode);
                entity.setFleet_(headIn.fleet_);
                // `fleet_` is unboxed here, so it must be non-null; the operating type is stored
                // only for fleets and only when one is given.
                if (headIn.fleet_ && headIn.affiliated_type_ != null) {
                    entity.setAffiliatedType_(headIn.affiliated_type_);
                }

                // 车队长账号和令牌
                if (!Utils.isEmpty(headIn.captain_user_code_)) {
                    entity.setCaptain_user_code_(headIn.captain_user_code_);
                }
                if (!Utils.isEmpty(headIn.getCaptain_token_())) {
                    entity.setCaptain_token_(headIn.getCaptain_token_());
                }
            });

            // Returns the generated code, the same value written to both new rows.
            dataOut.append().setValue("Code_", code);
            // Both inserts commit together; the captain binding and plugin below run outside this
            // transaction.
            tx.commit();
        }

        // 绑定车队长账号和所属车队
        if (!Utils.isEmpty(headIn.captain_user_code_)) {
            EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                    headIn.captain_user_code_);
            // Binds the captain only when they have no fleet yet, so a captain already assigned
            // elsewhere keeps that fleet.
            if (captainOne.isPresent() && captainOne.get().getFleet_num_code_().orElse("").isEmpty()) {
                captainOne.update(item -> item.setFleet_num_code_(deptCode));
            }
        }

        // 进行扩展功能
        if (pluginsOne.isPresent()) {
            pluginsOne.get().process_sync(handle, headIn);
        }

        return dataOut.setOk();
    }

    private String getDeptCodeByName(IHandle handle, String deptName) throws ServiceExecuteException {
        // Appends an object type under the fixed parent "1005" with the given name, with errors
        // ignored. It returns the generated Code_ from the header and throws if no header comes
        // back.
        return PdmServices.TAppObjType.Append.callLocal(handle, DataRow.of("PCode_", "1005", "Name_",
                deptName, "Remark_", "(由部门资料自动建立)", "IgnoreError", true)).getHeadOutElseThrow()
                .getString("Code_");
    }

    /**
     * Finds the highest existing code that starts with the parent and is exactly four characters
     * longer, then adds one to its numeric suffix.
     */
    private String getNewDeptCode(IHandle handle, String pCode) throws WorkingException, DataValidateException {
        // Fallback when no existing suffix parses, so the first child of parent "10" becomes
        // "101001".
        int maxCode = 1000;
        String maxDeptCode = "";
        int aLen = pCode.length();
        // 转义引号与反斜杠，防止拼接 SQL 注入
        String safePCode = pCode.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select Max(Code_) as MaxCode_ from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%' and len(Code_)=%d", handle.getCorpNo(),
                safePCode, aLen + 4);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            maxDeptCode = cdsTmp.getString("MaxCode_");
            // Parses the suffix of the current maximum, falling back to 1000. For example, a
            // maximum of "101003" gives 1003, and the next code is "101004".
            maxCode = Utils.strToIntDef(Utils.copy(maxDeptCode, maxDeptCode.length() - 3, 4), 1000);
        }
        // Stops at 9998 because 9999 is the last four-digit suffix; one more would make the code a
        // character longer.
        if (maxCode > 9998) {
            throw new DataValidateException("部门编码太多，生成失败！");
        }
        String deptCode = pCode + Utils.intToStr(maxCode + 1);
        // Twenty-eight matches the declared length of the department code columns.
        if (deptCode.length() > 28) {
            throw new DataValidateException("部门编码长度超过28位，生成失败！");
        }
        return deptCode;
    }
}
