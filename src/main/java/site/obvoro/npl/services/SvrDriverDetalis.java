/*
 * Provides the driver services for the caller's account (handle.getCorpNo()). They cover saving
 * driver certificates with identity checks, listing and looking up drivers, creating drivers and
 * their user accounts, importing Excel rows, statistics, copying drivers into the employee table,
 * changing phone numbers, handling attachments, and comparing drivers between a group account and
 * its sub-accounts. Most methods read or write p_driver_info through MysqlQuery or the entity
 * helpers. They enrich the loaded rows in place by walking the DataSet with fetch and setValue,
 * then return it marked ok. Writes that span several records run inside a Transaction that is
 * committed as the last step. getAllVerify and driverDataStat keep their results in Redis under
 * keys built from this class and the account number.
 */
package site.obvoro.npl.services;

import static cn.cerc.db.core.Utils.intToStr;
import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Updates;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.bson.Document;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.DriverServices;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.hr.entity.PhrEntity.WorkStatusEnum;
import site.obvoro.common.hr.entity.PhrPositionEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.CaptainDriverBindingEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.DriverInfoEntity.Authtype;
import site.obvoro.npl.entity.DriverInfoEntity.WorkStatus;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorpData;
import site.obvoro.npl.utils.CarConvertCodeUtil;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils.ExpirationEnum;
import site.obvoro.npl.utils.ResourceAuthUtils;
import site.obvoro.npl.utils.StringDateUtils;
import site.obvoro.npl.utils.SyncUtils;

/**
 * 拓展司机api
 */
@Component
@Scope("prototype")
public class SvrDriverDetalis implements IService {

    /**
     * Redis expiry in seconds, 2 * 60 = 120. getAllVerify uses it as is, and driverDataStat
     * multiplies it by 30, giving 3600 seconds.
     */
    private static final int TIMEOUT_2_MINUTES = 2 * 60;

    /**
     * Hands this class to ServiceSign.buildSourceCode. None of the service methods below call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrDriverDetalis.class);
    }

    /**
     * Checks the submitted certificate fields against the stored driver and refuses the save on
     * the first mismatch. It then updates the local record and marks it certified when the
     * validity service allows. The record is pushed to the remote driver registry, looked up by
     * phone, as an append or a modify. Last, the driver's undeleted attachments are rewritten with
     * the new identity card. The method returns true whenever it does not throw, including the two
     * early exits that save nothing.
     */
    @DataValidate(value = "driver_no_", name = "司机编号", message = "%s 不能为空")
    @Description("根据司机编号修改司机证件信息")
    public boolean saveDrivercertificate(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {

        // With is_idcard_ set and no identity_card_ in the request, nothing is validated or
        // written and the call reports success at once.
        if (!headIn.hasValue("identity_card_") && headIn.getBoolean("is_idcard_")) { //默认没有身份证的时候不提示直接放行
            return true;
        }

        //判断该公司下是否已认证该司机 或者 已经修改过司机
        if (headIn.hasValue("identity_card_")) {
            // The trimmed card is written back into headIn, so the duplicate check, the later
            // comparisons and the update all use the same value.
            headIn.setValue("identity_card_", headIn.getString("identity_card_").trim());

            String driverIdCard = headIn.getString("identity_card_");
            // Every local driver holding this card is loaded. If there are any and none of them is
            // the driver being edited, the card belongs to someone else and the save is refused.
            // For example, a card held only by driver A is refused while editing driver B, and the
            // message uses the name from the current row of that result.
            EntityMany<DriverInfoEntity> driverCheck = EntityMany.open(handle, DriverInfoEntity.class, where -> where.eq("identity_card_", driverIdCard));
            if (driverCheck.isPresent()) {
                if (!driverCheck.stream().anyMatch(ds -> ds.getDriver_no_().equals(headIn.getString("driver_no_")))) {
                    throw new DataValidateException(String.format("%s %s 已经存在", driverCheck.dataSet().getString("name_"), driverIdCard));
                }
            }
        }


        // The driver must already exist. isEmptyThrow stops the call here, before any write.
        String driverNo = headIn.getString("driver_no_");
        //查询司机信息表中是否存在
        EntityOne<DriverInfoEntity> driverInfo = EntityOne.open(handle, DriverInfoEntity.class, driverNo)
                .isEmptyThrow(() -> new DataValidateException("司机信息不存在"));

        /*
         * 司机名且没有修改值
         * 司机姓名如果有值则效验，没有不用管
         */
        DriverInfoEntity driver = driverInfo.get();

        //OCR识别身份证姓名与原司机姓名不一致要提示并修改
        if (headIn.hasValue("name_")) {
            // The OCR name is trimmed and must equal the stored name exactly. A mismatch stops the
            // save; the driver is not renamed.
            headIn.setValue("name_", headIn.getString("name_").trim());
            if (!headIn.getString("name_").equals(driver.getName_())) {
                throw new DataValidateException(String.format("OCR识别身份证姓名 %s 与原司机姓名 %s 不一致，请核对姓名并修改", headIn.getString("name_"), driver.getName_()));
            }
        }

        //如果司机之前上传保存没有身份证原来也没修改姓名自动放行
        if (Utils.isEmpty(driver.getIdentity_card_()) && !headIn.getBoolean("is_idcard_") && !headIn.getString("name_").equals(driver.getName_())) {
            // Second early exit, returning true with no writes: the stored record has no identity
            // card, is_idcard_ is false, and the submitted name differs from the stored one.
            return true;
        }

        //保存的驾驶证号与原司机身份证号不一致要提示并修改
        if (headIn.hasValue("patente_no_") && headIn.hasValue("patente_name_")) {
            // Runs only when both the licence number and the licence name are present. Each is
            // trimmed and compared with the stored identity card and stored name, not with values
            // from this request, and the first mismatch throws.
            String patenteNo = headIn.getString("patente_no_").trim();
            String idCard = driverInfo.get().getIdentity_card_();

            String patenteName = headIn.getString("patente_name_").trim();
            String name = driverInfo.get().getName_();

            if (!patenteNo.equals(idCard)) {
                throw new DataValidateException(String.format("保存的驾驶证号 %s 与原司机身份证号 %s 不一致，请核对驾驶证号并修改", patenteNo, idCard));
            }

            if (!patenteName.equals(name)) {
                throw new DataValidateException(String.format("保存的驾驶证姓名 %s 与原司机身份证姓名 %s 不一致，请核对司机姓名并修改", patenteName, name));
            }
        }

        //如果有从业证号
        if (headIn.hasValue("business_qualification_no_")) {
            // The practitioner certificate number must equal the stored identity card. A null
            // stored card becomes an empty string, so trim never sees null and any non-empty
            // number is then refused.
            String businessQualificationNo = headIn.getString("business_qualification_no_").trim();//从业证号
            String idCard = Optional.ofNullable(driverInfo.get().getIdentity_card_()).orElse("").trim();//原司机身份证号

            //保存的从业证号不等于原司机身份证号
            if (!businessQualificationNo.equals(idCard)) {
                throw new DataValidateException(String.format("保存的从业证号 %s 与原司机身份证号 %s 不一致，请核对从业证号并修改", businessQualificationNo, idCard));
            }
        }

        // The local update, the status check, the registry sync and the enclosure sync share one
        // Transaction. Any exception among them skips tx.commit, and the attachment work after the
        // block does not run.
        try (Transaction tx = new Transaction(handle)) {

            // Held in an AtomicReference so the update lambda can read a value decided after its
            // declaration. It is the driver's current dept_code_ or, when that is empty, the code
            // that CarConvertCodeUtil returns for the default fleet name.
            AtomicReference<String> fleetCode = new AtomicReference<>();
            fleetCode.set(driverInfo.dataSet().getString("dept_code_"));

            if (Utils.isEmpty(fleetCode.get())) {
                fleetCode.set(CarConvertCodeUtil.getFleetNumCode(handle, "默认车队"));
            }

            //修改司机信息表中的
            driverInfo.update(item -> {


                // Each field is overwritten only when present in headIn, so omitted fields keep
                // their stored values. Names, card numbers and certificate numbers are trimmed
                // first.
                if (headIn.hasValue("name_")) {
                    item.setName_(headIn.getString("name_").trim());
                }
                if (headIn.hasValue("identity_card_")) {
                    item.setIdentity_card_(headIn.getString("identity_card_").trim());
                }
                if (headIn.hasValue("start_time_")) {
                    item.setStart_time_(StringDateUtils.filterDatetime(headIn, "start_time_"));
                }
                // The literal 长期 in end_time_ is stored as start_time_ plus 99 years, so a start
                // in year Y gives an end in year Y+99. It reads the item's start_time_ as already
                // set, either stored or just copied above.
                if ("长期".equals(headIn.getString("end_time_").trim())) {
                    item.setEnd_time_(item.getStart_time_().inc(Datetime.DateType.Year, 99));
                } else {
                    if (headIn.hasValue("end_time_")) {
                        item.setEnd_time_(StringDateUtils.filterDatetime(headIn, "end_time_"));
                    }
                }
                if (headIn.hasValue("patente_name_")) {
                    item.setPatenteName_(headIn.getString("patente_name_").trim());
                }
                if (headIn.hasValue("patente_no_")) {
                    item.setPatenteNo_(headIn.getString("patente_no_").trim());
                }
                if (headIn.hasValue("license_type_")) {
                    item.setLicense_type_(headIn.getString("license_type_"));
                }

                if (headIn.hasValue("license_first_time_")) {
                    item.setLicenseFirstTime_(StringDateUtils.filterDatetime(headIn, "license_first_time_"));
                }
                if (headIn.hasValue("license_start_time_")) {
                    item.setLicense_start_time_(StringDateUtils.filterDatetime(headIn, "license_start_time_"));
                }
                // Same long-term rule for the driving licence: 长期 becomes license_start_time_ plus
                // 99 years, otherwise a supplied end date is parsed through StringDateUtils.
                if ("长期".equals(headIn.getString("license_end_time_").trim())) {
                    item.setLicense_end_time_(item.getLicense_start_time_().inc(Datetime.DateType.Year, 99));
                } else {
                    if (headIn.hasValue("license_end_time_")) {
                        item.setLicense_end_time_(StringDateUtils.filterDatetime(headIn, "license_end_time_"));
                    }
                }
                if (headIn.hasValue("archives_no_")) {
                    item.setArchivesNo_(headIn.getString("archives_no_"));
                }
                if (headIn.hasValue("identity_address_")) {
                    item.setIdentity_address_(headIn.getString("identity_address_"));
                }
                if (headIn.hasValue("identity_issuing_authority_")) {
                    item.setIdentityIssuingAuthority_(headIn.getString("identity_issuing_authority_"));
                }
                if (headIn.hasValue("license_address_")) {
                    item.setLicense_address_(headIn.getString("license_address_"));
                }
                if (headIn.hasValue("business_qualification_no_")) { //从业资格证号
                    item.setBusiness_qualification_no_(headIn.getString("business_qualification_no_").trim());
                }
                if (headIn.hasValue("qualification_start_date_")) {
                    item.setQualificationStartDate_(StringDateUtils.filterDatetime(headIn, "qualification_start_date_"));
                }
                if (headIn.hasValue("qualification_end_date_")) {
                    item.setQualificationEndDate_(StringDateUtils.filterDatetime(headIn, "qualification_end_date_"));
                }
                if (headIn.hasValue("qualification_issuing_authority_")) {
                    item.setQualificationIssuingAuthority_(headIn.getString("qualification_issuing_authority_"));
                }
                // The fleet code is written on every save, so a driver with an empty department
                // receives the default fleet's code.
                item.setDept_code_(fleetCode.get());
            });

            // Read after the update, so the validity check runs for the user code stored on the
            // saved record.
            String driverUserCode = driverInfo.dataSet().getString("driver_user_code_");

            // 处理状态
            ServiceSign check = FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, DataRow.of("driver_user_code_", driverUserCode));
            if (check.isOk()) {
                if (check.dataOut().getBoolean("isAuth")) {
                    driverInfo.update(item -> item.setStatus_(DriverStatus.已认证));
                }
            }

            /*
                司机信息与总部进行同步
             */
            DriverToken driverToken = new DriverToken(handle);
            // Re-read after both updates, so the registry receives the new certificate fields and
            // any status change.
            DriverInfoEntity entity = driverInfo.get();
            // The registry is searched by phone number. getDataOutElseThrow turns a failed call
            // into an exception, which aborts before the commit.
            DataSet driverSet = DriverServices.SvrTruckDriverInfoBase.search
                    .callRemote(driverToken, DataRow.of("phone_num_", entity.getPhone_num_()))
                    .getDataOutElseThrow();

            DriverInfoEntity paramDriver = new DriverInfoEntity();
            // No registry row for this phone. A new record is built from the local fields and
            // given a fresh number generated for account 220701, that account as owner, and the
            // local user code, phone, status, work status and auth type. It is then appended
            // remotely.
            if (driverSet.eof()) {
                //进行新增操作
                entityToItem(entity, paramDriver);
                paramDriver.setDriver_no_(getDriverNo(handle, "220701", ""));
                paramDriver.setDriver_user_code_(entity.getDriver_user_code_());
                paramDriver.setPhone_num_(entity.getPhone_num_());
                paramDriver.setDriverCorpNo_("220701");
                paramDriver.setStatus_(entity.getStatus_());
                paramDriver.setWorkStatus_(entity.getWorkStatus_());
                paramDriver.setAuthType_(entity.getAuthType_());

                DriverServices.SvrTruckDriverInfoBase.append.callRemote(driverToken, new DataRow().loadFromEntity(paramDriver)).getDataOutElseThrow();
            } else {
                //进行修改操作
                paramDriver = (DriverInfoEntity) driverSet.current().asEntity(DriverInfoEntity.class);
                // The registry row already exists. It keeps its own driver number, user code and
                // phone, and only the fields copied by entityToItem are overwritten before modify
                // is called with a one-row DataSet.
                entityToItem(entity, paramDriver);
                DataSet paramSet = new DataSet().append();
                paramSet.current().loadFromEntity(paramDriver);
                DriverServices.SvrTruckDriverInfoBase.modify.callRemote(driverToken, paramSet).getDataOutElseThrow();
            }

            //司机同步
            SyncUtils.syncEnclosure(handle, handle.getCorpNo(), entity.getDriver_no_(), "220701", paramDriver.getDriver_no_());

            // Committed only after SyncUtils.syncEnclosure has run. That call receives both the
            // local driver number and the registry-side driver number held in paramDriver.
            tx.commit();
        }

        /*
            附件身份证处理
         */
        DriverInfoEntity driverInfoEntity = driverInfo.get();
        // The attachment rewrite runs after the commit and outside the transaction. It uses the
        // identity card just saved.
        String idCard = driverInfoEntity.getIdentity_card_();
        //权证文件处理
        EntityMany<PAccessorysEntity> many = EntityMany.open(handle, PAccessorysEntity.class, where -> {
            where.eq("obj_code_", driverInfoEntity.getDriver_no_());
            where.eq("type_", PAccessorysEntity.Type.司机.ordinal());
            where.eq("status_", PAccessorysEntity.Status.未删除.ordinal());
        });
        // Each undeleted driver attachment gets the new card written to its identity_card_ column.
        // Files that exist in GridFS are also stored again under a path carrying the new card.
        DataSet fileDataSet = many.dataSet();
        fileDataSet.first();
        while (fileDataSet.fetch()) {
            fileDataSet.edit();
            String path = fileDataSet.getString("path_");
            fileDataSet.setValue("identity_card_", idCard);

            // The path is split on '/' and the element at index 1 is replaced by the card, so
            // corp/oldCard/photo.jpg becomes corp/newCard/photo.jpg. The code therefore expects at
            // least two segments in any path whose file is found.
            String[] paths = path.split("/");
            Optional<GridFSFile> file = MongoOSS.findByName(path);
            // No GridFS file under this path: only the card column is posted and path_ keeps its
            // old value.
            if (file.isEmpty()) {
                fileDataSet.post();
                continue;
            }
            // The stored file is downloaded and uploaded under the new name. No delete of the old
            // GridFS name happens in this loop.
            InputStream inputStream = MongoOSS.download(path);
            paths[1] = idCard;
            // 修改path, 上传到MongoDB
            fileDataSet.setValue("path_", String.join("/", paths));
            // 上传最新的数据
            MongoOSS.upload(String.join("/", paths), inputStream, null);
            String MD5 = PAccessorysEntity.getFileKeyMD5(inputStream.toString());
            fileDataSet.setValue("file_key_", MD5);
            fileDataSet.post();
        }

        DataSet corpList = new DataSet();
        OurInfoEntity ourInfo = OurInfoList.get(handle.getCorpNo()).orElseGet(OurInfoEntity::new);
        corpList.append().setValue("sync_corp_", handle.getCorpNo()).setValue("identity_card_", idCard);
        corpList.append().setValue("sync_corp_", "220701").setValue("identity_card_", idCard);

        //多分公司的话也需要修改
        if (ourInfo.getIsGroup_() != null && ourInfo.getIsGroup_()) {
            ServiceSign svrCorpList = AdminServices.TAppOurInfo.getGroupCompanyList.callRemote(new CenterToken(handle), DataRow.of("Value_", handle.getCorpNo()));
            while (svrCorpList.dataOut().fetch()) {
                corpList.append().setValue("sync_corp_", svrCorpList.dataOut().current().getString("CorpNo_")).setValue("identity_card_", idCard);
            }
        }

        // The plugin, when one is registered, runs after all saving and receives the request plus
        // the driver entity as read at this point.
        PluginsFactory.getPluginsOne(this, SvrDriverInfo_Impl.class)
                .ifPresent(item ->
                        item.SvrDriverInfo_saveDrivercertificate(handle, headIn, driverInfo.get()));

        return true;
    }

