/*
 * Serves fleet-captain data through one service bean. Searches read p_car_captain_info and join it
 * with owner relations and with driver or car bindings. Writes validate input, run a bank
 * three-element check outside development servers, and persist through the FplServices base
 * services inside a Transaction. Group reports compare the captains of the current account set
 * with those of its sub account sets. syncPayeeCaptain copies captains whose register_status_ is
 * 已认证 into supplier and customer records, and two plugin interfaces are called after certificates,
 * uploaded files or regenerated captain codes are saved.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.DriverServices;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.PyIme;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.core.other.passport.RolePassport.RoleEnum;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.message.sender.AbstractMessageSender;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.npl.ApiServices;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.RelationOperateEnum;
import site.obvoro.npl.entity.CaptainBaseHeadInEntity;
import site.obvoro.npl.entity.CaptainCarBindingEntity;
import site.obvoro.npl.entity.CaptainDriverBindingEntity;
import site.obvoro.npl.entity.CaptainOwnerRelationEntity;
import site.obvoro.npl.entity.CaptainOwnerRelationEntity.Status;
import site.obvoro.npl.entity.CaptainRelationLogEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.OwnerInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.utils.BankThreeElements;
import site.obvoro.npl.utils.ResourceAuthUtils;

/**
 * Prototype scope gives a fresh instance per lookup. The only field is the static logger, so the
 * methods share state only through the handle, the database and the services they call.
 */
