/*
 * Serves department records (dept) and their fleet extension rows (fpl_dept) for the current
 * corporation. It lists, looks up, creates and edits them, and navigates a code hierarchy in which
 * a child code is its parent code plus four characters and top-level codes are eight characters
 * long. Creation and editing write the dept row and the fpl_dept row under the same code inside
 * one transaction, so a failure in either leaves neither committed. Several search methods merge
 * local query rows with rows returned by remote AdminServices calls. Helpers generate child codes
 * and escape text placed into hand-built SQL.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Operators;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.FplDeptEntity;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-02-27")
public class SvrDept extends CustomService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrDept.class);
    }

    @Description("查询部门列表")
    public boolean download() throws ServiceExecuteException {
        // The transaction wraps the whole listing because rows with an empty name are repaired and
        // their code replaced in other tables while the result is read.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            BuildQuery f = new BuildQuery(this);
            // Every filter below is combined with this corporation filter, so only the caller's
            // corporation is ever listed.
            f.byField("d.CorpNo_", this.getCorpNo());
            // 搜索条件
            if (headIn.hasValue("SearchText_")) {
                f.byLink(new String[]{"d.Code_", "d.Name_", "d.Remark_"}, headIn.getString("SearchText_"));
            }
            if (headIn.hasValue("Code_")) {
                f.byField("d.Code_", headIn.getString("Code_"));
            }
            if (headIn.hasValue("Disable_")) {
                f.byField("d.Disable_", headIn.getBoolean("Disable_"));
            }
            if (headIn.hasValue("affiliated_type_")) {
                f.byField("fd.affiliated_type_", headIn.getInt("affiliated_type_"));
            }
            // 根据部门层次查询
            if (headIn.hasValue("DeptLevel_") && !headIn.hasValue("SearchText_")) {
                int deptLevel = headIn.getInt("DeptLevel_");
                // Level 8 also takes rows flagged Depute_ whatever their code length; any other
                // level must match the code length exactly.
                if (deptLevel == 8) {
                    f.byParam(String.format("length(d.Code_)=%s or d.Depute_=1", deptLevel));
                } else {
                    f.byField("length(d.Code_)", deptLevel);
                }
            }
            // 查询下级部门
            if (headIn.hasValue("PCode")) {
                // This keeps only direct children: a code with the prefix PCode and exactly four
                // more characters. For example, PCode "10010001" matches codes of length 12 that
                // start with it. The prefix is escaped the same way quoteText does it.
                f.byParam(String.format("d.Code_ like '%s%%' and length(d.Code_)>%s and length(d.Code_)=%s", headIn.getString("PCode").replace("\\", "\\\\").replace("'", "''"), headIn.getString("PCode").length(), headIn.getString("PCode").length() + 4));
            }
            // 是否启用了部门权限
            if (PdmTools.enableUserAccredit(this)) {
                // With department permissions on, a row is kept only if some UserAccredit entry
                // for this user has an ObjCode_ that is a prefix of the department code, so
                // granting a parent also grants all its descendants.
                f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(d.Code_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
            }
            if (headIn.hasValue("fleet_")) {
                f.byField("fd.fleet_", headIn.getBoolean("fleet_"));
            }
            // The inner join drops any dept row that has no fpl_dept row under the same code.
            f.add("select d.*, fd.fleet_,fd.contacts_,fd.affiliated_type_,fd.phone_num_,");
            f.add("captain_user_code_,captain_token_ from %s d", "dept");
            f.add("inner join %s fd on d.CorpNo_ = fd.corp_no_ and d.Code_ = fd.dept_code_", "fpl_dept");
            f.setOrderText("order by d.Disable_,d.Code_,d.Name_");
            MysqlQuery cdsTmp = f.open();
            // 加载内存
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                // A row with an empty Name_ is rewritten. Its old code becomes the name, a code is
                // derived from that name, and replaceDeptCode moves references in the three detail
                // tables from the old code to the new one. This repair runs for every fetched row,
                // before the ShowSelf filter.
                if ("".equals(cdsTmp.getString("Name_"))) {
                    String strName = cdsTmp.getString("Code_");
                    String strCode = AdminTools.getDeptCodeByName(this, strName);
                    cdsTmp.edit();
                    cdsTmp.setValue("Name_", strName);
                    cdsTmp.setValue("Code_", strCode);
                    cdsTmp.post();
                    this.replaceDeptCode(strName, strCode);
                }
                // 是否默认要显示当前自己所在的部门
                if (headIn.hasValue("ShowSelf") && cdsTmp.getString("Remark_").indexOf(this.getUserCode()) == -1) {
                    continue;
                }
                this.dataOut().append();
                this.dataOut().current().copyValues(cdsTmp.current());
                // 车长信息
                if (!Utils.isEmpty(cdsTmp.getString("captain_user_code_"))) {
                    EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(this, CarCaptainInfoEntity.class, (SqlWhere where) -> {
                        where.eq("captain_user_code_", cdsTmp.getString("captain_user_code_"));
                    });
                    if (captainOne.isPresent()) {
                        this.dataOut().setValue("payee_no_", captainOne.get().getCaptain_user_code_()).setValue("payee_no__name", captainOne.get().getCaptain_name_());
                    }
                }
                String appUser = cdsTmp.getString("AppUser_");
                this.dataOut().setValue("AppName", UserList.getName(appUser));
                String updateUser = cdsTmp.getString("UpdateUser_");
                this.dataOut().setValue("UpdateName", UserList.getName(updateUser));
                // 父部门名称
                if (cdsTmp.getString("Code_").length() > 8) {
                    String deptCode = cdsTmp.getString("Code_").substring(0, 8);
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    this.dataOut().setValue("ParentName", deptName);
                }
            }
            tx.commit();
            return true;
        }
    }

    @Description("根据车队编号或者车队名称,查询车队信息")
    public DataSet downloadDeptInfo(IHandle handle, DataRow headIn) throws DataValidateException {
        // At least one of Name_ or Code_ is required. When both are given they must both match.
        if (!headIn.hasValue("Name_") && !headIn.hasValue("Code_")) {
            throw new DataValidateException("车队名称或车队编号不允许为空");
        }
        return EntityMany.open(handle, DeptEntity.class, where -> {
            if (headIn.hasValue("Name_")) {
                where.eq("Name_", headIn.getString("Name_"));
            }
            if (headIn.hasValue("Code_")) {
                where.eq("Code_", headIn.getString("Code_"));
            }
        }).dataSet().setState(1);
    }

    @Description("增加部门")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            String deptName = headIn.getString("Name_"), remark = headIn.getString("Remark_");
            boolean depute = headIn.getBoolean("Depute_");
            // With no parent code, the code comes from AdminTools.getDeptCodeByName. Otherwise the
            // next free child code under the parent is generated.
            String pcode = headIn.getString("PCode_"), code = "";
            if ("".equals(pcode)) {
                code = AdminTools.getDeptCodeByName(this, deptName);
            } else {
                code = this.getNewDeptCode(pcode);
            }
            // The code is copied into a final local so that the insert lambdas below can capture
            // it.
            String deptCode = code;
            // Names must be unique. An existing department with the same name throws before
            // anything is inserted. The fpl_dept insert that follows throws the same way if its
            // code is already taken, and the commit is never reached.
            EntityOne.open(this, DeptEntity.class, (SqlWhere where) -> {
                where.eq("Name_", deptName);
            }).isPresentThrow(() -> new WorkingException("部门名称 %s 已经存在！", deptName)).orElseInsert(entity -> {
                entity.setCorpNo_(this.getCorpNo());
                entity.setCode_(deptCode);
                entity.setName_(deptName);
                entity.setAmount_(0.0);
                entity.setDisable_(false);
                entity.setDepute_(depute);
                entity.setRemark_(remark);
            });
            // 添加车队数据
            EntityOne.open(this, FplDeptEntity.class, deptCode).isPresentThrow(() -> new WorkingException("部门名称 %s 已经存在！", deptName)).orElseInsert(entity -> {
                entity.setDeptCode_(deptCode);
                entity.setFleet_(headIn.getBoolean("fleet_"));
                // The affiliation type is stored only for fleet departments and only when the
                // caller supplies it.
                if (headIn.getBoolean("fleet_") && headIn.hasValue("affiliated_type_")) {
                    entity.setAffiliatedType_(headIn.getInt("affiliated_type_"));
                }
            });
            dataOut.head().setValue("code_", code);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    @Description("修改部门基本资料")
    @DataValidates({@DataValidate(value = "Code_", name = "部门代码"), @DataValidate(value = "Name_", name = "部门名称")})
    @Operators("update")
    public boolean modify() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String deptCode = headIn.getString("Code_");
            boolean depute = headIn.getBoolean("Depute_");
            // A missing department throws before any field is changed. Amount_ and Disable_ change
            // only when supplied, but Remark_ and Depute_ are set from the input on every call.
            EntityOne.open(this, DeptEntity.class, deptCode).isEmptyThrow(() -> new WorkingException(String.format("部门代码  %s 不存在！", deptCode))).update(item -> {
                if (headIn.hasValue("Name_")) {
                    item.setName_(headIn.getString("Name_"));
                    // The cached department name for this code is evicted so that later name
                    // lookups do not return the old name.
                    MemoryBuffer.delete(BufferType.getDeptName, this.getCorpNo(), item.getCode_());
                }
                if (headIn.hasValue("Amount_")) {
                    item.setAmount_(headIn.getDouble("Amount_"));
                }
                if (headIn.hasValue("Disable_")) {
                    item.setDisable_(headIn.getBoolean("Disable_"));
                }
                item.setRemark_(headIn.getString("Remark_"));
                item.setDepute_(depute);
            });
            // 更新车队数据
            EntityOne.open(this, FplDeptEntity.class, deptCode).isEmptyThrow(() -> new WorkingException(String.format("部门代码  %s 不存在！", deptCode))).update(item -> {
                item.setContacts_(headIn.getString("contacts_"));
                item.setPhoneNum_(headIn.getString("phone_num_"));
                item.setFleet_(headIn.getBoolean("fleet_"));
                if (headIn.getBoolean("fleet_") && headIn.hasValue("affiliated_type_")) {
                    item.setAffiliatedType_(headIn.getInt("affiliated_type_"));
                }
            });
            tx.commit();
            return true;
        }
    }

    @Description("部门详细资料")
    @DataValidate(value = "Code_", name = "部门代码")
    public boolean downloadSingle() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        // The dept row is required. The fpl_dept row is optional. Storage is disabled on both so
        // that copying fleet_ into the dept row does not write back.
        DataSet data1 = EntityOne.open(this, DeptEntity.class, code).isEmptyThrow(() -> new WorkingException("部门基本资料不存在")).dataSet().disableStorage();
        DataSet data2 = EntityOne.open(this, FplDeptEntity.class, code).dataSet().disableStorage();
        DataRow current = data1.current();
        // fleet_ is merged in only when an fpl_dept row exists; otherwise the output carries only
        // the dept fields.
        if (!data2.eof()) {
            current.setValue("fleet_", data2.getBoolean("fleet_"));
        }
        this.dataOut().head().copyValues(current);
        return true;
    }

    /**
     * Generates the next child code under pCode by taking the largest existing child code of
     * length pCode+4 and adding one to its four-character suffix. For example, with the largest
     * child "100100011003", the result is "100100011004".
     */
    public String getNewDeptCode(String pCode) throws WorkingException {
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Max(Code_) as MaxCode_ from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%' and length(Code_)=%d", quoteText(this.getCorpNo()), quoteText(pCode), aLen + 4);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            // The suffix is read from the end of the maximum code. When it cannot be parsed as an
            // integer, 1000 is used, so the first child gets suffix 1001.
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        // A suffix of 9999 is the last one allowed; past that, no code can be generated.
        if (maxCode > 9998) {
            throw new WorkingException("部门编码太多，生成失败！");
        }
        // 生成新的部门编号
        String deptCode = pCode + Utils.intToStr(maxCode + 1);
        // A code can be at most 28 characters, which caps the depth of the hierarchy.
        if (deptCode.length() > 28) {
            throw new WorkingException("部门编码长度超过28位，生成失败！");
        }
        return deptCode;
    }

    /**
     * Returns the code of the department with this name and creates the department first if it
     * does not exist. After a create, the code read back is the one just assigned.
     */
    public static String getDeptCode(CustomService owner, String deptName) throws ServiceExecuteException, WorkingException {
        // An empty name is rejected.
        if ("".equals(deptName)) {
            throw new WorkingException("部门名称不允许为空！");
        }
        MysqlQuery cdsTmp = new MysqlQuery(owner);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Name_='%s'", "dept", quoteText(owner.getCorpNo()), quoteText(deptName));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", owner.getCorpNo());
            cdsTmp.setValue("Code_", AdminTools.getDeptCodeByName(owner, deptName));
            cdsTmp.setValue("Name_", deptName);
            cdsTmp.setValue("Amount_", 0.0);
            cdsTmp.setValue("Disable_", false);
            cdsTmp.setValue("UpdateUser_", owner.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppUser_", owner.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }
        return cdsTmp.getString("Code_");
    }

    public IStatus searchDept(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");

        // 取本地数据
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "dept");
        // Local rows are the direct children of DeptCode_ (the prefix plus four characters). They
        // are tagged type=true, while rows from the remote service below are tagged type=false.
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%'", quoteText(this.getCorpNo()), quoteText(deptCode));
        cdsTmp.add("and length(Code_)=%d", deptCode.length() + 4);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            dataOut.append().copyRecord(cdsTmp.current(), "Name_", "Code_");
            dataOut.setValue("type", true);
        }

        // 取远程数据
        headIn.setValue("CorpNo_", this.getCorpNo());
        ServiceSign svr = AdminServices.ApiUserInfo.searchDept.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            // A remote failure is passed on as a WorkingException with the remote message.
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current());
            dataOut.setValue("type", false);
        }
        return this.success();
    }

    public IStatus searchStaff(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");
        // An empty department code falls back to the fixed code "1005" before the remote staff
        // search.
        if ("".equals(deptCode)) {
            deptCode = "1005";
        }
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("DeptCode_", deptCode);
        ServiceSign svr = AdminServices.ApiUserInfo.searchStaff.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet cdsTmp = svr.dataOut();
        while (cdsTmp.fetch()) {
            String dept = cdsTmp.getString("DeptCode_");
            // 遍历出部门的上级部门
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            StringBuffer deptNavigation = new StringBuffer("总公司");
            // Builds a breadcrumb from the fixed root label through each ancestor level, eight
            // characters first and then four more each step. For example, dept "100100011002"
            // gives root>name("10010001")>name("100100011002").
            for (int codeLength = 8; codeLength <= dept.length(); ) {
                deptNavigation.append(">");
                String deptCode2 = dept.substring(0, codeLength);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode2);
                deptNavigation.append(deptName);
                codeLength += 4;
            }
            // The breadcrumb replaces DeptName_ in the remote row before that row is copied to the
            // output.
            cdsTmp.setValue("DeptName_", deptNavigation);
            dataOut.append().copyRecord(cdsTmp.current());
        }
        return this.success();
    }

    public IStatus searchSubordinate(DataSet dataIn, DataSet dataOut) throws DataValidateException, WorkingException, ServiceExecuteException, UserNotFindException {
        DataRow headIn = dataIn.head();
        // The department comes from the current user's cached record. A user missing from the
        // cache throws UserNotFindException.
        String deptCode = UserList.build().get(getUserCode())
                .orElseThrow(() -> new UserNotFindException(getUserCode()))
                .getDeptCode_();
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("CorpNo_", this.getCorpNo());
        ServiceSign svr = AdminServices.ApiUserInfo.searchAllDept.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet cdsUser = svr.dataOut();
        dataOut.appendDataSet(cdsUser);
        return this.success();
    }

    // 获取部门和人事信息
    public IStatus getDeptAndHRList(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        // Returns each enabled department that has at least one employee with WorkStatus_=1,
        // listed once through DISTINCT.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct p.DeptCode_,d.Name_ from %s p", "p_hr");
        ds.add("inner join %s d on p.CorpNo_=d.CorpNo_ and p.DeptCode_=d.Code_", "dept");
        ds.add("where p.CorpNo_='%s' and p.WorkStatus_=1 and d.Disable_=0", this.getCorpNo());
        ds.open();
        dataOut.appendDataSet(ds);
        return this.success();
    }

    /**
     * Escapes text for use inside single-quoted SQL literals: backslashes and single quotes are
     * doubled, and null becomes an empty string.
     */
    private static String quoteText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    // 替换部门编码
    private void replaceDeptCode(String oldDeptCode, String newDeptCode) {
        String newCode = quoteText(newDeptCode), oldCode = quoteText(oldDeptCode), corpNo = quoteText(this.getCorpNo());
        BatchScript bs = new BatchScript(this);
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "TranD2H", newCode, corpNo, oldCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "APDeptH", newCode, corpNo, oldCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "TranC2H", newCode, corpNo, oldCode);
        bs.exec();
    }

    @Description("通过名称查询部门是否存在")
    @DataValidate(value = "Name_", name = "部门名称")
    public DataSet searchName(IHandle handle, DataRow headIn) {
        // Returns the matching department row, or an empty set when the name is unused. Storage is
        // disabled, so the result is read-only.
        return EntityOne.open(this, DeptEntity.class, where -> {
            where.eq("Name_", headIn.getString("Name_"));
        }).dataSet().disableStorage().setState(1);
    }

    /**
     * Import variant of append. It trims the name, remark and parent code, takes the corporation
     * from the passed handle, and returns the new code in a data row rather than in the head.
     */
    @Description("增加部门,导入专用")
    @DataValidate(value = "Name_", name = "部门名称")
    public DataSet appendDept(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            String deptName = headIn.getString("Name_").trim(), remark = headIn.getString("Remark_").trim();
            boolean depute = headIn.getBoolean("Depute_");
            String pcode = headIn.getString("PCode_").trim(), code = "";
            if ("".equals(pcode)) {
                code = AdminTools.getDeptCodeByName(this, deptName);
            } else {
                code = this.getNewDeptCode(pcode);
            }
            String deptCode = code;
            // As in append, a name already in use throws before either insert and no commit
            // happens.
            EntityOne.open(this, DeptEntity.class, (SqlWhere where) -> {
                where.eq("Name_", deptName);
            }).isPresentThrow(() -> new WorkingException(String.format("部门名称已经存在！", deptName))).orElseInsert(entity -> {
                entity.setCorpNo_(handle.getCorpNo());
                entity.setCode_(deptCode);
                entity.setName_(deptName);
                entity.setAmount_(0.0);
                entity.setDisable_(false);
                entity.setDepute_(depute);
                entity.setRemark_(remark);
            });
            // 添加车队数据
            EntityOne.open(handle, FplDeptEntity.class, deptCode).isPresentThrow(() -> new WorkingException(String.format("部门名称已经存在！", deptName))).orElseInsert(entity -> {
                entity.setDeptCode_(deptCode);
                entity.setFleet_(headIn.getBoolean("fleet_"));
                // The affiliation type is stored only for fleet departments that supply one.
                if (headIn.getBoolean("fleet_") && headIn.hasValue("affiliated_type_")) {
                    entity.setAffiliatedType_(headIn.getInt("affiliated_type_"));
                }
            });
            dataOut.append();
            dataOut.setValue("code_", code);
            tx.commit();
        }
        return dataOut.setState(1);
    }

}