    /* 实体到实体 */
    private void entityToItem(DriverInfoEntity entity, DriverInfoEntity item) {
        // Copies the certificate fields, department and status from the local entity onto the
        // registry-side entity. It does not touch the driver number, user code or phone, so a
        // modify keeps the registry's own keys.
        item.setName_(entity.getName_());
        item.setIdentity_card_(entity.getIdentity_card_());
        item.setStart_time_(entity.getStart_time_());
        item.setEnd_time_(entity.getEnd_time_());
        item.setPatenteName_(entity.getPatenteName_());
        item.setPatenteNo_(entity.getPatenteNo_());
        item.setLicense_type_(entity.getLicense_type_());
        item.setLicenseFirstTime_(entity.getLicenseFirstTime_());
        item.setLicense_start_time_(entity.getLicense_start_time_());
        item.setLicense_end_time_(entity.getLicense_end_time_());
        item.setArchivesNo_(entity.getArchivesNo_());
        item.setIdentity_address_(entity.getIdentity_address_());
        item.setIdentityIssuingAuthority_(entity.getIdentityIssuingAuthority_());
        item.setLicense_address_(entity.getLicense_address_());
        item.setBusiness_qualification_no_(entity.getBusiness_qualification_no_());
        item.setQualificationStartDate_(entity.getQualificationStartDate_());
        item.setQualificationEndDate_(entity.getQualificationEndDate_());
        item.setQualificationIssuingAuthority_(entity.getQualificationIssuingAuthority_());
        item.setDept_code_(entity.getDept_code_());
        item.setStatus_(entity.getStatus_());
    }

    /**
     * Lists the current account's drivers with optional filters. Each row gets its fleet name,
     * bound captains, current car and a licence-expiry summary. When nothing matches and both
     * driver_name_ and driver_phone_ were sent, it searches the remote driver registry instead and
     * returns that result.
     */
    @Description(value = "获取当前帐套下司机列表信息")
    public DataSet searchDriverNoAuthInfo(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {

        // These two flags drive the fallback below. An empty local result leads to the registry
        // search only when both are present.
        boolean hasDriverName = headIn.hasValue("driver_name_");
        boolean hasDriverPhone = headIn.hasValue("driver_phone_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (hasDriverName) {
            where.like("name_", headIn.getString("driver_name_").trim());
        }
        if (hasDriverPhone) {
            where.like("phone_num_", headIn.getString("driver_phone_").trim());
        }
        if (headIn.hasValue("name_")) { //根据姓名
            where.like("name_", headIn.getString("name_").trim());
        }
        if (headIn.hasValue("identity_card_")) { //身份证号码
            where.like("identity_card_", headIn.getString("identity_card_").trim());
        }
        if (headIn.hasValue("phone_num_")) { //手机号码
            where.like("phone_num_", headIn.getString("phone_num_").trim());
        }
        if (headIn.hasValue("dept_code_")) { //车队编号
            where.eq("dept_code_", headIn.getString("dept_code_"));
        }
        // Without an explicit status_ filter, rows with the disabled status are left out.
        if (headIn.hasValue("status_")) { //司机状态
            where.eq("status_", headIn.getString("status_"));
        } else {
            //状态筛选为空时 默认不显示已停用的
            where.neq("status_", DriverStatus.已停用);
        }
        if (headIn.hasValue("type_")) { //司机类型
            where.eq("type_", headIn.getString("type_"));
        }
        // search_text_ adds one bracketed OR group, matching name, phone or card with
        // LinkOptionEnum.All, joined to the other conditions with AND.
        if (headIn.hasValue("search_text_")) {
            where.AND()
                    .like("name_", headIn.getString("search_text_").trim(), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("phone_num_", headIn.getString("search_text_").trim(), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("identity_card_", headIn.getString("search_text_").trim(), SqlWhere.LinkOptionEnum.All);
        }

        where.build();
        // maxRecord must be numeric after trimming or the call is rejected. Without it at most 500
        // rows load, ordered by post_time_ with the newest first.
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord").trim()))
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            query.setMaximum(Integer.valueOf(headIn.getString("maxRecord").trim()));
        } else
            query.setMaximum(500);
        query.add("order by post_time_ desc");
        query.openReadonly();
        // driverCount holds the number of loaded rows, so it is capped by the row maximum and is
        // not a total count of the table.
        query.head().setValue("driverCount", query.size());
        if (!query.eof()) {
            // Captain bindings are fetched in one query for the distinct user codes of all loaded
            // rows, instead of once per driver.
            List<String> driverCodes = query.records().stream().map(row -> row.getString("driver_user_code_")).distinct().collect(Collectors.toList());
            MysqlQuery queryCaptain = new MysqlQuery(handle);
            queryCaptain.add("select cd.corp_no_,cd.captain_user_code_,cd.driver_no_,cd.driver_user_code_,ci.captain_name_ from %s cd" ,"p_captain_driver_binding");
            queryCaptain.add("inner join %s ci on cd.corp_no_=ci.corp_no_ and cd.captain_user_code_=ci.captain_user_code_ ","p_car_captain_info");
            SqlWhere where2 = queryCaptain.addWhere();
            where2.eq("cd.corp_no_", handle.getCorpNo());
            where2.eq("cd.binding_status_", BindingStatus.已绑定);
            where2.in("cd.driver_user_code_", driverCodes);
            where2.build();
            queryCaptain.openReadonly();

            // Builds a map from driver user code to a captainUserCode→captainName map, so a driver
            // bound to several captains later shows all their names joined by commas.
            // Collectors.toMap requires each captain code to appear once per driver; a repeated
            // pair raises IllegalStateException.
            Map<String, Map<String, String>> map = queryCaptain.records().stream()
                    .collect(Collectors.groupingBy(row -> row.getString("driver_user_code_"), Collectors.toMap(item -> item.getString("captain_user_code_"), item -> item.getString("captain_name_"))));
            List<Object> driverNoList = query.records().stream().map(row -> row.getValue("driver_no_")).toList();
            // Loads only current, bound car bindings joined with p_car_registration for all loaded
            // driver numbers. They are ordered by binding_date_, so locate below stops at the
            // earliest such binding for a driver.
            MysqlQuery queryBindCar = new MysqlQuery(handle);
            queryBindCar.add("select driver_no_,cr.car_num_,db.car_no_, db.current_binding_ from %s db ", "p_driver_binding_record");
            queryBindCar.add("inner join %s cr on db.corp_no_=cr.corp_no_ and db.car_no_=cr.car_no_","p_car_registration");
            queryBindCar.addWhere()
                    .eq("db.corp_no_",handle.getCorpNo())
                    .eq("db.binding_status_",BindingStatus.已绑定.ordinal())
                    .eq("db.current_binding_",true)
                    .in("db.driver_no_",driverNoList)
                    .build();
            queryBindCar.add("order by binding_date_");
            queryBindCar.openReadonly();
            // BatchCache fetches departments by code as needed. A code with no department is shown
            // as the default fleet name.
            BatchCache<DeptEntity> depts = EntityQuery.findBatch(handle, DeptEntity.class);
            while (query.fetch()) {
                // An empty binding status is shown as unbound. The captain step below switches it
                // to bound when captain bindings exist for this driver.
                if (Utils.isEmpty(query.getString("binding_status_"))) {
                    query.setValue("binding_status_", BindingStatus.未绑定);
                }

                Optional<DeptEntity> deptName = depts.get(query.getString("dept_code_"));
                String dept_name = deptName.isEmpty() ? "默认车队" :  deptName.get().getName_();

                query.setValue("dept_name_", dept_name);

                //车队长
                Map<String, String> map2 = map.get(query.getString("driver_user_code_"));
                if (map2 != null && !map2.isEmpty()) {
                    String key = query.getString("driver_user_code_");
                    Collection<String> captainNames = map.get(key).values();
                    if (!Utils.isEmpty(captainNames)) {
                        query.setValue("captain_name_", String.join(",", captainNames));
                        query.setValue("binding_status_", BindingStatus.已绑定);
                    }
                }

                //绑定车
                if (queryBindCar.locate("driver_no_",query.getString("driver_no_"))){
                    // Car number, car code and the current-binding flag come from the binding row
                    // that locate found. Drivers with no current binding keep these columns empty.
                    query.setValue("car_num_", queryBindCar.getString("car_num_"));
                    query.setValue("car_no_", queryBindCar.getString("car_no_"));
                    query.setValue("driver_current_binding_", queryBindCar.getString("current_binding_"));
                }
            }
        } else { //查询结果eof 进行有条件检查
            // With an empty local result, if either the name or the phone is missing, the empty
            // query is returned as it is.
            if (!hasDriverName || !hasDriverPhone) {
                return query.setState(1);
            }
            //有输入司机姓名和手机号  进行司机总库查询
            String driverPhone = headIn.getString("driver_phone_");
            // The registry is searched only for an 11-character number that starts with 1 and
            // continues with digits. Any other phone falls through to the expiry loop, which has
            // no rows, and the empty local result is returned.
            if (driverPhone.matches("1\\d{10}")) { //手机号格式正确时进行司机总库查询
                DataRow paramRow = DataRow.of("name_", headIn.getString("driver_name_"), "phone_num_", driverPhone);
                DataSet driverInfo = DriverServices.SvrTruckDriverInfoBase.search
                        .callRemote(new DriverToken(handle), paramRow).getDataOutElseThrow();
                // The head flag isFromDriverHome tells the caller these rows came from the
                // registry and not from this account.
                driverInfo.head().setValue("isFromDriverHome", true);
                return driverInfo.setOk();
            }
        }

        //云平台 未授权司机数据处理，脱敏显示
        ResourceAuthUtils.hookUnauthorizedDriver(handle, query);

        //处理证件是否过期提示框
        query.first();
        // For each row the card, qualification and driving licence checks run in turn. show_type_
        // becomes the largest ordinal among the results that are not 尚未过期, starting from 0.
        // license_info_ gets one line per problem, so an expired card and a soon-expiring licence
        // give two lines.
        while (query.fetch()) {
            int showType = 0;
            String licenseInfo = "";

            ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkIDCard(query.current());
            if (ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = "身份证" + expEnum.name();
            }

            expEnum = LicenseExpirationCheckUtils.checkQualificationLicense(query.current());
            if (ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                // A newline is added only when an earlier problem is already in the text, so
                // license_info_ never starts with a blank line.
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo = licenseInfo + "从业资格证" + expEnum.name();
            }

            //检查司机驾驶证是否过期
            expEnum = LicenseExpirationCheckUtils.checkDriverLicense(query.current());
            if (ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo = licenseInfo + "驾驶证" + expEnum.name();
            }
            query.setValue("show_type_", showType).setValue("license_info_", licenseInfo);
        }
        return query.setState(1);
    }

    /**
     * Finds driver records that use the given phone in accounts other than corp_no_. Rows whose
     * account is unknown or not enabled are dropped. Each kept row is labelled with a grade and
     * the account's name, short name, contact and phone.
     */
    @Description(value = "司机认证信息数据")
    @DataValidates({
            @DataValidate(value = "corp_no_", name = "公司别", message = "%s不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s不能为空")
    })
    public DataSet searchDeiverCorpNoAndPhoneNumProve(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        //查询指定手机号在其他公司别下的司机数据
        where.eq("phone_num_", headIn.getString("phone_num_"));
        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getInt("status_"));
        }
        where.neq("corp_no_", headIn.getString("corp_no_"));
        where.build();
        query.openReadonly();
        query.first();

        //进行数据处理
        while (query.fetch()) {
            //判断是否已经停用或者删除的公司了
            Optional<OurInfoEntity> findOne = OurInfoList.get(query.getString("corp_no_"));
            // Rows whose account is missing from OurInfoList, or whose status is not the enabled
            // ordinal, are deleted from the returned set.
            if (findOne.isEmpty()) {
                query.delete();
                continue;
            }

            //如果是停用公司也直接删除行
            OurInfoEntity one = findOne.get();
            if (one.getStatus_() != OurInfoEntity.CorpStatus.已启用.ordinal()) {
                query.delete();
                continue;
            }

            query.disableStorage();
            // Account 220001 gets the grade 呈链认证 and every other account gets 企业认证. In both cases
            // Name_ is the account's name.
            if ("220001".equals(query.getString("corp_no_"))) {
                query.setValue("Grade_", "呈链认证");
                query.setValue("Name_", one.getName_());
            } else {
                query.setValue("Grade_", "企业认证");
                query.setValue("Name_", one.getName_());
            }

            //查询这个帐套的缩写名字 联系人 号码
            query.setValue("ShortName_", one.getShortName_());
            query.setValue("Contact_", one.getContact_());
            query.setValue("Mobile_", one.getTel_());
        }

        return query.setState(1);
    }