@Component
@Scope("prototype")
public class SvrCarCaptain implements IService {
    /**
     * Used only to record failed notification sends in appendApply, updateRelationStatus and
     * updateApplySatus; those failures are logged rather than rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrCarCaptain.class);

    /**
     * Passes this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCarCaptain.class);
    }

    /**
     * Returns the current corp's captains, shaped by the caller's role. An owner sees only
     * captains related to them, plus the relation status_ and create_time_. A captain sees only
     * their own row. Any other role sees every captain with driver and owner binding counts.
     * Optional filters narrow by name, phone, status, register status, type and a name-or-phone
     * search text.
     */
    @Description("查询车队长列表")
    public DataSet search(IHandle handle, DataRow headIn) {
        // The role is read once and drives the join, the where clauses and which count columns are
        // added below.
        RoleEnum role = RolePassport.getRole(handle);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ci.*");
        // Only owners need the relation table. The inner join drops captains that have no relation
        // row, and the two extra columns come from that row.
        if (role == RoleEnum.货主) {
            query.add(",r.status_,r.create_time_ from %s ci", "p_car_captain_info");
            query.add("inner join %s r on r.corp_no_=ci.corp_no_ and r.captain_user_code_=ci.captain_user_code_", "p_captain_owner_relation");
        } else {
            query.add(" from %s ci", "p_car_captain_info");
        }
        // The corp filter is applied for every role, so rows from other account sets never appear.
        SqlWhere where = query.addWhere();
        where.eq("ci.corp_no_", handle.getCorpNo());
        // Restricting r.owner_user_code_ to the caller keeps an owner from seeing relations that
        // belong to other owners in the same corp.
        if (role == RoleEnum.货主) {
            where.eq("r.owner_user_code_", handle.getUserCode());
        }
        // A captain sees only their own record; an empty result means the caller has no captain
        // row in this corp.
        if (role == RoleEnum.车队长) {
            where.eq("ci.captain_user_code_", handle.getUserCode());
        }
        // The relation status filter is honoured only for owners, because only their query has the
        // r alias joined in.
        if (role == RoleEnum.货主 && headIn.hasValue("status_")) {
            where.eq("r.status_", headIn.getInt("status_"));
        }
        // Name and phone filters are trimmed before matching, while SearchText_ below is passed as
        // received.
        if (headIn.hasValue("captain_name_")) {
            where.like("ci.captain_name_", headIn.getString("captain_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("captain_phone_")) {
            where.like("ci.captain_phone_", headIn.getString("captain_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        // captain_status_, register_status_ and captain_type_ are read as integers and compared
        // with equality.
        if (headIn.hasValue("captain_status_")) {
            where.eq("ci.captain_status_", headIn.getInt("captain_status_"));
        }
        if (headIn.hasValue("register_status_")) {
            where.eq("ci.register_status_", headIn.getInt("register_status_"));
        }
        if (headIn.hasValue("captain_type_")) {
            where.eq("ci.captain_type_", headIn.getInt("captain_type_"));
        }
        // 快捷查询条件
        if (headIn.hasValue("SearchText_")) {
            // The search text matches either the name or the phone column and is used untrimmed.
            String searchText = headIn.getString("SearchText_");
            where.AND().like("ci.captain_name_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("ci.captain_phone_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // MaxRecord_ is used only when it is numeric; any other value, including none, falls back
        // to a 100 row cap.
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            //默认最多100行
            query.setMaximum(100);
        }
        // Newest captains first, ordered by the captain info creation time.
        query.add("order by ci.create_time_ desc");
        // Opened read-only with storage disabled before the count columns are added.
        // ResourceAuthUtils then processes the result for captains the caller is not authorised to
        // see, before any counts are filled.
        query.openReadonly().disableStorage();
        // 隐藏未授权的车队长
        ResourceAuthUtils.hookUnauthorizedCaptain(handle, query, "captain_user_code_");
        // Captains skip the driver count because they see only themselves; owners and other roles
        // get a number column with how many drivers are bound to each captain.
        if (RoleEnum.车队长 != role) {
            MysqlQuery driverQuery = new MysqlQuery(handle);
            // 统计每个车队长已绑定的司机数量
            driverQuery.add("select captain_user_code_,count(1) as number from %s pdb", "p_captain_driver_binding");
            // The inner join with p_driver_info counts a binding only when the bound driver also
            // has a driver info row in the same corp.
            driverQuery.add("inner join %s pdi on pdb.corp_no_ = pdi.corp_no_ and pdb.driver_user_code_ = pdi.driver_user_code_ ", "p_driver_info");
            // Only bindings in BindingStatus.已绑定 are counted. Grouping by captain gives one row
            // per captain, e.g. three bound drivers yield number 3.
            driverQuery.addWhere().eq("pdb.corp_no_", handle.getCorpNo()).eq("pdb.binding_status_", BindingStatus.已绑定).build();
            driverQuery.add("group by pdb.captain_user_code_");
            driverQuery.openReadonly();
            while (query.fetch()) {
                // Every row first gets 0, so captains with no bound drivers show 0 rather than an
                // empty value; a located count row then overwrites it.
                query.setValue("number", 0);
                if (driverQuery.locate("captain_user_code_", query.getString("captain_user_code_"))) {
                    query.setValue("number", driverQuery.getString("number"));
                }
            }

        }
        // 业务员查看绑定量
        if (RoleEnum.货主 != role && RoleEnum.车队长 != role) {
            // Only roles other than owner and captain reach this block. It adds bind_number_, the
            // count of owner relations in 已绑定 status per captain.
            MysqlQuery driverQuery = new MysqlQuery(handle);
            driverQuery.add("select captain_user_code_,count(1) as bind_number_ from %s", "p_captain_owner_relation");
            driverQuery.addWhere().eq("corp_no_", handle.getCorpNo()).eq("status_", CaptainOwnerRelationEntity.Status.已绑定).build();
            driverQuery.add("group by captain_user_code_");
            driverQuery.openReadonly();
            // 拿用户编号为key,绑定量为value 的map
            Map<String, String> map = driverQuery.toMap("captain_user_code_", "bind_number_");
            // first() rewinds the cursor that the driver count loop left at the end, so this loop
            // walks every row again.
            query.first();
            while (query.fetch()) {
                // Captains missing from the map get the string "0", so bind_number_ is never
                // empty.
                query.setValue("bind_number_", map.getOrDefault(query.getString("captain_user_code_"), "0"));
            }

        }
        return query.setState(1);
    }

    /**
     * Lets a driver find captains in every corp by exact name and phone. A row is kept only if the
     * driver has a driver record in that corp, the corp is enabled, and the corp is not a sub
     * account set of a group whose EnableBusiCenterMode is "on". Each kept row gets
     * binding_status_, driver_no_ and corp_name_.
     */
    @Description("用于司机之家根据车队长姓名手机号精准查询全平台车队长，仅限于司机使用")
    @DataValidates({@DataValidate(value = "captain_phone_", name = "车队长手机号", message = "%s 不能为空"),
            @DataValidate(value = "captain_name_", name = "车队长姓名", message = "%s 不能为空")})
    public DataSet getAllPlatformCaptain(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException, DataQueryException {
        // The phone must be numeric and at least 11 characters. A non-digit string fails the first
        // check, and a seven-digit number fails the length check.
        String mobile = headIn.getString("captain_phone_");
        if (!Utils.isNumeric(mobile)) {
            throw new DataValidateException("请输入正确的手机号码");
        }
        if (mobile.length() < 11) {
            throw new DataValidateException("请输入11位数的手机号");
        }
        // driver_user_code_ in the request overrides the session user, so another caller can query
        // on a driver's behalf.
        String driverUserCode = headIn.hasValue("driver_user_code_") ? headIn.getString("driver_user_code_") : handle.getUserCode();
        MysqlQuery query = new MysqlQuery(handle);
        // No corp condition is added, so the search spans captain records of every corp. The name
        // must match exactly, and the phone is trimmed first.
        query.add("select * from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        where.eq("captain_name_", headIn.getString("captain_name_")).eq("captain_phone_", headIn.getString("captain_phone_").trim());
        // captain_type_ filters only when it is non-empty; only captains in CaptainStatus.生效 are
        // returned.
        if (!Utils.isEmpty(headIn.getString("captain_type_"))) {
            where.eq("captain_type_", headIn.getString("captain_type_").trim());
        }
        where.eq("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
        where.build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        // With no matching captain, the empty result is returned at once, skipping the binding and
        // corp lookups.
        if (query.eof()) {
            return query.setOk();
        }

        // All active bindings of this driver, in any corp, are loaded once and matched in memory
        // by corp and captain code.
        DataSet bindSet = EntityQuery.findDataSet(handle, CaptainDriverBindingEntity.class,
                w -> w.eq("driver_user_code_", driverUserCode).eq("binding_status_", BindingStatus.已绑定.ordinal()));

        query.first();
        while (query.fetch()) {
            // A captain counts as bound only when the driver's binding is in the same corp as that
            // captain row; otherwise binding_status_ is set to 未绑定.
            if (bindSet.locate("corp_no_;captain_user_code_", query.getString("corp_no_"), query.getValue(("captain_user_code_")))) {
                query.setValue("binding_status_", BindingStatus.已绑定.ordinal());
            } else {
                query.setValue("binding_status_", BindingStatus.未绑定.ordinal());
            }
        }

        // The driver's records in every corp; a captain row survives only if the driver has a
        // record in the captain's corp.
        MysqlQuery driverQuery = new MysqlQuery(handle);
        driverQuery.add("select driver_no_,corp_no_ from %s", "p_driver_info");
        SqlWhere driverWhere = driverQuery.addWhere();
        driverWhere.eq("driver_user_code_", driverUserCode);
        driverWhere.build();
        driverQuery.openReadonly();

        // The first bean maps a corp to its group corp, and the second is read for that group;
        // both are queried per row below.
        MyGroupCorpNo bean = Application.getBean(MyGroupCorpNo.class);
        EnableBusiCenterMode bean2 = Application.getBean(EnableBusiCenterMode.class);

        // This pass removes rows in a fixed order of checks: group mode first, then driver
        // presence, then corp status.
        query.first();
        while (query.fetch()) {

            // 查询当前账套所属集团是否已开启业务中台
            String corpNo = query.getString("corp_no_");
            // An empty group value, or a group equal to the corp itself, means the corp is not a
            // sub account set, so the mode check is skipped.
            String groupCorpNo = bean.getOtherValue(handle, corpNo);
            if (!Utils.isEmpty(groupCorpNo) && !groupCorpNo.equals(corpNo)) {
                // 多帐套的子帐套
                if ("on".equals(bean2.getOtherValue(handle, groupCorpNo))) {
                    // 如查属于中台帐套，则不允许查到多帐套的子帐套的车队长
                    query.delete();
                    // continue skips the driver and corp checks for a row that has already been
                    // removed.
                    continue;
                }
            }

            //司机未在该车队长账套下,则移除
            if (driverQuery.locate("corp_no_", corpNo)) {
                // The driver's own driver_no_ in that corp is copied onto the captain row.
                query.setValue("driver_no_", driverQuery.getString("driver_no_"));

                // 当前车队长所属店铺
                Optional<OurInfoEntity> optional = OurInfoList.get(corpNo);

                // Only corps found in OurInfoList whose status_ equals CorpStatus.已启用 keep the
                // row, with their short name as corp_name_; missing or disabled corps drop the
                // row.
                if (optional.isPresent() && (optional.get().getStatus_().intValue() == OurInfoEntity.CorpStatus.已启用.ordinal())) {
                    query.setValue("corp_name_", optional.get().getShortName_());
                } else {
                    //账套未启用则移除
                    query.delete();
                }
            } else {
                query.delete();
            }
        }
        return query.setOk();
    }

    /**
     * Lists drivers bound in BindingStatus.已绑定 to the captain in captain_user_code_ within the
     * current corp. Results can be filtered by name and are capped by MaxRecord_, or 100 rows.
     */
    @Description("获取当前货主绑定司机列表信息")
    public DataSet searchDriverBind(IHandle handle, DataRow headIn) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(handle);
        // 查询车队长已绑定的司机
        query.add("select d.* from %s d", "p_driver_info");
        // The binding table supplies only the captain link; only driver columns are selected.
        query.add("inner join %s cb on d.corp_no_=cb.corp_no_ and d.driver_user_code_=cb.driver_user_code_ ", "p_captain_driver_binding");
        SqlWhere where = query.addWhere();
        where.eq("d.corp_no_", handle.getCorpNo());
        where.eq("cb.captain_user_code_", headIn.getString("captain_user_code_"));
        where.eq("cb.binding_status_", BindingStatus.已绑定);
        if (headIn.hasValue("name_")) {
            where.like("d.name_", headIn.getString("name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("binding_status_")) {
            where.eq("binding_status_", headIn.getString("binding_status_"));
        }
        where.build();
        // As in search, MaxRecord_ applies only when numeric, otherwise 100 rows.
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            //默认最多100行
            query.setMaximum(100);
        }
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Loads one captain through SvrCarCaptainBase.search and adds supplier details and the fleet
     * name. An empty result means the captain is missing or not visible to the caller, and raises
     * a DataValidateException.
     */
    @Description("根据编号查询车队长信息")
    @DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException, ServiceExecuteException, DataValidateException {
        String captainUser = headIn.getString("captain_user_code_");
        // The base search receives only the captain code as its filter.
        DataSet dataOut = FplServices.SvrCarCaptainBase.search.callLocal(handle, DataRow.of("captain_user_code_", captainUser))
                .getDataOutElseThrow().disableStorage();
        if (dataOut.eof()) {
            throw new DataValidateException(String.format("账号：%s 车队长信息不存在或您没权限查看", captainUser));
        }

        // Supplier and fleet columns are written to the current row of dataOut, the first captain
        // returned.
        DataRow current = dataOut.current();
        // 补充供应商信息
        if (current.hasValue("sup_code_")) {
            // A failed supplier lookup aborts the download instead of returning partial data.
            ServiceSign supSvr = ScmServices.TAppSupInfo.Download.callLocal(handle,
                    DataRow.of("Code_", current.getString("sup_code_")));
            if (supSvr.isFail()) {
                throw new DataQueryException("查询供应商资料失败 %s", supSvr.message());
            }
            // ShortName_, Name_, Contact_, Mobile_, Address_ and SupType_ are copied from the
            // supplier set's current row.
            DataSet supSet = supSvr.dataOut();
            dataOut.setValue("ShortName_", supSet.getString("ShortName_"))
                    .setValue("Name_", supSet.getString("Name_"))
                    .setValue("Contact_", supSet.getString("Contact_"))
                    .setValue("Mobile_", supSet.getString("Mobile_"))
                    .setValue("Address_", supSet.getString("Address_"))
                    .setValue("SupType_", supSet.getInt("SupType_"));
        }
        // 补充车队号名称
        if (current.hasValue("fleet_num_code_")) {
            // fleet_num_code_ is used as a DeptEntity key; when no department matches,
            // fleet_num_name_ stays unset.
            EntityOne<DeptEntity> deptOne = EntityOne.open(handle, DeptEntity.class, current.getString("fleet_num_code_"));
            if (deptOne.isPresent()) {
                dataOut.setValue("fleet_num_name_", deptOne.get().getName_());
            }
        }

        return dataOut.setOk();
    }

    /**
     * Overwrites an existing captain's identity, bank and invoice fields from headIn. For a
     * captain already in RegisterStatus.已认证, outside development servers, the sent name, ID card
     * and bank card must first pass BankThreeElements.
     */
    @Description("修改车队长信息")
    @DataValidates({@DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空"),
            @DataValidate(value = "captain_name_", name = "车队长姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "车队长手机号", message = "%s 不能为空"),})
    public DataSet modify(IHandle handle, DataRow headIn) throws Exception {
        // isEmptyThrow raises DataQueryException when no captain matches the code, so get() below
        // has a row.
        EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class, headIn.getString("captain_user_code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到车队长信息"));

        // Unregistered captains and development servers skip the check, so only data of
        // authenticated captains is re-verified.
        if (captainOne.get().getRegister_status_() == CarCaptainInfoEntity.RegisterStatus.已认证 && !ServerConfig.isServerDevelop()) {
            //已认证进行三元素校验
            String bankCard = headIn.getString("bank_card_").trim();
            String cardHolder = headIn.getString("captain_name_").trim();
            String idcard = headIn.getString("identity_card_").trim();
            // A rejection thrown inside the try is caught by the catch below and rethrown with a
            // prefix: the message becomes "三元素校验失败,原因:" followed by the rejection text.
            try {
                boolean pass = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (!pass) {
                    throw new DataValidateException("姓名、身份证、银行卡号三元素校验失败");
                }
            } catch (Exception e) {
                throw new DataValidateException("三元素校验失败,原因:" + e.getMessage());
            }
        }
        //开启企业收款需要指定供应商，否则停止执行
        if (headIn.hasValue("payment_type_") && !headIn.hasValue("sup_code_")) {
            throw new DataValidateException("开启企业收款需要选择供应商");
        }
        // Most setters run unconditionally with whatever headIn holds; payment_type_ and sup_code_
        // change only when sent.
        return captainOne.update(item -> {
            item.setCaptain_name_(headIn.getString("captain_name_"));
            item.setIdentity_card_(headIn.getString("identity_card_"));
            item.setIdentity_address_(headIn.getString("identity_address_"));
            item.setValid_start_(headIn.getDatetime("valid_start_"));
            item.setValid_end_(headIn.getDatetime("valid_end_"));

            item.setBank_card_(headIn.getString("bank_card_"));
            item.setBank_cnaps_(headIn.getString("bank_cnaps_"));
            item.setBank_area1_(headIn.getString("bank_area1_"));
            item.setBank_area2_(headIn.getString("bank_area2_"));
            item.setBank_name_(headIn.getString("bank_name_"));
            item.setBank_gateways_(headIn.getString("bank_gateways_"));
            item.setBank_phone_(headIn.getString("bank_phone_"));

            item.setIs_invoice_apply_(headIn.getBoolean("is_invoice_apply_"));
            if (headIn.hasValue("payment_type_")) {
                item.setPayment_type_(headIn.getEnum("payment_type_", CarCaptainInfoEntity.PaymentType.class));
            }
            if (headIn.hasValue("sup_code_")) {
                item.setSup_code_(headIn.getString("sup_code_"));
            }
        }).dataSet().setOk();
    }

    /**
     * Saves a captain's certificate page. Sent values are merged with stored ones, the bank branch
     * is resolved, and register_status_ is decided from the three-element check. The record is
     * written through SvrCarCaptainBase.modify, the three certificate attachments are replaced,
     * the Transaction commits, and only then is the plugin called.
     */
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    @Description("根据车队长修改车队长证件信息")
    public DataSet saveCaptainCertificate(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException, DataQueryException {
        // The optional plugin is looked up once and passed to uploadFiles, so each attachment and
        // the final save can be mirrored.
        Optional<SvrCarCaptain_saveCaptainCertificateImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, SvrCarCaptain_saveCaptainCertificateImpl.class);
        String captainUserCode = headIn.getString("captain_user_code_");
        // infoEntity holds the stored state before this save; it supplies fallbacks and is later
        // handed to the plugin.
        CarCaptainInfoEntity infoEntity = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("车队长 %s 不存在", captainUserCode)))
                .get();
        // 证件页面不传车队，保留原车队（修改服务总会写入 fleet_num_code_）
        if (!headIn.exists("fleet_num_code_")) {
            // orElse("") writes an empty code when the stored captain has no fleet.
            headIn.setValue("fleet_num_code_", infoEntity.getFleet_num_code_().orElse(""));
        }

        //如果银行卡、省、市修改了重走三元素流程

        String bankCard = infoEntity.getBank_card_();
        // Each value starts from the stored one and is replaced only by a non-empty request value,
        // so the checks see the state the save would produce.
        String province = infoEntity.getBank_area1_();
        String city = infoEntity.getBank_area2_();
        String cardHolder = infoEntity.getCaptain_name_();
        String idcard = infoEntity.getIdentity_card_();
        if (headIn.hasValue("bank_card_")) {
            bankCard = headIn.getString("bank_card_");
        }
        if (headIn.hasValue("bank_area1_")) {
            province = headIn.getString("bank_area1_");
        }
        if (headIn.hasValue("bank_area2_")) {
            city = headIn.getString("bank_area2_");
        }
        if (headIn.hasValue("captain_name_")) {
            cardHolder = headIn.getString("captain_name_").trim();
        }
        if (headIn.hasValue("identity_card_")) {
            idcard = headIn.getString("identity_card_").trim();
        }

        // dataSet starts empty, so the bank fields are left alone when no lookup runs.
        DataSet dataSet = new DataSet();
        // 根据银行卡、省、市查询开户行信息
        if (!ServerConfig.isServerDevelop() && !Utils.isEmpty(bankCard) && !Utils.isEmpty(province) && !Utils.isEmpty(city)) {
            ServiceSign bankSign = ApiServices.SvrQueryBankByCard.execute.callLocal(handle,
                    DataRow.of("bank_card_", bankCard, "area1_", province, "area2_", city));
            if (bankSign.isFail()) {
                // A failed lookup aborts with the service's message, or with a default text when
                // that message is empty.
                throw new DataQueryException(Utils.isEmpty(bankSign.message()) ? "根据银行卡、省、市查询银行卡信息出错!" : bankSign.message());
            }
            dataSet = bankSign.dataOut();
        }
        // register and msg start as unverified and the plain success message.
        boolean register = false;
        String msg = "保存成功";
        boolean isDev = ServerConfig.isServerDevelop();
        // All five values must be present. A captain with no stored city who sends none is saved
        // without a check, leaving register false.
        if (!isDev && !Utils.isEmpty(cardHolder) && !Utils.isEmpty(idcard)
                && !Utils.isEmpty(bankCard) && !Utils.isEmpty(province) && !Utils.isEmpty(city)) {
            // 校验不通过时此处不报错，只修改认证状态
            try {
                // A false result does not stop the save; it only changes msg and leaves register
                // false. An exception from the checker aborts, with holder, ID card and card in
                // the message.
                register = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (!register) {
                    msg = "姓名、身份证、银行卡号三元素校验失败";
                }
            } catch (Exception e) {
                throw new DataValidateException(String.format("三元素校验失败：%s %s %s ", cardHolder, idcard, bankCard));
            }
        }
        //开发环境不校验三要素，直接设为已认证
        if (isDev) {
            // On development servers every save counts as registered.
            register = true;
        }
        //修改已有认证的信息
        if (!register && infoEntity.getRegister_status_() == CarCaptainInfoEntity.RegisterStatus.已认证) {
            throw new DataValidateException("保存失败：姓名、身份证、银行卡号三元素校验失败");
        }
        //  收款方式为企业收款时必须选择供应商
        if (headIn.hasValue("payment_type_")
                && headIn.getEnum("payment_type_", CarCaptainInfoEntity.PaymentType.class) == CarCaptainInfoEntity.PaymentType.企业收款
                && !headIn.hasValue("sup_code_")) {
            throw new DataValidateException("开启企业收款需要选择供应商");
        }
        // When a card is sent but neither province nor city is, the save still succeeds and msg
        // asks for them; if either area is sent, the earlier message stays.
        if (headIn.hasValue("bank_card_") && !headIn.hasValue("bank_area1_") && !headIn.hasValue("bank_area2_")) {
            msg = "保存成功，请填写银行卡所属省市完成车队长认证";
        }
        // The base modify and the attachment changes run in one Transaction; the plugin call
        // happens only after commit.
        try (Transaction tx = new Transaction(handle)) {
            //更新身份认证状态
            if (register) {
                // register_status_ is written on both branches, so a failed check on an
                // unauthenticated captain stores 未认证.
                headIn.setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.已认证);
            } else {
                headIn.setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.未认证);
            }
            //提现方式改为人工转账
            headIn.setValue("payment_method_", CarCaptainInfoEntity.PaymentMethod.人工转账);
            // Saving certificates always sets the captain to CaptainStatus.生效.
            headIn.setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
            //有效期为长期时，终止时间设为起始时间加99年
            if (headIn.hasValue("valid_end_") && "长期".equals(headIn.getString("valid_end_").trim())) {
                // The literal "长期" is replaced by valid_start_ plus 99 years, so valid_start_ must
                // hold a date.
                headIn.setValue("valid_end_", headIn.getDatetime("valid_start_").inc(Datetime.DateType.Year, 99));
            }
            // Lookup results override the sent cnaps and gateway only when they are non-empty.
            if (!dataSet.eof()) {
                if (!Utils.isEmpty(dataSet.getString("cnaps"))) {
                    headIn.setValue("bank_cnaps_", dataSet.getString("cnaps"));
                }
                if (!Utils.isEmpty(dataSet.getString("name"))) {
                    headIn.setValue("bank_gateways_", dataSet.getString("name"));
                }
            }
            // headIn, now carrying the derived status, payment and bank fields, is passed whole to
            // the base modify.
            DataSet captainDataSet = FplServices.SvrCarCaptainBase.modify.callLocal(handle, headIn).getDataOutElseThrow();

            // 上传车队长证件信息
            uploadFiles(handle, headIn, captainUserCode, PAccessorysEntity.ObjType.身份证.ordinal(), pluginsOne);
            // ID front, ID back and bank card are handled in turn; each reads fields suffixed with
            // its ObjType ordinal.
            uploadFiles(handle, headIn, captainUserCode, PAccessorysEntity.ObjType.身份证反面.ordinal(), pluginsOne);
            uploadFiles(handle, headIn, captainUserCode, PAccessorysEntity.ObjType.银行卡.ordinal(), pluginsOne);
            tx.commit();
            // The plugin receives the pre-save entity after the commit, so an exception from it
            // cannot undo the local save.
            if (pluginsOne.isPresent()) {
                pluginsOne.get().saveCaptainCertificate_sync(handle, captainUserCode, infoEntity);
            }
            return captainDataSet.setMessage(msg)
                    .setState(1);
        }
    }

    /**
     * Replaces one certificate attachment of a captain. For objType n it reads uid_n and objCode_n
     * to delete the old enclosure. It reads object_id_n to find the uploaded file in the Mongo
     * ObjectEnclosure collection, appends it as a 车队长 enclosure, notifies the plugin and sets
     * final_ on the Mongo document. Without object_id_n nothing is appended.
     */
    public void uploadFiles(IHandle handle, DataRow headIn, String captainNo, int objType, Optional<SvrCarCaptain_saveCaptainCertificateImpl> pluginsOne) throws DataValidateException, DataQueryException {
        // 上传车队长证件信息
        DataSet dataIn = new DataSet();
        DataRow fileRow = new DataRow();
        Document doc = null;
        MongoCollection<Document> collection = null;
        fileRow.setValue("obj_code_", captainNo);
        fileRow.setValue("type_", PAccessorysEntity.Type.车队长);
        // Field names are built from the ordinal, e.g. objType 2 reads uid_2, object_id_2 and
        // objCode_2.
        String uidField = String.format("uid_%s", objType);
        String objectIdField = String.format("object_id_%s", objType);
        // 先删除
        if (!Utils.isEmpty(headIn.getString(uidField))) {
            String objCodeField = String.format("objCode_%s", objType);
            ServiceSign deleteSvr = FplServices.SvrEnclosure.delete.callLocal(handle,
                    DataRow.of("UID_", headIn.getString(uidField), "obj_code_", headIn.getString(objCodeField)));
            if (deleteSvr.isFail()) {
                throw new DataValidateException(deleteSvr.message());
            }
        }
        // 再更新
        if (!Utils.isEmpty(headIn.getString(objectIdField))) {
            // One row is appended with obj_code_ and type_ from fileRow before the file fields are
            // added.
            dataIn.append().copyRecord(fileRow);
            doc = new Document();
            doc.append("corp_no_", handle.getCorpNo()).append("object_id_", headIn.getString(objectIdField));
            // The Mongo document is matched by corp and object id; its file_stream_ becomes
            // file_key_, together with path, name, suffix, site and scan type.
            collection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());

            // The type is written under both the obj_type_ and objType_ keys.
            dataIn.setValue("obj_type_", objType);
            dataIn.setValue("objType_", objType);
            Document find = collection.find(doc).first();
            dataIn.setValue("file_key_", find.getString("file_stream_"));
            dataIn.setValue("path_", find.getString("path_"));
            dataIn.setValue("name_", find.getString("name_"));
            dataIn.setValue("suffix_", find.getString("suffix_"));
            dataIn.setValue("site_", find.getLong("site_"));
            dataIn.setValue("scan_type_", find.getInteger("scan_type_"));

        }
        // dataIn has a row only when a new object id was sent; otherwise the append, the plugin
        // call and the Mongo update are all skipped.
        if (!dataIn.eof()) {
            ServiceSign svr = FplServices.SvrEnclosureBase.append.callLocal(handle, dataIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.message());
            }
            if (pluginsOne.isPresent()) {
                pluginsOne.get().uploadFiles_sync(handle, captainNo, dataIn);
            }
            // final_ is set only after the enclosure append succeeded; a failed append throws
            // first and leaves the document unchanged.
            if (collection != null && doc != null) {
                collection.updateOne(doc, Updates.set("final_", true));
            }
        }
    }

    /**
     * Authenticates a captain from a full identity and bank form. Outside development servers the
     * three elements must pass. The captain is then set to 生效 and 已认证 with a registration time and
     * mirrored as payee by syncPayeeCaptain, all in one Transaction. Returns true or throws.
     */
    @Description("车队长申请认证")
    @DataValidates({@DataValidate(value = "captain_name_", name = "姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "联系方式", message = "%s 不能为空"),
            @DataValidate(value = "captain_user_code_", name = "车队长账号", message = "%s 不能为空"),
            @DataValidate(value = "identity_card_", name = "身份证号", message = "%s 不能为空"),
            @DataValidate(value = "valid_start_", name = "有效期起", message = "%s 不能为空"),
            @DataValidate(value = "valid_end_", name = "有效期止", message = "%s 不能为空"),
            @DataValidate(value = "identity_address_", name = "身份证地址", message = "%s 不能为空"),
            @DataValidate(value = "bank_card_", name = "银行卡号", message = "%s 不能为空"),
            @DataValidate(value = "bank_area1_", name = "银行所属省", message = "%s 不能为空"),
            @DataValidate(value = "bank_area2_", name = "银行所属市", message = "%s 不能为空"),
            @DataValidate(value = "bank_phone_", name = "绑定手机", message = "%s 不能为空"),
            @DataValidate(value = "bank_cnaps_", name = "支行号", message = "%s 不能为空"),
            @DataValidate(value = "bank_name_", name = "银行名称", message = "%s 不能为空"),
            @DataValidate(value = "bank_gateways_", name = "开户行", message = "%s 不能为空")
    })
    public boolean captainApplyRegister(IHandle handle, DataRow headIn) throws Exception {
        // The captain must already exist; this method never creates one.
        EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class, headIn.getString("captain_user_code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到车队长信息"));

        // Any failure or checker exception aborts before the Transaction opens, with the reason
        // appended to the message.
        if (!ServerConfig.isServerDevelop() && headIn.hasValue("bank_card_") && headIn.hasValue("captain_name_") && headIn.hasValue("identity_card_")) {
            String bankCard = headIn.getString("bank_card_").trim();
            String cardHolder = headIn.getString("captain_name_").trim();
            String idcard = headIn.getString("identity_card_").trim();
            try {
                boolean pass = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (!pass) {
                    throw new DataValidateException("姓名、身份证、银行卡号三元素校验失败");
                }
            } catch (Exception e) {
                throw new DataValidateException("三元素校验失败,原因:" + e.getMessage());
            }
        }
        try (Transaction tx = new Transaction(handle)) {
            // payee is the stored captain code, or a new unused one from createCaptainUserCode
            // when the stored code is empty. It only selects which captain syncPayeeCaptain
            // mirrors.
            String payee = Utils.isEmpty(captainOne.get().getCaptain_user_code_()) ? createCaptainUserCode(handle) : captainOne.get().getCaptain_user_code_();
            captainOne.update(item -> {
                item.setPayment_method_(CarCaptainInfoEntity.PaymentMethod.人工转账.ordinal());
                item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效);
                item.setRegister_status_(Integer.valueOf(CarCaptainInfoEntity.RegisterStatus.已认证.ordinal()));
                item.setCaptain_name_(headIn.getString("captain_name_"));
                item.setIdentity_card_(headIn.getString("identity_card_"));
                item.setIdentity_address_(headIn.getString("identity_address_"));
                item.setValid_start_(headIn.getDatetime("valid_start_"));
                item.setValid_end_(headIn.getDatetime("valid_end_"));
                item.setBank_card_(headIn.getString("bank_card_"));
                item.setBank_cnaps_(headIn.getString("bank_cnaps_"));
                item.setBank_area1_(headIn.getString("bank_area1_"));
                item.setBank_area2_(headIn.getString("bank_area2_"));
                item.setBank_name_(headIn.getString("bank_name_"));
                item.setBank_gateways_(headIn.getString("bank_gateways_"));
                item.setBank_phone_(headIn.getString("bank_phone_"));
                item.setRegister_status_(CarCaptainInfoEntity.RegisterStatus.已认证);
                item.setRegister_time_(new Datetime());
            });
            // Called after the update, so syncPayeeCaptain loads the captain by payee code; it
            // opens its own Transaction inside this one.
            syncPayeeCaptain(handle, new DataRow().setValue("captain_user_code_", payee));
            tx.commit();
            return true;
        }
    }

    /**
     * Creates a plain captain record without any identity check. Status 生效, 未认证 and
     * CaptainType.普通车队长 overwrite any sent values before the base append.
     */
    @Description("录入车队长信息")
    @DataValidates({@DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空"),
            @DataValidate(value = "captain_name_", name = "车队长姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "车队长手机", message = "%s 不能为空")})
    public DataSet appendCaptain(IHandle handle, DataRow headIn) throws DataValidateException {
        // 生效状态，未认证，普通车队长
        headIn.setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效)
                .setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.未认证)
                .setValue("captain_type_", CarCaptainInfoEntity.CaptainType.普通车队长);
        ServiceSign appendService = FplServices.SvrCarCaptainBase.append.callLocal(handle, headIn);
        if (appendService.isFail()) {
            throw new DataValidateException(appendService.message());
        }
        // The caller gets only the success state, not the created row.
        return new DataSet().setState(1);
    }

    /**
     * Creates a captain, generating a code when none is sent, and marks it 已认证 when the three
     * elements pass. When the caller is a customer user, the new captain is also bound to that
     * owner through appendApply.
     */
    @Description("新增车队长")
    @DataValidates({@DataValidate(value = "captain_name_", name = "姓名", message = "%s 不能为空"),
            @DataValidate(value = "captain_phone_", name = "联系方式", message = "%s 不能为空")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws Exception {
        // The generated code is unused among captain rows at generation time;
        // createCaptainUserCode throws after ten collisions.
        if (Utils.isEmpty(headIn.getString("captain_user_code_"))) {
            headIn.setValue("captain_user_code_", createCaptainUserCode(handle));
        }
        boolean registerStatus = false;
        String msg = "保存成功";
        // The check runs only when card, name and ID card are all present. A failed check still
        // saves the captain and only changes msg, while a checker exception aborts.
        if (!ServerConfig.isServerDevelop() && headIn.hasValue("bank_card_") && headIn.hasValue("captain_name_") && headIn.hasValue("identity_card_")) {
            String bankCard = headIn.getString("bank_card_").trim();
            String cardHolder = headIn.getString("captain_name_").trim();
            String idcard = headIn.getString("identity_card_").trim();
            try {
                boolean pass = BankThreeElements.pass(handle, cardHolder, bankCard, idcard);
                if (pass) {
                    registerStatus = true;
                } else {
                    msg = "姓名、身份证、银行卡号三元素校验失败";
                }
            } catch (Exception e) {
                throw new DataValidateException("三元素校验失败,原因:" + e.getMessage());
            }
        }

        try (Transaction tx = new Transaction(handle)) {
            headIn.setValue("payment_method_", CarCaptainInfoEntity.PaymentMethod.人工转账.ordinal())
                    .setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
            // register_time_ and 已认证 are set only on success; otherwise register_status_ stays
            // whatever headIn carried.
            if (registerStatus) {
                headIn.setValue("register_time_", new Datetime());
                headIn.setValue("register_status_", CarCaptainInfoEntity.RegisterStatus.已认证);
            }
            // A failed base append aborts inside the Transaction, so nothing is committed.
            ServiceSign appendService = FplServices.SvrCarCaptainBase.append.callLocal(handle, headIn);
            if (appendService.isFail()) {
                throw new DataValidateException(appendService.message());
            }
            DataSet appendSet = appendService.dataOut();
            // An empty result from a successful append is treated as failure.
            if (appendSet.eof()) {
                throw new DataValidateException("车队长新增失败，请稍后重试");
            }
            String captainUserCode = appendSet.getString("captain_user_code_");
            // The code returned by the base append is copied into the head, so callers find it
            // there as well as in the row.
            appendSet.head().setValue("captain_user_code_", captainUserCode);
            // 货主新增车队长
            if (RolePassport.isCusUser(handle)) {
                // 获取货主资料
                OwnerInfoEntity ownerInfo = EntityOne.open(handle, OwnerInfoEntity.class,
                        where -> where.eq("owner_user_code_", handle.getUserCode())).get();
                // is_captain_ false makes appendApply bind this new captain instead of the session
                // user, using the owner's name and phone from OwnerInfoEntity.
                DataRow row2 = new DataRow().setValue("captain_user_code_", captainUserCode)
                        .setValue("owner_user_code_", handle.getUserCode())
                        .setValue("owner_name_", ownerInfo.getOwner_name_())
                        .setValue("owner_phone_", ownerInfo.getOwner_phone_())
                        .setValue("is_captain_", false);
                // 绑定车队长、货主，发消息
                appendApply(handle, row2);
            }
            tx.commit();
            return appendSet.setMessage(msg)
                    .setState(1);
        }

    }

    /**
     * Lists captains bound (已绑定) to the owner in owner_user_code_ within the current corp. Name
     * and phone filters are optional, and MaxRecord_ caps the rows, with 100 as default.
     */
    @Description("查询货主关联的车队长")
    public DataSet searchOwnerBindCaptain(IHandle handle, DataRow headIn) {
        String ownerUserCode = headIn.getString("owner_user_code_");
        MysqlQuery query = new MysqlQuery(handle);

        query.add("select ci.* from %s ci", "p_car_captain_info");
        query.add("inner join %s r on r.corp_no_=ci.corp_no_ and r.captain_user_code_=ci.captain_user_code_", "p_captain_owner_relation");
        SqlWhere where = query.addWhere();
        where.eq("ci.corp_no_", handle.getCorpNo()).eq("owner_user_code_", ownerUserCode).eq("r.status_", CaptainOwnerRelationEntity.Status.已绑定);

        if (headIn.hasValue("captain_name_")) {
            where.like("ci.captain_name_", headIn.getString("captain_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("captain_phone_")) {
            where.like("ci.captain_phone_", headIn.getString("captain_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            //默认最多100行
            query.setMaximum(100);
        }
        query.add("order by create_time_ desc");
        query.open();
        return query.setState(1);
    }

    /**
     * Binds a captain to an owner and notifies the owner. The captain is the session user, or
     * captain_user_code_ when is_captain_ is sent as false; append uses this to bind a captain a
     * customer created. An existing relation that is not bound is reset to 已绑定 with zero shared
     * ratio and an empty remark; otherwise a new relation is inserted.
     */
    @Description("车队长申请关联")
    @DataValidates({@DataValidate(value = "owner_user_code_", name = "货主用户代码", message = "%s 不能为空"),
            @DataValidate(value = "owner_phone_", name = "货主手机号", message = "%s 不能为空")})
    public boolean appendApply(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException, ServiceExecuteException {
        // The trimmed owner phone must be exactly 11 characters; a 10-character value stops the
        // call.
        DataValidateException.stopRun("货主手机长度要求11位", headIn.getString("owner_phone_").trim().length() != 11);
        String captainUserCode = handle.getUserCode();
        // 货主代车队长新增绑定关系
        if (headIn.hasValue("is_captain_") && !headIn.getBoolean("is_captain_")) {
            // The captain must exist in CarCaptainInfoEntity; its name and phone are copied into a
            // new relation.
            captainUserCode = headIn.getString("captain_user_code_");
        }
        EntityOne<CarCaptainInfoEntity> captainInfo = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode)
                .isEmptyThrow(() -> new DataQueryException("未查询到车队长信息"));
        String ownerUserCode = headIn.getString("owner_user_code_");

        // Relations are keyed by captain code and owner code; an inserted relation takes its corp
        // from the handle.
        EntityOne<CaptainOwnerRelationEntity> entity = EntityOne.open(handle, CaptainOwnerRelationEntity.class, captainUserCode, ownerUserCode);
        try (Transaction tx = new Transaction(handle)) {
            if (entity.isPresent()) {
                Integer status = entity.get().getStatus_();
                // Re-binding a pair that is already bound is rejected; a relation in any other
                // status is upgraded below.
                if (status == CaptainOwnerRelationEntity.Status.已绑定.ordinal()) {
                    throw new DataValidateException("你已经绑定该客户！");
                }
            }
            // update changes an existing relation and orElseInsert fills a new one, so afterwards
            // entity.get() holds the bound row used for the log.
            entity.update(item -> {
                        item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                        item.setShared_ratio_(0.0);
                        item.setRemark_("");
                    })
                    .orElseInsert(item -> {
                        // Captain name, phone and code come from the captain record, and owner
                        // name and phone from the request.
                        item.setCorp_no_(handle.getCorpNo());
                        item.setCaptain_name_(captainInfo.get().getCaptain_name_());
                        item.setCaptain_phone_(captainInfo.get().getCaptain_phone_());
                        item.setCaptain_user_code_(captainInfo.get().getCaptain_user_code_());
                        item.setOwner_user_code_(ownerUserCode);
                        item.setOwner_name_(headIn.getString("owner_name_"));
                        item.setOwner_phone_(headIn.getString("owner_phone_"));
                        item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());

                        // 货主代新增车队长，添加备注直接绑定
                        if (headIn.hasValue("is_captain_") && !headIn.getBoolean("is_captain_")) {
                            // The status repeats the value set above; this branch adds the remark
                            // that marks a binding created by an owner.
                            item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                            item.setRemark_("客户新增自动绑定");
                        }
                    });
            // 添加绑定关联日志
            CaptainRelationLogEntity record = new CaptainRelationLogEntity();
            // The log copies codes and remark from the saved relation, so a reused relation logs
            // an empty remark.
            record.setCaptain_user_code_(entity.get().getCaptain_user_code_()).setOwner_user_code_(entity.get().getOwner_user_code_()).setRemark_(entity.get().getRemark_()).setCorp_no_(handle.getCorpNo());
            // Every successful bind writes one 已绑定 log record before the notification is
            // attempted.
            RelationOperateEnum.已绑定.append(handle, record);
            // 给货主发送绑定通知
            AbstractMessageSender sender = new MVDefaultSender(ownerUserCode,
                    "车队长绑定通知",
                    String.format("车队长 %s 与您进行了绑定", handle.getSession().getUserName()));
            // A failed notification is logged, and the binding is still committed and reported as
            // success.
            try {
                sender.send(handle);
            } catch (Exception e) {
                log.error("车队长 {} 绑定客户 {} 消息发送失败 {}", captainUserCode, ownerUserCode, e.getMessage(), e);
                tx.commit();
                return true;
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Lists the session captain's owner relations in the current corp, newest first. Owner name,
     * phone and the corp are copied into cargo_owner_* fields for callers that use those names.
     */
    @Description("车队长查询关联货主")
    public DataSet captainSearchOwnerCus(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);

        query.add("select * from %s ", "p_captain_owner_relation");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("captain_user_code_", handle.getUserCode());
        // Request filters use the cargo_owner_* names but match the owner_name_ and owner_phone_
        // columns.
        if (headIn.hasValue("cargo_owner_name_")) {
            where.like("owner_name_", headIn.getString("cargo_owner_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("cargo_owner_phone_")) {
            where.like("owner_phone_", headIn.getString("cargo_owner_phone_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        if (headIn.hasValue("MaxRecord_") && Utils.isNumeric(headIn.getString("MaxRecord_"))) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            //默认最多100行
            query.setMaximum(100);
        }
        query.add("order by create_time_ desc");
        query.open();

        // 补充新字段名
        while (query.fetch()) {
            // These values are set on the returned rows only; they are not columns of the relation
            // table.
            query.setValue("cargo_owner_name_", query.getString("owner_name_"));
            query.setValue("cargo_owner_phone_", query.getString("owner_phone_"));
            query.setValue("cargo_owner_corp_", handle.getCorpNo());
        }
        return query.setState(1);
    }

    /**
     * Sets a captain–owner relation to the requested status_, creating the relation when absent.
     * It logs a bind or unbind operation and notifies the captain. Returns false when the
     * notification fails.
     */
    @Description("维护车队长、货主关系")
    @DataValidates({@DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空"),
            @DataValidate(value = "owner_user_code_", name = "货主用户代码", message = "%s 不能为空")})
    public boolean updateRelationStatus(IHandle handle, DataRow headIn) throws DataQueryException {
        // status_ is read as a Status enum; any value other than 已绑定 is logged and announced as an
        // unbind.
        Status status = headIn.getEnum("status_", CaptainOwnerRelationEntity.Status.class);
        String captainUserCode = headIn.getString("captain_user_code_");
        String ownerUserCode = headIn.getString("owner_user_code_");
        // 货主信息
        OwnerInfoEntity owner = EntityOne.open(handle, OwnerInfoEntity.class, where -> where.eq("owner_user_code_", ownerUserCode))
                .isEmptyThrow(() -> new DataQueryException(String.format("查不到客户信息：%s", ownerUserCode))).get();
        // 车队长信息
        CarCaptainInfoEntity captain = EntityOne.open(handle, CarCaptainInfoEntity.class, captainUserCode).isEmptyThrow(() -> new DataQueryException(String.format("查不到车队长信息：%s", captainUserCode))).get();
        try (Transaction tx = new Transaction(handle)) {
            // An existing relation takes the requested status.
            CaptainOwnerRelationEntity entity = EntityOne.open(handle, CaptainOwnerRelationEntity.class, captainUserCode, ownerUserCode)
                    .update(item -> item.setStatus_(status.ordinal()))
                    .orElseInsert(item -> {
                        item.setCaptain_name_(captain.getCaptain_name_());
                        item.setCaptain_phone_(captain.getCaptain_phone_());
                        item.setCaptain_user_code_(captainUserCode);
                        item.setOwner_name_(owner.getOwner_name_());
                        item.setOwner_phone_(owner.getOwner_phone_());
                        item.setOwner_user_code_(ownerUserCode);
                        item.setStatus_(CaptainOwnerRelationEntity.Status.已绑定.ordinal());
                    });
            // 添加绑定/解邦操作记录
            String mes = status == Status.已绑定 ? "绑定" : "解邦";

            // The log record carries only the codes and corp, no remark.
            CaptainRelationLogEntity record = new CaptainRelationLogEntity();
            record.setCaptain_user_code_(entity.getCaptain_user_code_()).setOwner_user_code_(entity.getOwner_user_code_()).setCorp_no_(handle.getCorpNo());
            if (status == Status.已绑定) {
                RelationOperateEnum.已绑定.append(handle, record);
            } else {
                RelationOperateEnum.已解绑.append(handle, record);
            }
            // 给车队长发送通知消息
            AbstractMessageSender sender = new MVDefaultSender(entity.getCaptain_user_code_(),
                    String.format("客户车队长%s通知", mes),
                    String.format("客户 %s 与车队长 %s 进行了%s", owner.getOwner_name_(), captain.getCaptain_name_(), mes));

            try {
                sender.send(handle);
            } catch (Exception e) {
                log.error("货主 {} {}车队长 {} 消息发送失败 {}", entity.getOwner_user_code_(), mes, entity.getCaptain_user_code_(), e.getMessage(), e);
                // Returning here skips tx.commit(), so a failed notification leaves the relation
                // change uncommitted, unlike appendApply, which commits anyway.
                return false;
            }
            tx.commit();
        }

        return true;
    }

    /**
     * Lets the session owner accept or reject pending applications. The head's status_ is applied
     * to each listed captain's relation that is still 未绑定. Each change is logged and announced,
     * and all changes commit together. Always returns true.
     */
    @Description("更新申请关联的状态")
    public boolean updateApplySatus(IHandle handle, DataSet dataIn) {
        int status = dataIn.head().getInt("status_");
        // An empty list skips the Transaction entirely.
        if (!dataIn.eof()) {
            try (Transaction tx = new Transaction(handle)) {
                // The head status is read before the loop, so one decision applies to every listed
                // row.
                dataIn.first();
                while (dataIn.fetch()) {
                    DataRow current = dataIn.current();
                    // The owner side of the key is the session user, so an owner can only answer
                    // applications addressed to them.
                    CaptainOwnerRelationEntity entity = EntityOne.open(handle, CaptainOwnerRelationEntity.class, current.getString("captain_user_code_"), handle.getUserCode()).get();
                    // Relations already past 未绑定 are left unchanged, so submitting the same list
                    // again changes nothing the second time.
                    if (CaptainOwnerRelationEntity.Status.未绑定.ordinal() == entity.getStatus_()) {
                        entity.setStatus_(status);
                        entity.post();

                        // 添加绑定日志
                        CaptainRelationLogEntity record = new CaptainRelationLogEntity();
                        record.setCaptain_user_code_(entity.getCaptain_user_code_()).setOwner_user_code_(entity.getOwner_user_code_()).setCorp_no_(entity.getCorp_no_());

                        // Any status other than 已绑定 is logged as unbound and reported to the
                        // captain as a refusal.
                        if (status == CaptainOwnerRelationEntity.Status.已绑定.ordinal()) {
                            RelationOperateEnum.已绑定.append(handle, record);
                        } else {
                            RelationOperateEnum.已解绑.append(handle, record);
                        }
                        // 给车队长发送处理后的通知
                        try {
                            new MVDefaultSender(entity.getCaptain_user_code_(),
                                    "绑定处理通知",
                                    String.format("我已%s了您的申请", status == CaptainOwnerRelationEntity.Status.已绑定.ordinal() ? "同意" : "拒绝"))
                                    .send(handle);
                        } catch (Exception e) {
                            // Send failures are only logged; the loop continues and the status
                            // changes still commit.
                            log.error("客户：{},车队长：{} 绑定申请处理通知发送失败 {}", handle.getUserCode(), entity.getCaptain_user_code_(), e.getMessage(), e);
                        }
                    }
                }
                tx.commit();
            }
        }
        return true;
    }

    /**
     * Lists the current corp's active captains for an owner, with relation status_, relation_time_
     * and each captain's bound-driver count, ordered so that status_ 1 comes first.
     */
    @Description("货主查询我的车队长列表")
    public DataSet ownerSearchCaption(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // 关联货主与车队长的绑定关系
        query.add("select ci.*,");
        query.add("r.status_,r.create_time_ as relation_time_ from %s ci", "p_car_captain_info");
        query.add("left join %s r on r.corp_no_=ci.corp_no_ and r.captain_user_code_=ci.captain_user_code_", "p_captain_owner_relation");
        SqlWhere where = query.addWhere();
        where.eq("ci.corp_no_", handle.getCorpNo()).eq("ci.captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
        // Without status_ in the request, only the caller's relations in 已绑定 or 待绑定 are kept.
        if (!headIn.hasValue("status_")) {
            where.eq("r.owner_user_code_", handle.getUserCode());
            where.in("r.status_", List.of(CaptainOwnerRelationEntity.Status.已绑定.ordinal(), CaptainOwnerRelationEntity.Status.待绑定.ordinal()));
        }
        // Name and phone use eq here, not like as in search.
        if (headIn.hasValue("captain_name_")) {
            where.eq("ci.captain_name_", headIn.getString("captain_name_").trim());
        }
        if (headIn.hasValue("captain_phone_")) {
            where.eq("ci.captain_phone_", headIn.getString("captain_phone_").trim());
        }
        where.build();
        query.openReadonly();
        MysqlQuery driverQuery = new MysqlQuery(handle);
        //查询车队长拥有的司机数量
        driverQuery.add("select captain_user_code_,count(1) as number from %s", "p_captain_driver_binding");
        // Counts only 已绑定 bindings of the current corp, one row per captain.
        driverQuery.addWhere().eq("corp_no_", handle.getCorpNo()).eq("binding_status_", BindingStatus.已绑定).build();
        driverQuery.add("group by captain_user_code_");
        driverQuery.openReadonly();
        // Captains without a count row get 0.
        while (query.fetch()) {
            int number = 0;
            if (driverQuery.locate("captain_user_code_", query.getString("captain_user_code_"))) {
                number = driverQuery.getInt("number");
            }
            query.setValue("number", number);
        }
        // The sort puts status_ 1 first and then orders by status_ descending; e.g. statuses 0, 2,
        // 1 come out as 1, 2, 0.
        query.setSort((c1, c2) -> {
            // status_ 为 1 的记录优先显示
            int num1 = c1.getInt("status_");
            int num2 = c2.getInt("status_");
            if (num1 == 1 && num2 != 1) {
                return -1;
            }
            if (num2 == 1 && num1 != 1) {
                return 1;
            }
            return num2 - num1;
        });
        return query.setOk();
    }

    /**
     * Lists authenticated drivers for staff binding them to a captain. The driver list is filtered
     * by name and phone substrings and capped at maxRecord_, default 100. When nothing matches, it
     * falls back to a remote driver-home search by name and phone. Each driver is labelled 绑定, 已绑定
     * or 无法绑定 for the given captain and binding_type_.
     */
    @Description("客服协助车队长绑定司机时，查询司机之家所有的司机信息")
    @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空")
    public DataSet searchAllDriverInfo(IHandle handle, DataRow headIn) throws DataQueryException, ServiceExecuteException {
        // The trimmed name and phone are kept for the remote fallback; the fuzzy copies below are
        // computed separately.
        String phone = headIn.getString("phone_num_").trim();
        String name = headIn.getString("name_").trim();
        Integer bindingType = headIn.getInt("binding_type_");
        String captainUserCode = headIn.getString("captain_user_code_");
        // 司机之家所有司机信息
        DataSet dataOut = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("status_", DriverStatus.已认证.ordinal())).getDataOutElseThrow();

        //模糊查询
        String fuzzyName = Utils.isEmpty(headIn.getString("name_")) ? "" : headIn.getString("name_").trim();
        String fuzzyPhone = Utils.isEmpty(headIn.getString("phone_num_")) ? "" : headIn.getString("phone_num_").trim();

        // Filtering happens in memory with String.contains, so it is case-sensitive and matches
        // substrings; e.g. "38" matches any phone containing those two digits.
        if (!Utils.isEmpty(fuzzyName)) {
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("name_").contains(fuzzyName)) {
                    dataOut.delete();
                }
            }
        }
        if (!Utils.isEmpty(fuzzyPhone)) {
            dataOut.first();
            while (dataOut.fetch()) {
                if (!dataOut.getString("phone_num_").contains(fuzzyPhone)) {
                    dataOut.delete();
                }
            }
        }
        //控制返回条数
        int max = 100;
        // The key here is maxRecord_; a non-empty value replaces the default of 100.
        if (!Utils.isEmpty(headIn.getString("maxRecord_"))) {
            max = headIn.getInt("maxRecord_");
        }

        int count = 0;
        dataOut.first();
        // Rows past max are deleted during the walk, and the following first() rewinds for the
        // next check.
        while (dataOut.fetch()) {
            count++;
            if (count > max)
                dataOut.delete();
        }
        dataOut.first();
        // 没查到司机，去司机web端查询是否存在
        if (dataOut.eof()) {
            // The fallback needs a phone made of 1 followed by ten digits, plus a name; otherwise
            // the method throws, asking for the full name and phone.
            if (phone.matches("1\\d{10}") && headIn.hasValue("name_")) {
                // 去司机之家去查询已认证的司机信息
                DataRow driverIn = new DataRow();
                driverIn.setValue("name_", name);
                driverIn.setValue("phone_num_", phone);
                driverIn.setValue("status_", DriverStatus.已认证.ordinal());
                // The remote call uses a DriverToken built from the handle; returned rows are
                // flagged from_driver_home_ so callers can tell them apart.
                DataSet driverSet = DriverServices.SvrTruckDriverInfoBase.search.callRemote(new DriverToken(handle), driverIn).getDataOutElseThrow();
                // 超出最大条数过滤
                count = 0;
                while (driverSet.fetch()) {
                    driverSet.setValue("from_driver_home_", "true");
                    count++;
                    if (count > max)
                        driverSet.delete();
                }
                // No remote match returns an empty set rather than an error.
                if (driverSet.size() == 0) {
                    return new DataSet().setOk();
                }
                dataOut.appendDataSet(driverSet);
            } else {
                throw new DataQueryException("当前账套未查询到该司机，请完整输入正确的姓名和手机号来查询司机之家下的该司机信息！");
            }
        }
        //获取司机用户代码列表
        List<String> driverList = dataOut.records().stream().map(item -> item.getString("driver_user_code_")).collect(Collectors.toList());
        // 根据过滤条件查询是否已有车队长绑定司机
        DataSet bindSet = EntityQuery.findDataSet(handle, CaptainDriverBindingEntity.class,
                where -> where.eq("binding_status_", BindingStatus.已绑定)
                        .in("driver_user_code_", driverList)
                        .eq("binding_type_", bindingType)
        ).disableStorage();
        //遍历司机列表，查看是否已绑定
        dataOut.first();
        // Each driver starts labelled 绑定. A binding to this captain makes it 已绑定 and stops the
        // scan. A 普通型绑定 to another captain makes it 无法绑定 when the request is also 普通型绑定.
        while (dataOut.fetch()) {
            String driverUserCode = dataOut.getString("driver_user_code_");
            dataOut.setValue("status", "绑定");
            //遍历车队长绑定列表，判断是否被绑定
            bindSet.first();
            while (bindSet.fetch()) {
                if (bindSet.getString("driver_user_code_").equals(driverUserCode)) {
                    if (bindSet.getString("captain_user_code_").equals(captainUserCode)) {
                        dataOut.setValue("status", "已绑定");
                        break;
                    } else {
                        //普通型绑定只能唯一绑定
                        if (bindingType == CaptainDriverBindingEntity.BindingType.普通型绑定.ordinal()
                                && bindSet.getInt("binding_type_") == CaptainDriverBindingEntity.BindingType.普通型绑定.ordinal()) {
                            dataOut.setValue("status", "无法绑定");
                        }

                    }
                }
            }
        }
        return dataOut.setOk();
    }

    /**
     * Returns the car's bindings in BindingStatus.已绑定, which name the captains currently holding
     * the car.
     */
    @Description("查询车辆当前绑定的车队长")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet searchCurrentBinding(IHandle handle, DataRow headIn) {
        String carNo = headIn.getString("car_no_");
        // The entity rows are returned as a DataSet; no corp condition is added here.
        return EntityMany.open(handle, CaptainCarBindingEntity.class, where -> {
            where.eq("car_no_", carNo);
            where.eq("binding_status_", BindingStatus.已绑定);
        }).dataSet().setOk();
    }

    /**
     * Lists active captains of the current corp for choosing one on a new cargo source. Owners see
     * only captains related to them, in any relation status, and ResourceAuthUtils then processes
     * the result for unauthorised captains.
     */
    @Description("新增货源选择车队长")
    public DataSet getCaptain(IHandle handle, DataRow headIn) {
        RoleEnum role = RolePassport.getRole(handle);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s a", "p_car_captain_info");
        if (RoleEnum.货主 == role) {
            // The left join combined with the owner filter below drops captains without a
            // relation, because their b.owner_user_code_ is null.
            query.add("left join %s b on a.corp_no_ = b.corp_no_ and a.captain_user_code_ = b.captain_user_code_",
                    "p_captain_owner_relation");
        }
        SqlWhere where = query.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo()).eq("a.captain_status_",
                CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
        // 货主过滤自己的绑定关系
        if (RoleEnum.货主 == role) {
            where.eq("b.owner_user_code_", handle.getUserCode());
        }
        // 车队长姓名
        if (headIn.hasValue("captain_name_")) {
            where.like("a.captain_name_", headIn.getString("captain_name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        // 车队长类型
        if (headIn.hasValue("captain_type_")) {
            where.eq("a.captain_type_", headIn.getInt("captain_type_"));
        }
        // 都模糊匹配的快捷查询
        if (headIn.hasValue("search_text_")) {
            where.AND().like("a.captain_name_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All).or().like(
                    "a.captain_phone_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The set is opened read-only with storage disabled before the authorisation hook runs on
        // it.
        query.openReadonly().disableStorage();
        // 隐藏未授权的车队长
        ResourceAuthUtils.hookUnauthorizedCaptain(handle, query, "captain_user_code_");
        return query.setState(1);
    }

    /**
     * Copies authenticated captains into supplier and customer records: one captain when
     * captain_user_code_ is sent, all authenticated captains otherwise. Codes that are not 8
     * characters long are first replaced with a random 8-character code, and the plugin receives
     * the old and new codes.
     */
    public DataSet syncPayeeCaptain(IHandle handle, DataRow headIn) {
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<CarCaptainInfoEntity> entityMany = EntityMany.open(handle, CarCaptainInfoEntity.class, where -> {
                if (headIn.hasValue("captain_user_code_")) {
                    where.eq("captain_user_code_", headIn.getString("captain_user_code_"));
                }
                where.eq("register_status_", CarCaptainInfoEntity.RegisterStatus.已认证.ordinal());
            });
            // 修复车队长编号为8位
            Optional<SvrCarCaptain_syncPayeeCaptainImpl> plugins = PluginsFactory.getPluginsOne(this, SvrCarCaptain_syncPayeeCaptainImpl.class);
            entityMany.forEach(entityOne -> {
                // E.g. a 6-character code is regenerated; the new code is posted before mirroring,
                // so the supplier and customer rows use it as their key.
                if (entityOne.getCaptain_user_code_().length() != 8) {
                    // 重新生成车队长编号
                    String newCaptainUserCode = Utils.getStrRandom(8);
                    String oldCaptainUserCode = entityOne.getCaptain_user_code_();
                    entityOne.setCaptain_user_code_(newCaptainUserCode);
                    entityOne.post();
                    plugins.ifPresent(item -> item.syncPayeeCaptain_updateCaptainUserCode(handle, newCaptainUserCode, oldCaptainUserCode));
                }
                // 同步到供应商
                syncPayeeToSup(handle, new DataRow().loadFromEntity(entityOne));
                // 同步到客户
                syncPayeeToCus(handle, new DataRow().loadFromEntity(entityOne));
            });
            // Code changes and all supplier and customer writes commit together.
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Upserts the supplier whose code equals the captain code. An existing supplier gets name,
     * contact, address, phones and bank fields refreshed, and a new one also gets fixed defaults.
     * When a card is present, the bank row in sup_bank_info is then created or updated.
     */
    private void syncPayeeToSup(IHandle handle, DataRow headIn) {
        // The short name joins name and phone, e.g. name X and phone 123 give "X-123"; the pinyin
        // code is derived from it.
        String supName = headIn.getString("captain_name_") + "-" + headIn.getString("captain_phone_");
        String supCode = headIn.getString("captain_user_code_");
        // 同步数据到供应商
        EntityOne.open(handle, SupInfoEntity.class, supCode)
                .update(item -> {
                    item.setShortName_(supName);
                    item.setName_(headIn.getString("captain_name_"));
                    item.setPYCode_(PyIme.GetShortCode(supName));
                    item.setContact_(headIn.getString("captain_name_"));
                    item.setAddress_(headIn.getString("identity_address_"));
                    item.setTel1_(headIn.getString("captain_phone_"));
                    item.setMobile_(headIn.getString("captain_phone_"));
                    item.setSupAccountBank_(headIn.getString("bank_gateways_"));
                    item.setSupAccountNo_(headIn.getString("bank_card_"));
                })
                .orElseInsert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setCode_(supCode);
                    item.setShortName_(supName);
                    item.setName_(headIn.getString("captain_name_"));
                    item.setCurrency_("CNY");
                    item.setInitAmount_(0.0);
                    item.setContact_(headIn.getString("captain_name_"));
                    item.setAddress_(headIn.getString("identity_address_"));
                    item.setTel1_(headIn.getString("captain_phone_"));
                    item.setMobile_(headIn.getString("captain_phone_"));
                    item.setSalesCode_(handle.getUserCode());
                    item.setRemark_(headIn.getString("identity_card_"));
                    item.setInVine_(false);
                    item.setDepute_(false);
                    item.setObjType_("1002");
                    item.setPYCode_(PyIme.GetShortCode(supName));
                    item.setPayType_(1);
                    item.setAllowCreatePart_(false);
                    item.setDisable_(false);
                    item.setGetLastUP_(false);
                    item.setSupType_(SupInfoEntity.SupType.个体户供应商.ordinal());
                    item.setSupAccountBank_(headIn.getString("bank_gateways_"));
                    item.setSupAccountNo_(headIn.getString("bank_card_"));
                    item.setAccredit_(3);
                });
        // 同步供应商银行账户
        if (!Utils.isEmpty(headIn.getString("bank_card_"))) {
            // The first matching bank row is edited. Otherwise a row is appended with It_ 1 and
            // the creating user and time. Both cases get bank name, gateway, card and update
            // stamps.
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "sup_bank_info");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).build();
            query.open();
            if (!query.eof()) {
                query.edit();
            } else {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("It_", 1);
                query.setValue("SupCode_", supCode);
                query.setValue("AppUser_", handle.getUserCode());
                query.setValue("AppDate_", new Datetime());
            }
            query.setValue("Name_", headIn.getString("bank_name_"));
            query.setValue("AccountBank_", headIn.getString("bank_gateways_"));
            query.setValue("AccountNo_", headIn.getString("bank_card_"));
            query.setValue("UpdateDate_", new Datetime());
            query.setValue("UpdateUser_", handle.getUserCode());
            query.post();
        }
    }

    /**
     * Does the same for customers, with the captain code as customer code. An existing customer's
     * names, contact, address and phones are refreshed; otherwise a new customer is inserted with
     * fixed defaults. No bank data is copied here.
     */
    private void syncPayeeToCus(IHandle handle, DataRow headIn) {
        String cusName = headIn.getString("captain_name_") + "-" + headIn.getString("captain_phone_");
        String cusCode = headIn.getString("captain_user_code_");
        // 同步数据到客户
        EntityOne<CusInfoEntity> entityOne = EntityOne.open(handle, CusInfoEntity.class, cusCode);
        if (entityOne.isPresent()) {
            CusInfoEntity cusInfoEntity = entityOne.get();
            cusInfoEntity.setShortName_(cusName);
            cusInfoEntity.setName_(headIn.getString("captain_name_"));
            cusInfoEntity.setPYCode_(PyIme.GetShortCode(cusName));
            cusInfoEntity.setContact_(headIn.getString("captain_name_"));
            cusInfoEntity.setAddress_(headIn.getString("identity_address_"));
            cusInfoEntity.setTel1_(headIn.getString("captain_phone_"));
            cusInfoEntity.setMobile_(headIn.getString("captain_phone_"));
            // The changed entity is posted directly; orElseInsert below runs only when no customer
            // was found.
            entityOne.post(cusInfoEntity);
        } else {
            entityOne.orElseInsert(item -> {
                item.setCorpNo_(handle.getCorpNo());
                item.setCode_(cusCode);
                item.setShortName_(cusName);
                item.setName_(headIn.getString("captain_name_"));
                item.setObjType_("1001");
                item.setPYCode_(PyIme.GetShortCode(cusName));
                item.setContact_(headIn.getString("captain_name_"));
                item.setTel1_(headIn.getString("captain_phone_"));
                item.setMobile_(headIn.getString("captain_phone_"));
                item.setSalesCode_(handle.getUserCode());
                item.setCurrency_("CNY");
                item.setInitAmount_(0.0);
                item.setAddress_(headIn.getString("identity_address_"));
                item.setRemark_(headIn.getString("identity_card_"));
                item.setFinal_(true);
                item.setAccredit_(-1);
            });
        }
    }

    /**
     * Lookup list of active captains filtered by partial phone and name and sorted by
     * captain_type_; ResourceAuthUtils then processes the set for unauthorised captains.
     */
    @Description("结算型车队长登记开窗")
    public DataSet getPayeeCaptainCode(IHandle handle, DataRow headIn) {
        DataSet dataSet = EntityMany.open(handle, CarCaptainInfoEntity.class, where -> {
                    if (headIn.hasValue("captain_phone_")) {
                        where.like("captain_phone_", headIn.getString("captain_phone_"), SqlWhere.LinkOptionEnum.All);
                    }
                    if (headIn.hasValue("captain_name_")) {
                        where.like("captain_name_", headIn.getString("captain_name_"), SqlWhere.LinkOptionEnum.All);
                    }
                    where.eq("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal());
                }).dataSet().disableStorage()
                .setSort("captain_type_");
        // 隐藏未授权数据
        ResourceAuthUtils.hookUnauthorizedCaptain(handle, dataSet, "captain_user_code_");
        return dataSet.setState(1);
    }

    /**
     * Generates an unused 8-character captain code with up to ten random tries, each checked
     * against p_car_captain_info. A successful try returns from inside the loop. A collision
     * clears code, so after ten collisions it is empty and a WorkingException is thrown.
     */
    @Description("生成车队长编号")
    public static String createCaptainUserCode(IHandle handle) throws WorkingException {
        int count = 0;
        String code = "";
        do {
            // 系统生成
            code = Utils.getStrRandom(8);

            SqlText sqlText = new SqlText(SqlServerType.Mysql);
            sqlText.add("select * from %s", "p_car_captain_info");
            // The lookup matches the code in any corp.
            sqlText.addWhere().eq("captain_user_code_", code).build();
            EntityOne<CarCaptainInfoEntity> payeeOne = EntityOne.open(handle, CarCaptainInfoEntity.class, sqlText);
            if (payeeOne.isEmpty()) {
                return code;
            } else {
                code = "";
            }
        } while (++count < 10);
        if (Utils.isEmpty(code)) {
            throw new WorkingException("车队长编号生成失败,请重试");
        }
        return code;
    }

    /**
     * Lists captains the session driver is bound to, in any corp, with optional name, phone and
     * binding type filters, sorted by captain_type_. The left join keeps a binding whose captain
     * row is missing, with empty captain columns.
     */
    @Description("查询当前司机绑定的结算型车队长")
    public DataSet searchMyPayeeCaptain(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select captain_name_,b.corp_no_,captain_phone_,c.captain_type_,");
        query.add("b.captain_user_code_ as captain_user_code_");
        query.add("from %s b", "p_captain_driver_binding");
        query.add("left join %s c", "p_car_captain_info");
        query.add("on b.captain_user_code_ = c.captain_user_code_ and b.corp_no_ = c.corp_no_");
        SqlWhere where = query.addWhere();
        if (!Utils.isEmpty(headIn.getString("captain_name_"))) {
            where.like("c.captain_name_", headIn.getString("captain_name_"));
        }
        if (!Utils.isEmpty(headIn.getString("captain_phone_"))) {
            where.eq("c.captain_phone_", headIn.getString("captain_phone_"));
        }
        where.eq("b.driver_user_code_", handle.getUserCode());
        if (!Utils.isEmpty(headIn.getString("binding_type_"))) {
            where.eq("b.binding_type_", headIn.getString("binding_type_"));
        }
        where.eq("b.binding_status_", BindingStatus.已绑定.ordinal());
        where.build();
        // The sort runs in memory after the read-only open.
        query.openReadonly();
        return query.setState(1).setSort("captain_type_");
    }

    /**
     * Edits a payee captain record under the logistics.data.basics.payee permission. Length limits
     * are enforced, then every listed field is overwritten from headIn, including corp_no_ taken
     * from payee_corp_no_.
     */
    @DataValidate(value = "captain_user_code_", name = "结算型车队长编号", message = "%s 不能为空")
    @Description("修改结算型车队长登记信息")
    @Permission("logistics.data.basics.payee")
    @Operators("update")
    public boolean update(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Limits after trimming: phone and bank phone 11 characters, ID card 18, bank card 28;
        // e.g. a 19-character ID card is rejected.
        DataValidateException.stopRun("联系方式超过规定长度", headIn.getString("captain_phone_").trim().length() > 11);
        DataValidateException.stopRun("身份证号超过规定长度", headIn.getString("identity_card_").trim().length() > 18);
        DataValidateException.stopRun("银行卡号长度不正确", headIn.getString("bank_card_").trim().length() > 28);
        DataValidateException.stopRun("绑定手机超过规定长度", headIn.getString("bank_phone_").trim().length() > 11);
        if (headIn.getEnum("payment_method_", CarCaptainInfoEntity.PaymentMethod.class) == CarCaptainInfoEntity.PaymentMethod.电子钱包) {
            if (Utils.isEmpty(headIn.getString("captain_user_code_"))) {
                new DataValidateException("收款方式为电子钱包,必须填写车队长账号");
            }
        }
        // The record is found by captain_user_code_ and the same value is written back, so the
        // code itself does not change here.
        EntityOne.open(handle, CarCaptainInfoEntity.class, where -> where.eq("captain_user_code_", headIn.getString("captain_user_code_")))
                .isEmptyThrow(() -> new DataQueryException("记录不存在"))
                .update(item -> {
                    item.setPayment_method_(headIn.getInt("payment_method_"));
                    item.setCorp_no_(headIn.getString("payee_corp_no_"));
                    item.setCaptain_name_(headIn.getString("captain_name_").trim());
                    item.setCaptain_phone_(headIn.getString("captain_phone_").trim());
                    item.setCaptain_user_code_(headIn.getString("captain_user_code_"));
                    item.setIdentity_card_(headIn.getString("identity_card_").trim());
                    item.setIdentity_address_(headIn.getString("identity_address_").trim());
                    item.setValid_start_(headIn.getDatetime("valid_start_"));
                    item.setValid_end_(headIn.getDatetime("valid_end_"));
                    item.setBank_card_(headIn.getString("bank_card_").trim());
                    item.setBank_cnaps_(headIn.getString("bank_cnaps_"));
                    item.setBank_area1_(headIn.getString("bank_area1_"));
                    item.setBank_area2_(headIn.getString("bank_area2_"));
                    item.setBank_name_(headIn.getString("bank_name_").trim());
                    item.setBank_gateways_(headIn.getString("bank_gateways_").trim());
                    item.setBank_phone_(headIn.getString("bank_phone_").trim());
                    item.setRegister_status_(Integer.valueOf(headIn.getInt("register_status_")));
                    item.setRemark_(headIn.getString("remark_").trim());
                });
        return true;
    }

    /**
     * Reports captains of the current corp whose copies in sub account sets differ. Captains are
     * paired across corps by name and phone, and each pair is compared on the
     * CaptainBaseHeadInEntity fields, supplier short name and attachment presence. The result
     * holds each current-corp row followed by its differing sub rows with diff_fields_; group rows
     * with no differing sub are removed.
     */
    public DataSet searchDifferences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 先取得当前帐套下所有的子帐套
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        // These shared column names are both selected and compared, so the query and the
        // comparison stay aligned.
        List<String> fieldList = CaptainBaseHeadInEntity.fieldList;
        // pk：captain_name_,captain_phone_
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,captain_user_code_,captain_name_,captain_phone_,sup_code_,");
        query.add(String.join(",", fieldList));
        query.add("from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        // 取出所有子帐套的车队长信息，包括自己（跟group逻辑一样）
        String groupCorp = handle.getCorpNo();
        // set2 adds the current corp to the sub corps, so one query loads both sides.
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        where.in("corp_no_", set2);
        if (headIn.hasValue("search_text_")) {
            where.AND().like("captain_name_", headIn.getString("search_text_"))
                    .or().like("captain_phone_", headIn.getString("search_text_"));
        }
        where.build();
        query.openReadonly();
        // 拿取出当前帐套的所有车队长
        List<DataRow> groupCaptain = query.records().stream().filter(item -> item.getString("corp_no_").equals(groupCorp)).toList();
        // 获取所有子帐户的附件，包括自己
        MysqlQuery enclosure = new MysqlQuery(handle);
        enclosure.add("select * from %s", "p_accessory");
        enclosure.addWhere().in("corp_no_", set2).eq("type_", PAccessorysEntity.Type.车队长)
                .eq("status_", PAccessorysEntity.Status.未删除).build();
        // Grouping leaves at most one row per corp, captain and attachment type, so locate below
        // only tests presence.
        enclosure.add("group by corp_no_,obj_code_,obj_type_");
        enclosure.openReadonly();
        // 附件列表
        List<PAccessorysEntity.ObjType> enclosureList = CaptainBaseHeadInEntity.enclosureList;
        // 开始比较组内差异
        DataSet dataSet = new DataSet();
        // Group supplier names come from a local batch cache, while sub corp names are fetched
        // remotely per corp below.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        Map<String, String> supInfo = new HashMap<>();
        for (DataRow groupRow : groupCaptain) {
            groupRow.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getShortName_, groupRow.getString("sup_code_")));
            String groupCaptainUserCode = groupRow.getString("captain_user_code_");
            // 附件
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Each attachment type becomes a boolean column named by getobjTypeName, true when
                // the current corp holds that attachment for the captain.
                groupRow.setValue(item.getobjTypeName(), enclosure.locate("corp_no_;obj_code_;obj_type_", handle.getCorpNo(), groupCaptainUserCode, item.ordinal()));
            }
            dataSet.append().current().copyValues(groupRow);
            // delete becomes true once any sub row differs; despite its name, true means the group
            // row is kept.
            boolean delete = false;
            // 因为子帐套可能没有同名车队长,所以不一定每次都要插入
            for (String corp : set) {
                // locate moves query to the sub row, so the setValue calls below write onto that
                // row before it is copied.
                if (query.locate("corp_no_;captain_name_;captain_phone_", corp, groupRow.getString("captain_name_"), groupRow.getString("captain_phone_"))) {
                    String diffFields = "";
                    for (String field : fieldList) {
                        // diffFields collects names, each followed by a comma; e.g. a supplier
                        // difference alone gives "sup_name_,".
                        if (!query.getString(field).equals(groupRow.getString(field))) {
                            diffFields += field + ",";
                        }
                    }
                    //供应商
                    String groupSupName = groupRow.getString("sup_name_");
                    // Supplier names are compared only when the group row has one.
                    if (!Utils.isEmpty(groupSupName)) {
                        // 供应商名称缓存
                        String supCode = query.getString("sup_code_");
                        // The cache key is corp, "-", supplier code, so each remote lookup runs
                        // once per corp and code; a failed lookup falls back to the code itself.
                        String supName = supInfo.get(corp.concat("-").concat(supCode));
                        if (Utils.isEmpty(supName)) {
                            ServiceSign svr = ScmServices.TAppSupInfo.DownLoadSingle_1.callRemote(new RemoteToken(handle, corp), DataRow.of("Code_", supCode));
                            query.setValue("sup_name_", svr.isFail() ? supCode : svr.dataOut().head().getString("ShortName_"));
                            supInfo.put(corp.concat("-").concat(supCode), query.getString("sup_name_"));
                        } else {
                            query.setValue("sup_name_", supName);
                        }
                        if (!groupSupName.equals(query.getString("sup_name_"))) {
                            diffFields += "sup_name_,";
                        }
                    }
                    // 附件
                    String subCaptainUserCode = query.getString("captain_user_code_");
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        String field = item.getobjTypeName();
                        query.setValue(field, enclosure.locate("corp_no_;obj_code_;obj_type_", corp, subCaptainUserCode, item.ordinal()));
                        // Presence flags are compared as booleans, so an attachment held on only
                        // one side counts as a difference.
                        if (query.getBoolean(field) != groupRow.getBoolean(field)) {
                            diffFields += field + ",";
                        }
                    }
                    // 子差异记录
                    if (!Utils.isEmpty(diffFields)) {
                        // The copied sub row includes the sup_name_ and attachment flags set on it
                        // above.
                        dataSet.append().current().copyValues(query.current());
                        dataSet.setValue("diff_fields_", diffFields);
                        delete = true;
                    }
                }
            }
            // When no sub row differed, the current row is still the group row just appended, so
            // delete removes it.
            if (!delete) {
                // 此条记录内容无差异
                dataSet.delete();
            }
        }
        dataSet.first();
        while (dataSet.fetch()) {
            // Every output row, group or sub, gets its corp short name.
            String name = OurInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
        }
        return dataSet.setOk();
    }

    /**
     * Reports captains of the current corp, identified by name and phone, that are missing from at
     * least one sub account set. Each such group row is followed by placeholder rows for every sub
     * corp lacking it; these hold corp_no_ and, later, corp and supplier names.
     */
    public DataSet searchSubAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 先取得当前帐套下所有的子帐套
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        // 取出所有子帐套及自己（跟group逻辑一样）
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        HashSet<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        where.in("corp_no_", set2);
        if (headIn.hasValue("search_text_")) {
            where.AND().like("captain_name_", headIn.getString("search_text_"))
                    .or().like("captain_phone_", headIn.getString("search_text_"));
        }
        where.build();
        // 只取并非在所有帐套中都存在的车队长
        query.add("and (captain_name_,captain_phone_) in (select captain_name_,captain_phone_ from %s", "p_car_captain_info");
        // The subquery counts rows per name and phone across set2. With the group and two subs,
        // set2 has 3 corps, so a pair present in only 2 of them passes count(*)<>3.
        query.add("where corp_no_ in (%s) group by captain_name_,captain_phone_",
                set2.stream().map(s -> "'" + s + "'").collect(Collectors.joining(",")));
        query.add("having count(*)<>%s)", set2.size());
        query.openReadonly();

        // 拿取出当前帐套的所有车队长
        String groupCorp = handle.getCorpNo();
        // Only rows of the current corp are reported; rows from subs serve only the locate checks.
        List<DataRow> groupCaptain = query.records().stream().filter(item -> item.getString("corp_no_").equals(groupCorp)).toList();
        // 获取组内所有车队长的附件
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere().eq("corp_no_", handle.getCorpNo()).eq("type_", PAccessorysEntity.Type.车队长)
                        .eq("status_", PAccessorysEntity.Status.未删除).build();
        // Attachment flags come only from the current corp's attachments.
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();
        // 附件列表
        List<PAccessorysEntity.ObjType> enclosureList = CaptainBaseHeadInEntity.enclosureList;
        // 开始比较组内差异
        DataSet dataSet = new DataSet();
        for (DataRow row : groupCaptain) {
            dataSet.append().current().copyValues(row);
            String captainUserCode = dataSet.getString("captain_user_code_");
            // 组内车队长附件覆盖
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Flags are written on the group row just appended, before any placeholder rows
                // follow it.
                dataSet.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", captainUserCode, item.ordinal()));
            }
            // 子帐套没有此车队长
            for (String corp : set) {
                // For each sub missing the pair, a row holding just corp_no_ marks where the
                // captain is absent.
                if (!query.locate("corp_no_;captain_name_;captain_phone_", corp, row.getString("captain_name_"), row.getString("captain_phone_"))) {
                    dataSet.append().current().setValue("corp_no_", corp);
                }
            }
        }
        // Corp and supplier names are filled on every row, placeholders included.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(handle, SupInfoEntity.class);
        dataSet.first();
        while (dataSet.fetch()) {
            String name = OurInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
            dataSet.setValue("sup_name_", supBatch.getOrDefault(SupInfoEntity::getShortName_, dataSet.getString("sup_code_")));
        }
        return dataSet.setOk();
    }

    /**
     * Reports sub-account captains whose name and phone pair has no row in the current corp,
     * ordered by name, phone and corp. Each row carries corp name, supplier short name and
     * attachment flags.
     */
    public DataSet searchGroupAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        // 先取得当前帐套下所有的子帐套
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));

        // 查询所有子帐套信息
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_captain_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set);
        if (headIn.hasValue("search_text_")) {
            where.AND().like("captain_name_", headIn.getString("search_text_"))
                    .or().like("captain_phone_", headIn.getString("search_text_"));
        }
        where.build();
        // 只取当前帐套中不存在的车队长
        query.add("and (captain_name_,captain_phone_) not in (select captain_name_,captain_phone_ from %s", "p_car_captain_info");
        // The subquery excludes every pair that exists in the current corp, whatever its other
        // fields.
        query.add("where corp_no_='%s')", handle.getCorpNo());
        query.add("order by captain_name_,captain_phone_,corp_no_");
        query.openReadonly();
        // 缓存供应商名称
        Map<String, String> supInfo = new HashMap<>();
        // 缓存子公司附件信息
        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere().in("corp_no_", set).eq("type_", PAccessorysEntity.Type.车队长)
                        .eq("status_", PAccessorysEntity.Status.未删除).build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        // Grouping keeps at most one attachment row per corp, captain and type, so locate tests
        // presence only.
        subEnclosure.openReadonly();
        // 附件列表
        List<PAccessorysEntity.ObjType> enclosureList = CaptainBaseHeadInEntity.enclosureList;
        // 补充帐套名称、供应商名称及附件信息
        query.first();
        while (query.fetch()) {
            String corp = query.getString("corp_no_");
            String name = OurInfoList.getShortName(corp);
            query.setValue("corp_name_", name);
            // 补充供应商名称
            String supCode = query.getString("sup_code_");
            // Supplier names are resolved remotely per corp, with a cache keyed as in
            // searchDifferences; rows without sup_code_ get no sup_name_.
            if (!Utils.isEmpty(supCode)) {
                String supName = supInfo.get(corp.concat("-").concat(supCode));
                if (Utils.isEmpty(supName)) {
                    ServiceSign svr = ScmServices.TAppSupInfo.DownLoadSingle_1.callRemote(new RemoteToken(handle, corp), DataRow.of("Code_", supCode));
                    query.setValue("sup_name_", svr.isFail() ? supCode : svr.dataOut().head().getString("ShortName_"));
                    supInfo.put(corp.concat("-").concat(supCode), query.getString("sup_name_"));
                } else {
                    query.setValue("sup_name_", supName);
                }
            }
            String subCaptainUserCode = query.getString("captain_user_code_");
            // Flags reflect the sub corp's own attachments for its own captain code.
            for (PAccessorysEntity.ObjType item : enclosureList) {
                query.setValue(item.getobjTypeName(), subEnclosure.locate("corp_no_;obj_code_;obj_type_", corp, subCaptainUserCode, item.ordinal()));
            }
        }
        return query.setOk();
    }

    // 插件扩展接口
    public interface SvrCarCaptain_saveCaptainCertificateImpl extends PluginsImpl {
        /**
         * Called after saveCaptainCertificate commits, with the captain entity as loaded before
         * the save.
         */
        void saveCaptainCertificate_sync(IHandle handle, String captainUserCode, CarCaptainInfoEntity infoEntity) throws ServiceExecuteException;

        /**
         * Called from uploadFiles after each successful enclosure append, with the appended row
         * set.
         */
        void uploadFiles_sync(IHandle handle, String captainNo, DataSet dataIn) throws DataQueryException;
    }

    // 插件扩展接口
    public interface SvrCarCaptain_syncPayeeCaptainImpl extends PluginsImpl {
        /**
         * Called by syncPayeeCaptain after a captain code has been regenerated and posted, with
         * the new code first and the old one second.
         */
        void syncPayeeCaptain_updateCaptainUserCode(IHandle handle, String newCaptainUserCode, String oldCaptainUserCode);
    }
}