    /**
     * Finds a driver by phone, plus user code when given, or inserts a new unverified one, and
     * returns it as a one-row DataSet. The driver number is generated before the lookup, so the
     * existence check in getDriverNo runs even when an existing record is returned.
     */
    @DataValidates({
            @DataValidate(value = "name_", name = "姓名", message = "%s不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s不能为空")
    })
    @Description(value = "初步创建司机信息")
    public DataSet saveDriver(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        //分配司机编号
        String driverNo = getDriverNo(handle, handle.getCorpNo(), "");

        // With driver_user_code_ present both fields must match; otherwise the phone alone picks
        // the record. A matching record is returned unchanged and none of the values below are
        // applied to it.
        DriverInfoEntity driver = EntityOne.open(handle, DriverInfoEntity.class, where -> {
            if (headIn.hasValue("driver_user_code_")) {
                where.eq("driver_user_code_", headIn.getString("driver_user_code_"));
            }
            where.eq("phone_num_", headIn.getString("phone_num_"));
        }).orElseInsert(item -> {
            item.setName_(headIn.getString("name_"));
            item.setPhone_num_(headIn.getString("phone_num_"));
            item.setIsWorkPhone_(headIn.getBoolean("is_work_phone_"));
            // The owning account defaults to the caller's account when driver_corp_no_ is absent.
            if (headIn.hasValue("driver_corp_no_")) {
                item.setDriverCorpNo_(headIn.getString("driver_corp_no_"));
            } else {
                item.setDriverCorpNo_(handle.getCorpNo());
            }
            if (headIn.hasValue("driver_user_code_")) {
                item.setDriver_user_code_(headIn.getString("driver_user_code_"));
            }
            item.setDriver_no_(driverNo);
            item.setWorkStatus_(WorkStatus.未接单);
            // auth type defaults to platform certification. Status always starts as unverified and
            // scan type as unrecognised, and type, plate number and source are set only when
            // supplied.
            if (headIn.hasValue("auth_type_")) {
                item.setAuthType_(headIn.getInt("auth_type_"));
            } else {
                item.setAuthType_(DriverInfoEntity.Authtype.平台认证.ordinal());
            }
            item.setStatus_(DriverStatus.未认证);
            item.setScanType_(DriverInfoEntity.ScanType.未识别.ordinal());
            if (headIn.hasValue("type_"))
                item.setType_(headIn.getInt("type_"));
            if (headIn.hasValue("plate_number_"))
                item.setPlateNumber_(headIn.getString("plate_number_"));
            if (headIn.hasValue("source_"))
                item.setSource_(headIn.getString("source_"));
        });

        DataSet dataSet = new DataSet();
        dataSet.append().current().loadFromEntity(driver);
        return dataSet.setState(1);
    }

    /**
     * Returns the current account's certified drivers, filtered by name and phone with
     * LinkOptionEnum.All and by type_ through in(). The result is capped at maxRecord, which must
     * be numeric, or at 500.
     */
    @Description(value = "根据公司获取司机列表")
    public DataSet getDriverInfosByCode(IHandle handle, DataRow headIn) throws WorkingException, DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        //查询已认证司机
        where.eq("status_", DriverStatus.已认证.ordinal());
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("type_")) {
            where.in("type_", headIn.getString("type_"));
        }
        where.build();
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord")))
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            query.setMaximum(headIn.getInt("maxRecord"));
        } else
            query.setMaximum(500);
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Lists drivers for dispatch. It excludes rows at or above the rejected status ordinal and,
     * when a cargo order is given and found, the drivers already arranged on it. Unauthorized
     * drivers are handled by the resource hook before returning.
     */
    @Description(value = "查询司机列表开窗 -用于派车使用")
    public DataSet getSendCarDriver(IHandle handle, DataRow headIn) throws DataValidateException {
        StringBuilder builder = new StringBuilder();
        //货源存在,就将该货源下的所有司机都筛选出来,并筛选的时候将其忽略
        if (headIn.hasValue("cargo_no_")) {
            //订单是否存在
            DataSet cargo = FplServices.SvrCargoOrderBase.search.callLocal(handle, DataRow.of("cargo_no_", headIn.getString("cargo_no_"))).dataOut();
            if (!cargo.eof()) {
                DataSet arrange = FplServices.SvrArrangeCarBase.search.callLocal(handle, DataRow.of("cargo_no_", headIn.getString("cargo_no_"))).dataOut();
                arrange.first();
                while (arrange.fetch()) {
                    // Arrangements whose arrange_car_status_ is 2 are skipped, so those drivers
                    // stay selectable. Every other arrangement adds its quoted driver number
                    // followed by a comma.
                    if (arrange.getInt("arrange_car_status_") == 2) {
                        continue;
                    }
                    builder.append("'" + arrange.getString("driver_no_") + "',");
                }
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        //只取状态小于已拒绝的司机
        where.lt("status_", DriverStatus.已拒绝.ordinal());
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // The trailing comma is dropped and the list is added after the built where as an extra
        // AND clause. For example 'D1','D2', becomes and driver_no_ not in ('D1','D2').
        if (!builder.isEmpty()) {
            builder.deleteCharAt(builder.length() - 1);
            query.add("and driver_no_ not in (" + builder + ")");
        }
        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord")))
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            query.setMaximum(headIn.getInt("maxRecord"));
        } else
            query.setMaximum(500);
        query.openReadonly().disableStorage();

        //云平台 未授权司机数据处理，脱敏显示
        ResourceAuthUtils.hookUnauthorizedDriver(handle, query);

        return query.setState(1);
    }

    // 司机编号生成
    public static String getDriverNo(IHandle handle, String corpNo, String driverNo)
            throws DataValidateException, ServiceExecuteException {
        // A non-empty driverNo that already exists in corpNo is returned as is. Every caller in
        // this class passes an empty string, so the generation below runs for them.
        if (!Utils.isEmpty(driverNo) && hasDrvierNo(handle, corpNo, driverNo)) {
            return driverNo;
        }

        // Each candidate is the current date as yyyyMMdd followed by six random digits, and
        // generation repeats while the candidate exists. Because times is decremented after each
        // check, candidates 1 to 30 can be accepted, and the 31st try throws even if that
        // candidate is free.
        int times = 30;
        boolean hasDrvierNo = true;
        do {
            String carNo = new Datetime().format("yyyyMMdd");
            driverNo = carNo + Utils.getNumRandom(6);
            hasDrvierNo = hasDrvierNo(handle, corpNo, driverNo);
            if (--times < 0) {
                throw new DataValidateException("司机编号生成失败请重试");
            }
        } while (hasDrvierNo);
        return driverNo;
    }

    public static boolean hasDrvierNo(IHandle handle, String corpNo, String driverNo) throws ServiceExecuteException {
        DataSet driverSet;
        // Existence check for a driver number: the local search service when corpNo is the
        // caller's account, otherwise a remote search through a RemoteToken for that account. A
        // failed call throws ServiceExecuteException. The result is true when any row comes back.
        if (handle.getCorpNo().equals(corpNo)) {
            driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_no_", driverNo))
                    .getDataOutElseThrow();
        } else {
            RemoteToken remoteToken = new RemoteToken(handle, corpNo);
            driverSet = FplServices.SvrDriverInfoBase.search.callRemote(remoteToken, DataRow.of("driver_no_", driverNo))
                    .getDataOutElseThrow();
        }
        return !driverSet.eof();
    }

    /**
     * 新增姓名和手机号信息并绑定到司机总部帐套
     */
    @DataValidates({
            @DataValidate(value = "name_", name = "姓名", message = "%s不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s不能为空")
    })
    @Description(value = "新增司机姓名和手机号信息")
    public DataSet saveNamePhone(IHandle handle, DataRow headIn)
            throws ServiceExecuteException, WorkingException, UserNotFindException, DataValidateException,
            DataQueryException {

        //设置手机号和姓名
        String phoneNum = headIn.getString("phone_num_");
        // Makes sure a user with this phone exists in account 220701 (created or joined to it),
        // then finds or creates the local driver by phone, and appends the driver to the remote
        // registry when that user code is missing there. name is compared untrimmed with an
        // existing driver's name further down.
        String name = headIn.getString("name_");
        // The phone must have exactly 11 characters, or stopRun throws before any remote call.
        stopRun("司机手机号必须为11位", phoneNum.length() != 11);

        // Holds the user code found or created in account 220701. It becomes the new driver's user
        // code and the key for the registry lookup at the end.
        AtomicReference<String> dUserCode = new AtomicReference<>();

        //司机手机号是否存在
        DataSet userData = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone
                .callRemote(new CenterToken(handle),
                        new DataRow()
                                .setValue("CorpNo_", "220701")
                                .setValue("Mobile_", phoneNum))
                .getDataOutElseThrow();
        // No user with this phone in account 220701: one is created there through the center
        // service. Otherwise the existing user's Code_ is taken and that user is joined to 220701,
        // with the caller's account as origin.
        if (userData.eof()) {
            //不存在
            //在司机总部帐套下创建用户
            DataSet userDataSet = AdminServices.SvrUserInfoManage.importUser
                    .callRemote(new CenterToken(handle),
                            new DataRow()
                                    .setValue("corpNo", "220701")
                                    .setValue("mobile", phoneNum)
                                    .setValue("name_", headIn.getString("name_")))
                    .getDataOutElseThrow();
            dUserCode.set(userDataSet.getString("userCode"));
        } else {
            //存在
            dUserCode.set(userData.getString("Code_"));
            //修改司机归属
            AdminServices.SvrOrganizeUser.joinOrganization
                    .callRemote(new CenterToken(handle),
                            new DataRow()
                                    .setValue("origin_corp_no_", handle.getCorpNo())
                                    .setValue("belong_corp_no_", "220701")
                                    .setValue("user_code_", dUserCode.get())
                    ).getDataOutElseThrow();
        }

        //判断是否已经存在司机信息 - 之前是否已经有手机号已存在的司机
        EntityOne<DriverInfoEntity> driver = EntityOne.open(handle, DriverInfoEntity.class, where -> where.eq("phone_num_", phoneNum));
        // driverRow is empty when no local driver has this phone. A new enterprise-certified,
        // affiliated, unverified driver is then inserted with a generated number, with the
        // caller's account as source.
        DataSet driverRow = driver.dataSet();
        if (driverRow.eof()) {
            String driverNo = getDriverNo(handle, handle.getCorpNo(), "");
            driver.orElseInsert(item -> {
                //姓名
                item.setName_(headIn.getString("name_"));
                //归属版本
                item.setDriverCorpNo_("220701");
                //用户代码
                item.setDriver_user_code_(dUserCode.get());
                //接单状态 -分配默认值
                item.setWorkStatus_(WorkStatus.未接单);
                //司机编号
                item.setDriver_no_(driverNo);
                //手机号
                item.setPhone_num_(phoneNum);
                //认证类型
                item.setAuthType_(DriverInfoEntity.Authtype.企业认证.ordinal());
                //司机类型 - 挂靠
                item.setType_(DriverInfoEntity.Type.挂靠.ordinal());
                //来源
                item.setSource_(handle.getCorpNo());
                //状态
                item.setStatus_(DriverStatus.未认证);
            });
        } else {
            //该手机号已存在司机，使用该司机信息
            // 已认证无需处理 或 未认证、待审核，校验姓名是否一致 -> 一致，添加信息 ； 不一致，根据手机号查询出姓名并提示
            if (driverRow.getInt("status_") == DriverStatus.已认证.ordinal()) {
                // An existing local driver that is already certified is returned here without the
                // registry step. An uncertified one must carry the same name, or the call fails
                // with the stored name in the message.
                return driver.dataSet().setState(1);
            } else {
                String oldName = driverRow.getString("name_");
                if (!name.equals(oldName)) {
                    throw new DataQueryException("手机号 %s 已经被司机 %s 使用，请填入正确的司机手机号和姓名", phoneNum, oldName);
                }
            }
        }

        //司机之家不存在该司机时同步新增
        DataSet homeDriverSet = DriverServices.SvrTruckDriverInfoBase.search
                .callRemote(new DriverToken(handle), DataRow.of("driver_user_code_", dUserCode.get())).dataOut();
        // The registry is searched by user code, and the local driver entity is appended there
        // only when no row comes back.
        if (homeDriverSet.eof()) {
            DriverServices.SvrTruckDriverInfoBase.append.callRemote(new DriverToken(handle), new DataRow().loadFromEntity(driver.get()));
        }

        return driver.dataSet().setState(1);
    }


    /**
     * Checks one Excel row and appends it as a certified driver. It returns a one-row message set
     * whose process flag is true on success. Validation problems return false with a message
     * instead of throwing, while failed service calls still throw.
     */
    @Description("导入司机信息（excel导入专用）")
    public DataSet importExcelForRow(IHandle handle, DataRow row) throws ServiceExecuteException, WorkingException {
        DataSet msgData = new DataSet().setOk();

        if (!row.hasValue("driver_name_")) {
            msgData.createDataRow().setValue("msg", "司机姓名不允许为空").setValue("process", false);
            return msgData;
        }

        if (!row.hasValue("identity_card_")) {
            msgData.createDataRow().setValue("msg", "司机身份证不允许为空").setValue("process", false);
            return msgData;
        }

        if (!row.hasValue("phone_num_")) {
            msgData.createDataRow().setValue("msg", "司机手机号不允许为空").setValue("process", false);
            return msgData;
        }

        AtomicReference<String> remark = new AtomicReference<>();
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // The new driver number is the millisecond timestamp followed by five random digits; a
        // 13-digit timestamp gives an 18-character number. The same number is excluded in the
        // duplicate query below.
        String driverNo = timeStamp + Utils.getNumRandom(5);
        String driverName = row.getString("driver_name_").trim();
        String idCard = row.getString("identity_card_").trim();
        String phoneNum = row.getString("phone_num_").trim();
        String payeeIDCard = row.getString("payee_id_card_").trim();

        // Only the length of the card is checked: it must be exactly 18 characters.
        if (idCard.length() != 18) {
            msgData.createDataRow().setValue("msg", String.format("司机【%s】，身份证号【%s】不符合规则，请检查！", driverName, idCard)).setValue("process", false);
            return msgData;
        }

        MysqlQuery mysqlQuery = new MysqlQuery(handle);
        mysqlQuery.add("select * from %s d", "p_driver_info");
        SqlWhere importWhere = mysqlQuery.addWhere();
        importWhere.eq("corp_no_", handle.getCorpNo()).neq("driver_no_", driverNo);
        importWhere.AND().eq("phone_num_", phoneNum).or().eq("identity_card_", idCard);
        importWhere.build();
        mysqlQuery.openReadonly();
        mysqlQuery.first();
        while (mysqlQuery.fetch()) {
            // Rows that differ in phone are skipped unless that driver is certified. A remaining
            // row that shares the card is reported as a card clash, otherwise as a phone clash.
            // For example, an uncertified driver with the same card and another phone is skipped,
            // but any row with the same phone stops the import.
            if (!phoneNum.equals(mysqlQuery.getString("phone_num_"))
                    && mysqlQuery.getInt("status_") != DriverStatus.已认证.ordinal()) {
                continue;
            }
            if (idCard.equals(mysqlQuery.getString("identity_card_"))) {
                msgData.createDataRow().setValue("msg", String.format("司机【%s】，身份证号【%s】存在已认证，请检查！", driverName, idCard)).setValue("process", false);
                return msgData;
            } else if (phoneNum.equals(mysqlQuery.getString("phone_num_"))) {
                msgData.createDataRow().setValue("msg", String.format("司机【%s】，手机号【%s】已录入系统，请检查！", driverName, phoneNum)).setValue("process", false);
                return msgData;
            }
        }

        String payeeNo = "";
        // When a payee card is given it is looked up among captains. More than one match stops the
        // import and lists their codes, names and cards. One match supplies payee_no_. No match
        // leaves payee_no_ empty and the import continues.
        if (!Utils.isEmpty(payeeIDCard)) {
            DataSet payeeDataSet = FplServices.SvrCarCaptainBase.search.callLocal(handle, DataRow.of("identity_card_", payeeIDCard)).getDataOutElseThrow();
            if (!payeeDataSet.eof()) {
                if (payeeDataSet.size() > 1) {
                    List<String> list = payeeDataSet.records().stream().map(item -> "---" + item.getString("captain_user_code_") + "---" + item.getString("captain_name_") + "---" + item.getString("identity_card_")).toList();
                    msgData.createDataRow().setValue("msg", String.format("提示信息：存在多个身份证相同且已启用的车队长 %s", list)).setValue("process", false);
                    return msgData;
                }
                payeeNo = payeeDataSet.getString("captain_user_code_");
            } else {
                remark.set(String.format("司机【%s】，车队长【%s】证件号【%s】，还未导入系统！", driverName, row.getString("payee_name_").trim(), payeeIDCard));
            }
        }

        // The fleet is found by name, defaulting to the default fleet name, and is created as a
        // fleet department when absent. Its Code_ becomes the driver's dept_code_.
        String fleetName = row.hasValue("fleet_name_") ? row.getString("fleet_name_") : "默认车队";
        DataSet dept = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetName)).getDataOutElseThrow();
        if (dept.eof()) {
            dept = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", fleetName, "Depute_", false, "fleet_", true)).getDataOutElseThrow();
        }
        String deptCode = dept.getString("Code_");

        // The user-account step, the date checks and the field overrides run only when no driver
        // has the generated number. The append below runs in either case.
        EntityOne<DriverInfoEntity> driver = EntityOne.open(handle, DriverInfoEntity.class, driverNo);
        AtomicReference<String> dUserCode = new AtomicReference<>();
        if (driver.isEmpty()) {
            //司机手机号是否存在
            DataSet userData = AdminServices.ApiUserInfo.getUserInfoByCorpCodeAndPhone
                    .callRemote(new CenterToken(handle),
                            new DataRow()
                                    .setValue("CorpNo_", "220701")
                                    .setValue("Mobile_", phoneNum))
                    .getDataOutElseThrow();
            if (userData.eof()) {
                //不存在
                //在司机总部帐套下创建用户
                DataSet userDataSet = AdminServices.SvrUserInfoManage.importUser
                        .callRemote(new CenterToken(handle),
                                new DataRow()
                                        .setValue("corpNo", "220701")
                                        .setValue("mobile", phoneNum)
                                        .setValue("name_", driverName))
                        .getDataOutElseThrow();
                dUserCode.set(userDataSet.getString("userCode"));
            } else {
                //存在
                dUserCode.set(userData.getString("Code_"));
                //修改司机归属
                AdminServices.SvrOrganizeUser.joinOrganization
                        .callRemote(new CenterToken(handle),
                                new DataRow()
                                        .setValue("origin_corp_no_", handle.getCorpNo())
                                        .setValue("belong_corp_no_", "220701")
                                        .setValue("user_code_", dUserCode.get())
                        ).getDataOutElseThrow();
            }

            //判断是否可入库
            try {
                // Each date column is read once just to see whether it parses, and the values are
                // discarded. Any exception returns a date-format message before anything is
                // stored.
                row.getDatetime("start_time_");
                row.getDatetime("end_time_");
                row.getDatetime("license_first_time_");
                row.getDatetime("license_start_time_");
                row.getDatetime("license_end_time_");
                row.getDatetime("qualification_start_date_");
                row.getDatetime("qualification_end_date_");
            } catch (Exception e) {
                msgData.createDataRow().setValue("msg", String.format("司机 %s 日期格式不正确", driverName)).setValue("process", false);
                return msgData;
            }

            //来源和渠道
            row.setValue("driver_corp_no_", "220701");
            row.setValue("driver_user_code_", dUserCode.get());
            row.setValue("type_", DriverInfoEntity.Type.挂靠);
            row.setValue("work_status_", WorkStatus.未接单);
            row.setValue("auth_type_", Authtype.企业认证.ordinal());
            row.setValue("status_", DriverStatus.已认证);
            row.setValue("source_", "Excel导入");
            row.setValue("name_", row.getString("driver_name_"));
            row.setValue("payee_no_", payeeNo);
            row.setValue("dept_code_", deptCode);
        }
        // The appended record's UID_ is returned with the success message. getDataOutElseThrow
        // turns a failed append into an exception rather than a process=false row.
        DataSet driverInfo = FplServices.SvrDriverInfoBase.append.callLocal(handle, row).getDataOutElseThrow();

        msgData.createDataRow().setValue("msg", "导入成功").setValue("UID_", driverInfo.getString("UID_")).setValue("process", true);
        return msgData;
    }

    /**
     * Counts the current account's drivers in one row. 未审核 sums unverified and pending rows, and
     * 已审核 sums certified and rejected rows, through CASE expressions on the status_ ordinals.
     */
    @Description("司机人数统计（未审核、已审核）")
    public DataSet queryDriverStatistics(IHandle handle, DataRow headIn) {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select sum(case when status_ = '%s' or status_ = '%s' then 1 else 0 end) as '未审核' ,",
                DriverStatus.未认证.ordinal(), DriverStatus.待审核.ordinal());
        mq.add("sum(case when status_ = '%s' or status_ = '%s' then 1 else 0 end) as '已审核'",
                DriverStatus.已认证.ordinal(), DriverStatus.已拒绝.ordinal());
        mq.add("from %s", "p_driver_info");
        SqlWhere where = mq.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.build();
        mq.openReadonly();
        return mq.setState(1);
    }

    /**
     * Ranks accounts by certified driver count. Accounts 220001 and 220701 and empty or null corp
     * numbers are skipped, and corp_no_ in the result is replaced by the account name.
     */
    @Description("司机认证数量前五的客户")
    public DataSet queryCorpStatistics(IHandle handle, DataRow headIn) {
        // number defaults to 5 and becomes the row limit, so only the top accounts by num are
        // returned.
        Integer number = headIn.hasValue("number") ? headIn.getInt("number") : 5;
        MysqlQuery mq = new MysqlQuery(handle);
        //统计每个公司已认证的司机数量
        mq.add("select corp_no_ , sum(status_=%s) as num ", DriverStatus.已认证.ordinal());
        mq.add("from %s", "p_driver_info");
        SqlWhere where = mq.addWhere();
        where.neq("corp_no_", "220001");
        where.neq("corp_no_", "220701");
        where.neq("corp_no_", "");
        where.isNull("corp_no_", false);
        where.build();
        mq.add("group by corp_no_");
        mq.add("order by num desc");
        mq.setMaximum(number);
        mq.open();
        mq.disableStorage();
        mq.first();
        while (mq.fetch()) {
            mq.setValue("corp_no_", OurInfoList.getName(mq.getString("corp_no_")));
        }
        return mq.setState(1);
    }

    /**
     * Returns four counts for the verification dashboard, kept in Redis per account: pending
     * within the last six months, pending today, certified today by successful scan, and certified
     * today. All are filtered on update_time_.
     */
    @Description("认证看板统计查询")
    public DataSet getAllVerify(IHandle handle, DataRow headIn) {
        String prefix = "getAllVerify" + handle.getCorpNo();
        // The key is built by MemoryBuffer.buildObjectKey from this class, a prefix holding the
        // account number, and the value 10. driverDataStat builds its key the same way with its
        // own prefix.
        String key = MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, prefix, 10);
        Datetime now = new Datetime();
        DataSet dataSet = new DataSet();
        String json = null;
        // 1.取redis缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A cached JSON is used only if it loads at least one row. An empty cached set falls
        // through to fresh queries.
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0) {
                return dataSet.setState(1);
            }
        }

        //近6个月待审核
        MysqlQuery query1 = new MysqlQuery(handle);
        query1.add("select count(*) as num from %s", "p_driver_info");
        // The window runs from the start of the day six months before now to the end of today.
        query1.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .between("update_time_", now.inc(Datetime.DateType.Month, -6).toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.待审核.ordinal())
                .build();
        query1.openReadonly();
        int waitYearVerify = query1.getInt("num");

        //今日待审核
        MysqlQuery query21 = new MysqlQuery(handle);
        query21.add("select count(*) as num from %s", "p_driver_info");
        query21.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .between("update_time_", now.toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.待审核.ordinal())
                .build();
        query21.openReadonly();
        int waitVerify = query21.getInt("num");

        //今日自动认证
        MysqlQuery query31 = new MysqlQuery(handle);
        query31.add("select count(*) as num from %s", "p_driver_info");
        // Rows counted as automatic are certified rows updated today whose scan type is 成功. These
        // rows are also part of passVerify, so the two counts overlap.
        query31.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .between("update_time_", now.toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.已认证.ordinal())
                .eq("scan_type_", DriverInfoEntity.ScanType.成功.ordinal())
                .build();
        query31.openReadonly();
        int automaticVerify = query31.getInt("num");

        //今日已认证
        MysqlQuery query41 = new MysqlQuery(handle);
        query41.add("select count(*) as num from %s", "p_driver_info");
        query41.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .between("update_time_", now.toDayStart(), now.toDayEnd())
                .eq("status_", DriverStatus.已认证.ordinal())
                .build();
        query41.openReadonly();
        int passVerify = query41.getInt("num");

        dataSet.append()
                .setValue("waitYearVerify", waitYearVerify)
                .setValue("waitVerify", waitVerify)
                .setValue("automaticVerify", automaticVerify)
                .setValue("passVerify", passVerify);
        // The fresh counts are written back with a 120-second expiry, so the dashboard can lag the
        // table by up to two minutes.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_2_MINUTES, dataSet.json());
        }
        return dataSet.setState(1);
    }

    /**
     * For employee-type drivers, creates missing employee records and stores each employee code on
     * its driver. Driver-position employees that match a driver are marked as employed, and the
     * rest are listed in the head msg for manual departure. Everything, including a history entry,
     * is committed in one transaction.
     */
    @Description("同步员工类型的司机到员工表中")
    public DataSet syncDriverToHr(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet resultSet = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // Only employee-type drivers in the unverified, pending or certified states take part;
            // other statuses are not synced.
            EntityMany<DriverInfoEntity> driverMany = EntityMany.open(handle, DriverInfoEntity.class, where -> {
                where.eq("type_", DriverInfoEntity.Type.员工);
                where.in("status_", List.of(DriverStatus.未认证, DriverStatus.待审核, DriverStatus.已认证));
            });
            //员工类型：司机
            String positionCode = getHrPositionCode(handle);
            // All employee records are loaded once. Drivers are matched to them in memory by exact
            // name and mobile.
            EntityMany<PhrEntity> hrMany = EntityMany.open(handle, PhrEntity.class);
            AtomicInteger it = new AtomicInteger(0);
            for (DriverInfoEntity driver : driverMany) {
                Optional<PhrEntity> hrOp = hrMany.stream().filter(hr1 -> driver.getName_().equals(hr1.getName_()) && driver.getPhone_num_().equals(hr1.getMobile_())).findFirst();
                // The orElse argument is evaluated for every driver, so it advances even when a
                // match exists. getWorkerCode adds it to the number after the highest stored code.
                // With the highest code ending 0007 and it at 2, the result ends 0010.
                String hrCode = hrOp.map(PhrEntity::getCode_).orElse(getWorkerCode(handle, it.getAndAdd(1)));
                if (hrOp.isEmpty()) {
                    hrMany.insert(entity -> {
                        entity.setCorpNo_(handle.getCorpNo());
                        entity.setMobile_(driver.getPhone_num_());
                        entity.setName_(driver.getName_());
                        entity.setDeptCode_(driver.getDept_code_());
                        entity.setPosition_(positionCode);
                        entity.setCode_(hrCode);
                        entity.setIDNumber_(driver.getIdentity_card_());
                        entity.setIDAddress_(driver.getIdentity_address_());
                        entity.setContractType_(PhrEntity.ContractTypeEnum.劳务派遣合同);
                        entity.setWorkStatus_(PhrEntity.WorkStatusEnum.在职.ordinal());
                        entity.setEntryDate_(driver.getCreate_time_());

                        entity.setSeniorManage_(false);
                        entity.setRemark_("数据来源：员工类型的司机，同步过来的");
                    });
                }
                // hr_code_ is rewritten and posted only when it differs from the chosen code. An
                // absent code is compared as an empty string.
                if (!hrCode.equals(driver.getHr_code_().orElse(""))) {
                    driver.setHr_code_(hrCode);
                    driver.post();
                }
            }

            // sb starts with the three-character prefix 员工：, so a length above 3 means at least
            // one name followed by a comma was added. That last comma is then replaced by the
            // closing sentence.
            StringBuilder sb = new StringBuilder("员工：");
            for (PhrEntity hr : hrMany) {
                // Only employees in the driver position are reviewed. A match with a synced driver
                // by name and mobile sets them employed; anyone else is only named in the message.
                if (!hr.getPosition_().equals(positionCode))
                    continue;
                boolean match = driverMany.stream()
                        .anyMatch(driver1 -> driver1.getName_().equals(hr.getName_()) && driver1.getPhone_num_().equals(hr.getMobile_()));
                if (match) {
                    hr.setWorkStatus_(PhrEntity.WorkStatusEnum.在职.ordinal());
                    hr.post();
                } else {
                    sb.append(hr.getName_() + "，");
                }
            }

            if (sb.length() > 3) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append("。在司机资料中不存在或已停用，需要手动去员工档案进行离职操作");
                resultSet.head().setValue("msg", sb.toString());
            }

            // The history entry is written inside the transaction, before the commit.
            HistoryLevel.Year1.append(handle, HistoryType.司机管理, String.format("%s 操作了 将员工类型司机同步至员工管理 功能 ", handle.getSession().getUserName()));
            tx.commit();
        }
        return resultSet.setOk();
    }

    /**
     * For one employee-type driver found by user code, returns the single existing employee with
     * the same name and mobile or creates one. It refuses a driver without a fleet, more than one
     * matching employee, or an existing employee without a department.
     */
    @Description("同步一个员工类型的司机到员工表中")
    @DataValidate(value = "driver_user_code_", name = "司机编号", message = "%s不能为空")
    public DataSet syncOneDriverToHr(IHandle handle, DataRow headIn) throws Exception {
        EntityOne<DriverInfoEntity> driverInfoEntityOne = EntityOne.open(handle, DriverInfoEntity.class, where -> {
            where.eq("type_", DriverInfoEntity.Type.员工.ordinal());
            where.eq("driver_user_code_", headIn.getString("driver_user_code_"));
            where.in("status_", List.of(
                    DriverStatus.未认证.ordinal(),
                    DriverStatus.待审核.ordinal(),
                    DriverStatus.已认证.ordinal()
            ));
        }).isEmptyThrow(() -> new DataQueryException("查询不到司机信息"));

        DriverInfoEntity driverInfo = driverInfoEntityOne.get();

        String driverName = driverInfo.getName_(),
                driverPhoneNum = driverInfo.getPhone_num_();

        // All three refusals happen before the transaction opens, so a refused call writes
        // nothing.
        stopRun(String.format("司机 %s 所属车队为空，请维护后再生成报销单！", driverName), Utils.isEmpty(driverInfo.getDept_code_()));

        EntityMany<PhrEntity> pHrEntityOne = EntityMany.open(handle, PhrEntity.class, where -> {
            where.eq("Mobile_", driverPhoneNum);
            where.eq("Name_", driverName);
        });

        stopRun(String.format("司机 %s 存在多条员工信息，请核查!", driverName), pHrEntityOne.size() > 1);

        if (!pHrEntityOne.isEmpty()) {
            stopRun(String.format("司机 %s 对应的员工部门为空，请维护后再生成报销单!", driverName), Utils.isEmpty(pHrEntityOne.get(0).getDeptCode_()));
            return pHrEntityOne.dataSet().setOk();
        }

        try (Transaction tx = new Transaction(handle)) {
            String positionCode = getHrPositionCode(handle);
            AtomicInteger it = new AtomicInteger(0);
            // The new employee is inserted into the same EntityMany, so get(0) below returns it
            // and its code is stored on the driver.
            pHrEntityOne.insert(entity -> {
                entity.setCorpNo_(handle.getCorpNo());
                entity.setMobile_(driverPhoneNum);
                entity.setName_(driverName);
                entity.setDeptCode_(driverInfo.getDept_code_());
                entity.setPosition_(positionCode);
                entity.setCode_(getWorkerCode(handle, it.getAndAdd(1)));
                entity.setIDNumber_(driverInfo.getIdentity_card_());
                entity.setIDAddress_(driverInfo.getIdentity_address_());
                entity.setContractType_(PhrEntity.ContractTypeEnum.劳务派遣合同);
                entity.setWorkStatus_(PhrEntity.WorkStatusEnum.在职.ordinal());
                entity.setEntryDate_(driverInfo.getCreate_time_());

                entity.setSeniorManage_(false);
                entity.setRemark_("数据来源：员工类型的司机，同步过来的");
            });
            driverInfoEntityOne.update(item -> {
                item.setHr_code_(pHrEntityOne.get(0).getCode_());
            });
            HistoryLevel.Year1.append(handle, HistoryType.司机管理, String.format("%s 操作了 将员工类型司机同步至员工管理 功能 ", handle.getSession().getUserName()));

            tx.commit();
        }
        return pHrEntityOne.dataSet().setOk();
    }

    /**
     * Links the driver with exactly this name and phone to an employee record, creating one when
     * none exists. Employee-type drivers are created as employed; any other type is created as
     * departed with a quit date. It returns the driver's user code and the employee code.
     */
    @Description("根据手机号和司机姓名同步司机到员工表中")
    @DataValidates({
            @DataValidate(value = "driver_name_", name = "司机姓名", message = "%s不能为空"),
            @DataValidate(value = "driver_phone_", name = "司机手机号", message = "%s不能为空"),
    })
    public DataSet syncDriverToHrByNamePhone(IHandle handle, DataRow headIn) throws WorkingException, DataQueryException {
        String driverName = headIn.getString("driver_name_"),
                driverPhone = headIn.getString("driver_phone_");
        DataSet resultDS = new DataSet();

        EntityOne<PhrEntity> pHrEntityOne = EntityOne.open(handle, PhrEntity.class, where1 -> {
            where1.eq("Name_", driverName);
            where1.eq("Mobile_", driverPhone);
        });

        EntityOne<DriverInfoEntity> driverInfoEntity = EntityOne.open(handle, DriverInfoEntity.class, where1 -> {
            where1.eq("phone_num_", driverPhone);
            where1.eq("name_", driverName);
        }).isEmptyThrow(() -> new DataQueryException("查询不到司机信息"));

        DriverInfoEntity driverInfo = driverInfoEntity.get();

        // An existing employee means nothing is written, not even the driver's hr_code_. The two
        // codes are returned directly.
        if (pHrEntityOne.isPresent()) {
            return resultDS.append()
                    .setValue("driver_user_code_", driverInfo.getDriver_user_code_())
                    .setValue("hr_code_", pHrEntityOne.get().getCode_()).setOk();
        }

        // 员工类型的司机为在职，其他类型的司机为离职
        WorkStatusEnum workStatus;
        DriverInfoEntity.Type type = driverInfo.getType_();
        Datetime quitDate = null;
        if (type == DriverInfoEntity.Type.员工) {
            workStatus = PhrEntity.WorkStatusEnum.在职;
        } else {
            workStatus = PhrEntity.WorkStatusEnum.离职;
            //取最近一次员工类型变更记录的结束时间作为离职时间
            MysqlQuery query = new MysqlQuery(handle);
            // The quit date is the latest non-null end_time_ among this driver's employee-type
            // change records in the current account. Without such a record, the driver's
            // update_time_ is used.
            query.add("select end_time_");
            query.add("from %s", "p_driver_type_change_record");
            SqlWhere where = query.addWhere();
            where.eq("corp_no_", handle.getCorpNo()).eq("type_", DriverInfoEntity.Type.员工.ordinal()).eq("driver_user_code_", driverInfo.getDriver_user_code_()).isNull("end_time_", false).build();
            query.add("order by end_time_ desc");
            query.setMaximum(1);
            query.openReadonly();
            if (!query.eof()) {
                quitDate = query.getDatetime("end_time_");
            } else
                quitDate=driverInfo.getUpdate_time_()  ;//如果没有员工类型的变更记录，那更新时间就作为离职时间
        }

        try (Transaction tx = new Transaction(handle)) {
            // Copied into an effectively final local so the insert lambda can read it.
            Datetime quitDateTemp = quitDate;
            String positionCode = getHrPositionCode(handle);
            AtomicInteger it = new AtomicInteger(0);
            // The lookup found nothing, so orElseInsert creates the record. The quit date is set
            // only for non-employee types.
            pHrEntityOne.orElseInsert(entity -> {
                entity.setCorpNo_(handle.getCorpNo());
                entity.setMobile_(driverPhone);
                entity.setName_(driverName);
                entity.setDeptCode_(driverInfo.getDept_code_());
                entity.setPosition_(positionCode);
                entity.setCode_(getWorkerCode(handle, it.getAndAdd(1)));
                entity.setIDNumber_(driverInfo.getIdentity_card_());
                entity.setIDAddress_(driverInfo.getIdentity_address_());
                entity.setContractType_(PhrEntity.ContractTypeEnum.劳务派遣合同);
                entity.setWorkStatus_(workStatus.ordinal());
                entity.setEntryDate_(driverInfo.getCreate_time_());
                if (type != DriverInfoEntity.Type.员工)
                    entity.setQuitDate_(quitDateTemp);
                entity.setSeniorManage_(false);
                entity.setRemark_("数据来源：员工类型的司机，同步过来的");
            });
            driverInfoEntity.update(item -> {
                item.setHr_code_(pHrEntityOne.get().getCode_());
            });
            HistoryLevel.Year1.append(handle, HistoryType.司机管理, String.format("%s 操作了 将司机同步至员工管理 功能 ", handle.getSession().getUserName()));

            tx.commit();
        }
        return resultDS.append()
                .setValue("driver_user_code_", driverInfo.getDriver_user_code_())
                .setValue("hr_code_", pHrEntityOne.get().getCode_()).setOk();
    }

    /**
     * Builds the next employee code: the prefix P, then two characters of the current year taken
     * by Utils.copy from position 3, then a number left-padded to four digits. The number is seed
     * plus one above the highest code with that prefix. With no such code and seed 3 the suffix is
     * 0004; numbers of 1000 or more get no padding.
     */
    private String getWorkerCode(IHandle handle, int seed) {
        String flag = "P" + Utils.copy(new FastDate().format("yyyy"), 3, 2);

        // The entity's default where plus a LIKE on the prefix, sorted descending and limited to
        // one row, yields the highest code in string order. Its suffix after the prefix must parse
        // as an integer.
        SqlText sql = SqlWhere.create(handle, PhrEntity.class).build();
        sql.add("and Code_ like '%s%%'", flag);
        sql.add("order by Code_ desc");
        sql.setMaximum(1);
        EntityOne<PhrEntity> cdsTmp = EntityOne.open(handle, PhrEntity.class, sql);
        int i = 1;
        if (cdsTmp.isPresent()) {
            PhrEntity entity = cdsTmp.get();
            String workerCode = entity.getCode_();
            workerCode = workerCode.substring(flag.length());
            i = Integer.parseInt(workerCode) + 1;
        }
        int it = seed + i;
        String temp = "";
        if (it < 10) {
            temp = "000";
        } else if (it < 100) {
            temp = "00";
        } else if (it < 1000) {
            temp = "0";
        }

        String str = temp + intToStr(it);
        return flag + str;
    }

    /**
     * Returns the code of the position named 司机. When that position is absent, a code is requested
     * from the HR service and the position is appended with it.
     */
    public String getHrPositionCode(IHandle handle) {
        EntityOne<PhrPositionEntity> positionEntity = EntityOne.open(handle, PhrPositionEntity.class, where -> where.eq("Name_", "司机"));
        if (positionEntity.isEmpty()) {
            //编码值
            String code = HrServices.SvrPhrPosition.getCode.callLocal(handle).dataOut().getString("Code_");
            HrServices.SvrPhrPosition.append.callLocal(handle, DataRow.of("Code_", code, "Name_", "司机", "Remark_", "同步员工类型的司机到员工表时，不存在'司机'类型，自动生成。"));
            return code;
        } else {
            return positionEntity.get().getCode_();
        }
    }

    /**
     * Driver picker for captains: rows of the requested or current account, optional name and
     * phone filters, a cap of maxRecord (only when numeric) or 100, grouped by driver_no_.
     */
    @Description("指定车队长司机开窗")
    public DataSet searchCaptainDriverWindow(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        if (headIn.hasValue("corp_no_")) {
            where.eq("corp_no_", headIn.getString("corp_no_"));
        } else {
            where.eq("corp_no_", handle.getCorpNo());
        }

        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("phone_num_", headIn.getString("phone_num_").trim(), SqlWhere.LinkOptionEnum.All);
        }

        where.build();

        // A missing or non-numeric maxRecord falls back to 100 rather than raising an error.
        if (headIn.hasValue("maxRecord") && Utils.isNumeric(headIn.getString("maxRecord"))) {
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(100);
        }

        query.add("group by driver_no_");
        query.open();
        return query.setState(1);
    }

    /**
     * Sets the new phone on every driver record that has this user code; the query has no account
     * condition. It then changes every employee whose mobile equals the old number. Each change is
     * written to the permanent history under 000000, and the whole run shares one transaction.
     */
    @Description("修改司机手机号")
    @DataValidates(value = {
            @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空"),
            @DataValidate(value = "old_phone_num_", name = "旧司机号码", message = "%s 不能为空"),
            @DataValidate(value = "new_phone_num_", name = "新司机号码", message = "%s 不能为空")
    })
    public boolean updateDriverPhone(IHandle handle, DataRow headIn) throws WorkingException {
        String driverUserCode = headIn.getString("driver_user_code_");
        String newPhoneNum = headIn.getString("new_phone_num_");
        String oldPhoneNum = headIn.getString("old_phone_num_");
        try (Transaction tx = new Transaction(handle)) {
            SqlText sqlText = new SqlText(SqlServerType.Mysql);
            sqlText.add("select * from %s", "p_driver_info");
            sqlText.addWhere().eq("driver_user_code_", driverUserCode).build();

            EntityMany<DriverInfoEntity> drivers = EntityMany.open(handle, DriverInfoEntity.class, sqlText);
            // Each record's new number must be unused within that record's own account. The first
            // clash throws before the commit.
            for (DriverInfoEntity item : drivers) {
                String phoneNum = item.getPhone_num_();

                //查看新的手机号码是否已被使用
                SqlText checkNewPhone = new SqlText(SqlServerType.Mysql)
                        .add("select * from %s", "p_driver_info")
                        .addWhere()
                        .eq("corp_no_", item.getCorp_no_())
                        .eq("phone_num_", newPhoneNum)
                        .build();

                EntityOne<DriverInfoEntity> checkNewPhoneDriver = EntityOne.open(handle, DriverInfoEntity.class, checkNewPhone);
                if (checkNewPhoneDriver.isPresent()) {
                    throw new WorkingException(String.format("新的手机号 %s 已被司机 %s 占用，司机记录中手机号更新失败", newPhoneNum, checkNewPhoneDriver.get().getName_()));
                }

                // The message records the record's actual previous phone, which can differ from
                // old_phone_num_.
                String msg = String.format("%s %s 把公司 %s 的司机%s %s ,手机号 %s 修改成 %s ",
                        handle.getSession().getUserName(),
                        handle.getUserCode(),
                        item.getCorp_no_(),
                        item.getName_(),
                        item.getDriver_user_code_(),
                        phoneNum,
                        newPhoneNum
                );

                HistoryLevel.Forever.append(handle, "000000", HistoryType.司机管理, msg);
                item.setPhone_num_(newPhoneNum);
                drivers.post(item);
            }

            //修改员工里面旧号码为新的号码
            SqlText queryAllMobile = new SqlText(SqlServerType.Mysql)
                    .add("select * from %s", "p_hr")
                    .addWhere()
                    .eq("Mobile_", oldPhoneNum)
                    .build();
            // Employees are matched on the old number alone, with no name or account condition, so
            // every employee record using that mobile is updated.
            EntityMany<PhrEntity> hr = EntityMany.open(handle, PhrEntity.class, queryAllMobile);
            if (hr.isPresent()) {
                hr.updateAll(item -> {
                    item.setMobile_(newPhoneNum);
                    String msg = String.format("%s %s 把公司 %s 的员工%s %s ,手机号 %s 修改成 %s ",
                            handle.getSession().getUserName(),
                            handle.getUserCode(),
                            item.getCorpNo_(),
                            item.getName_(),
                            item.getCode_(),
                            oldPhoneNum,
                            newPhoneNum
                    );
                    HistoryLevel.Forever.append(handle, "000000", HistoryType.司机管理, msg);
                });
            }
            tx.commit();
        }

        return true;
    }

    /**
     * Reports check_status_ true only when the stored driver has both an identity card and a name.
     * A missing driver throws DataQueryException.
     */
    @Description("检验司机是否认证身份证")
    @DataValidate(value = "driver_no_", message = "司机编号不能为空")
    public DataSet checkIdCard(IHandle handle, DataRow headIn) throws DataQueryException {
        DataSet dataOut = new DataSet();

        DriverInfoEntity driverInfo = EntityOne.open(handle, DriverInfoEntity.class, headIn.getString("driver_no_"))
                .getElseThrow(() -> new DataQueryException("司机信息不存在"));

        //是否没有识别过身份证
        if (Utils.isEmpty(driverInfo.getIdentity_card_())) {
            return dataOut.append().setValue("check_status_", false).setOk();
        }

        if (Utils.isEmpty(driverInfo.getName_())) {
            return dataOut.append().setValue("check_status_", false).setOk();
        }

        return dataOut.append().setValue("check_status_", true).setOk();
    }

    /**
     * List variant built on the local driver search service. Rows beyond maxRecord are deleted
     * after loading, and each kept row gets fleet name, status names, bound car, captain and a
     * licence-expiry summary. The result is finally sorted by post_time_ descending.
     */
    @Description("获取当前帐套下司机列表信息")
    public DataSet searchDriverNoAuthInfoNew(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // A missing or non-numeric maxRecord falls back to 500. The limit is applied by deleting
        // rows from the full search result, not in the query.
        int maxRecord = (headIn.hasValue("maxRecord") && Utils.isNumeric(headIn.getString("maxRecord").trim())) ? headIn.getInt("maxRecord") : 500;

        // not_status_ is added only when type_ is given and status_ is not. A request without
        // type_ therefore gets every status, including disabled.
        if (!headIn.hasValue("status_") && (headIn.hasValue("type_"))) {
            //状态为空，则默认不查询已停用
            headIn.setValue("not_status_", DriverStatus.已停用);
        }

        DataSet dataOut = FplServices.SvrDriverInfoBase.search.callLocal(handle, headIn).getDataOutElseThrow();

        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        // Current car bindings keyed by driver number. When a driver appears twice, the merge
        // function keeps the first value returned.
        Map<String, String> driverCarBindMap = FplServices.SvrDriverCarBindingBase.search
                .callLocal(handle, DataRow.of("current_binding_", true)).getDataOutElseThrow()
                .records().stream()
                .collect(Collectors.toMap(item -> item.getString("driver_no_"), item -> item.getString("car_no_"), (k1, k2) -> k1));

        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(handle).getDataOutElseThrow();

        DataSet capInfoSet = FplServices.SvrCarCaptain.search.callLocal(handle).getDataOutElseThrow();
        // Bound captains keyed by driver user code, sorted by update_time_ descending before
        // collecting, so the merge function keeps the most recently updated binding.
        Map<String, String> captainDriverBind = EntityQuery.findDataSet(handle, CaptainDriverBindingEntity.class,
                        where -> where.eq("corp_no_", handle.getCorpNo()).eq("binding_status_", BindingStatus.已绑定))
                .setSort("update_time_ desc").records().stream()
                .collect(Collectors.toMap(item -> item.getString("driver_user_code_"), item -> item.getString("captain_user_code_"), (k1, k2) -> k1));

        int count = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            // Every fetched row is counted, so the first maxRecord rows in search order are kept;
            // with maxRecord 2 and five rows, rows 3 to 5 are deleted.
            if (++count > maxRecord) {
                dataOut.delete();
                continue;
            }
            Optional<DeptEntity> dept = deptBatch.get(dataOut.getString("dept_code_"));
            // An unknown department code is shown as the raw code, not the default fleet name.
            String deptName = dept.isEmpty() ? dataOut.getString("dept_code_") : dept.get().getName_();
            dataOut.setValue("dept_name_", deptName);
            dataOut.setValue("driver_status_name_", dataOut.getEnum("driver_status_", DriverStatus.class).name());
            dataOut.setValue("work_status_name_", dataOut.getEnum("work_status_", DriverInfoEntity.WorkStatus.class).name());

            //绑定车
            if (driverCarBindMap.containsKey(dataOut.getString("driver_no_"))) {
                if (carSet.locate("car_no_", driverCarBindMap.get(dataOut.getString("driver_no_")))) {
                    dataOut.setValue("car_num_", carSet.getString("car_num_"));
                    dataOut.setValue("car_no_", carSet.getString("car_no_"));
                    dataOut.setValue("driver_current_binding_", carSet.getString("current_binding_"));
                }
            }

            //关联车队长
            if (captainDriverBind.containsKey(dataOut.getString("driver_user_code_"))) {
                String capUserCode = captainDriverBind.get(dataOut.getString("driver_user_code_"));
                // Captain name and code come from the row that locate finds in capInfoSet. A
                // binding whose captain is not in that set adds nothing, and binding_status_ is
                // left as it was.
                if (capInfoSet.locate("captain_user_code_", capUserCode)) {
                    dataOut.setValue("captain_name_", String.join(",", capInfoSet.getString("captain_name_")));
                    dataOut.setValue("captain_user_code_", String.join(",", capInfoSet.getString("captain_user_code_")));
                    dataOut.setValue("binding_status_", BindingStatus.已绑定);
                }
            }

            //处理证件信息
            //检查司机身份证是否过期
            LicenseExpirationCheckUtils.ExpirationEnum checkIDCard = LicenseExpirationCheckUtils.checkIDCard(dataOut.current());
            //检查司机驾驶证是否过期
            LicenseExpirationCheckUtils.ExpirationEnum checkDriverLicense = LicenseExpirationCheckUtils.checkDriverLicense(dataOut.current());
            //检查司机从业资格证是否过期
            LicenseExpirationCheckUtils.ExpirationEnum checkQualificationLicense = LicenseExpirationCheckUtils.checkQualificationLicense(dataOut.current());

            // max is the highest ordinal of the three results. It is stored only when that ordinal
            // is not 尚未过期, so the column stays unset for drivers without a licence issue.
            int max = Math.max(Math.max(checkIDCard.ordinal(), checkDriverLicense.ordinal()), checkQualificationLicense.ordinal());
            if (ExpirationEnum.尚未过期 != LicenseExpirationCheckUtils.ExpirationEnum.values()[max]) {
                dataOut.setValue("max", max);
            }

            String message = "";
            // Later problems are appended with a leading newline. When only the licence or
            // qualification is affected, the message therefore begins with a newline.
            if (ExpirationEnum.尚未过期 != checkIDCard) {
                message = String.format("身份证%s", checkIDCard.name());
            }
            if (ExpirationEnum.尚未过期 != checkDriverLicense) {
                message += String.format("\n驾驶证%s", checkDriverLicense.name());
            }
            if (ExpirationEnum.尚未过期 != checkQualificationLicense) {
                message += String.format("\n从业证%s", checkQualificationLicense.name());
            }

            dataOut.setValue("message", message);
        }

        return dataOut.setSort("post_time_ desc").setOk();
    }

    /**
     * Runs the local driver search with the request as given. For the first row only, it adds the
     * bound captain's name as payee_no__name and the department name as dept_code__name.
     */
    @Description("获取司机详情(包括车队长以及车队信息)")
    public DataSet searchDriverDetails(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet dataOut = FplServices.SvrDriverInfoBase.search.callLocal(handle, headIn).getDataOutElseThrow();
        if (!dataOut.eof()) {
            DataRow row = dataOut.current();
            //查询司机对应的车队长
            DataSet bindSet = FplServices.SvrCaptainDriver.searchCaptainBindDriver
                    .callLocal(handle, DataRow.of("driver_user_code_", dataOut.getString("driver_user_code_")))
                    .dataOut();
            // Only the captain row the cursor is on in the binding search result is used.
            if (!bindSet.eof()) {
                dataOut.setValue("payee_no__name", bindSet.getString("captain_name_"));
            }

            if (row.hasValue("dept_code_")) {
                DataSet dept = FplServices.SvrDept.download.callLocal(handle, DataRow.of("Code_", row.getString("dept_code_"))).dataOut();
                if (!dept.eof()) {
                    dataOut.setValue("dept_code__name", dept.getString("Name_"));
                }
            }

        }
        return dataOut.setOk();
    }

    /**
     * Newer certificate save. A mismatch does not throw; it returns an error DataSet whose message
     * explains the problem and whose single row names the field in field_name_. On success, the
     * stored row merged with the request goes to the modify service, each attachment type is
     * processed, and the plugin is notified.
     */
    @DataValidate(value = "driver_no_", name = "司机编号", message = "%s 不能为空")
    @Description("根据司机编号修改司机证件信息(新)")
    public DataSet saveDrivercertificateNew(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException, DataValidateException, DataQueryException {
        DataSet dataOut = new DataSet();
        if (!headIn.hasValue("identity_card_") && headIn.getBoolean("is_idcard_")) { //默认没有身份证的时候不提示直接放行
            return dataOut.setOk();
        }

        String driverNo = headIn.getString("driver_no_");
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("driver_no_", driverNo)).getDataOutElseThrow();
        if (driverSet.eof()) {
            throw new DataQueryException("司机信息不存在");
        }
        DataRow driverRow = driverSet.current();
        //OCR识别身份证姓名与原司机姓名不一致要提示并修改
        if (headIn.hasValue("name_")) {
            headIn.setValue("name_", headIn.getString("name_").trim());
            if (!headIn.getString("name_").equals(driverRow.getString("name_"))) {
                dataOut.setMessage(String.format("OCR识别身份证姓名 %s 与原司机姓名 %s 不一致，请核对司机姓名并修改", headIn.getString("name_"), driverRow.getString("name_")));
                dataOut.append().setValue("field_name_", "name_");
                return dataOut.setError();
            }
        }

        // is_idcard_ counts as true when it is absent from the request.
        boolean isIdcard = headIn.hasValue("is_idcard_") ? headIn.getBoolean("is_idcard_") : true;
        if (driverRow.hasValue("identity_card_") && !isIdcard && headIn.hasValue("name_") && !headIn.getString("name_").equals(driverRow.getString("name_"))) {
            return dataOut.setOk();
        }

        //保存的驾驶证号与原司机身份证号不一致要提示并修改
        if (headIn.hasValue("patente_no_") && driverRow.hasValue("identity_card_")) {
            // The licence number is compared with the stored card only when the stored driver has
            // one; otherwise this check is skipped.
            String patenteNo = headIn.getString("patente_no_").trim();
            if (!patenteNo.equals(driverRow.getString("identity_card_"))) {
                dataOut.setMessage(String.format("保存的驾驶证号 %s 与原司机身份证号 %s 不一致，请核驾驶证号并修改", patenteNo, driverRow.getString("identity_card_")));
                dataOut.append().setValue("field_name_", "patente_no_");
                return dataOut.setError();
            }
        }

        //保存的驾驶证姓名与原司机身份证姓名不一致要提示并修改
        if (headIn.hasValue("patente_name_") && driverRow.hasValue("name_")) {
            String patenteName = headIn.getString("patente_name_").trim();
            if (!patenteName.equals(driverRow.getString("name_"))) {
                dataOut.setMessage(String.format("保存的驾驶证姓名 %s 与原司机身份证姓名 %s 不一致，请核对司机姓名并修改", patenteName, driverRow.getString("name_")));
                dataOut.append().setValue("field_name_", "patente_name_");
                return dataOut.setError();
            }
        }

        //保存的从业证号与原司机身份证号不一致要提示并修改
        if (headIn.hasValue("business_qualification_no_") && driverRow.hasValue("identity_card_")) {
            String businessQualificationNo = headIn.getString("business_qualification_no_").trim();//从业证号
            //保存的从业证号不等于原司机身份证号
            if (!businessQualificationNo.equals(driverRow.getString("identity_card_"))) {
                dataOut.setMessage(String.format("保存的从业证号 %s 与原司机身份证号 %s 不一致，请核对从业证号并修改", businessQualificationNo, driverRow.getString("identity_card_")));
                dataOut.append().setValue("field_name_", "business_qualification_no_");
                return dataOut.setError();
            }
        }

        //保存编辑的司机资料(未传的字段保持原值)
        DataSet modifyIn = new DataSet();
        // The stored row is copied first and headIn second, so request values overwrite stored
        // ones field by field.
        modifyIn.append().copyRecord(driverRow).copyRecord(headIn);
        FplServices.SvrDriverInfoBase.modify.callLocal(handle, modifyIn).getDataOutElseThrow();

        // Each call handles one attachment type, reading uid_N and object_id_N from the request,
        // where N is that type's ordinal.
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.身份证.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.身份证反面.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.驾驶证.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.驾驶证副页面.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.从业资格证.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.招投标文件.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.银行卡.ordinal());
        //收款人相关证件
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.指定收款人身份证.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.指定收款人身份证反面.ordinal());
        uploadFiles(handle, headIn, driverNo, PAccessorysEntity.ObjType.指定收款人银行卡.ordinal());

        Optional<SvrDriverInfo_Impl> plugin = PluginsFactory.getPluginsOne(this, SvrDriverInfo_Impl.class);
        if (plugin.isPresent()) {
            plugin.get().SvrDriverInfo_saveDrivercertificateNew(handle, headIn, driverRow);
        }
        return dataOut.setOk();
    }

    /**
     * 按证件类型处理司机附件：删除指定附件、新增附件并处理替换件
     */
    public void uploadFiles(IHandle handle, DataRow headIn, String driverNo, int objType) throws DataValidateException {
        // For the type objType, the UIDs listed in uid_<objType> are deleted, and the MongoDB
        // enclosure documents listed in object_id_<objType> are appended and marked final_. The
        // replacement file is then updated when no undeleted attachment of the type remains. For
        // example, objType 3 reads uid_3 and object_id_3.
        DataSet dataIn = new DataSet();
        DataRow fileRow = new DataRow();

        // 附件库中的附件信息，新增后标记 `final_`
        Document doc = null;
        MongoCollection<Document> collection = null;
        List<Document> docs = new ArrayList<>();

        //1. 获取前端编辑的附件，增删改查对应的逻辑处理
        fileRow.setValue("obj_code_", driverNo);
        fileRow.setValue("type_", PAccessorysEntity.Type.司机);

        //2. 删除前端指定的司机权证附件信息
        String uidField = String.format("uid_%s", objType);
        String objectIdField = String.format("object_id_%s", objType);
        // Each comma-separated UID is deleted through the enclosure service. The first failure
        // throws, and deletions already made stay done.
        if (headIn.hasValue(uidField)) {
            //删除信息 - 附件服务
            for (String uid : headIn.getString(uidField).split(",")) {
                ServiceSign deleteSvr = FplServices.SvrEnclosure.delete.callLocal(handle, DataRow.of("UID_", uid, "obj_code_", driverNo));
                if (deleteSvr.isFail()) {
                    throw new DataValidateException(deleteSvr.message());
                }
            }
        }

        //3. 获取新增的附件参数
        if (headIn.hasValue(objectIdField)) {
            // For each object id, the enclosure collection is queried by account and id. Ids
            // without a document are skipped. A found document adds a row with its file key, path,
            // name, suffix, site and scan type.
            for (String id : headIn.getString(objectIdField).split(",")) {
                doc = new Document();
                doc.append("corp_no_", handle.getCorpNo()).append("object_id_", id);
                collection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
                Document find = collection.find(doc).first();
                if (find != null) {
                    // The query document itself is kept, so the later final_ update matches on the
                    // same account and id.
                    docs.add(doc);
                    dataIn.append().copyRecord(fileRow);
                    dataIn.setValue("obj_type_", objType);
                    dataIn.setValue("objType_", objType);
                    dataIn.setValue("file_key_", find.getString("file_stream_"));
                    dataIn.setValue("path_", find.getString("path_"));
                    dataIn.setValue("name_", find.getString("name_"));
                    dataIn.setValue("suffix_", find.getString("suffix_"));
                    dataIn.setValue("site_", find.getLong("site_"));
                    dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
                }
            }
        }

        //4. 最后前端的所有数据，新增新的附件信息
        if (!dataIn.eof()) {
            // All new rows go in a single appendAccessorysAndReplacement call. The Mongo documents
            // are flagged final_ only after that call succeeds, so a failed append leaves them
            // unflagged.
            ServiceSign svr3 = FplServices.SvrEnclosure.appendAccessorysAndReplacement.callLocal(handle, dataIn);
            if (svr3.isFail()) throw new DataValidateException(svr3.message());
            for (Document item : docs) {
                collection.updateOne(item, Updates.set("final_", true));
            }
        }

        //查询司机权证附件及替换件，没有未删除的附件时修改替换件
        DataSet dataOut = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(handle, DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", objType))
                .dataOut();
        // The result is scanned until the first undeleted attachment is found. When none is found,
        // modifyReplacement is called for this driver and type.
        if (!dataOut.eof()) {
            boolean update = false;
            while (dataOut.fetch() && !update) {
                if (dataOut.getInt("status_") == PAccessorysEntity.Status.未删除.ordinal()) {
                    update = true;
                }
            }

            if (!update) {
                FplServices.SvrEnclosure.modifyReplacement.callLocal(handle, DataRow.of("obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机, "obj_type_", objType, "path_", dataOut.getString("path_")));
            }
        }
    }

    /**
     * Sets driver_status_ on the driver opened with driver_code_ as its key, storing the given
     * integer as is. A missing driver throws DataValidateException.
     */
    @DataValidate(value = "driver_code_", name = "司机编号", message = "%s 不能为空")
    @Description("根据司机编号变更司机状态")
    public boolean updateDriverStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        String driverCode = headIn.getString("driver_code_");
        int driverStatus = headIn.getInt("driver_status_");
        EntityOne<DriverInfoEntity> driverOne = EntityOne.open(handle, DriverInfoEntity.class, driverCode);
        if (driverOne.isEmpty()) {
            throw new DataValidateException(String.format("司机：%s 不存在，无法变更状态！", driverCode));
        }

        driverOne.update(item -> {
            item.setDriver_status_(driverStatus);
        });

        return true;
    }

    /**
     * Copies a driver's profile from the remote registry into the current account.
     * Account-specific and audit fields are cleared and the status is reset to unverified. The
     * record is then appended with a mapped fleet code when no local driver has that phone, or
     * passed to modify otherwise. The plugin is told which path was taken.
     */
    @Description("将司机之家的资料信息同步给当前传入帐套")
    public DataSet driverCopyCorporation(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException, DataQueryException {
        // With neither a user code nor a phone there is nothing to look up, and an empty ok set is
        // returned.
        if (!headIn.hasValue("driver_user_code_") && !headIn.hasValue("phone_num_")) {
            return new DataSet().setOk();
        }

        DataRow row = new DataRow();
        if (headIn.hasValue("driver_user_code_")) {
            row.setValue("driver_user_code_", headIn.getString("driver_user_code_").trim());
        }
        if (headIn.hasValue("phone_num_")) {
            row.setValue("phone_num_", headIn.getString("phone_num_").trim());
        }

        // A failed registry search throws with the service message. An empty result returns an
        // empty ok set and nothing is written.
        ChainsLauncherSign driverInfoSvr = DriverServices.SvrTruckDriverInfo.search.callRemote(new DriverToken(handle), row);
        if (driverInfoSvr.isFail()) {
            throw new DataQueryException("查询司机信息失败 %s", driverInfoSvr.message());
        }
        DataSet query = driverInfoSvr.dataOut();

        if (query.eof()) {
            return new DataSet().setOk();
        }

        // Only the current registry row is rewritten and used. Clearing UID_, corp_no_ and the
        // audit fields means append and modify receive none of the registry's identifiers or audit
        // values.
        query.setValue("UID_", "");
        query.setValue("corp_no_", "");
        query.setValue("auth_method_", null);
        query.setValue("work_status_", null);
        query.setValue("type_", null);
        // The registry's department code is kept before it is cleared, so getFleetCode can map it
        // to a fleet of this account for new drivers.
        String srcDeptCode = query.getString("dept_code_");
        query.setValue("dept_code_", "");
        query.setValue("edition_", "");
        query.setValue("version_", "");
        query.setValue("source_", "");
        query.setValue("payee_no_", "");
        query.setValue("remark_", "");
        query.setValue("create_user_", "");
        query.setValue("create_time_", "");
        query.setValue("update_user_", "");
        query.setValue("update_time_", "");
        query.setValue("auth_time_", "");
        query.setValue("auth_account_", "");
        query.setValue("auth_type_", null);
        query.setValue("demand_type_", null);
        query.setValue("driver_status_", null);
        query.setValue("status_", DriverStatus.未认证);

        //查看司机是否已存在
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("phone_num_", query.getString("phone_num_"))).getDataOutElseThrow();

        // isAppend tells the plugin whether a new local record was created.
        boolean isAppend = driverSet.eof();

        if (driverSet.eof()) {
            //匹配一下当前帐套的车队编号
            String fleetCode = SyncUtils.getFleetCode(handle, srcDeptCode, "220701");
            query.setValue("dept_code_", fleetCode);

            // append receives only the current row of the cleared registry result.
            ServiceSign appendService = FplServices.SvrDriverInfoBase.append.callLocal(handle, query.current());
            if (appendService.isFail()) {
                throw new DataValidateException(appendService.message());
            }
            driverSet = appendService.dataOut();
        } else {
            ServiceSign modifyService = FplServices.SvrDriverInfoBase.modify.callLocal(handle, query);
            if (modifyService.isFail()) {
                throw new DataValidateException(modifyService.message());
            }
        }

        Optional<SvrDriverInfo_Impl> plugin = PluginsFactory.getPluginsOne(this, SvrDriverInfo_Impl.class);
        if (plugin.isPresent()) {
            plugin.get().SvrDriverInfo_driverCopyCorporation(handle, query, isAppend);
        }

        return driverSet.setOk();
    }

    /**
     * Joins the local rows matching name and phone exactly with the matching registry rows. For
     * each row that belongs to the current account, it grants resource authorisation to the
     * current user. The combined set is returned.
     */
    @Description("校验司机在司机之家和当前帐套是否存在资料信息")
    @DataValidates({
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s 不允许为空"),
            @DataValidate(value = "name_", name = "姓名", message = "%s 不允许为空")
    })
    public DataSet checkDriverDataExistence(IHandle handle, DataRow headIn) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("name_", headIn.getString("name_").trim())
                .eq("phone_num_", headIn.getString("phone_num_").trim())
                .build();
        query.openReadonly();
        //查询司机之家
        ChainsLauncherSign searchSvr = DriverServices.SvrTruckDriverInfo.search.callRemote(new DriverToken(handle), DataRow.of(
                "name_", headIn.getString("name_").trim(),
                "phone_num_", headIn.getString("phone_num_").trim()
                )
        );
        if (searchSvr.isFail()) {
            throw new DataQueryException("获取货之友司机数据失败：%s", searchSvr.message());
        }
        DataSet dataOut = searchSvr.dataOut();
        if (!dataOut.eof()) {
            query.appendDataSet(dataOut);
        }

        if (query.eof()) {
            return query.setOk();
        }

        while (query.fetch()) {
            // Registry rows carry their own corp_no_. Only rows of the current account trigger
            // batchSave, with one call per row.
            if (query.getString("corp_no_").equals(handle.getCorpNo())) {
                DataSet resourceSet = new DataSet();
                resourceSet.head().setValue("status_", DriverResourceAuthEntity.DriverResourceStatus.已授权).setValue("user_code_", handle.getUserCode());
                resourceSet.append().setValue("driver_no_", query.getString("driver_no_"));
                AdminServices.SvrDriverResourceAuth.batchSave.callLocal(handle, resourceSet);
            }
        }

        return query.setOk();
    }

    /**
     * Only a group account may call this. It lists the driver's account, name, user code and type
     * in every sub-account from getSubCorpMap and adds each account's short name.
     */
    @Description(value = "业务中心查询司机类型")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不允许为空")
    public DataSet searchDriverType(IHandle handle, DataRow headIn) throws PassportCheckException, DataValidateException {
        if (!new GroupToken(handle).isGroupCorp()) {
            throw new PassportCheckException(String.format("当前帐套 %s 不是业务中心帐套，请前往业务中心执行该操作", handle.getCorpNo()));
        }

        Map<String, String> corpMap = ObvoroCommon.getSubCorpMap(handle);
        if (Utils.isEmpty(corpMap)) {
            throw new DataValidateException("未查询到企业简称信息");
        }

        MysqlQuery driverQuery = new MysqlQuery(handle);
        driverQuery.add("select corp_no_, name_, driver_user_code_, type_ from %s", "p_driver_info");
        driverQuery.addWhere()
                .in("corp_no_", corpMap.keySet())
                .eq("driver_user_code_", headIn.getString("driver_user_code_"))
                .build();
        driverQuery.openReadonly();

        while (driverQuery.fetch()) {
            driverQuery.setValue("corp_name_", OurInfoList.getShortName(driverQuery.getString("corp_no_")));
        }

        return driverQuery.setOk();
    }

    /**
     * Applies each row of dataIn to the driver record in that row's corp_no_, with
     * driver_user_code_ taken from the head. The caller's own account is modified locally and any
     * other through a RemoteToken. A failure throws midway, and accounts already changed keep
     * their changes.
     */
    @Description(value = "修改子公司司机类型")
    public DataSet modifyDriverType(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        String driverUserCode = dataIn.head().getString("driver_user_code_");
        while (dataIn.fetch()) {
            dataIn.setValue("driver_user_code_", driverUserCode);

            String subCorpNo = dataIn.getString("corp_no_");
            DataSet dataSet = new DataSet();
            dataSet.append().current().copyValues(dataIn.current());

            if (handle.getCorpNo().equals(subCorpNo)) {
                FplServices.SvrDriverInfoBase.modify.callLocal(handle, dataSet).getDataOutElseThrow();
            } else {
                FplServices.SvrDriverInfoBase.modify.callRemote(new RemoteToken(handle, subCorpNo), dataSet).getDataOutElseThrow();
            }
        }

        return dataIn.setOk();
    }

    /**
     * Counts non-disabled drivers per listed account, split by type. type_ 1 becomes driver_type_
     * 0 and goes into attachment_num_; every other type becomes 1 and goes into own_num_. sum_num_
     * is their total.
     */
    @Description("司机汇总功能")
    public DataSet statisticsDriver(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,(case when type_ =1 then 0 else 1 end) as driver_type_, count(*) num from %s", "p_driver_info");
        query.addWhere()
                .neq("status_", DriverStatus.已停用)
                .in("corp_no_",List.of("222018","222002","222010","222011","222012","222031","222038"))
                .build();
        query.add("group by corp_no_,driver_type_");
        query.openReadonly();
        DataSet dataSet = new DataSet();
        // The grouped rows are pivoted into one row per account. The first row for an account
        // appends it, and a second row fills the other column through locate.
        while (query.fetch()){
            if(dataSet.locate("corp_no_",query.getString("corp_no_"))){
                if(query.getInt("driver_type_")==0){
                    dataSet.setValue("attachment_num_",query.getInt("num"));
                }else {
                    dataSet.setValue("own_num_",query.getInt("num"));
                }
            }else{
                dataSet.append();
                dataSet.setValue("corp_no_",query.getString("corp_no_"));
                if(query.getInt("driver_type_")==0){
                    dataSet.setValue("attachment_num_",query.getInt("num"));
                }else {
                    dataSet.setValue("own_num_",query.getInt("num"));
                }
            }
        }
        dataSet.first();
        while (dataSet.fetch()){
            String name = OurInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_",name);
            dataSet.setValue("sum_num_",dataSet.getInt("attachment_num_")+dataSet.getInt("own_num_"));
        }
        return dataSet.setOk();
    }


    /**
     * For each driver of the current group account, compares the listed fields and the presence of
     * each attachment type with the same driver, matched by user code, in every sub-account. A
     * driver is kept only if some sub-account differs. It then appears as the group row, followed
     * by one row per differing sub-account whose diff_fields_ names the differences.
     */
    @Description(value = "司机字段差异查询")
    public DataSet searchDifferences(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());

        // checkFields serves as both the select list and the comparison list, so every name here
        // must be a p_driver_info column.
        String[] checkFields = new String[]{
                "phone_num_",
                "identity_card_",
                "identity_address_",
                "identity_issuing_authority_",
                "start_time_",
                "end_time_",
                "patente_name_",
                "license_type_",
                "license_address_",
                "license_first_time_",
                "license_start_time_",
                "license_end_time_",
                "archives_no_",
                "business_qualification_no_",
                "qualification_start_date_",
                "qualification_end_date_",
                "qualification_issuing_authority_",
                "status_",
                "driver_status_",
                "patente_no_",
                "type_"
        };
        String checkFieldsStr = String.join(",", checkFields);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,name_,driver_user_code_,driver_no_,");
        query.add(checkFieldsStr);
        query.add(" from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2)
                .neq("status_", DriverStatus.已停用);
        if (!Utils.isEmpty(headIn.getString("name_"))) {
            where.eq("name_", headIn.getString("name_"));
        }
        if (!Utils.isEmpty(headIn.getString("phone_num_"))) {
            where.eq("phone_num_", headIn.getString("phone_num_"));
        }
        where.build();
        query.openReadonly();
        // Group rows are the current account's rows. Sub-account rows stay in query and are
        // reached with locate.
        List<DataRow> groupDrivers = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).toList();

        //获取附件数量
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        // Grouping by obj_code_ and obj_type_ gives one row per driver and type, which is all
        // locate needs to test presence.
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        //获取子公司完整附件
        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere()
                .in("corp_no_", set)
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        // The attachment types compared are the static list held in QueueDriverSyncOrderCorpData.
        List<PAccessorysEntity.ObjType> enclosureList = QueueDriverSyncOrderCorpData.objTypeList;

        DataSet resultSet = new DataSet();
        for (DataRow groupDriverRow : groupDrivers) {
            String groupDriverNo = groupDriverRow.getString("driver_no_");
            //填充 集团附件
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Each type becomes a boolean column named by getobjTypeName. It is true when the
                // group account has an undeleted attachment of that type for this driver.
                groupDriverRow.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", groupDriverNo, item.ordinal()));
            }
            //先将集团行数据插入
            resultSet.append().current().copyValues(groupDriverRow);
            boolean needInsert = false;
            for (String corp : set) {
                if (query.locate("corp_no_;driver_user_code_", corp, groupDriverRow.getString("driver_user_code_"))) {
                    //对比字段差异
                    String diffFieldStr = "";
                    for (String field : checkFields) {
                        // Fields are compared with getString. Each differing name is appended with
                        // a trailing comma, for example phone_num_,type_, .
                        if (!query.getString(field).equals(groupDriverRow.getString(field))) {
                            diffFieldStr += field + ",";
                        }
                    }

                    String subDriverNo = query.getString("driver_no_");
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        String field = item.getobjTypeName();
                        // Attachment presence is written into the sub-account row before
                        // comparing, so differing attachment types also appear in diff_fields_.
                        query.setValue(field, subEnclosure.locate("corp_no_;obj_code_;obj_type_", corp, subDriverNo, item.ordinal()));
                        if (query.getBoolean(field) != groupDriverRow.getBoolean(field)) {
                            diffFieldStr += field + ",";
                        }
                    }

                    if (!Utils.isEmpty(diffFieldStr)) {
                        resultSet.append().current().copyValues(query.current());
                        resultSet.setValue("diff_fields_", diffFieldStr);

                        needInsert = true;
                    }
                }
            }
            // The group row was appended before any comparison. With no difference found, locate
            // finds it again and it is deleted.
            if (!needInsert) {
                //没有差异，就把第一次插入的集团行删除
                resultSet.locate("corp_no_;driver_user_code_", handle.getCorpNo(), groupDriverRow.getString("driver_user_code_"));
                resultSet.delete();
            }
        }

        resultSet.first();
        while (resultSet.fetch()) {
            String name = OurInfoList.getShortName(resultSet.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);
        }

        return resultSet.setOk();
    }

    /**
     * Lists group-account drivers missing from at least one sub-account. Each group row, with
     * attachment presence columns, is followed by a row holding only the corp_no_ of each
     * sub-account that lacks the driver.
     */
    @Description(value = "集团存在但是子公司不存在司机")
    public DataSet searchSubAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2)
                .neq("status_", DriverStatus.已停用);
        if (!Utils.isEmpty(headIn.getString("name_"))) {
            where.eq("name_", headIn.getString("name_"));
        }
        if (!Utils.isEmpty(headIn.getString("phone_num_"))) {
            where.eq("phone_num_", headIn.getString("phone_num_"));
        }
        where.build();

        //只取未在全部帐套中都存在资料的司机
        query.add(String.format("                and driver_user_code_ in (\n" +
                "select driver_user_code_ from %s\n" +
                "where corp_no_ in (%s)\n" +
                "group by driver_user_code_\n" +
                "having count(driver_user_code_) < %d)\n", "p_driver_info", String.join(",", set2), set2.size()));

        // The HAVING subquery keeps user codes with fewer records than there are accounts in set2.
        // With one group and three sub-accounts the limit is 4, so a driver present in all four is
        // dropped.
        query.openReadonly();
        if (query.eof()) {
            return new DataSet().setOk();
        }

        List<DataRow> groupDrivers = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).toList();

        //获取附件数量
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = QueueDriverSyncOrderCorpData.objTypeList;

        DataSet resultSet = new DataSet();
        for (DataRow groupDriverRow : groupDrivers) {
            resultSet.append().current().copyValues(groupDriverRow);
            String driverNo = resultSet.getString("driver_no_");
            //填充 集团附件
            for (PAccessorysEntity.ObjType item : enclosureList) {
                resultSet.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", driverNo, item.ordinal()));
            }

            for (String subCorp : set) {
                // A sub-account where locate finds no row for this user code gets a placeholder
                // row. corp_name_ is filled for every row afterwards.
                if (!query.locate("corp_no_;driver_user_code_", subCorp, groupDriverRow.getString("driver_user_code_"))) {
                    //子公司不存在
                    resultSet.append().current().setValue("corp_no_", subCorp);
                }
            }
        }

        resultSet.first();
        while (resultSet.fetch()) {
            String name = OurInfoList.getShortName(resultSet.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);
        }

        return resultSet.setOk();
    }

    /**
     * Lists sub-account drivers whose user code has no record in the current account. Each row
     * gets its account short name and attachment presence columns.
     */
    @Description(value = "子公司存在但是集团不存在司机")
    public DataSet searchGroupAbsences(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set)
                .neq("status_", DriverStatus.已停用);
        if (!Utils.isEmpty(headIn.getString("name_"))) {
            where.eq("name_", headIn.getString("name_"));
        }
        if (!Utils.isEmpty(headIn.getString("phone_num_"))) {
            where.eq("phone_num_", headIn.getString("phone_num_"));
        }
        where.build();

        // The NOT IN subquery looks at the group account's records regardless of status, so a
        // disabled group record still counts as present.
        query.add(String.format("and driver_user_code_ not in (select driver_user_code_ from %s where corp_no_ = '%s')", "p_driver_info", handle.getCorpNo()));
        query.openReadonly();

        //获取子公司完整附件
        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere()
                .in("corp_no_", set)
                .eq("type_", PAccessorysEntity.Type.司机)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = QueueDriverSyncOrderCorpData.objTypeList;

        query.first();
        while (query.fetch()) {
            String name = OurInfoList.getShortName(query.getString("corp_no_"));
            query.setValue("corp_name_", name);

            String subDriverNo = query.getString("driver_no_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                query.setValue(item.getobjTypeName(), subEnclosure.locate("corp_no_;obj_code_;obj_type_", query.getString("corp_no_"), subDriverNo, item.ordinal()));
            }
        }

        return query.setOk();
    }


    /**
     * 根据缓存获取司机数量
     * 拿不到缓存就去司机表里获取再放入缓存中
     */
    @Description(value = "司机数据统计")
    public DataSet driverDataStat(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // driver_total_ starts at 0, so an empty search still returns a number.
        DataSet resultSet = new DataSet();
        resultSet.head().setValue("driver_total_", 0);

        String key = MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, "driverDataStat" + handle.getCorpNo(), 10);
        // 1.取redis缓存
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            // Only a numeric cached value is accepted; it goes into the head as the cached text.
            if (!Utils.isEmpty(json) && Utils.isNumeric(json)) {
                resultSet.head().setValue("driver_total_", json);
                return resultSet.setOk();
            }
        }

        //2. 没数据再去数据库里面进行数据的查询
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("maxRecord", 49999, "not_status_", DriverStatus.已停用)).getDataOutElseThrow();

        // A zero result returns 0 without caching, so later calls repeat the search until drivers
        // exist.
        if (driverSet.eof()) {
            return resultSet.setOk();
        }

        //3. 同步add redis
        int driverTotal = driverSet.size();
        resultSet.head().setValue("driver_total_", driverTotal);
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Cached for TIMEOUT_2_MINUTES * 30 = 3600 seconds. The count comes from a search
            // limited to 49999 non-disabled rows, so it never exceeds that cap.
            jedis.setex(key, TIMEOUT_2_MINUTES * 30, String.valueOf(driverTotal));
        }

        return resultSet.setOk();
    }

    /**
     * Lists certified drivers whose card, qualification or driving licence ends after now and
     * within one month. It keeps one row per certificate that LicenseExpirationCheckUtils reports
     * as 即将过期. license_type_ 0 checks all three, 1 the card, 2 the driving licence and 3 the
     * qualification.
     */
    @Description(value = "查询下月证件过期司机")
    public DataSet searchNextMonthExpiredDrivers(IHandle handle, DataRow headIn) {
        Datetime now = new Datetime();
        Datetime nextMonthTime = now.inc(Datetime.DateType.Month, 1);
        int licenseType = headIn.getInt("license_type_");
        SqlQuery query = new MysqlQuery(handle);
        query.add("select driver_user_code_,name_, start_time_,end_time_,qualification_start_date_,qualification_end_date_,");
        query.add("license_start_time_, license_end_time_,phone_num_,driver_no_ from %s", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("status_", DriverStatus.已认证);
        if (headIn.hasValue("name_")) {
            where.eq("name_", headIn.getString("name_"));
        }
        if (headIn.hasValue("phone_num_")) {
            where.eq("phone_num_", headIn.getValue("phone_num_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("name_", searchText, SqlWhere.LinkOptionEnum.All).or().like("phone_num_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The three end-date windows are OR-ed inside one bracket appended after the built where.
        // A card ending in three weeks or a licence ending in ten days both qualify.
        query.add("and ((end_time_ > '%s'", now);
        query.add("and end_time_ <= '%s')", nextMonthTime);
        query.add("or ( qualification_end_date_> '%s'", now);
        query.add("and qualification_end_date_ <= '%s')", nextMonthTime);
        query.add("or ( license_end_time_ > '%s'", now);
        query.add("and license_end_time_ <= '%s'))", nextMonthTime);
        query.openReadonly();

        //处理云平台未授权司机
        ResourceAuthUtils.hookUnauthorizedDriver(handle, query);

        DataSet resultSet = new DataSet();
        query.first();
        while (query.fetch()) {
            // A driver can produce up to three result rows, one per certificate that is about to
            // expire.
            if (licenseType == 0 || licenseType == 1) {
                ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkIDCard(query.current());
                if (ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("name_", query.getString("name_")).setValue("phone_num_", query.getString("phone_num_"))
                            .setValue("driver_user_code_", query.getString("driver_user_code_")).setValue("license_type_", "身份证")
                            .setValue("issue_time_", query.getString("start_time_")).setValue("expire_time_", query.getString("end_time_"));
                }
            }
            if (licenseType == 0 || licenseType == 2) {
                ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkDriverLicense(query.current());
                if (ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("name_", query.getString("name_")).setValue("phone_num_", query.getString("phone_num_"))
                            .setValue("driver_user_code_", query.getString("driver_user_code_")).setValue("license_type_", "驾驶证")
                            .setValue("issue_time_", query.getString("license_start_time_")).setValue("expire_time_", query.getString("license_end_time_"));
                }
            }
            if (licenseType == 0 || licenseType == 3) {
                ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkQualificationLicense(query.current());
                if (ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("name_", query.getString("name_")).setValue("phone_num_", query.getString("phone_num_"))
                            .setValue("driver_user_code_", query.getString("driver_user_code_")).setValue("license_type_", "从业资格证")
                            .setValue("issue_time_", query.getString("qualification_start_date_")).setValue("expire_time_", query.getDatetime("qualification_end_date_"));
                }
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists non-disabled drivers created by the current user that lack at least one of five core
     * attachment types. Each row gets a boolean column per type ordinal; drivers that have all
     * five are removed.
     */
    @Description(value = "查询附件缺失司机")
    public DataSet searchMissAttachment(IHandle handle, DataRow headIn) {
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select driver_no_,name_,phone_num_ from %s", "p_driver_info");
        SqlWhere sqlWhere = dataOut.addWhere();
        sqlWhere.eq("corp_no_", handle.getCorpNo())
                .eq("create_user_", handle.getUserCode())
                .neq("status_", DriverStatus.已停用.ordinal());
        if (headIn.hasValue("name_")) {
            sqlWhere.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("phone_num_")) {
            sqlWhere.like("phone_num_", headIn.getString("phone_num_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("searchText")) {
            sqlWhere.AND().like("name_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All).or().like("phone_num_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All);
        }
        sqlWhere.build();
        dataOut.openReadonly();
        if (dataOut.eof()) {
            return new DataSet().setOk();
        }

        List<String> driverNoList = dataOut.records().stream().map(row -> row.getString("driver_no_")).toList();
        List<Integer> driverObjType = Arrays.asList(
                PAccessorysEntity.ObjType.身份证.ordinal(),
                PAccessorysEntity.ObjType.身份证反面.ordinal(),
                PAccessorysEntity.ObjType.驾驶证.ordinal(),
                PAccessorysEntity.ObjType.驾驶证副页面.ordinal(),
                PAccessorysEntity.ObjType.从业资格证.ordinal()
        );
        DataSet attachSet = EntityQuery.findDataSet(handle, PAccessorysEntity.class, where2 ->
                where2.neq("status_", PAccessorysEntity.Status.删除)
                        .eq("type_", PAccessorysEntity.Type.司机)
                        .in("obj_type_", driverObjType)
                        .in("obj_code_", driverNoList));

        int maxRecord = 500;
        if (headIn.hasValue("maxRecord")) {
            maxRecord = headIn.getInt("maxRecord");
        }

        dataOut.first();
        while (dataOut.fetch()) {
            String driverNo = dataOut.getString("driver_no_");

            boolean inNeedDel = true;

            for (Integer objType : driverObjType) {
                if (attachSet.locate("obj_code_;obj_type_", driverNo, objType)) {
                    // Columns are named by the type's ordinal as text, so each of the five types
                    // adds a numerically named column.
                    dataOut.setValue(String.valueOf(objType), true);
                } else {
                    dataOut.setValue(String.valueOf(objType), false);
                    inNeedDel = false;
                }
            }

            // inNeedDel stays true only when all five types were found. Such drivers are deleted
            // because nothing is missing.
            if (inNeedDel) {
                dataOut.delete();
                continue;
            }

            if (dataOut.recNo() > maxRecord) {
                dataOut.delete();
            }
        }
        return dataOut.setOk();
    }

    /**
     * Turns every row of dataIn into a DriverInfoEntity and inserts the whole list at once. An
     * empty input returns true without inserting.
     */
    @Description("用于从其他账套复制司机信息到本账套")
    public boolean batchCopyDriver(IHandle handle, DataSet dataIn) {
        if (dataIn.eof()) {
            return true;
        }
        List<DriverInfoEntity> list = new ArrayList<>();
        while (dataIn.fetch()) {
            DriverInfoEntity entity = (DriverInfoEntity) dataIn.current().asEntity(DriverInfoEntity.class);
            list.add(entity);
        }
        // first() rewinds so the first row's driver_no_ can be given when the EntityMany used for
        // the insert is opened.
        dataIn.first();
        if (!Utils.isEmpty(list)) {
            EntityMany.open(handle, DriverInfoEntity.class, dataIn.getString("driver_no_")).insert(list);
        }
        return true;
    }

    /**
     * Plugin contract found through PluginsFactory.getPluginsOne. Each method is called after the
     * main work of the service method with the matching name.
     */
    public interface SvrDriverInfo_Impl extends PluginsImpl {

        /**
         * driverRow is the driver as read before the modify call, not the merged values.
         */
        public void SvrDriverInfo_saveDrivercertificateNew(IHandle handle, DataRow headIn, DataRow driverRow) throws ServiceExecuteException;

        /**
         * query holds the cleared registry row, including the mapped fleet code for new drivers.
         * isAppend is true when a local record was created.
         */
        public void SvrDriverInfo_driverCopyCorporation(IHandle handle, DataSet query, boolean isAppend) throws DataValidateException;

        /**
         * driverInfo is read after the commit and the attachment rewrite.
         */
        public void SvrDriverInfo_saveDrivercertificate(IHandle handle, DataRow headIn, DriverInfoEntity driverInfo);
    }
}
