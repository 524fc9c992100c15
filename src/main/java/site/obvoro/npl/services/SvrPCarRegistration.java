/*
 * Manages vehicle registrations in p_car_registration for one corp account, and for group accounts
 * also across their subsidiaries. It searches, creates, edits, imports and compares car rows, and
 * adds to them driver bindings, head-body bindings, fleet (dept) names, car type and energy names,
 * attachment presence and licence-expiry flags. Each public method takes an IHandle plus a DataRow
 * or DataSet of request fields and returns a DataSet whose state, message or error tells the
 * caller the outcome. Data comes through other services called locally, on the central account
 * (CenterToken) or on another corp (RemoteToken), or straight from MysqlQuery and EntityOne.
 * Optional steps go to a SvrPCarRegistration_fplImpl plugin found through PluginsFactory, and are
 * skipped or given fixed defaults when none is registered.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.CarResourceAuthEntity;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.qrcode.entity.QRCodeEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.CarTypeEntity;
import site.obvoro.npl.entity.FplDeptEntity;
import site.obvoro.npl.entity.ImportLogEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.entity.PDriverBindingRecordEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.enums.GPSPlatformType;
import site.obvoro.npl.utils.EnclsureUtils;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;
import site.obvoro.npl.utils.ResourceAuthUtils;
import site.obvoro.npl.xiaoya.VehiclePlateUtil;

/**
 * Prototype scope gives every injection its own instance. The class declares no fields, so
 * everything a call needs passes through the handle and the method arguments.
 */
@Scope("prototype")
@Component
public class SvrPCarRegistration implements IService {
    /**
     * Only runs when the class is launched directly; it hands this class to
     * ServiceSign.buildSourceCode and takes no part in any service call.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPCarRegistration.class);
    }

    /**
     * Syncs one attachment kind (objType) of car carNo with the request. headIn may carry
     * uid_<objType> with comma-separated accessory UIDs to delete and object_id_<objType> with
     * comma-separated ids of uploaded files held in the Mongo enclosure collection. Deletes run
     * first, then every found upload is appended in one call and flagged final_ in Mongo. Last,
     * the replacement entry is modified when no undeleted accessory of this kind is left. A
     * failing delete or append throws DataValidateException carrying the service message.
     */
    public void uploadFiles(IHandle handle, DataRow headIn, String carNo, int objType) throws DataValidateException {
        DataSet dataIn = new DataSet();
        DataRow accessoryQuality = new DataRow();
        Document fileOne = null;
        MongoCollection<Document> mongoCollection = null;
        List<Document> foundFiles = new ArrayList<>();

        // Template row copied into every appended record, so each one starts with the car number
        // as obj_code_ and the 车辆 accessory type.
        accessoryQuality.setValue("obj_code_", carNo);
        accessoryQuality.setValue("type_", PAccessorysEntity.Type.车辆);

        // For objType 4 the keys read are uid_4 and object_id_4. saveCarcertificateNew calls this
        // six times, once per kind, so all six follow this one naming pattern.
        String uidField = String.format("uid_%s", objType);
        String objectIdField = String.format("object_id_%s", objType);

        if (headIn.hasValue(uidField)) {
            // Each UID is deleted by its own call. The first failure throws, so the deletes
            // earlier in the list are already done when the exception leaves.
            for (String uid : headIn.getString(uidField).split(",")) {
                ServiceSign deleteSvr = FplServices.SvrEnclosure.delete.callLocal(handle, DataRow.of("UID_", uid, "obj_code_", carNo));
                if (deleteSvr.isFail())
                    throw new DataValidateException(deleteSvr.message());
            }
        }

        if (headIn.hasValue(objectIdField)) {
            // Each id is looked up by corp_no_ plus object_id_, so a file uploaded under another
            // corp is not found. Ids with no matching document are skipped without any message.
            for (String id : headIn.getString(objectIdField).split(",")) {
                fileOne = new Document();
                fileOne.append("corp_no_", handle.getCorpNo()).append("object_id_", id);
                // The collection handle is fetched inside the loop and stays null when no object
                // id field was sent. The later updateOne loop only runs when dataIn has rows, and
                // rows only exist after at least one lookup, so it always has a handle there.
                mongoCollection = MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
                Document enclosureQuality = mongoCollection.find(fileOne).first();
                if (enclosureQuality != null) {
                    // The filter document, not the found document, is kept. The same corp_no_ plus
                    // object_id_ filter later picks the document to flag as final.
                    foundFiles.add(fileOne);
                    // append() adds a new record and copyRecord fills it from the template.
                    // obj_type_ and objType_ both carry the kind, and the file details are copied
                    // from the Mongo document.
                    dataIn.append().copyRecord(accessoryQuality);
                    dataIn.setValue("obj_type_", objType);
                    dataIn.setValue("objType_", objType);
                    dataIn.setValue("file_key_", enclosureQuality.getString("file_stream_"));
                    dataIn.setValue("path_", enclosureQuality.getString("path_"));
                    dataIn.setValue("name_", enclosureQuality.getString("name_"));
                    dataIn.setValue("suffix_", enclosureQuality.getString("suffix_"));
                    dataIn.setValue("site_", enclosureQuality.getLong("site_"));
                    dataIn.setValue("scan_type_", enclosureQuality.getInteger("scan_type_"));
                }
            }
        }

        // Runs only when at least one upload was found. All rows go in one
        // appendAccessorysAndReplacement call, and the Mongo documents are flagged final_ = true
        // only after it succeeds, so a failed append leaves them unflagged.
        if (!dataIn.eof()) {
            ServiceSign svr3 = FplServices.SvrEnclosure.appendAccessorysAndReplacement.callLocal(handle, dataIn);
            if (svr3.isFail())
                throw new DataValidateException(svr3.message());
            else {
                for (Document found : foundFiles) {
                    mongoCollection.updateOne(found, Updates.set("final_", true));
                }
            }
        }

        DataSet dataOut;
        // Reads the car's accessories of this kind again, after the deletes and appends above, to
        // see whether a live one is still there.
        dataOut = FplServices.SvrEnclosure
                .searchAccessorysAndReplacement.callLocal(handle, DataRow.of("obj_code_", carNo,
                        "type_", PAccessorysEntity.Type.车辆,
                        "obj_type_", objType)).dataOut();
        if (!dataOut.eof()) {
            boolean update = false;
            // Scans for a row whose status_ equals the 未删除 ordinal. Once found, the flag ends the
            // loop on the next pass, so the scan stops early.
            while (dataOut.fetch()) {
                if (update) {
                    break;
                } else {
                    if (dataOut.getInt("status_") == PAccessorysEntity.Status.未删除.ordinal()) {
                        update = true;
                    }
                }
            }

            // Reached only when every accessory of this kind is deleted. The replacement entry is
            // then modified using the path_ of the row the cursor holds after the scan.
            if (!update) {
                FplServices.SvrEnclosure
                        .modifyReplacement.callLocal(handle, DataRow.of("obj_code_", carNo,
                                "type_", PAccessorysEntity.Type.车辆,
                                "obj_type_", objType,
                                "path_", dataOut.getString("path_")));
            }
        }
    }

    /**
     * Lists cars through SvrPCarRegistrationBase.search with headIn as the filter, then changes
     * each row in place. Truck heads get binding_num_ from a current head-body binding, and
     * non-trailer cars get driver fields from a current driver binding. Enum ordinals become
     * names, and licence-expiry flags are added. A search_text_ filter drops rows in memory, and
     * the result is cut to maxRecord rows.
     */
    @Description("查询车辆基础服务")
    public DataSet searchNew(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {
        int maxRecord;
        // A missing, zero or negative maxRecord falls back to 500. For example maxRecord=-3 gives
        // 500, while maxRecord=20 keeps 20.
        if (headIn.hasValue("maxRecord") && headIn.getInt("maxRecord") > 0) {
            maxRecord = headIn.getInt("maxRecord");
        } else {
            maxRecord = 500;
        }
        DataSet carInfo = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, headIn).getDataOutElseThrow();
        // Three lookups are loaded once for the whole list rather than per car: current head-body
        // bindings, current driver-car bindings, and all driver info.
        DataSet bindSet = FplServices.SvrCarHeadBodyBindingBase.search.callLocal(handle, DataRow.of("current_binding_", true)).dataOut();
        // Turns the current driver bindings into a car_no_ → driver_user_code_ map. On a duplicate
        // car_no_ the merge function keeps the first value, so a car with two current bindings
        // shows the first one returned.
        Map<String, String> carDriverMap = FplServices.SvrDriverCarBindingBase
                .search.callLocal(handle, DataRow.of("current_binding_", true)).getDataOutElseThrow().records().stream()
                .collect(Collectors.toMap(item -> item.getString("car_no_"), item -> item.getString("driver_user_code_"), (k1, k2) -> k1));
        DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(handle).getDataOutElseThrow();

        // The walk starts from the first row. Each delete inside the loop is followed by continue,
        // so the next fetch picks up the following row.
        carInfo.first();
        while (carInfo.fetch()) {
            DataRow row = carInfo.current();
            BaseCarInfoEntity.VehicleFabric vehicleFabric = row.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class);
            // bindSet.locate moves bindSet's cursor to the matching binding and reports whether
            // one exists. The binding_num_ read right after it depends on that cursor position.
            if (BaseCarInfoEntity.VehicleFabric.货车头 == vehicleFabric && bindSet.locate("car_num_", row.getString("car_num_"))) {
                row.setValue("binding_num_", bindSet.getString("binding_num_"));
            }

            // search_text_ is a plain substring test against binding_num_, car_num_ and
            // plate_name_, and a row matching none of them is deleted. binding_num_ was filled
            // just above, so a truck head can match through its body's binding number.
            if (headIn.hasValue("search_text_")) {
                String searchText = headIn.getString("search_text_");
                if (!row.getString("binding_num_").contains(searchText) && !row.getString("car_num_").contains(searchText) && !row.getString("plate_name_").contains(searchText)) {
                    carInfo.delete();
                    continue;
                }
            }

            // 挂车不展示司机
            if (BaseCarInfoEntity.VehicleFabric.挂车厢 != vehicleFabric
                    && carDriverMap.containsKey(row.getString("car_no_"))
                    && driverSet.locate("driver_user_code_", carDriverMap.get(row.getString("car_no_")))) {
                // The driverSet.locate inside the condition left driverSet on the bound driver.
                // These three reads therefore take that driver's name_, driver_no_ and phone_num_.
                row.setValue("driver_name_", driverSet.getString("name_"));
                row.setValue("driver_no_", driverSet.getString("driver_no_"));
                row.setValue("phone_num_", driverSet.getString("phone_num_"));
            }
            // Plates ending in 挂 get an empty binding_num_ whatever was set earlier. This runs
            // after the search_text_ filter, so it does not change which rows were kept.
            if (row.getString("car_num_").endsWith("挂")) {
                row.setValue("binding_num_", "");
            }
            // The next four blocks replace stored ordinals with enum names for display.
            // load_status_ is left as it is, and its name goes to the separate load_status_name_
            // field.
            if (row.hasValue("vehicle_fabric_")) {
                row.setValue("vehicle_fabric_", row.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
            }
            if (row.hasValue("affiliated_type_")) {
                row.setValue("affiliated_type_", row.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
            }
            if (row.hasValue("acquisition_status_")) {
                row.setValue("acquisition_status_", row.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());
            }
            if (row.hasValue("status_")) {
                row.setValue("status_", row.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
            }
            if(row.hasValue("load_status_")){
                row.setValue("load_status_name_", row.getEnum("load_status_", PCarRegistrationEntity.LoadStatus.class).name());
            }

            // 检查期满到期情况
            LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = LicenseExpirationCheckUtils.checkVehicleLicense(DataRow.of("mandatory_scrap_date_", carInfo.getDatetime("mandatory_scrap_date_")));
            // Each check gets a fresh DataRow with only the fields it reads. The vehicle check
            // takes mandatory_scrap_date_, and the transport check takes certificate_date_ plus
            // trans_lic_years_.
            LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = LicenseExpirationCheckUtils.checkTransportLicense(DataRow.of(
                    "certificate_date_", carInfo.getDatetime("certificate_date_"),
                    "trans_lic_years_", carInfo.getInt("trans_lic_years_")
            ));

            // A flag is written only when the result is not 尚未过期. A car with valid licences
            // therefore lacks checkVehicleLicense and checkTransportLicense altogether, rather
            // than carrying a "fine" value.
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkVehicleLicense) {
                carInfo.setValue("checkVehicleLicense", checkVehicleLicense);
            }
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkTransportLicense) {
                carInfo.setValue("checkTransportLicense", checkTransportLicense);
            }
        }

        // Trims to maxRecord by counting rows from the start and deleting each one past the limit.
        // With 503 rows and maxRecord 500, rows 501 to 503 are deleted.
        if (carInfo.size() > maxRecord) {
            carInfo.first();
            int count = 0;
            while (carInfo.fetch()) {
                if (++count > maxRecord) {
                    carInfo.delete();
                }
            }
        }
        return carInfo.setOk();
    }

    /**
     * Builds the list of cars used for loading. It keeps cars of this corp that are not 挂车厢, have
     * a fleet, are not 已停用 and pass the request filters. Each car is joined with its current body
     * binding, current bound driver, fleet code and name, car type name and licence warnings. Cars
     * the plugin lists for the shipping type are left out, and car and driver resource
     * authorisation apply when their switches are on. The text filters sql_text_, SearchText_ and
     * cars_ prune rows. Output is capped by loadTotal, sorted, and head total_ holds the row
     * count.
     */
    @Description("查询当前帐套下所有车辆以及相关信息（根据用户权限）")
    public DataSet searchAllLoad(IHandle handle, DataRow headIn) {
        List<String> sendedCars = new ArrayList<>();
        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        // When shipping_type_ is given and a plugin exists, the plugin supplies car_no_ values to
        // exclude. They are added later as a literal not-in clause once the where is built.
        if (headIn.hasValue("shipping_type_") && plugins.isPresent()) {
            sendedCars.addAll(plugins.get().searchAllLoad_shippingType(handle, headIn));
        }

        // carList holds the plates this user is authorised for. With no authorisation rows it
        // holds the single entry default, so the in() clause gets a placeholder value instead of
        // an empty list.
        List<String> carList = new ArrayList<>();
        DataSet carAuthSet = AdminServices.SvrCarResourceAuthBase
                .list.callLocal(handle, DataRow.of("user_code_", handle.getUserCode(), "status_",
                        CarResourceAuthEntity.CarResourceStatus.已授权.ordinal())).dataOut();
        if (carAuthSet.eof()) {
            carList.add("default");
        } else {
            // toList() gives an unmodifiable list that replaces the ArrayList made above. Nothing
            // adds to carList after this point.
            carList = carAuthSet.records().stream().map(item -> item.getString("car_num_")).toList();
        }

        // Same pattern for drivers: the authorised driver_no_ values, or the single placeholder
        // default when the user has none.
        List<String> driverNoList = new ArrayList<>();
        DataSet driverAuth = AdminServices.SvrDriverResourceAuth.list.callLocal(handle, DataRow.of("user_code_", handle.getUserCode(), "status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal())).dataOut();
        if (driverAuth.eof()) {
            driverNoList.add("default");
        } else {
            driverNoList = driverAuth.records().stream().map(item -> item.getString("driver_no_")).toList();
        }


        // 车辆框，输入了数字字母，或者车牌、姓名
        if (headIn.hasValue("sql_text_")) {
            // Strips one leading [ and one trailing ]. Text with any ASCII letter or digit is
            // treated as a car filter (cars_), and anything else as a driver name. For example
            // [AB12] becomes cars_=AB12.
            String text = headIn.getString("sql_text_").replaceAll("^\\[|\\]$", "");
            String reg = ".*[a-zA-Z0-9].*";
            if (text.matches(reg)) {
                headIn.setValue("cars_", text);
            } else {
                headIn.setValue("search_driver_name_", text);
            }
        }

        // Loads every car of the corp into carAllMap keyed by car_no_, limited only by
        // authorisation when the car-assign switch is on. The map fills each listed car and also
        // finds its bound body car, which is a trailer the main query below leaves out.
        MysqlQuery carAllQuery = new MysqlQuery(handle);
        carAllQuery.add("select car_no_,car_num_,fleet_num_,load_status_,approved_load_,car_type_,trans_lic_years_,");
        carAllQuery.add("affiliated_type_,sort_,color_code_,mandatory_scrap_date_,certificate_date_ from %s", "p_car_registration");
        SqlWhere carAllWhere = carAllQuery.addWhere();
        carAllWhere.eq("corp_no_", handle.getCorpNo());
        if(ResourceAuthUtils.getUserOpenAuth(handle).getCarAssignAuth_()){
            carAllWhere.in("car_num_", carList);
        }
        carAllWhere.build();
        carAllQuery.add("group by car_no_");
        carAllQuery.openReadonly();
        // Collectors.toMap throws on a duplicate key. The group by car_no_ above gives one row per
        // car_no_, which keeps the keys unique.
        Map<String, DataRow> carAllMap = carAllQuery.records().stream().collect(Collectors.toMap(item -> item.getString("car_no_"), item -> item));

        // When the corp has no cars the user may see, an empty successful set is returned before
        // any of the joins below run.
        if (Utils.isEmpty(carAllMap)) {
            return new DataSet().setOk();
        }

        // Picks the candidate head cars that drive the output. 挂车厢 rows are excluded, fleet_num_
        // must be neither empty nor null, and status must not be 已停用.
        MysqlQuery carQuery = new MysqlQuery(handle);
        carQuery.add("select car_no_ from %s", "p_car_registration");
        SqlWhere carWhere = carQuery.addWhere();
        carWhere.eq("corp_no_", handle.getCorpNo())
                .neq("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.挂车厢)
                .neq("fleet_num_", "")
                .isNull("fleet_num_", false)
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用);

        // The plugin limits which affiliated_type_ values may appear. The same hook is used by
        // several other queries in this class.
        if (plugins.isPresent()) {
            carWhere.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        if(ResourceAuthUtils.getUserOpenAuth(handle).getCarAssignAuth_()){
            carAllWhere.in("car_num_", carList);
        }

        // Each optional request field adds one condition. car_num_ is matched with like over the
        // whole value, while fleet, fabric and type must match exactly.
        if (headIn.hasValue("vehicle_fabric_")) {
            carWhere.eq("vehicle_fabric_", headIn.getInt("vehicle_fabric_"));
        }

        if (headIn.hasValue("search_fleet_num_")) {
            carWhere.eq("fleet_num_", headIn.getString("search_fleet_num_"));
        }

        if (headIn.hasValue("car_type_")) {
            carWhere.eq("car_type_", headIn.getString("car_type_"));
        }

        if (headIn.hasValue("car_num_")) {
            carWhere.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }

        // 是否挂靠类型, 如果选中 那就是挂靠
        if (headIn.hasValue("affiliated")) {
            // An affiliated value equal to the 挂靠 ordinal keeps only 挂靠 cars. The string -1 keeps
            // every other type, and any other value adds no filter.
            if (headIn.getInt("affiliated") == PCarRegistrationEntity.AffiliatedType.挂靠.ordinal()) {
                carWhere.eq("affiliated_type_", PCarRegistrationEntity.AffiliatedType.挂靠);
            } else if ("-1".equals(headIn.getString("affiliated"))) {
                carWhere.neq("affiliated_type_", PCarRegistrationEntity.AffiliatedType.挂靠);
            }
        }
        carWhere.build();

        // Added after build(), so it extends the finished where clause with "and". Each value is
        // quoted and joined: [A,B] gives and car_no_ not in ('A','B').
        if (!Utils.isEmpty(sendedCars)) {
            carQuery.add("and car_no_ not in ('" + String.join("','", sendedCars) + "')");
        }
        carQuery.openReadonly();

        // distinct() guards against repeated car_no_ values. With no candidates the empty carQuery
        // itself is returned.
        List<String> carNoList = carQuery.records().stream().map(row -> row.getString("car_no_")).distinct().toList();
        if (Utils.isEmpty(carNoList)) {
            return carQuery.setOk();
        }

        // Current bound driver per candidate car. group by car_no_ gives one row per car, which
        // toMap turns into car_no_ → driver_no_.
        MysqlQuery driverBindQuery = new MysqlQuery(handle);
        driverBindQuery.add("select car_no_,driver_no_ from %s", "p_driver_binding_record");
        driverBindQuery.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .in("car_no_", carNoList)
                .eq("current_binding_", true)
                .eq("binding_status_", BindingStatus.已绑定)
                .build();
        driverBindQuery.add("group by car_no_");
        driverBindQuery.openReadonly();
        LinkedHashMap<String, String> driverBindMap = driverBindQuery.toMap("car_no_", "driver_no_");

        // 车辆绑定信息
        MysqlQuery carBindQuery = new MysqlQuery(handle);
        // Current body binding per candidate head, mapped as car_no_ → binding_no_. The
        // binding_no_ value is then looked up as a car_no_ in carAllMap.
        carBindQuery.add("select car_no_,binding_no_ from %s", "p_car_binding");
        carBindQuery.addWhere().eq("corp_no_", handle.getCorpNo())
                .in("car_no_", carNoList)
                .eq("current_binding_", true)
                .build();
        carBindQuery.add("group by car_no_");
        carBindQuery.openReadonly();
        LinkedHashMap<String, String> carBindMap = carBindQuery.toMap("car_no_", "binding_no_");

        // 司机信息
        MysqlQuery driverQuery = new MysqlQuery(handle);
        // Drivers that are not 已停用. The optional name filter and the driver authorisation list
        // narrow this map, so a bound driver left out here counts as no driver below.
        driverQuery.add("select driver_no_,name_ as driver_name_,phone_num_,type_,driver_user_code_ from %s", "p_driver_info");
        SqlWhere driverWhere = driverQuery.addWhere();
        driverWhere.eq("corp_no_", handle.getCorpNo())
                .neq("status_", DriverStatus.已停用);
        if (headIn.hasValue("search_driver_name_")) {
            driverWhere.like("name_", headIn.getString("search_driver_name_"), SqlWhere.LinkOptionEnum.All);
        }
        if(ResourceAuthUtils.getUserOpenAuth(handle).getDriverAssignAuth_()){
            driverWhere.in("driver_no_", driverNoList);
        }
        driverWhere.build();
        driverQuery.openReadonly();
        Map<String, DataRow> driverAllMap = driverQuery.records().stream().collect(Collectors.toMap(item -> item.getString("driver_no_"), item -> item));

        // Batch caches of depts and car types. They resolve fleet code and name and the car type
        // name for each car without a query per row.
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<CarTypeEntity> categories = EntityQuery.findBatch(handle, CarTypeEntity.class);


        carQuery.first();
        DataSet dataSet = new DataSet();
        // Walks the candidate heads. A head missing from carAllMap, for example one removed by
        // authorisation, is skipped.
        while (carQuery.fetch()) {
            String carNo = carQuery.getString("car_no_");
            if (!carAllMap.containsKey(carNo)) {
                continue;
            }

            DataRow carRow = carAllMap.get(carNo);
            String carType = categories.getOrDefault(CarTypeEntity::getName_, carRow.getString("car_type_"));
            String fleetNum = deptList.getOrDefault(DeptEntity::getCode_, carRow.getString("fleet_num_"));
            String fleetName = deptList.getOrDefault(DeptEntity::getName_, carRow.getString("fleet_num_"));

            DataRow carBodyRow = new DataRow();
            // The body car is used only when the head has a current body binding and that body car
            // is in carAllMap. Otherwise carBodyRow stays an empty row, and the checks below fall
            // back on the head's own values.
            if (!Utils.isEmpty(carBindMap) && carBindMap.containsKey(carNo) && carAllMap.containsKey(carBindMap.get(carNo))) {
                carBodyRow = carAllMap.get(carBindMap.get(carNo));
            }

            boolean driverData = false;
            DataRow driverRow = new DataRow();
            // driverData is true only when the car has a current bound driver who also passed the
            // driver query's status, name and authorisation filters.
            if (!Utils.isEmpty(driverBindMap) && driverBindMap.containsKey(carNo) && !Utils.isEmpty(driverAllMap)
                    && driverAllMap.containsKey(driverBindMap.get(carNo))) {
                driverData = true;
                driverRow = driverAllMap.get(driverBindMap.get(carNo));
            }

            DataRow row = new DataRow();

            row.setValue("affiliated_type_", carRow.getString("affiliated_type_"));
            row.setValue("sort_", carRow.getInt("sort_"));
            // 按司机姓名搜索时只保留有绑定司机的车辆
            if (headIn.hasValue("search_driver_name_")) {
                // With a driver-name search the row is copied into dataSet only inside this
                // branch. Cars without a matching bound driver are dropped entirely.
                if (driverData) {
                    row.setValue("driver_no_", driverRow.getString("driver_no_"))
                            .setValue("driver_user_code_", driverRow.getString("driver_user_code_"))
                            .setValue("driver_name_", driverRow.getString("driver_name_"))
                            .setValue("phone_num_", driverRow.getString("phone_num_"))
                            .setValue("type_", driverRow.getString("type_"))
                            .setValue("lb_name_", carType)
                            .setValue("fleet_num_", fleetNum)
                            .setValue("Name_", fleetName)
                            .setValue("car_no_", carRow.getString("car_no_"))
                            .setValue("car_num_", carRow.getString("car_num_"))
                            .setValue("mandatory_scrap_date_", carRow.getString("mandatory_scrap_date_"))
                            .setValue("certificate_date_", carRow.getString("certificate_date_"))
                            .setValue("trans_lic_years_", carRow.getInt("trans_lic_years_"))
                            .setValue("color_code_", carRow.getString("color_code_"));

                    if (carBodyRow.hasValue("car_no_") && carBodyRow.hasValue("car_num_")) {
                        row.setValue("car_body_no_", carBodyRow.getString("car_no_"))
                                .setValue("car_body_num_", carBodyRow.getString("car_num_"));
                    }

                    // approved_load_ comes from the bound body when it has one, else from the
                    // head. A head of 30 with a body of 40 gives 40.
                    row.setValue("approved_load_", carBodyRow.hasValue("approved_load_") ? carBodyRow.getString("approved_load_") : carRow.getString("approved_load_") );
                    dataSet.createDataRow().copyValues(row);
                }
            } else {
                // Without a name search every candidate car is kept, and driver fields are added
                // only when a driver was found.
                row.setValue("lb_name_", carType)
                        .setValue("fleet_num_", fleetNum)
                        .setValue("Name_", fleetName)
                        .setValue("car_no_", carRow.getString("car_no_"))
                        .setValue("car_num_", carRow.getString("car_num_"))
                        .setValue("mandatory_scrap_date_", carRow.getString("mandatory_scrap_date_"))
                        .setValue("certificate_date_", carRow.getString("certificate_date_"))
                        .setValue("trans_lic_years_", carRow.getInt("trans_lic_years_"))
                        .setValue("color_code_", carRow.getString("color_code_"));

                if (carBodyRow.hasValue("car_no_") && carBodyRow.hasValue("car_num_")) {
                    row.setValue("car_body_no_", carBodyRow.getString("car_no_"))
                            .setValue("car_body_num_", carBodyRow.getString("car_num_"));
                }
                row.setValue("approved_load_", carBodyRow.hasValue("approved_load_") ? carBodyRow.getString("approved_load_") : carRow.getString("approved_load_"));

                if (driverData) {
                    row.setValue("driver_no_", driverRow.getString("driver_no_"))
                            .setValue("driver_user_code_", driverRow.getString("driver_user_code_"))
                            .setValue("driver_name_", driverRow.getString("driver_name_"))
                            .setValue("phone_num_", driverRow.getString("phone_num_"))
                            .setValue("type_", driverRow.getString("type_"));
                }
                dataSet.createDataRow().copyValues(row);
            }
        }

        // 判断司机姓名，电话号码，车牌号是否包含搜索内容，否则删除此行
        if (headIn.hasValue("SearchText_")) {
            // Each SearchText_ check tests the row's driver_name_, phone_num_ and car_num_ as
            // substrings. A row matching none of them is deleted.
            dataSet.first();
            while (dataSet.fetch()) {
                if (!dataSet.getString("driver_name_").contains(headIn.getString("SearchText_")) && !dataSet.getString("phone_num_").contains(headIn.getString("SearchText_"))
                        && !dataSet.getString("car_num_").contains(headIn.getString("SearchText_"))) {
                    dataSet.delete();
                }
            }
        }

        DataSet dataOut = new DataSet();
        // 根据前端传的数据来构建一个车辆dataOut
        if (headIn.hasValue("cars_")) {
            dataSet.first();
           while (dataSet.fetch()) {
                // cars_ is normalised on every row: full-width commas become commas, spaces are
                // removed and one pair of outer brackets is stripped, then it is split. [A1, B2]
                // gives A1 and B2. A row is copied once, on the first term found in its driver
                // name, phone or plate.
                String str = headIn.getString("cars_").replaceAll("，", ",").replaceAll(" ", "").replaceAll("^\\[|\\]$", "");
                List<String> wheres = Arrays.asList(str.split(","));
                for (int i = 0; i < wheres.size(); i++) {
                    String searchText = wheres.get(i);
                    if (dataSet.getString("driver_name_").contains(searchText) || dataSet.getString("phone_num_").contains(searchText)
                            || dataSet.getString("car_num_").contains(searchText)) {
                        dataOut.createDataRow().copyValues(dataSet.current());
                        break;
                    }
                }
            }
        } else {
            // With no cars_ filter the whole set is carried over through its JSON form.
            dataOut.setJson(dataSet.json());
        }

        // loadTotal caps the rows, with 500 used when it is empty. Each row past the cap is
        // deleted as it is counted.
        int maxRecords = Utils.isEmpty(headIn.getString("loadTotal")) ? 500 : headIn.getInt("loadTotal");
        int count = 0;
        while (dataOut.fetch()) {
            if (++count > maxRecords) {
                dataOut.delete();
            }
        }

        dataOut.first();
        while (dataOut.fetch()) {
            // show_type_ is the highest ordinal among the two checks that are not 尚未过期, and 0 when
            // both are fine. license_info_ names each failing licence with its state. A vehicle
            // result of ordinal 1 and a transport result of ordinal 2 give show_type_ 2 and two
            // lines.
            int showType = 0;
            String licenseInfo = "";
            LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkVehicleLicense(dataOut.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = "行驶证" + expEnum.name();
            }
            expEnum = LicenseExpirationCheckUtils.checkTransportLicense(dataOut.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                // A newline is added only when the vehicle part is already there, so a
                // transport-only warning has no leading blank line.
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo = licenseInfo + "道路运输证" + expEnum.name();
            }
            dataOut.setValue("show_type_", showType)
                    .setValue("license_info_", licenseInfo);
        }

        // With obj_tb_no_ the plugin adds location forecasts into dataOut. The forecast_ field it
        // may write is one of the sort keys below.
        if (headIn.hasValue("obj_tb_no_")) {
            Optional<SvrPCarRegistration_fplImpl> plugin = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
            if (plugin.isPresent()) {
                plugin.get().searchAllLoad_CarLocationForecast(handle, headIn, dataOut);
            }
        }

        dataOut.first();
        // Sorts by sort_ descending first, then affiliated_type_, fleet_num_ and forecast_
        // ascending.
        dataOut.setSort(new String[]{"sort_ desc", "affiliated_type_", "fleet_num_", "forecast_ asc"});
        // total_ is taken after all filtering and the loadTotal cap, so it counts the rows
        // actually returned.
        dataOut.head().setValue("total_", dataOut.size());
        return dataOut.setState(1);
    }

    /**
     * Creates one car from a form. It trims every field and checks dimensions, checks plate length
     * (7 or 8), province prefix, chip number format and plate uniqueness, and resolves or creates
     * the car type by name. It then appends through SvrPCarRegistrationBase and links uploaded
     * licence images. A format problem returns an error DataSet whose row has field_name_ naming
     * the bad field, while a duplicate plate or a failed append throws.
     */
    @Description("新增车辆(可同时增加附件)")
    @DataValidates({
            @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
            @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空"),
    })
    public DataSet append2(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        this.checkParameter(headIn);

        DataSet dataOut = new DataSet();
        // The plate is trimmed and upper-cased before any check. " ab12345 " becomes "AB12345", of
        // length 7, which passes the length test.
        String carNum = Utils.trim(headIn.getString("car_num_")).toUpperCase();
        if (carNum.length() >= 7 && carNum.length() <= 8) {
            // isMacthArea1 judges the plate's prefix. The error message quotes the first character
            // so the user sees which part was rejected.
            if ((!Utils.isEmpty(carNum)) && (!VehiclePlateUtil.isMacthArea1(carNum))) {
                dataOut.setMessage(String.format("车牌号省份简称 %s 有误，请核对车牌号并修改", carNum.substring(0, 1)));
                dataOut.append().setValue("field_name_", "car_num_");
                return dataOut.setError();
            }

            // The chip number must be exactly 15 characters: * then any 13 characters then *.
            // "*1234567890123*" passes, "*123*" fails, and an empty chip number skips the check.
            String chipNo = headIn.getString("chip_no_").trim();
            if (!Utils.isEmpty(chipNo)) {
                if (!chipNo.matches("\\*.{13}\\*")) {
                    dataOut.setMessage("证芯号前后为*，中间为长度为13位的编号");
                    dataOut.append().setValue("field_name_", "chip_no_");
                    return dataOut.setError();
                }
            }

            // 车辆不能重复
            EntityOne<PCarRegistrationEntity> carInfo = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
                where.eq("car_num_", carNum);
            });
            // Any existing row with the same upper-cased plate stops the append by throwing, so
            // nothing after this point runs.
            if (carInfo.isPresent()) {
                throw new DataValidateException(String.format("车牌号 %s 在当前帐套中已存在，不允许重复添加", carNum));
            }

            // certificate_date_ is forced to today, overriding whatever the form sent.
            headIn.setValue("certificate_date_", new FastDate());
            String carTypeName = "默认车辆类型";
            String carTypeCode = "";
            // fleet_num__name is copied into fleet_num_ as it stands, with no lookup of a dept by
            // that name.
            if (headIn.hasValue("fleet_num__name")) {
                headIn.setValue("fleet_num_", headIn.getValue("fleet_num__name"));
            }
            // With no car_type__name the default type name is used. The type is searched by name,
            // created as enabled when missing, and its code_ stored as car_type_. If both calls
            // return nothing, car_type_ becomes empty.
            if (headIn.hasValue("car_type__name")) {
                carTypeName = headIn.getString("car_type__name");
            }

            DataSet carType = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("name_", carTypeName)).getDataOutElseThrow();
            if(carType.eof()){
                carType = FplServices.SvrCarTypeBase.append.callLocal(handle, DataRow.of("name_",carTypeName,"enable_",true)).getDataOutElseThrow();
            }
            if(!carType.eof()){
                carTypeCode = carType.getString("code_");
            }
            headIn.setValue("car_type_", carTypeCode);

            // The base append does the insert. The new car_no_ comes from its result and ties the
            // attachments and the plugin sync to the new row.
            ServiceSign svrAppend = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, headIn);
            if (svrAppend.isFail()) {
                throw new DataValidateException(svrAppend.message());
            }
            dataOut = svrAppend.dataOut();
            String carNo = dataOut.getString("car_no_");

            // object_id_4 and object_id_23 list uploaded file ids. They are linked to the new car
            // as the 行驶证 and 行驶证反面 attachments.
            if (headIn.hasValue("object_id_4")) {
                List<String> objectID4 = Arrays.asList(headIn.getString("object_id_4").split(","));
                EnclsureUtils
                        .batchUpdateFile(handle, PAccessorysEntity.ObjType.行驶证, PAccessorysEntity.Type.车辆, carNo, objectID4);
            }
            if (headIn.hasValue("object_id_23")) {
                List<String> objectID23 = Arrays.asList(headIn.getString("object_id_23").split(","));
                EnclsureUtils
                        .batchUpdateFile(handle, PAccessorysEntity.ObjType.行驶证反面, PAccessorysEntity.Type.车辆, carNo, objectID23);
            }
            // The plugin sync runs only after the insert and attachment links have succeeded.
            Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
            if (plugins.isPresent()) {
                plugins.get().append2_sync(handle, carNo, carNum);
            }
            return dataOut.setOk();
        } else {
            // Plates shorter than 7 or longer than 8 characters end here without any database
            // access.
            dataOut.setMessage("车牌号长度必须是7位或8位");
            dataOut.append().setValue("field_name_", "car_num_");
            return dataOut.setError();
        }
    }

    /**
     * Returns the code of the dept named 默认车队. When none exists, it first creates one as a fleet
     * with affiliated type 自营. The importers call it when a sheet row has no fleet name.
     */
    private String getFleetNum(IHandle handle) throws ServiceExecuteException {
        String deptName = "默认车队";
        EntityOne<DeptEntity> entity = EntityOne.open(handle, DeptEntity.class, where -> {
            where.eq("Name_", deptName);
        });

        if (entity.isPresent()) {
            return entity.get().getCode_();
        } else {
            DataRow row = new DataRow();
            row.setValue("Name_", deptName);
            row.setValue("Remark_", "生成的默认车队");
            row.setValue("Depute_", false);
            row.setValue("fleet_", true);
            row.setValue("affiliated_type_", FplDeptEntity.AffiliatedType.自营);
            // The created dept's code_ is read from the result head, so the first call creates the
            // dept and later calls find it by name.
            DataSet dataSet = FplServices.SvrDept.append.callLocal(handle, row).getDataOutElseThrow();
            return dataSet.head().getString("code_");
        }
    }

    /**
     * Quick-creates a car from a plate alone for fast shipping. It verifies the plate format,
     * picks an energy type, a car type and a fleet (creating a default fleet when the corp has
     * none), then inserts a car with fixed defaults unless the plate already exists. The plugin
     * sync runs in both cases, and the car's row is returned.
     */
    @Description("根据车牌号,新增车辆信息,用于快速发货功能")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet appendCarNum(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        String carNum = Utils.trim(headIn.getString("car_num_")).toUpperCase();
        // stopRun throws DataValidateException when its condition is true, here when the plate
        // fails VehiclePlateUtil.verify.
        DataValidateException.stopRun("车牌号不规范", !VehiclePlateUtil.verify(carNum));

        String carType = "";
        String fleetNum = "";
        String carEnergyType = "";

        // The energy type is the first enabled category under 车辆能源类型 read from the central
        // account. carEnergyType stays empty when none is returned.
        DataSet categorySet = AdminServices.SvrCategoryCommon.search
                .callRemote(new CenterToken(handle),
                        DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "disable_", false, "corp_no_", "000000")).dataOut();
        if (!categorySet.eof()) {
            carEnergyType = categorySet.getString("code_");
        }
        // 车型取第一行数据
        ServiceSign sign = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("max_record", 1));
        if (sign.isOk() && !sign.dataOut().eof()) {
            carType = sign.dataOut().getString("code_");
        }

        // Depts are opened with no filter, and the fleet is the Code_ of the record the dataset
        // cursor is on.
        EntityMany<DeptEntity> deptOpen = EntityMany.open(handle, DeptEntity.class);
        if (deptOpen.isPresent()) {
            fleetNum = deptOpen.dataSet().current().getString("Code_");
        }

        // When the corp has no dept, a 默认车队 dept is created and its code used.
        if (Utils.isEmpty(fleetNum)) {
            DataSet deptSvr = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", "默认车队", "Depute_", false)).getDataOutElseThrow();
            if (!deptSvr.eof()) {
                fleetNum = deptSvr.current().getString("code_");
            }
        }

        // Copies into fresh local variables, because the insert lambda below can only capture
        // variables that are never reassigned.
        String carTypes = carType;
        String fleetNums = fleetNum;
        String carEnergyTypes = carEnergyType;
        EntityOne<PCarRegistrationEntity> open = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", carNum);
        });

        // The lambda runs only when no car with this plate exists, so two calls with the same
        // plate add one car. An existing car is returned unchanged.
        open.orElseInsert(item -> {
            // A new 13-character car number from getCarNo, checked against existing rows before
            // use.
            item.setCarNo_(getCarNo(handle));
            item.setCarNum_(carNum);
            item.setRegistrationDate_(new Datetime());
            item.setCarType_(carTypes);
            item.setFleetNum_(fleetNums);
            item.setCarColor_("黑色");
            // Fixed defaults for a quick-created car: width 3.0, mass 28.0, length 13.5, height
            // 4.0, load 99.0, status 使用中, affiliated type 挂靠.
            item.setCarWidth_(3.0);
            item.setLicenseNo_(headIn.getString("license_no_"));
            item.setTotalMass_(28.0);
            item.setCarLength_(13.5);
            item.setCarHeight_(4.0);
            item.setCarIdCode_(headIn.getString("car_id_code_"));
            item.setApprovedLoad_(99.0);
            item.setDateOfIssue_(headIn.getDatetime("date_of_issue_"));
            item.setCarEnergyType_(carEnergyTypes);
            item.setIssuingAuthority_(headIn.getString("issuing_authority_"));
            item.setLoad_status_(PCarRegistrationEntity.LoadStatus.运载.ordinal());
            item.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
            item.setAuthType_(PCarRegistrationEntity.Authtype.企业认证.ordinal());
            item.setColorCode_(headIn.getInt("color_code_"));
            item.setAffiliatedType_(PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
            item.setAcquisition_status_(PCarRegistrationEntity.AcquisitionStatus.未知);
            item.setGpsPlatform_(GPSPlatformType.其他.name());
            // A plate ending in 挂 is stored as 挂车厢, and any other plate as 货车头.
            item.setVehicleFabric(carNum.endsWith("挂") ? BaseCarInfoEntity.VehicleFabric.挂车厢 : BaseCarInfoEntity.VehicleFabric.货车头);
        });

        // The plugin receives the resolved car type and energy codes, and it runs whether or not a
        // new car was inserted.
        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            plugins.get().appendCarNum_sync(handle, headIn, carType, carEnergyType);
        }
        return open.dataSet().setState(1);
    }

    @Description("获取车辆登记管理")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // Loads one car by its car_no_ key and throws DataQueryException when there is none.
        // disableStorage keeps edits made for display from being saved.
        String carNo = headIn.getString("car_no_");

        DataSet dataSet = EntityOne.open(handle, PCarRegistrationEntity.class, carNo)
                .isEmptyThrow(() -> new DataQueryException(String.format("该车辆 car_no_: %s 不存在", carNo))).dataSet().disableStorage();
        // old_car_num_ keeps the plate as loaded, so a later save can compare it with an edited
        // plate.
        dataSet.setValue("old_car_num_", dataSet.getString("car_num_"));

        if (!dataSet.eof()) {
            // setDataSet adds display names for car type, energy type and fleet.
            setDataSet(handle, headIn, dataSet);
        }
        return dataSet.setState(1);
    }

    @Description("根据车辆编号或者车牌号查询车辆信息")
    public DataSet downloadCarNo(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();
        // With corpNo the search runs on that corp through a RemoteToken, otherwise on the current
        // account. headIn is passed on as the filter in both cases.
        if (headIn.hasValue("corpNo")) {
            resultSet = FplServices.SvrPCarRegistrationBase.search.callRemote(new RemoteToken(handle, headIn.getString("corpNo")), headIn).getDataOutElseThrow();
        } else {
            resultSet = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, headIn).getDataOutElseThrow();
        }
        return resultSet.setOk();
    }

    @Description("查询车辆在示例物流是否进行过认证")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet queryCarCertification(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet dataSet = new DataSet();
        // The car is searched by plate on account 220001. auth_type_ is true only when the first
        // match's auth_type_ is 官方认证; no match or any other type gives false.
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callRemote(
                new RemoteToken(handle, "220001"),
                DataRow.of("car_num_", headIn.getString("car_num_"))
        ).getDataOutElseThrow();
        if (carSet.eof()) {
            dataSet.head().setValue("auth_type_", false);
        } else if (carSet.getEnum("auth_type_", PCarRegistrationEntity.Authtype.class) == PCarRegistrationEntity.Authtype.官方认证) {
            dataSet.head().setValue("auth_type_", true);
        } else {
            dataSet.head().setValue("auth_type_", false);
        }
        return dataSet.setState(1);
    }

    /**
     * Saves a car's certificate data from an image-recognition form. It grants the caller
     * authorisation for the plate, then checks prefix, length, uniqueness and chip format, and
     * resolves car type and fleet by name, creating them when missing. It then syncs six
     * attachment kinds and modifies the car. When the fleet changes and the car has a current
     * bound driver, that driver's staff binding is refreshed. Plugin hooks run before the lookups
     * and after the save.
     */
    @DataValidates({
            @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空"),
            @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
    })
    @Description("根据车辆编号修改车辆证件信息(识图录入使用)")
    public DataSet saveCarcertificateNew(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException, DataValidateException,
            DataQueryException {
        this.checkParameter(headIn);
        // The grant runs before any check and its result is not read, so it stays in place even
        // when validation below returns an error.
        DataSet resourceSet = new DataSet();
        resourceSet.head().setValue("status_", CarResourceAuthEntity.CarResourceStatus.已授权)
                .setValue("user_code_", handle.getUserCode());
        resourceSet.append().setValue("car_num_", headIn.getString("car_num_"));
        AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, resourceSet);

        // The plate is trimmed but, unlike in append2, not upper-cased, so the uniqueness lookup
        // uses it exactly as sent.
        String carNum = headIn.getString("car_num_").trim();
        String carNo = headIn.getString("car_no_");
        DataSet dataOut = new DataSet();

        // Here the prefix check runs before the length check, and an empty plate skips the prefix
        // check.
        if (!Utils.isEmpty(carNum) && !VehiclePlateUtil.isMacthArea1(carNum)) {
            dataOut.setMessage(String.format("车牌号省份简称 %s 有误，请核对车牌号并修改", carNum.substring(0, 1)));
            dataOut.append().setValue("field_name_", "car_num_");
            return dataOut.setError();
        }

        if (carNum.length() >= 7 && carNum.length() <= 8) {
            EntityOne<PCarRegistrationEntity> carCheck = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
                where.eq("car_num_", carNum);
            });
            // A plate held by another car_no_ is rejected. The same car keeping its own plate
            // passes.
            if (carCheck.isPresent() && !carCheck.get().getCarNo_().equals(headIn.getString("car_no_"))) {
                throw new DataQueryException(String.format("车牌号 %s 已存在", carNum));
            }

            String chipNo = headIn.getString("chip_no_").trim();
            if (!Utils.isEmpty(chipNo)) {
                if (!chipNo.matches("\\*.{13}\\*")) {
                    dataOut.setMessage("证芯号前后为*，中间为长度为13位的编号");
                    dataOut.append().setValue("field_name_", "chip_no_");
                    return dataOut.setError();
                }
            }

            // The car is opened by plate, so it must already carry carNum. When no row holds that
            // plate, DataQueryException is thrown.
            EntityOne<PCarRegistrationEntity> carOne = EntityOne
                    .open(handle, PCarRegistrationEntity.class, where -> where.eq("car_num_", carNum)).isEmptyThrow(() -> new DataQueryException("车辆信息不存在"));
            PCarRegistrationEntity carEntity = carOne.get();
            // The fleet before the save, kept to detect a fleet change after the modify.
            String oldDeptCode = carEntity.getFleetNum_();

            Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
            if (plugins.isPresent()) {
                plugins.get().saveCarcertificateNew_dataValidate(handle, headIn);
            }

            // The car type is searched by name and created through SvrCarType.append when missing,
            // and its code replaces the name in headIn.
            if (headIn.hasValue("car_type__name")) {
                String carTypeName = headIn.getString("car_type__name");

                DataSet carType = FplServices.SvrCarType.search.callLocal(handle, DataRow.of("name_", carTypeName))
                        .dataOut();
                if (!carType.eof()) {
                    headIn.setValue("car_type_", carType.getString("code_"));
                } else {
                    DataSet carType1 = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", carTypeName))
                            .dataOut();
                    headIn.setValue("car_type_", carType1.getString("code_"));
                }
            }

            DataSet dept = new DataSet();
            String deptCode = "";
            // The fleet is resolved by name through downloadDeptInfo, and a new fleet dept is
            // created when none matches. fleet_num_ is only overwritten when a code was obtained.
            if (headIn.hasValue("fleet_num__name")) {
                String fleetName = headIn.getString("fleet_num__name");
                dept = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Name_", fleetName))
                        .getDataOutElseThrow();
                if (!dept.eof()) {
                    deptCode = dept.getString("Code_");
                } else {
                    dept = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", fleetName, "Depute_", false, "fleet_", true))
                            .getDataOutElseThrow();
                    deptCode = dept.getString("Code_");
                }

                if (!Utils.isEmpty(deptCode)) {
                    headIn.setValue("fleet_num_", deptCode);
                }
            }

            DataRow row1 = new DataRow();
            row1.copyValues(headIn);
            // Six attachment kinds are synced one after another. Any of them may throw, which
            // leaves the kinds already done in place and skips the modify.
            uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.行驶证.ordinal());
            uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.行驶证反面.ordinal());
            uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.道路运输证.ordinal());
            uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.人车合影.ordinal());
            uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.托管协议.ordinal());
            uploadFiles(handle, headIn, carNo, PAccessorysEntity.ObjType.招投标文件.ordinal());
            // The modify gets headIn with car_type_ and fleet_num_ already replaced by codes.
            dataOut = FplServices.SvrPCarRegistrationBase.modify.callLocal(handle, headIn).getDataOutElseThrow();

            // deptCode stays empty when no fleet_num__name was sent. An empty deptCode differs
            // from any non-empty old fleet, so this branch runs in that case too.
            if (!Utils.isEmpty(oldDeptCode) && !oldDeptCode.equals(deptCode)) {
                // 若司机有绑定记录，则同步一下车队
                EntityMany<PDriverBindingRecordEntity> bindMany = EntityMany.open(handle, PDriverBindingRecordEntity.class, where -> {
                    where.eq("car_no_", carEntity.getCarNo_())
                            .eq("binding_status_", BindingStatus.已绑定)
                            .eq("current_binding_", true);
                });

                // Only the first current binding's driver_user_code_ is passed to updateStaffBind.
                if (bindMany.isPresent()) {
                    FplServices.SvrDriverCarBinding.updateStaffBind
                            .callLocal(handle, DataRow.of("car_num_", carNum, "driver_user_code_", bindMany.get(0).getDriverUserCode_()));
                }
            }

            if (plugins.isPresent()) {
                plugins.get().saveCarcertificateNew_otherOpera(handle, headIn);
            }

            return dataOut.setOk();
        } else {
            dataOut.setMessage("车牌号长度必须是7位或8位");
            dataOut.append().setValue("field_name_", "car_num_");
            return dataOut.setError();
        }
    }

    /**
     * Trims every field in place, then checks the four dimension fields against one pattern. All
     * failures are collected into one message before throwing.
     */
    private void checkParameter(DataRow headIn) throws DataValidateException {
        headIn.getFields().forEach(field -> {
            // Every value is written back as its trimmed string form, so numeric fields also
            // become strings from here on.
            headIn.setValue(field.code(), headIn.getString(field.code()).trim());
        });

        // Up to two integer digits with up to three decimals, not starting with 00. 13.5, 4 and
        // 0.5 pass, while 123, 13.5678 and 00.5 fail.
        String regexFloat = "^(?!0{2})\\d{1,2}(\\.\\d{1,3})?$";
        StringBuffer sb = new StringBuffer();
        if (headIn.hasValue("car_length_") && !headIn.getString("car_length_").matches(regexFloat)) {
            sb.append("车长支持2位整数保留3位小数、");
        }
        if (headIn.hasValue("car_width_") && !headIn.getString("car_width_").matches(regexFloat)) {
            sb.append("车宽支持2位整数保留3位小数、");
        }
        if (headIn.hasValue("car_height_") && !headIn.getString("car_height_").matches(regexFloat)) {
            sb.append("车高支持2位整数保留3位小数、");
        }
        if (headIn.hasValue("approved_load_") && !headIn.getString("approved_load_").matches(regexFloat)) {
            sb.append("核定载重支持2位整数保留3位小数、");
        }
        if (sb.length() > 0) {
            // Every failure text ends with 、. Removing the last one leaves the separators only
            // between messages.
            sb.deleteCharAt(sb.lastIndexOf("、"));
            throw new DataValidateException(sb.toString());
        }
    }

    /**
     * Lists in-use cars of the corp, optionally by fleet and plate, within the plugin's affiliated
     * types, capped at maxRecord or 500. Each car with a current bound driver gets driver_name_,
     * driver_no_ and driver_phone_.
     */
    @Description("根据车辆列表")
    public DataSet getCarsByDeptCode(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .eq("status_", PCarRegistrationEntity.CarStatus.使用中.ordinal());
        if (headIn.hasValue("fleet_num_")) {
            where.eq("fleet_num_", headIn.getString("fleet_num_"));
        }

        if (headIn.hasValue("car_num_")) {
            where.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getInt("status_"));
        }

        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory
                .getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }
        where.build();

        // setMaximum caps how many rows open() loads. Without maxRecord the cap is 500.
        if (headIn.hasValue("maxRecord")) {
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(500);
        }

        query.open();
        if (query.eof()) {
            return query.setOk();
        }

        // 获取符合条件车辆的所有车辆编号
        Set<String> carNos = query.records().stream().map(row -> row.getString("car_no_")).collect(Collectors.toSet());
        // Joins each current binding to driver info on corp and driver number, limited to the car
        // numbers just loaded.
        MysqlQuery queryBindDriver = new MysqlQuery(handle);
        queryBindDriver.add("select bd.car_no_,di.name_,di.driver_no_,di.phone_num_ from %s bd", "p_driver_binding_record");
        queryBindDriver.add("inner join %s di on bd.corp_no_=di.corp_no_ and di.driver_no_=bd.driver_no_", "p_driver_info");
        queryBindDriver.addWhere().eq("bd.corp_no_", handle.getCorpNo())
                .in("bd.car_no_", carNos).eq("bd.binding_status_", BindingStatus.已绑定.ordinal())
                .eq("bd.current_binding_", true).build();
        queryBindDriver.openReadonly();
        LinkedHashMap<String, String> bindMaps = new LinkedHashMap<>();
        // Packs name, driver number and phone into one comma-joined string per car. A later
        // binding row for the same car overwrites an earlier one.
        queryBindDriver.forEach(item -> bindMaps.put(item.getString("car_no_"), String.join(",", item.getString("name_"), item.getString("driver_no_"), item.getString("phone_num_"))));
        while (query.fetch()) {
            // Rows without car_no_ cannot be matched to a binding and are skipped.
            if (!query.current().hasValue("car_no_")) {
                continue;
            }
            String driverInfo = bindMaps.get(query.getString("car_no_"));
            if (!Utils.isEmpty(driverInfo)) {
                query.setValue("driver_name_", driverInfo.split(",")[0]);
                query.setValue("driver_no_", driverInfo.split(",")[1]);
                // split with limit -1 keeps trailing empty parts, so index 2 exists even with no
                // phone: "N,D01," gives three parts here but only two with the plain split.
                query.setValue("driver_phone_", driverInfo.split(",", -1)[2]);
            }
        }
        return query.setState(1);
    }

    /**
     * Counts cars per fleet_num_, limited to the user's authorised cars when that list is not
     * empty. Each fleet code is mapped to its dept name, optionally filtered by SearchText_ on
     * that name, and the result is sorted by count descending.
     */
    @Description("按车队统计")
    public DataSet countByFleetNum(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();

        // An empty authorisation list adds no plate filter, so every car of the corp is counted.
        List<String> carList = ResourceAuthUtils.getAuthCarList(handle);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select fleet_num_ from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo())
                .neq("fleet_num_", "")
                .isNull("fleet_num_", false);

        if (headIn.hasValue("fleet_num_")) {
            where.eq("fleet_num_", headIn.getString("fleet_num_"));
        }

        if (!Utils.isEmpty(carList)) {
            where.in("car_num_", carList);
        }

        where.build();
        query.openReadonly();
        if (query.eof()) {
            return resultSet.setOk();
        }

        // When the corp has no dept at all, an empty result is returned even if cars exist.
        DataSet dept = PdmServices.TAppDept.Download.callLocal(handle).getDataOutElseThrow();
        if (dept.eof()) {
            return resultSet.setOk();
        }
        LinkedHashMap<String, String> deptMap = dept.toMap("Code_", "Name_");

        // Counts per fleet code. Rows with fleets F1, F1, F2 give {F1=2, F2=1}.
        Map<String, Long> collect = query.records().stream().collect(Collectors.groupingBy(item -> item.getString("fleet_num_"), Collectors.counting()));
        if (Utils.isEmpty(deptMap) || Utils.isEmpty(collect)) {
            return resultSet.setOk();
        }

        collect.forEach((k, v) -> {
            // A fleet code with no dept name falls back to the code itself, both for display and
            // for the SearchText_ match.
            if (!headIn.hasValue("SearchText_") || (headIn.hasValue("SearchText_") && deptMap.getOrDefault(k, k).contains(headIn.getString("SearchText_").trim()))) {
                resultSet.append().setValue("fleet_num_", k).setValue("fleet_num__name", deptMap.getOrDefault(k, k)).setValue("count_", v);
            }
        });

        resultSet.setSort(new String[]{"count_ desc"});
        return resultSet.setState(1);
    }

    /**
     * Returns the car's QR code, reusing the stored one while it has not expired. Otherwise it
     * creates a new code on the central account that expires three days later, and saves it on the
     * car.
     */
    @Description("获取二维码连接")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet buildQrCode(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException, DataQueryException {
        String carNo = headIn.getString("car_no_");
        // The car is opened by car_no_ key, and a missing car throws DataQueryException.
        EntityOne<PCarRegistrationEntity> entityOne = EntityOne.open(handle, PCarRegistrationEntity.class, carNo).isEmptyThrow(() -> new DataQueryException(String.format("【%s】车牌号不存在", carNo)));
        String qrCode = entityOne.get().getQr_code_();
        if (!Utils.isEmpty(qrCode)) {
            DataSet stored = AdminServices.SvrQRCode.download.callRemote(new CenterToken(handle), DataRow.of("code_", qrCode)).getDataOutElseThrow();
            // compareTo < 0 means now is before expiration_time_, so the stored code is still
            // valid and is returned as it is.
            if (!stored.eof() && new Datetime().compareTo(stored.getDatetime("expiration_time_")) < 0) {
                return stored.setState(1);
            }
        }
        // A new code is created when the car has none stored yet or its code has expired. It
        // carries the URL built from class_ plus the car and corp numbers.
        String clazz = headIn.getString("class_");
        // The URL target comes from class_, with car_no_ and corp_no_ added as parameters. The
        // same values are stored in the code's data_.
        String actualUrl = UrlRecord.builder(clazz).put("car_no_", carNo).put("corp_no_", handle.getCorpNo()).build().getUrl();
        DataRow data = DataRow.of("actual_url_", actualUrl, "car_no_", carNo, "corp_no_", handle.getCorpNo());
        DataRow qrHeadIn = new DataRow();
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(data.json());
        qrEntity.setName_("车辆二维码");
        // The new code stays valid for three days from now.
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Day, 3));
        qrEntity.setClass_(clazz);
        qrHeadIn.loadFromEntity(qrEntity);
        DataSet dataSet = AdminServices.SvrQRCode.create.callRemote(new CenterToken(handle), qrHeadIn).getDataOutElseThrow();
        // Storing the new code_ on the car lets the next call find and reuse it.
        entityOne.update(item -> item.setQr_code_(dataSet.getString("code_")));
        return dataSet;
    }

    /**
     * Adds display names to every row of dataSet: car type name, energy type name and fleet name.
     * The raw code is kept when no name is found, and the fleet name falls back to the literal
     * 默认车队.
     */
    private void setDataSet(IHandle handle, DataRow headIn, DataSet dataSet) throws DataValidateException {
        // Car types, depts and energy categories are each loaded once before the loop rather than
        // per row.
        ServiceSign svr1 = FplServices.SvrCarType.search.callLocal(handle, new DataRow());
        ServiceSign svr3 = PdmServices.TAppDept.Download.callLocal(handle, new DataRow());

        Map<String, String> categoryMap = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(handle),
                DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000")).dataOut().toMap("code_", "name_");

        // car_type__name starts as the raw code and is overwritten only when locate finds the
        // type.
        while (dataSet.fetch()) {
            dataSet.setValue("car_type__name", dataSet.getString("car_type_"));
            if (svr1.dataOut().locate("code_", dataSet.getString("car_type_"))) {
                dataSet.setValue("car_type__name", svr1.dataOut().getString("name_"));
            }
            // 车辆能源类型
            dataSet.setValue("car_energy_type__name", dataSet.getString("car_energy_type_"));
            if (!Utils.isEmpty(categoryMap) && categoryMap.containsKey(dataSet.getString("car_energy_type_"))) {
                dataSet.setValue("car_energy_type__name", categoryMap.get(dataSet.getString("car_energy_type_")));
            }
            if (svr3.dataOut().locate("Code_", dataSet.getString("fleet_num_"))) {
                dataSet.setValue("fleet_num__name", svr3.dataOut().getString("Name_"));
            } else {
                dataSet.setValue("fleet_num__name", "默认车队");
            }
        }
    }

    /**
     * Uses the handle's own corp number.
     */
    public static String getCarNo(IHandle handle) {
        return getCarNo(handle, handle.getCorpNo());
    }

    /**
     * Generates a car number as the current yyyyMM followed by seven random digits, 13 characters
     * in all. Numbers already present in p_car_registration are retried. The lookup filters on
     * car_no_ alone.
     */
    public static String getCarNo(IHandle handle, String corpNo) {
        boolean isExit = false;
        int count = 0;
        String carNo;
        do {
            count++;
            carNo = new Datetime().format("yyyyMM") + Utils.getNumRandom(7);
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "p_car_registration");
            SqlWhere where = query.addWhere();
            where.eq("car_no_", carNo);
            where.build();
            query.open();
            if (query.eof()) {
                isExit = false;
            } else {
                isExit = true;
            }
            // The count check runs after each lookup, so the twentieth pass throws
            // RuntimeException instead of returning.
            if (count >= 20) {
                throw new RuntimeException("车辆编号生成异常，请联系管理员");
            }
        } while (isExit);
        return carNo;
    }

    /**
     * Lists non-stopped 挂车厢 cars for a picker, optionally by plate and within the plugin's
     * affiliated types. The rows go through ResourceAuthUtils.hookUnauthorizedCar on car_num_, and
     * each gets show_type_ and license_info_ computed as in searchAllLoad.
     */
    @Description("查询挂车列表 用于开窗使用")
    public DataSet getCarBody(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s a", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("a.corp_no_", handle.getCorpNo());
        where.eq("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.挂车厢.ordinal());
        where.neq("a.status_", PCarRegistrationEntity.CarStatus.已停用);

        if (headIn.hasValue("car_body_num_")) {
            where.like("a.car_num_", headIn.getString("car_body_num_"), SqlWhere.LinkOptionEnum.All);
        }

        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory
                .getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }
        where.build();

        if (headIn.hasValue("maxRecord")) {
            // A non-numeric maxRecord throws instead of being ignored. Without one the cap is 500.
            if (Utils.isNotNumeric(headIn.getString("maxRecord")))
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(500);
        }
        query.openReadonly();
        ResourceAuthUtils.hookUnauthorizedCar(handle, query, "car_num_");

        query.first();
        // show_type_ takes the highest non-尚未过期 ordinal of the two checks. license_info_ joins the
        // failing licences with a newline.
        while (query.fetch()) {
            int showType = 0;
            String licenseInfo = "";
            LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkVehicleLicense(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = "行驶证" + expEnum.name();
            }
            expEnum = LicenseExpirationCheckUtils.checkTransportLicense(query.current());
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != expEnum) {
                showType = Math.max(showType, expEnum.ordinal());
                licenseInfo = Utils.isEmpty(licenseInfo) ? licenseInfo : licenseInfo + "\n";
                licenseInfo = licenseInfo + "道路运输证" + expEnum.name();
            }
            query.setValue("show_type_", showType).setValue("license_info_", licenseInfo);
        }
        return query.setState(1);
    }

    /**
     * Lists non-stopped 货车头 cars for a picker, optionally by plate and within the plugin's
     * affiliated types. maxRecord is handled as in getCarBody, but no authorisation hook or
     * licence flags are applied.
     */
    @Description("查询车头列表 用于开窗使用")
    public DataSet getCarHead(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        where.neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        where.eq("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.货车头.ordinal());

        if (headIn.hasValue("car_head_num_")) {
            where.like("car_num_", headIn.getString("car_head_num_"), SqlWhere.LinkOptionEnum.All);
        }

        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory
                .getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }
        where.build();

        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord")))
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(500);
        }
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * Imports cars from spreadsheet rows in headIn, with fleet, type, energy and colour given by
     * name. Each row is checked for an empty or duplicate plate, its names are resolved or
     * created, the car is inserted, and a driver found by phone is bound. Collected messages are
     * returned, and the transaction commits only when no row was rejected. The plugin sync and an
     * import log entry follow.
     */
    @Description("导入车辆数据（excel专用）")
    public DataSet importExcelCar(IHandle handle, DataSet headIn) throws ServiceExecuteException, WorkingException, DataQueryException {

        DataSet msgData = new DataSet();
        String fileName = headIn.head().getString("file_name_");
        AtomicInteger importTotal = new AtomicInteger();

        // 是否都执行
        boolean isCommit = true;

        // Name → code maps for car types and energy types. A failed lookup only records a message,
        // and the import goes on with whatever the call returned.
        ServiceSign getCarTypeName = FplServices.SvrCarType.search.callLocal(handle);
        if (getCarTypeName.isFail()) {
            msgData.createDataRow().setValue("msg", getCarTypeName.dataOut().message());
        }

        ServiceSign getEnergyName = AdminServices.SvrCategoryCommon.search
                .callRemote(new CenterToken(handle), DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000"));
        if (getEnergyName.isFail()) {
            msgData.createDataRow().setValue("msg", getEnergyName.dataOut().message());
        }
        Map<String, String> carTypeMap = new HashMap<>();
        getCarTypeName.dataOut().forEach(item -> {
            carTypeMap.put(item.getString("name_"), item.getString("code_"));
        });
        Map<String, String> energyMap = new HashMap<>();
        getEnergyName.dataOut().forEach(item -> {
            energyMap.put(item.getString("name_"), item.getString("code_"));
        });
        LinkedList<PCarRegistrationEntity> linkedList = new LinkedList<PCarRegistrationEntity>();
        // Car inserts run inside this transaction and are committed only through tx.commit()
        // further down.
        try (Transaction tx = new Transaction(handle)) {
            headIn.first();
            Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory
                    .getPluginsOne(handle, SvrPCarRegistration_fplImpl.class);
            while (headIn.fetch()) {
                DataRow row = headIn.current();
                // Rows with both plate and fleet name empty are treated as blank lines and skipped
                // without a message.
                if (Utils.isEmpty(row.getString("car_num_")) && Utils.isEmpty(row.getString("fleet_name_"))) {
                    continue;
                }

                String carNum = Utils.trim(row.getString("car_num_"));
                // A row with a fleet name but no plate records its row number and blocks the
                // commit.
                if (Utils.isEmpty(carNum)) {
                    msgData.createDataRow().setValue("msg", String.format("文件中有车牌号为空的数据行，请检查！！！在第%s行", headIn.recNo()));
                    isCommit = false;
                    continue;
                }

                // The number is generated before the duplicate check, so rejected rows also cost a
                // lookup.
                String carNo = getCarNo(handle);
                int natureOfUse = 0;

                EntityOne<PCarRegistrationEntity> entityOne = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
                    where.eq("car_num_", carNum);
                });
                // A plate already in the corp records a message, blocks the commit and skips the
                // row.
                if (entityOne.isPresent()) {
                    msgData.createDataRow().setValue("msg", String.format("【%s】此车辆已在本企业中存在，不允许重复导入！", carNum));
                    isCommit = false;
                    continue;
                }

                String carType, carTypeName = row.getString("car_type_");
                if (!Utils.isEmpty(carTypeName)) {
                    // A type name not seen before is created once and cached in carTypeMap, so
                    // later rows with the same name reuse its code. A failed create blocks the
                    // commit and skips the row.
                    if (!carTypeMap.containsKey(carTypeName)) {
                        ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", carTypeName));
                        if (carTypeSvr.isFail()) {
                            msgData.createDataRow().setValue("msg", carTypeSvr.dataOut().message());
                            isCommit = false;
                            continue;
                        }
                        carTypeMap.put(carTypeName, carTypeSvr.dataOut().current().getString("code_"));
                        carType = carTypeMap.get(carTypeName);
                    } else {
                        carType = carTypeMap.get(carTypeName);
                    }
                } else {
                    carType = "";
                }

                String fleetNum, dName = row.getString("fleet_name_");
                if (!Utils.isEmpty(dName)) {
                    // The fleet is found by name, and created as a fleet dept when none exists.
                    // Failures here only add a message and do not block the commit. An empty fleet
                    // name uses the default fleet from getFleetNum.
                    ServiceSign deptSvr = FplServices.SvrDept.searchName.callLocal(handle, DataRow.of("Name_", dName));
                    if (deptSvr.isFail()) {
                        msgData.createDataRow().setValue("msg", deptSvr.dataOut().message());
                    }
                    if (deptSvr.dataOut().eof()) {
                        ServiceSign addDeptSvr = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", dName, "fleet_", "true"));
                        if (addDeptSvr.isFail()) {
                            msgData.createDataRow().setValue("msg", addDeptSvr.dataOut().message());
                        }
                        fleetNum = addDeptSvr.dataOut().getString("code_");
                    } else {
                        fleetNum = deptSvr.dataOut().getString("Code_");
                    }
                } else {
                    fleetNum = this.getFleetNum(handle);
                }

                // The energy type is set only on an exact name match, and is empty otherwise.
                String energyType, energyTypeName = row.getString("car_energy_type_");
                if (!Utils.isEmpty(energyTypeName) && !Utils.isEmpty(energyMap) && energyMap.containsKey(energyTypeName)) {
                    energyType = energyMap.get(energyTypeName);
                } else {
                    energyType = "";
                }

                // A phone that is neither empty nor "-" is looked up as a driver, and the first
                // match is bound to the new car as current. A failed bind throws through
                // getDataOutElseThrow and ends the whole import.
                String dMobile = row.getString("phone_num_");
                if (!Utils.isEmpty(dMobile) && !dMobile.equals("-")) {
                    ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("phone_num_", dMobile));
                    if (driverSvr.isFail()) {
                        msgData.createDataRow().setValue("msg", driverSvr.dataOut().message());
                    }
                    DataSet driverData = driverSvr.dataOut();
                    if (!driverData.eof()) {
                        DataRow head = new DataRow().setValue("car_no_", carNo).setValue("driver_no_", driverData.getString("driver_no_")).setValue("current_binding_", true);
                        head.setValue("car_num_", carNum);
                        head.setValue("driver_user_code_", driverData.getString("driver_user_code_"));
                        FplServices.SvrDriverCarBindingBase.append.callLocal(handle, head).getDataOutElseThrow();
                    }
                }

                int colorCode;
                // The colour name maps to its code, and an unknown or empty name gives the 黄色
                // code.
                if (BaseCarInfoEntity.ColorCode.getCodeByNameMap().containsKey(row.getString("color_code_"))) {
                    colorCode = Integer.parseInt(BaseCarInfoEntity.ColorCode.getCodeByNameMap().get(row.getString("color_code_")));
                } else {
                    colorCode = BaseCarInfoEntity.ColorCode.黄色.getCode();
                }

                double approvedLoad;
                // An empty, zero or negative load becomes 40. "0" gives 40 and "31.5" gives 31.5.
                if (Utils.isEmpty(row.getString("approved_load_")) || row.getDouble("approved_load_") <= 0) {
                    approvedLoad = 40;
                } else {
                    approvedLoad = row.getDouble("approved_load_");
                }

                // vehicle_fabric_ must be an exact enum name, since valueOf throws
                // IllegalArgumentException on any other text. An empty value means 货车头.
                int vehicleFabric = Utils.isEmpty(row.getString("vehicle_fabric_")) ?
                        BaseCarInfoEntity.VehicleFabric.货车头.ordinal() : BaseCarInfoEntity.VehicleFabric.valueOf(row.getString("vehicle_fabric_")).ordinal();
                String owner = row.getString("owner_");

                // The acquisition status is an exact enum name → ordinal. Otherwise the plugin
                // derives it from the owner, and with no plugin it is 未知. AtomicReference lets the
                // insert lambda read the value.
                AtomicReference<Integer> acquire = new AtomicReference<>();
                String acquisitionStatus = row.getString("acquisition_status_");
                Map<String, Integer> acquMap = Stream.of(PCarRegistrationEntity.AcquisitionStatus.values()).collect(Collectors
                        .toMap(Enum::name, Enum::ordinal));
                if (acquMap.keySet().contains(acquisitionStatus)) {
                    acquire.set(acquMap.get(acquisitionStatus));
                } else if (plugins.isPresent()) {
                    acquire.set(plugins.get().importExcelCar_attachAcquisitionStatus(owner));
                } else {
                    acquire.set(PCarRegistrationEntity.AcquisitionStatus.未知.ordinal());
                }

                // Same rule for affiliated type, with 挂靠 as the fallback when there is no plugin.
                AtomicReference<Integer> affiliat = new AtomicReference<>();
                String affiliatedType = row.getString("affiliated_type_");
                Map<String, Integer> affiMap = Stream.of(PCarRegistrationEntity.AffiliatedType.values()).collect(Collectors
                        .toMap(Enum::name, Enum::ordinal));
                if (affiMap.keySet().contains(affiliatedType)) {
                    affiliat.set(affiMap.get(affiliatedType));
                } else if (plugins.isPresent()) {
                    affiliat.set(plugins.get().importExcelCar_attachAffiliatedType(owner));
                } else {
                    affiliat.set(PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
                }

                // The insert runs because the plate was checked absent above. Dimension strings
                // have spaces removed before parsing, so "13 .5" gives 13.5, and text that still
                // is not a number throws NumberFormatException.
                entityOne.orElseInsert(item -> {
                    item.setDriverCorpNo_(row.getString("driver_corp_no_"));
                    item.setDriverUserCode_(row.getString("driver_user_code_"));
                    item.setFleetNum_(fleetNum);
                    item.setCarNo_(carNo);
                    item.setCarNum_(carNum);
                    item.setColorCode_(colorCode);
                    item.setCarColor_(row.getString("car_color_"));
                    item.setLicenseNo_(row.getString("license_no_"));
                    item.setCarType_(carType);
                    item.setVehicle_fabric_(vehicleFabric);
                    item.setPlateName_(owner);
                    item.setOwner_(owner);
                    item.setNatureOfUse_(natureOfUse);
                    item.setAcquisition_status_(acquire.get());
                    item.setAffiliatedType_(affiliat.get());
                    item.setIssuingAuthority_(row.getString("issuing_authority_"));
                    item.setRegistrationDate_(row.getDatetime("registration_date_"));
                    item.setDateOfIssue_(row.getDatetime("date_of_issue_"));
                    item.setCarEnergyType_(energyType);
                    item.setApprovedLoad_(approvedLoad);
                    if (!Utils.isEmpty(row.getString("total_mass_"))) {
                        item.setTotalMass_(Double.parseDouble(row.getString("total_mass_").replaceAll(" ", "")));
                    }
                    if (!Utils.isEmpty(row.getString("car_length_"))) {
                        item.setCarLength_(Double.parseDouble(row.getString("car_length_").replaceAll(" ", "")));
                    }
                    if (!Utils.isEmpty(row.getString("car_height_"))) {
                        item.setCarHeight_(Double.parseDouble(row.getString("car_height_").replaceAll(" ", "")));
                    }
                    if (!Utils.isEmpty(row.getString("car_width_"))) {
                        item.setCarWidth_(Double.parseDouble(row.getString("car_width_").replaceAll(" ", "")));
                    }
                    item.setGpsPlatform_(row.getString("gps_platform_"));
                    item.setAuthType_(PCarRegistrationEntity.Authtype.企业认证.ordinal());
                    item.setLoad_status_(PCarRegistrationEntity.LoadStatus.空载.ordinal());
                    item.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
                    item.setRemark_(row.getString("remark_"));
                    item.setCar_brand_(row.getString("car_brand_"));
                });

                // A second, unsaved entity with the same values, collected only so the plugin sync
                // receives every imported car.
                PCarRegistrationEntity car = new PCarRegistrationEntity();
                car.setDriverCorpNo_(row.getString("driver_corp_no_"));
                car.setDriverUserCode_(row.getString("driver_user_code_"));
                car.setFleetNum_(fleetNum);
                car.setCarNo_(carNo);
                car.setCarNum_(carNum);
                car.setColorCode_(colorCode);
                car.setCarColor_(row.getString("car_color_"));
                car.setLicenseNo_(row.getString("license_no_"));
                car.setCarType_(carType);
                car.setVehicle_fabric_(vehicleFabric);
                car.setPlateName_(owner);
                car.setOwner_(owner);
                car.setNatureOfUse_(natureOfUse);
                car.setAcquisition_status_(acquire.get());
                car.setAffiliatedType_(affiliat.get());
                car.setIssuingAuthority_(row.getString("issuing_authority_"));
                car.setRegistrationDate_(row.getDatetime("registration_date_"));
                car.setDateOfIssue_(row.getDatetime("date_of_issue_"));
                car.setCarEnergyType_(energyType);
                car.setApprovedLoad_(approvedLoad);
                if (!Utils.isEmpty(row.getString("total_mass_"))) {
                    car.setTotalMass_(Double.parseDouble(row.getString("total_mass_").replaceAll(" ", "")));
                }
                if (!Utils.isEmpty(row.getString("car_length_"))) {
                    car.setCarLength_(Double.parseDouble(row.getString("car_length_").replaceAll(" ", "")));
                }
                if (!Utils.isEmpty(row.getString("car_height_"))) {
                    car.setCarHeight_(Double.parseDouble(row.getString("car_height_").replaceAll(" ", "")));
                }
                if (!Utils.isEmpty(row.getString("car_width_"))) {
                    car.setCarWidth_(Double.parseDouble(row.getString("car_width_").replaceAll(" ", "")));
                }
                car.setGpsPlatform_(row.getString("gps_platform_"));
                car.setAuthType_(PCarRegistrationEntity.Authtype.企业认证.ordinal());
                car.setLoad_status_(PCarRegistrationEntity.LoadStatus.空载.ordinal());
                car.setStatus_(PCarRegistrationEntity.CarStatus.使用中);
                car.setRemark_(row.getString("remark_"));
                car.setCar_brand_(row.getString("car_brand_"));
                linkedList.add(car);
                // Counts rows that reached the insert, and the log stores this count even when the
                // commit is skipped.
                importTotal.addAndGet(1);
            }
            // Any rejected row leaves isCommit false, so the inserts of the rows that passed are
            // not committed either.
            if (isCommit) {
                tx.commit();
            }

            // The plugin sync runs whether or not the commit happened, with the whole sheet and
            // the collected entities.
            if (plugins.isPresent()) {
                plugins.get().importExcelCar_sync(handle, headIn, linkedList);
            }

            // A new IM document number names the import log. isPresentThrow stops when that number
            // already exists, and otherwise the log is inserted with zero amounts and the import
            // count.
            String logTBNo = BuildTBNo.CreateOfTB(handle, TBType.IM);
            EntityOne.open(handle, ImportLogEntity.class, logTBNo).isPresentThrow(() -> new DataQueryException(String.format("【%s】此单号已存在！！", logTBNo)))
                    .orElseInsert(item -> {
                        item.setFileName_(fileName);
                        item.setTbNo_(logTBNo);
                        item.setAmount_(0.0);
                        item.setInvoiceAmount_(0.0);
                        item.setImportTotal_(importTotal.get());
                        item.setImportType_(ImportLogEntity.ImportType.车辆);
                    });
        }
        return msgData.setState(1);
    }

    // 导入车辆数据（excel专用）new
    @Description("导入车辆数据（excel专用）")
    public DataSet importExcelCarForRow(IHandle handle, DataRow current) throws ServiceExecuteException, DataValidateException {
        // Imports one sheet row. Plate and fleet name are required, the fleet is resolved or
        // created, and colour, load, fabric, acquisition and affiliated type are derived. Three
        // dates must parse, and the row is completed in place and appended through
        // SvrPCarRegistrationBase, then a driver found by phone is bound. Problems return a
        // DataSet carrying a message instead of throwing.
        DataSet msgData = new DataSet();
        if (!current.hasValue("car_num_")) {
            return msgData.setMessage("车牌号不允许为空，请检查");
        }
        if (!current.hasValue("fleet_name_")) {
            return msgData.setMessage("车队名称不允许为空，请检查");
        }
        String carNum = current.getString("car_num_").trim();
        String dName = current.getString("fleet_name_").trim();
        // The car number is generated before the duplicate-plate check.
        String carNo = getCarNo(handle);
        int natureOfUse = 0;

        EntityOne<PCarRegistrationEntity> entityOne = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", carNum);
        });
        if (entityOne.isPresent()) {
            return msgData.setMessage(String.format("【%s】此车辆已在本企业中存在，不允许重复导入！", carNum));
        }

        String fleetNum;
        // A fleet name of only spaces trims to empty here and falls back to getFleetNum.
        if (!Utils.isEmpty(dName)) {
            ServiceSign deptSvr = FplServices.SvrDept.searchName.callLocal(handle, DataRow.of("Name_", dName));
            if (deptSvr.isFail()) {
                msgData.createDataRow().setValue("msg", deptSvr.dataOut().message());
            }
            if (deptSvr.dataOut().eof()) {
                ServiceSign addDeptSvr = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", dName, "fleet_", "true"));
                if (addDeptSvr.isFail()) {
                    msgData.createDataRow().setValue("msg", addDeptSvr.dataOut().message());
                }
                fleetNum = addDeptSvr.dataOut().getString("code_");
            } else {
                fleetNum = deptSvr.dataOut().getString("Code_");
            }
        } else {
            fleetNum = this.getFleetNum(handle);
        }

        // Colour defaults to the 黄色 code and is replaced only when the name is in the colour map.
        int colorCode = BaseCarInfoEntity.ColorCode.黄色.getCode();
        if (BaseCarInfoEntity.ColorCode.getCodeByNameMap().containsKey(current.getString("color_code_"))) {
            colorCode = Integer.parseInt(BaseCarInfoEntity.ColorCode.getCodeByNameMap().get(current.getString("color_code_")));
        }

        // Unparsable text gives 40, so "abc" → 40. A zero or negative value is kept here, unlike
        // in importExcelCar.
        double approvedLoad = Utils.strToDoubleDef(current.getString("approved_load_").trim(), 40.0);

        // Only the three listed fabric names are accepted. A missing or unknown name returns a
        // message and adds nothing.
        List<String> vehicleFabricNames = List.of(BaseCarInfoEntity.VehicleFabric.挂车厢.name(), BaseCarInfoEntity.VehicleFabric.普通车辆.name(), BaseCarInfoEntity.VehicleFabric.货车头.name());
        if (!vehicleFabricNames.contains(current.getString("vehicle_fabric_"))) {
            return msgData.setMessage(String.format("%s车辆结构不存在系统中", current.getString("vehicle_fabric_")));
        }
        int vehicleFabric = current.hasValue("vehicle_fabric_") ? BaseCarInfoEntity.VehicleFabric.valueOf(current.getString("vehicle_fabric_")).ordinal() : BaseCarInfoEntity.VehicleFabric.货车头.ordinal();
        String owner = current.getString("owner_").trim();

        AtomicReference<Integer> acquire = new AtomicReference<>();
        Map<String, Integer> acquMap = Stream.of(PCarRegistrationEntity.AcquisitionStatus.values()).collect(Collectors
                .toMap(Enum::name, Enum::ordinal));

        // The plugin is looked up by handle, and it decides acquisition and affiliated types from
        // the owner when the row's value is not an exact enum name.
        Optional<SvrPCarRegistration_fplImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, SvrPCarRegistration_fplImpl.class);
        if (acquMap.keySet().contains(current.getString("acquisition_status_"))) {
            acquire.set(acquMap.get(current.getString("acquisition_status_")));
        } else if (pluginsOne.isPresent()) {
            acquire.set(pluginsOne.get().importExcelCar_attachAcquisitionStatus(owner));
        } else {
            acquire.set(PCarRegistrationEntity.AcquisitionStatus.未知.ordinal());
        }

        AtomicReference<Integer> affiliat = new AtomicReference<>();
        Map<String, Integer> affiMap = Stream.of(PCarRegistrationEntity.AffiliatedType.values()).collect(Collectors
                .toMap(Enum::name, Enum::ordinal));
        if (affiMap.keySet().contains(current.getString("affiliated_type_"))) {
            affiliat.set(affiMap.get(current.getString("affiliated_type_")));
        } else if (pluginsOne.isPresent()) {
            affiliat.set(pluginsOne.get().importExcelCar_attachAffiliatedType(owner));
        } else {
            affiliat.set(PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
        }

        // Reading the three dates as FastDate checks their format. Any failure returns a message
        // row with state 1 and inserts nothing.
        try {
            current.getFastDate("registration_date_");
            current.getFastDate("date_of_issue_");
            current.getFastDate("mandatory_scrap_date_");
        } catch (Exception e) {
            msgData.createDataRow().setValue("msg", "日期格式不正确！");
            return msgData.setState(1);
        }

        // The row itself becomes the append request. Car type and energy type come from the
        // carType and energyType fields, which are passed on as given.
        current.setValue("fleet_num_", fleetNum);
        current.setValue("car_no_", carNo);
        current.setValue("color_code_", colorCode);
        current.setValue("car_type_", current.getString("carType"));
        current.setValue("plate_name_", owner);
        current.setValue("nature_of_use_", natureOfUse);
        current.setValue("acquisition_status_", acquire.get());
        current.setValue("affiliated_type_", affiliat.get());
        current.setValue("approved_load_", approvedLoad);
        current.setValue("car_energy_type_", current.getString("energyType"));
        current.setValue("auth_type_", PCarRegistrationEntity.Authtype.企业认证.ordinal());
        current.setValue("load_status_", PCarRegistrationEntity.LoadStatus.空载.ordinal());
        current.setValue("status_", PCarRegistrationEntity.CarStatus.使用中);
        current.setValue("vehicle_fabric_", vehicleFabric);
        // 新增车辆信息

        ServiceSign carService = FplServices.SvrPCarRegistrationBase.append.callLocal(handle, current);
        // A failed append returns its message. An empty append result returns an empty success and
        // skips the driver binding.
        if (carService.isFail()) {
            return msgData.setMessage(carService.message());
        }
        if (carService.dataOut().eof()) {
            return new DataSet().setOk();
        }
        // 判断电话号码, 绑定司机信息
        String dMobile = current.getString("phone_num_").trim();
        // A phone that is neither empty nor "-" binds the first matching driver. A failed bind
        // throws.
        if (!Utils.isEmpty(dMobile) && !dMobile.equals("-")) {
            ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(handle, DataRow.of("phone_num_", dMobile));
            if (driverSvr.isFail()) {
                msgData.createDataRow().setValue("msg", driverSvr.dataOut().message());
            }
            DataSet driverData = driverSvr.dataOut();
            if (!driverData.eof()) {
                DataRow head = new DataRow().setValue("car_no_", carNo).setValue("driver_no_", driverData.getString("driver_no_")).setValue("current_binding_", true);
                head.setValue("car_num_", carNum);
                head.setValue("driver_user_code_", driverData.getString("driver_user_code_"));
                FplServices.SvrDriverCarBindingBase.append.callLocal(handle, head).getDataOutElseThrow();
            }
        }
        return carService.dataOut().setOk();
    }

    /**
     * Counts enabled fleet depts of the corp grouped by affiliated_type_, skipping rows where it
     * is null. headIn is not read.
     */
    @Description("自营车队、托管车队、自有车辆、托管车辆报表")
    public DataSet getFleetCarCountReport(IHandle handle, DataRow headIn) {
        MysqlQuery selfFleetCountCountQuery = new MysqlQuery(handle);
        selfFleetCountCountQuery.add("select f.affiliated_type_, COUNT(*) as fleetCount from %s d", "dept");
        selfFleetCountCountQuery.add("inner join fpl_dept f on d.Code_ = f.dept_code_ and d.CorpNo_ = f.corp_no_", "fpl_dept");
        SqlWhere where = selfFleetCountCountQuery.addWhere();
        where.eq("f.corp_no_", handle.getCorpNo())
                .eq("f.fleet_", "1")
                .eq("d.Disable_", "0")
                .isNull("affiliated_type_", false)
                .build();
        selfFleetCountCountQuery.add("group by f.affiliated_type_");
        selfFleetCountCountQuery.open();

        // disableStorage keeps the returned rows from being written back.
        return selfFleetCountCountQuery.disableStorage().setState(1);
    }

    /**
     * Returns head car_total_, the number of the corp's non-stopped cars the user is authorised
     * for. The total is cached in Redis per corp for one hour, and a cached value is used only
     * when it is numeric. When no car is found the result is 0 and nothing is cached.
     */
    @Description("车辆数据统计")
    public DataSet carDataStat(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        DataSet resultSet = new DataSet();
        resultSet.head().setValue("car_total_", 0);
        // The key includes the corp number, so each corp has its own cached total.
        String key = MemoryBuffer.buildObjectKey(SvrPCarRegistration.class, "carDataStat" + handle.getCorpNo(), 10);

        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            if (!Utils.isEmpty(json) && Utils.isNumeric(json)) {
                resultSet.head().setValue("car_total_", json);
                return resultSet.setOk();
            }
        }

        // Up to 49999 rows are loaded just to count them, with the service asked to apply resource
        // authorisation.
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(handle, DataRow.of(
                "not_status_", PCarRegistrationEntity.CarStatus.已停用,
                "maxRecord", 49999,
                "isResourceAuth", true)).getDataOutElseThrow();
        if (carSet.eof()) {
            return resultSet.setOk();
        }
        int carTotal = carSet.size();
        resultSet.head().setValue("car_total_", carTotal);
        try (Jedis redis = JedisFactory.getJedis()) {
            // setex stores the count with a 3600-second expiry, after which the next call counts
            // again.
            redis.setex(key, 60 * 60, String.valueOf(carTotal));
        }

        return resultSet.setState(1);
    }

    /**
     * Lists cars with their fleet name and repair statistics. Filters are plate, fleet, type,
     * fabric, status, affiliated type (default 自有 and 托管), authorised plates, a text search on
     * fleet name or plate, and the plugin's affiliated types; the default cap is 100. Each car
     * gets energy and type names, repair count and amount from received settlements with status 1,
     * and is sorted by repair count descending.
     */
    @Description("查询车辆维修记录列表，维修次数")
    public DataSet queryCarAndRepair(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataValidateException {

        List<String> carList = ResourceAuthUtils.getAuthCarList(handle);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select d.Name_ as fleet_num__name,p.* from %s p", "p_car_registration");
        query.add("left join %s d on p.fleet_num_ = d.Code_ and p.corp_no_ = d.CorpNo_", "dept");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("car_num_")) {
            where.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("fleet_num_")) {
            where.like("fleet_num_", headIn.getString("fleet_num_"));
        }

        if (headIn.hasValue("car_type_")) {
            where.eq("car_type_", headIn.getString("car_type_"));
        }

        if (headIn.hasValue("vehicle_fabric_")) {
            where.eq("vehicle_fabric_", headIn.getInt("vehicle_fabric_"));
        }

        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getString("status_"));
        }

        // With no affiliated_type_ given, only 自有 and 托管 cars are listed.
        if (headIn.hasValue("affiliated_type_")) {
            where.eq("affiliated_type_", headIn.getInt("affiliated_type_"));
        } else {
            // 默认查自有和托管的
            where.in("affiliated_type_", List.of(PCarRegistrationEntity.AffiliatedType.自有.ordinal(), PCarRegistrationEntity.AffiliatedType.托管.ordinal()));
        }

        if (!Utils.isEmpty(carList)) {
            where.in("car_num_", carList);
        }

        // The text may match either the fleet name from the dept join or the plate.
        if (headIn.hasValue("search_text_")) {
            String searchText = headIn.getString("search_text_").trim();
            where.AND().like("d.Name_", searchText, SqlWhere.LinkOptionEnum.All)
                    .or().like("car_num_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            }
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(100);
        }
        where.build();
        query.openReadonly();

        Map<String, String> carTypeMap = EntityMany.open(handle, CarTypeEntity.class).stream().collect(Collectors.toMap(CarTypeEntity::getCode_, CarTypeEntity::getName_));
        Map<String, String> energyTypeMap = AdminServices.SvrCategoryCommon.search
                .callRemote(new CenterToken(handle),
                        DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000")).dataOut().toMap("code_", "name_");

        // Repair totals per plate from settlements with is_receive_ true and status_ 1. One
        // grouped row per plate lets locate find a car's totals directly.
        MysqlQuery repairQuery = new MysqlQuery(handle);
        repairQuery.add("select car_num_,count(*) as repair_count_,sum(amount_) as repair_amount_ from %s", "p_repair_settle");
        repairQuery.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("is_receive_", true)
                .eq("status_", 1)
                .build();
        repairQuery.add("group by car_num_");
        repairQuery.open();

        query.first();
        while (query.fetch()) {
            query.setValue("car_energy_name_", energyTypeMap.get(query.getString("car_energy_type_")));
            query.setValue("car_type_name_", carTypeMap.get(query.getString("car_type_")));
            // A car with no settlement gets count 0 and amount 0 rather than no value.
            if (repairQuery.locate("car_num_", query.getString("car_num_"))) {
                query.setValue("repair_count_", repairQuery.getInt("repair_count_"));
                query.setValue("repair_amount_", repairQuery.getDouble("repair_amount_"));
            } else {
                query.setValue("repair_count_", 0);
                query.setValue("repair_amount_", 0D);
            }
            // A car whose fleet has no dept row shows the fleet code as its name.
            if (query.isNull("fleet_num__name")) {
                query.setValue("fleet_num__name", query.getString("fleet_num_"));
            }
        }
        query.setSort(new String[]{"repair_count_ desc"});
        return query.setState(1);
    }

    /**
     * Group-only version of queryCarAndRepair over the group and its subsidiaries, or over one
     * chosen subsidiary. Repair totals are matched by corp plus plate, and each row also gets
     * corp_name_.
     */
    @Description("查询集团车辆维修记录")
    public DataSet queryAppointCarRepair(IHandle handle, DataRow headIn) throws ServiceExecuteException, PassportCheckException, DataValidateException {
        // 是否为集团
        DataSet dataOut = AdminServices.TAppOurInfo.queryIsGroup.callRemote(new CenterToken(handle)).getDataOutElseThrow();
        // An empty answer from queryIsGroup means the account is not a group, and
        // PassportCheckException is thrown.
        if (dataOut.eof()) {
            throw new PassportCheckException("您的公司还不是集团，没有权限执行此操作，请联系平台申请成为集团");
        }

        List<Object> list = new ArrayList<>();
        Map<String, String> corpMap = ObvoroCommon.getCorpMap(handle, handle.getCorpNo());
        // A corp_no_ outside the group's map is ignored and all subsidiaries plus the group are
        // used.
        if (headIn.hasValue("corp_no_") && corpMap.containsKey(headIn.getString("corp_no_"))) {
            list.add(headIn.getString("corp_no_"));
        } else {
            list.addAll(corpMap.keySet());
            list.add(handle.getCorpNo());
        }

        MysqlQuery query = new MysqlQuery(handle);
        // corp_car_num_ joins corp and plate, for example C1 and P9 give C1P9. The same plate in
        // two corps therefore gets separate repair totals.
        query.add("select *,concat(corp_no_,car_num_) as corp_car_num_ from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", list);

        if (headIn.hasValue("car_num_")) {
            where.like("car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("status_")) {
            where.eq("status_", headIn.getString("status_"));
        }

        if (headIn.hasValue("affiliated_type_")) {
            where.eq("affiliated_type_", headIn.getInt("affiliated_type_"));
        } else {
            // 默认查自有和托管的
            where.in("affiliated_type_", List.of(PCarRegistrationEntity.AffiliatedType.自有.ordinal(), PCarRegistrationEntity.AffiliatedType.托管.ordinal()));
        }

        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }

        if (headIn.hasValue("maxRecord")) {
            if (Utils.isNotNumeric(headIn.getString("maxRecord"))) {
                throw new DataValidateException("载入笔数格式错误，应当是正整数");
            }
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(100);
        }
        where.build();
        query.openReadonly();

        Map<String, String> carTypeMap = EntityMany.open(handle, CarTypeEntity.class).stream().collect(Collectors.toMap(CarTypeEntity::getCode_, CarTypeEntity::getName_));
        Map<String, String> typeMap = AdminServices.SvrCategoryCommon.search
                .callRemote(new CenterToken(handle),
                        DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000")).dataOut().toMap("code_", "name_");

        MysqlQuery repairQuery = new MysqlQuery(handle);
        repairQuery.add("select corp_no_,car_num_,count(*) as repair_count_,sum(amount_) as repair_amount_,");
        repairQuery.add("concat(corp_no_,car_num_) as corp_car_num_ from %s", "p_repair_settle");
        repairQuery.addWhere().in("corp_no_", list)
                .eq("is_receive_", true)
                .eq("status_", 1)
                .build();
        repairQuery.add("group by corp_no_,car_num_");
        repairQuery.open();

        // Fleet names are looked up in the dept list loaded for the current account, and the code
        // is kept when no match is found.
        DataSet deptData = PdmServices.TAppDept.Download.callLocal(handle, new DataRow()).getDataOutElseThrow();

        query.first();
        // Caches short names per corp, so OurInfoList.getShortName runs once per distinct corp.
        Map<String, String> map = new HashMap<>();
        while (query.fetch()) {
            query.setValue("car_energy_name_", typeMap.getOrDefault(query.getString("car_energy_type_"), ""));
            query.setValue("car_type_name_", carTypeMap.getOrDefault(query.getString("car_type_"), ""));
            if (repairQuery.locate("corp_car_num_", query.getString("corp_car_num_"))) {
                query.setValue("repair_count_", repairQuery.getInt("repair_count_"));
                query.setValue("repair_amount_", repairQuery.getDouble("repair_amount_"));
            } else {
                query.setValue("repair_count_", 0);
                query.setValue("repair_amount_", 0D);
            }

            query.setValue("fleet_num__name", query.getString("fleet_num_"));
            if (deptData.locate("Code_", query.getString("fleet_num_"))) {
                query.setValue("fleet_num__name", deptData.getString("Name_"));
            }

            String corpNo = query.getString("corp_no_");
            if (!map.containsKey(corpNo)) {
                map.put(corpNo, OurInfoList.getShortName(corpNo));
            }
            query.setValue("corp_name_", map.get(corpNo));
        }
        query.setSort(new String[]{"repair_count_ desc"});
        return query.setState(1);
    }

    @Description("根据车牌号查找车辆")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet downloadWithCarNum(IHandle handle, DataRow headIn) {
        // Opens the car by exact plate. When none exists, the returned dataset is empty but still
        // marked ok.
        return EntityOne
                .open(handle, PCarRegistrationEntity.class, where -> where.eq("car_num_", headIn.getString("car_num_")))
                .dataSet().setOk();
    }

    /**
     * Returns a QR code for switching the driver of a car in corp bind_corp_no_. The code string
     * is derived from plate and original driver, so the same pair always maps to the same code. A
     * stored code that has not expired is returned; otherwise a new one is created that is valid
     * for 99 years.
     */
    @Description("生成司机换绑车辆二维码")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet buildSwitchDriverQRCode(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataQueryException {
        String carNum = headIn.getString("car_num_");
        String originalDriver = headIn.getString("original_driver_");
        String bindCorpNo = headIn.getString("bind_corp_no_");

        // MD5 of "carNum=X&original=Y" is cut to its characters 10 to 19, giving a 10-character
        // code that repeated calls look up first.
        String code = MD5.get(String.format("carNum=%s&original=%s", carNum, originalDriver)).substring(10, 20);
        String clazz = headIn.getString("class_");
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callRemote(
                new RemoteToken(handle, bindCorpNo),
                DataRow.of("car_num_", carNum)
        ).getDataOutElseThrow();
        // The car must exist in bind_corp_no_, and the search there runs through a RemoteToken.
        if (carSet.eof()) {
            throw new DataQueryException(String.format("在企业 %s 下未查询到该车辆：%s", bindCorpNo, carNum));
        }

        DataSet dataOut = AdminServices.SvrQRCode
                .download.callRemote(new CenterToken(handle), DataRow.of("code_", code)).getDataOutElseThrow();
        if (!dataOut.eof()) {
            // The stored code is reused only while now is before its expiration time. An expired
            // one falls through to creation with the same code value.
            if (new Datetime().compareTo(dataOut.getDatetime("expiration_time_")) < 0) {
                return dataOut.setState(1);
            }
        }

        DataRow data = new DataRow();
        data.setValue("carNum", carSet.getString("car_num_"));
        data.setValue("originalDriver", originalDriver);
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(handle.getCorpNo());
        qrEntity.setData_(data.json());
        qrEntity.setCode_(code);
        qrEntity.setName_("车辆码");
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 99));
        qrEntity.setClass_(clazz);
        DataRow qrHeadIn = new DataRow();
        qrHeadIn.loadFromEntity(qrEntity);
        DataSet dataSet = AdminServices.SvrQRCode
                .create.callRemote(new CenterToken(handle), qrHeadIn).getDataOutElseThrow();

        // The plate found in the bound corp is added to the created code's row for the caller.
        dataSet.current().setValue("car_num_", carSet.getString("car_num_"));

        return dataSet.setState(1);
    }

    @Description("批量设置是否允许上传至交管系统")
    @DataValidate(value = "to_traffic_bureau_", name = "是否开启允许上传至交管系统")
    public boolean batchUpdateToTrafficBureau(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataQueryException {
        // The plugin makes the whole decision. With no plugin the call does nothing and reports
        // true.
        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            return plugins.get().batchUpdateToTrafficBureau(handle, dataIn);
        }
        return true;
    }

    /**
     * Lists non-stopped cars with the HR record of their current bound driver. The binding, driver
     * info and HR rows are all left joins, so cars without a driver still appear with empty HR
     * fields. HR is matched by corp, mobile and name. The cap is maxRecord when numeric, else 500.
     */
    @Description("车辆开窗默认带出当前绑定的员工")
    public DataSet getCarsAndHrCodeByDeptCode(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select par.car_num_,par.car_no_,par.approved_load_,hr.Name_,hr.Code_,hr.WorkStatus_");
        query.add("from %s as par", "p_car_registration");
        // The binding conditions sit in the join, not the where, so cars with no current bound
        // driver are kept.
        query.add("left join %s as pdb on par.corp_no_=pdb.corp_no_ ", "p_driver_binding_record");
        query.add("and pdb.binding_status_ = %d", BindingStatus.已绑定.ordinal());
        query.add("and pdb.current_binding_=%s", true);
        query.add("and par.car_no_ = pdb.car_no_ left join %s as pdi", "p_driver_info");
        query.add("on pdb.corp_no_=pdi.corp_no_ and pdb.driver_no_ =pdi.driver_no_");
        query.add("left join %s as hr", "p_hr");
        query.add("on hr.CorpNo_=pdi.corp_no_ and hr.Mobile_ =pdi.phone_num_ and hr.Name_=pdi.name_");
        SqlWhere where = query.addWhere();
        where.eq("par.corp_no_", handle.getCorpNo()).neq("par.status_", PCarRegistrationEntity.CarStatus.已停用);

        if (headIn.hasValue("car_num_")) {
            where.like("par.car_num_", headIn.getString("car_num_"), SqlWhere.LinkOptionEnum.All);
        }

        Optional<SvrPCarRegistration_fplImpl> plugins = PluginsFactory.getPluginsOne(this, SvrPCarRegistration_fplImpl.class);
        if (plugins.isPresent()) {
            where.in("affiliated_type_", plugins.get().getAffiliatedType(handle));
        }
        where.build();

        if (headIn.hasValue("maxRecord") && !Utils.isNotNumeric(headIn.getString("maxRecord"))) {
            query.setMaximum(headIn.getInt("maxRecord"));
        } else {
            query.setMaximum(500);
        }

        query.openReadonly();
        query.forEach(item -> {
            if (item.hasValue("WorkStatus_")) {
                // A WorkStatus_ ordinal inside the enum's range becomes its name, and any other
                // number is kept. With three enum values, 1 gives the second name and 5 stays 5.
                if (item.getInt("WorkStatus_") < PhrEntity.WorkStatusEnum.values().length) {
                    item.setValue("WorkStatus_", PhrEntity.WorkStatusEnum.values()[item.getInt("WorkStatus_")].name());
                } else {
                    item.setValue("WorkStatus_", item.getInt("WorkStatus_"));
                }
            }
        });
        return query.setState(1);
    }

    @Description("业务中心查询所有子公司的车辆购置信息")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet searchCarAffiliatedType(IHandle handle, DataRow headIn) throws PassportCheckException, DataValidateException {
        // Only a group (business-centre) account may run this; any other throws
        // PassportCheckException.
        if (!new GroupToken(handle).isGroupCorp()) {
            throw new PassportCheckException(String.format("当前帐套 %s 不是业务中心帐套，请前往业务中心执行该操作", handle.getCorpNo()));
        }

        Map<String, String> corpMap = ObvoroCommon.getSubCorpMap(handle);
        if (Utils.isEmpty(corpMap)) {
            throw new DataValidateException("未查询到子公司信息");
        }

        // Looks up the exact plate in every subsidiary and adds each row's corp short name.
        MysqlQuery carQuery = new MysqlQuery(handle);
        carQuery.add("select corp_no_, car_num_, affiliated_type_, acquisition_status_ from %s", "p_car_registration");
        carQuery.addWhere().in("corp_no_", corpMap.keySet())
                .eq("car_num_", headIn.getString("car_num_"))
                .build();
        carQuery.openReadonly();
        while (carQuery.fetch()) {
            carQuery.setValue("corp_name_", OurInfoList.getShortName(carQuery.getString("corp_no_")));
        }
        return carQuery.setOk();
    }

    /**
     * Changes a car's affiliated and acquisition type in subsidiaries, allowing at most one corp
     * to hold 租赁. With no detail rows it only validates existing data. With rows, it counts 租赁 in
     * the local car plus the request and rejects more than one, then modifies every subsidiary
     * whose values differ.
     */
    @Description("修改子公司购置信息")
    public DataSet modifyAffiliatedType(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataValidateException {
        String carNum = dataIn.head().getString("car_num_");
        // An empty detail set means a check only. In a group account, more than one 租赁 row for
        // this plate across group and subsidiaries throws.
        if (dataIn.eof()) {
            if (new GroupToken(handle).isGroupCorp()) {
                Map<String, String> corpsMap = ObvoroCommon.getCorpMap(handle, handle.getCorpNo());
                if (Utils.isEmpty(corpsMap)) {
                    return dataIn.setOk();
                }
                HashSet<String> corpSet = new HashSet<>(corpsMap.keySet());
                corpSet.add(handle.getCorpNo());
                MysqlQuery query = new MysqlQuery(handle);
                query.add("select * from %s", "p_car_registration");
                query.addWhere().in("corp_no_", corpSet)
                        .eq("car_num_", carNum)
                        .eq("affiliated_type_", PCarRegistrationEntity.AffiliatedType.租赁)
                        .build();
                query.openReadonly();
                if (!query.eof() && query.size() > 1) {
                   throw new DataValidateException("保存失败，业务中心模式下不允许将车辆在多个公司的经营类型设置为租赁状态");
                }
            }
            return dataIn.setOk();
        }

        PCarRegistrationEntity carEntity = EntityOne.open(handle, PCarRegistrationEntity.class, where -> where.eq("car_num_", carNum))
                .isEmptyThrow(() -> new DataValidateException(String.format("未查询到车牌号为： %s 的信息", carNum)))
                .get();
        // Starts the count at 1 when the local car is 租赁. With one request row also 租赁 the count
        // reaches 2 and the save is rejected.
        int affiliatedCount = carEntity.getAffiliatedType_() == PCarRegistrationEntity.AffiliatedType.租赁 ? 1 : 0;

        // 统计设置为租赁的公司数量
        while (dataIn.fetch()) {
            if (dataIn.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class) == PCarRegistrationEntity.AffiliatedType.租赁) {
                affiliatedCount++;
            }
        }

        if (affiliatedCount > 1) {
            throw new DataValidateException("保存失败，业务中心模式下不允许将车辆在多个公司的经营类型设置为租赁状态");
        }

        dataIn.first();
        while (dataIn.fetch()) {
            String subCorpNo = dataIn.getString("corp_no_");
            PCarRegistrationEntity.AffiliatedType affiliatedType = dataIn.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class);
            PCarRegistrationEntity.AcquisitionStatus acquisitionStatus = dataIn.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class);

            // Each subsidiary is read and changed through its own remote call. A failure partway
            // leaves the earlier corps already modified.
            RemoteToken remoteToken = new RemoteToken(handle, subCorpNo);
            DataSet carSet = FplServices.SvrPCarRegistrationBase.search
                    .callRemote(remoteToken, DataRow.of("car_num_", carNum)).getDataOutElseThrow();

            if (carSet.eof()) {
                throw new DataValidateException(String.format("公司 %s 为查询到车辆 %s 信息", subCorpNo, carNum));
            }

            // Rows whose affiliated and acquisition values already match the subsidiary's car are
            // skipped.
            if (carSet.getInt("affiliated_type_") == dataIn.getInt("affiliated_type_") &&
                    carSet.getInt("acquisition_status_") == dataIn.getInt("acquisition_status_")) {
                continue;
            }
            FplServices.SvrPCarRegistrationBase
                    .modify.callRemote(remoteToken, DataRow.of("car_num_", carNum, "affiliated_type_", affiliatedType, "acquisition_status_", acquisitionStatus)).getDataOutElseThrow();
        }
        return dataIn.setOk();
    }

    @Description("车辆汇总功能")
    public DataSet statisticsCar(IHandle handle, DataRow headIn) {

        MysqlQuery query = new MysqlQuery(handle);
        // affiliated_ is 0 when affiliated_type_ is 2 and 1 otherwise. Grouping gives at most two
        // counts per corp, for the fixed corp list below.
        query.add("select corp_no_,(case when affiliated_type_ =2 then 0 else 1 end) as affiliated_, count(*) num from %s", "p_car_registration");
        query.addWhere().neq("status_", PCarRegistrationEntity.CarStatus.已停用)
                .in("corp_no_", List.of("222018", "222002", "222010", "222011", "222012", "222031", "222038"))
                .build();
        query.add("group by corp_no_,affiliated_");
        query.openReadonly();

        DataSet dataSet = new DataSet();
        while (query.fetch()) {
            // Pivots the two counts into one row per corp. A count with affiliated_ 0 goes to
            // attachment_num_ and the other to own_num_.
            if (dataSet.locate("corp_no_", query.getString("corp_no_"))) {
                if (query.getInt("affiliated_") == 0) {
                    dataSet.setValue("attachment_num_", query.getInt("num"));
                } else {
                    dataSet.setValue("own_num_", query.getInt("num"));
                }
            } else {
                dataSet.append();
                dataSet.setValue("corp_no_", query.getString("corp_no_"));
                if (query.getInt("affiliated_") == 0) {
                    dataSet.setValue("attachment_num_", query.getInt("num"));
                } else {
                    dataSet.setValue("own_num_", query.getInt("num"));
                }
            }
        }

        dataSet.first();
        while (dataSet.fetch()) {
            String name = OurInfoList.getShortName(dataSet.getString("corp_no_"));
            dataSet.setValue("corp_name_", name);
            // sum_num_ adds the two counts for each corp, next to its short name.
            dataSet.setValue("sum_num_", dataSet.getInt("attachment_num_") + dataSet.getInt("own_num_"));
        }

        return dataSet.setOk();
    }

    /**
     * Compares each active car of the current (group) account with the same plate in every
     * subsidiary. The check covers checkFields and which attachment kinds exist. A group row is
     * listed followed by each differing subsidiary row, with diff_<field> marking every
     * difference. Group rows with no differing subsidiary are removed, and codes are then shown as
     * names.
     */
    @Description("车辆字段差异查询")
    public DataSet searchDifferences(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        // set2 is the subsidiaries plus the current account; set stays subsidiaries only.
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());
        // These columns are compared field by field, as strings, except affiliated_type_ and
        // car_type_, which have the special rules below.
        String[] checkFields = {"nature_of_use_", "plate_name_", "car_id_code_", "registration_date_", "date_of_issue_", "engine_no_", "mandatory_scrap_date_", "issuing_authority_", "chip_no_", "approved_load_", "car_brand_", "preparation_quality_", "total_mass_", "car_length_", "car_height_", "car_width_", "certificate_organ_", "license_no_", "certificate_date_", "owner_", "cartoon_no_", "vehicle_fabric_", "status_", "acquisition_status_", "cost_type_", "affiliated_type_", "car_type_"};

        String checkFieldsStr = String.join(",", checkFields);

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,car_no_,car_num_,");
        query.add(checkFieldsStr);
        query.add(" from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2).neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        where.build();
        query.openReadonly();
        // Only the current account's cars act as the reference side.
        List<DataRow> groupCar = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).toList();

        MysqlQuery carTypeQuery = new MysqlQuery(handle);
        carTypeQuery.add("select corp_no_,code_,name_ from %s", "p_car_type");
        carTypeQuery.addWhere().in("corp_no_", set2).build();
        carTypeQuery.openReadonly();
        // Car type names keyed by corp-code, since codes are per corp. On a duplicate key the
        // first name is kept.
        Map<String, String> carTypeMap = carTypeQuery.records().stream().collect(Collectors.toMap(item1 -> item1.getString("corp_no_") + "-" + item1.getString("code_"), item1 -> item1.getString("name_"), (k1, k2) -> k1));

        // Grouping by obj_code_ and obj_type_ gives at most one row per car and kind, so locate
        // answers whether that attachment exists.
        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere()
                .in("corp_no_", set)
                .eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = PCarRegistrationEntity.objTypeList;

        DataSet resultSet = new DataSet();
        for (DataRow groupCarRow : groupCar) {
            String groupCarNo = groupCarRow.getString("car_no_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                // Writes one boolean per attachment kind onto the group row, named by
                // getobjTypeName.
                groupCarRow.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", groupCarNo, item.ordinal()));
            }
            resultSet.append().current().copyValues(groupCarRow);

            boolean needInsert = false;
            for (String corp : set) {
                // Each subsidiary holding the same plate is compared. Subsidiaries without it add
                // nothing here.
                if (query.locate("corp_no_;car_num_", corp, groupCarRow.getString("car_num_"))) {
                    DataRow dataRow = new DataRow();
                    dataRow.copyValues(query.current());
                    boolean subDiffers = false;
                    for (String field : checkFields) {
                        // Affiliated type counts as different only when either side is 挂靠. 自有
                        // against 托管 is ignored, while 自有 against 挂靠 is reported.
                        if (field.equals("affiliated_type_")) {
                            PCarRegistrationEntity.AffiliatedType groupAffiliatedType = groupCarRow.getEnum(field, PCarRegistrationEntity.AffiliatedType.class);
                            PCarRegistrationEntity.AffiliatedType subAffiliatedType = query.getEnum(field, PCarRegistrationEntity.AffiliatedType.class);
                            if (PCarRegistrationEntity.AffiliatedType.挂靠 != groupAffiliatedType && PCarRegistrationEntity.AffiliatedType.挂靠 != subAffiliatedType) {
                                continue;
                            }
                        }
                        //车辆类型的特殊处理
                        if (field.equals("car_type_") && !Utils.isEmpty(carTypeMap)) {
                            // Types are compared by name through each side's corp-code key. Group
                            // C0-T1 and subsidiary C1-T7 both named X count as equal, and a
                            // missing name falls back to the raw code.
                            String groupKey = groupCarRow.getString("corp_no_") + "-" + groupCarRow.getString(field);
                            String subKey = query.getString("corp_no_") + "-" + query.getString(field);
                            String groupName = carTypeMap.getOrDefault(groupKey, groupCarRow.getString(field)).trim();
                            String subName = carTypeMap.getOrDefault(subKey, query.getString(field)).trim();
                            if (!groupName.equals(subName)) {
                                dataRow.setValue("diff_" + field, field);
                                subDiffers = true;
                            }
                        } else if (!query.getString(field).equals(groupCarRow.getString(field))) {
                            dataRow.setValue("diff_" + field, field);
                            subDiffers = true;
                        }
                    }
                    String subCarNo = dataRow.getString("car_no_");
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        String field = item.getobjTypeName();
                        dataRow.setValue(field, subEnclosure.locate("corp_no_;obj_code_;obj_type_", corp, subCarNo, item.ordinal()));
                        // An attachment kind present on one side and missing on the other is also
                        // a difference.
                        if (dataRow.getBoolean(field) != groupCarRow.getBoolean(field)) {
                            dataRow.setValue("diff_" + field, field);
                            subDiffers = true;
                        }
                    }
                    if (subDiffers) {
                        resultSet.append().current().copyValues(dataRow);
                        needInsert = true;
                    }
                }
            }
            // No subsidiary differed, so the group row appended above is found by corp and plate
            // and deleted again.
            if (!needInsert) {
                resultSet.locate("corp_no_;car_num_", handle.getCorpNo(), groupCarRow.getString("car_num_"));
                resultSet.delete();
            }
        }

        resultSet.first();
        while (resultSet.fetch()) {
            String name = OurInfoList.getShortName(resultSet.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);
            // Converts stored ordinals to enum names and attachment booleans to 存在 or 不存在 for
            // display.
            resultSet.setValue("status_", resultSet.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
            resultSet.setValue("nature_of_use_", resultSet.getEnum("nature_of_use_", PCarRegistrationEntity.CarNatureOfUse.class).name());
            resultSet.setValue("vehicle_fabric_", resultSet.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
            resultSet.setValue("cost_type_", resultSet.getEnum("cost_type_", PCarRegistrationEntity.CostTypeEnum.class).name());
            resultSet.setValue("affiliated_type_", resultSet.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
            resultSet.setValue("acquisition_status_", resultSet.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());

            String carTypeKey = resultSet.getString("corp_no_") + "-" + resultSet.getString("car_type_");
            resultSet.setValue("car_type_", carTypeMap.getOrDefault(carTypeKey, resultSet.getString("car_type_")));

            for (PAccessorysEntity.ObjType item : enclosureList) {
                resultSet.setValue(item.getobjTypeName(), resultSet.getBoolean(item.getobjTypeName()) ? "存在" : "不存在");
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists the current account's active cars that are missing from at least one subsidiary, with
     * enum names and group attachment presence. Each car is listed once, as the group's row,
     * however many subsidiaries lack it.
     */
    @Description("查询集团存在但子公司不存在的车辆")
    public DataSet groupCheckSub(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));
        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2).neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        where.build();
        query.openReadonly();
        List<DataRow> groupCar = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).toList();

        MysqlQuery groupEnclosure = new MysqlQuery(handle);
        groupEnclosure.add("select * from %s", "p_accessory");
        groupEnclosure.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        groupEnclosure.add("group by obj_code_,obj_type_");
        groupEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = PCarRegistrationEntity.objTypeList;

        DataSet resultSet = new DataSet();
        for (DataRow groupCarRow : groupCar) {
            for (String subCorpNo : set) {
                // On the first subsidiary without this plate the group row is added, and the break
                // keeps it from being added again for later subsidiaries.
                if (!query.locate("corp_no_;car_num_", subCorpNo, groupCarRow.getString("car_num_"))) {
                    resultSet.append().current().copyValues(groupCarRow);
                    String name = OurInfoList.getShortName(resultSet.getString("corp_no_"));
                    resultSet.setValue("corp_name_", name);
                    resultSet.setValue("status_", resultSet.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
                    resultSet.setValue("nature_of_use_", resultSet.getEnum("nature_of_use_", PCarRegistrationEntity.CarNatureOfUse.class).name());
                    resultSet.setValue("vehicle_fabric_", resultSet.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
                    resultSet.setValue("cost_type_", resultSet.getEnum("cost_type_", PCarRegistrationEntity.CostTypeEnum.class).name());
                    resultSet.setValue("affiliated_type_", resultSet.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
                    resultSet.setValue("acquisition_status_", resultSet.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());
                    String groupCarNo = groupCarRow.getString("car_no_");
                    for (PAccessorysEntity.ObjType item : enclosureList) {
                        resultSet.setValue(item.getobjTypeName(), groupEnclosure.locate("obj_code_;obj_type_", groupCarNo, item.ordinal()) ? "存在" : "不存在");
                    }
                    break;
                }
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists subsidiary cars whose plate is absent from the current account's active cars. Each is
     * shown with its corp short name, enum names and attachment presence.
     */
    @Description("查询子公司存在但集团不存在的车辆")
    public DataSet subCheckGroup(IHandle handle, DataRow headIn) throws DataValidateException {
        Set<String> set = ObvoroCommon.getCorpMap(handle, handle.getCorpNo()).keySet();
        DataValidateException.stopRun("该帐套还没有设置所属子公司！", Utils.isEmpty(set));

        Set<String> set2 = new HashSet<>(set);
        set2.add(handle.getCorpNo());

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.in("corp_no_", set2).neq("status_", PCarRegistrationEntity.CarStatus.已停用);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        where.build();
        query.openReadonly();
        List<String> groupCar = query.records().stream().filter(item1 -> handle.getCorpNo().equals(item1.getString("corp_no_"))).map(item1 -> item1.getString("car_num_")).toList();

        MysqlQuery subEnclosure = new MysqlQuery(handle);
        subEnclosure.add("select * from %s", "p_accessory");
        subEnclosure.addWhere()
                .in("corp_no_", set)
                .eq("type_", PAccessorysEntity.Type.车辆)
                .eq("status_", PAccessorysEntity.Status.未删除)
                .build();
        subEnclosure.add("group by corp_no_,obj_code_,obj_type_");
        subEnclosure.setMaximum(-1);
        subEnclosure.openReadonly();

        List<PAccessorysEntity.ObjType> enclosureList = PCarRegistrationEntity.objTypeList;

        DataSet resultSet = new DataSet();
        // Rows of the current account itself are skipped, and only subsidiary rows with no plate
        // match in the group are listed.
        for (DataRow subCarRow : query) {
            if (handle.getCorpNo().equals(subCarRow.getString("corp_no_"))) {
                continue;
            }
            if (groupCar.contains(subCarRow.getString("car_num_"))) {
                continue;
            }
            resultSet.append().current().copyValues(subCarRow);
            String name = OurInfoList.getShortName(subCarRow.getString("corp_no_"));
            resultSet.setValue("corp_name_", name);
            resultSet.setValue("status_", resultSet.getEnum("status_", PCarRegistrationEntity.CarStatus.class).name());
            resultSet.setValue("nature_of_use_", resultSet.getEnum("nature_of_use_", PCarRegistrationEntity.CarNatureOfUse.class).name());
            resultSet.setValue("vehicle_fabric_", resultSet.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class).name());
            resultSet.setValue("cost_type_", resultSet.getEnum("cost_type_", PCarRegistrationEntity.CostTypeEnum.class).name());
            resultSet.setValue("affiliated_type_", resultSet.getEnum("affiliated_type_", PCarRegistrationEntity.AffiliatedType.class).name());
            resultSet.setValue("acquisition_status_", resultSet.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class).name());

            // Attachment presence is looked up by car number and kind in the subsidiaries'
            // attachments.
            String groupCarNo = resultSet.getString("car_no_");
            for (PAccessorysEntity.ObjType item : enclosureList) {
                resultSet.setValue(item.getobjTypeName(), subEnclosure.locate("obj_code_;obj_type_", groupCarNo, item.ordinal()) ? "存在" : "不存在");
            }
        }
        return resultSet.setOk();
    }

    /**
     * Lists in-use cars whose vehicle licence or transport licence expires within the next month.
     * license_type_ 0 checks both, 1 only the vehicle licence and 2 only the transport one. A car
     * may give two rows, one per licence the check reports as 即将过期.
     */
    @Description("查询下月过期车辆")
    public DataSet searchNextMonthExpiredCars(IHandle handle, DataRow headIn) {
        Datetime now = new Datetime();
        Datetime nextMonthTime = now.inc(Datetime.DateType.Month, 1);
        int licenseType = headIn.getInt("license_type_");

        SqlQuery query = new MysqlQuery(handle);
        query.add("select car_num_,date_of_issue_,mandatory_scrap_date_,certificate_date_,trans_lic_years_ from %s", "p_car_registration");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("status_", PCarRegistrationEntity.CarStatus.使用中);
        if (headIn.hasValue("car_num_")) {
            where.eq("car_num_", headIn.getString("car_num_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_").trim();
            where.AND().like("car_num_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // 行驶证或道路运输证在下月内到期
        query.add("and ((mandatory_scrap_date_ > '%s'", now);
        query.add("and mandatory_scrap_date_ <= '%s')", nextMonthTime);
        // The transport licence expires trans_lic_years_ years after certificate_date_, so a
        // 3-year licence expires three years after its certificate date.
        query.add("or (date_add(certificate_date_, interval trans_lic_years_ year) > '%s'", now);
        query.add("and date_add(certificate_date_, interval trans_lic_years_ year) <= '%s'))", nextMonthTime);
        query.openReadonly();
        // The result goes through the authorisation hook on car_num_ before the expiry checks run.
        ResourceAuthUtils.hookUnauthorizedCar(handle, query, "car_num_");

        DataSet resultSet = new DataSet();
        query.first();
        while (query.fetch()) {
            // The SQL window only narrows the candidates. A row is listed only when
            // LicenseExpirationCheckUtils reports 即将过期.
            if (licenseType == 0 || licenseType == 1) {
                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkVehicleLicense(query.current());
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    resultSet.append().setValue("car_num_", query.getString("car_num_"))
                            .setValue("license_type_", "行驶证")
                            .setValue("issue_time_", query.getString("date_of_issue_"))
                            .setValue("expire_time_", query.getString("mandatory_scrap_date_"));
                }
            }
            if (licenseType == 0 || licenseType == 2) {
                LicenseExpirationCheckUtils.ExpirationEnum expEnum = LicenseExpirationCheckUtils.checkTransportLicense(query.current());
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == expEnum) {
                    // The transport expiry is computed the same way as in the SQL, certificate
                    // date plus trans_lic_years_ years.
                    resultSet.append().setValue("car_num_", query.getString("car_num_"))
                            .setValue("license_type_", "道路运输证")
                            .setValue("issue_time_", query.getString("certificate_date_"))
                            .setValue("expire_time_", query.getDatetime("certificate_date_")
                                    .inc(Datetime.DateType.Year, query.getInt("trans_lic_years_")));
                }
            }
        }
        return resultSet.setOk();
    }

    @Description("新增车辆查询车辆是否存在，并且自动授权")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet appendCheckCarNumAndAuth(IHandle handle, DataRow headIn) {
        // When the plate exists, the caller is granted authorisation for it and the car is
        // returned. Otherwise an empty success is returned and nothing is granted.
        EntityOne<PCarRegistrationEntity> carOne = EntityOne.open(handle, PCarRegistrationEntity.class, where -> {
            where.eq("car_num_", headIn.getString("car_num_"));
        });
        if (carOne.isEmpty()) {
            return new DataSet().setOk();
        }

        DataSet resourceSet = new DataSet();
        resourceSet.head().setValue("status_", CarResourceAuthEntity.CarResourceStatus.已授权)
                .setValue("user_code_", handle.getUserCode());
        resourceSet.append().setValue("car_num_", carOne.get().getCarNum_());
        // The grant's result is not read, and the car row is returned either way.
        AdminServices.SvrCarResourceAuthBase.batchSave.callLocal(handle, resourceSet);
        return carOne.dataSet().setOk();
    }

    /**
     * Lists the caller's own active cars that lack at least one of 行驶证, 行驶证反面 and 道路运输证. Optional
     * filters are fabric, acquisition status and text on plate or owner. Each row gets a
     * true/false field per kind, and rows past maxRecord (default 500) are dropped.
     */
    @Description("查询证件缺失车辆")
    public DataSet searchMissAttachment(IHandle handle, DataRow headIn) {
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select car_no_,car_num_,vehicle_fabric_,acquisition_status_,plate_name_ from %s", "p_car_registration");
        SqlWhere sqlWhere = dataOut.addWhere();
        sqlWhere.eq("corp_no_", handle.getCorpNo())
                .eq("create_user_", handle.getUserCode())
                .neq("status_", PCarRegistrationEntity.CarStatus.已停用.ordinal());
        if (headIn.hasValue("vehicle_fabric_")) {
            sqlWhere.eq("vehicle_fabric_", headIn.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class));
        }
        if (headIn.hasValue("acquisition_status_")) {
            sqlWhere.eq("acquisition_status_", headIn.getEnum("acquisition_status_", PCarRegistrationEntity.AcquisitionStatus.class));
        }
        if (headIn.hasValue("searchText")) {
            sqlWhere.AND().like("car_num_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All)
                    .or().like("plate_name_", headIn.getString("searchText"), SqlWhere.LinkOptionEnum.All);
        }
        sqlWhere.build();
        dataOut.openReadonly();
        if (dataOut.eof()) {
            return dataOut.setOk();
        }

        List<String> carNoList = dataOut.records().stream().map(row -> row.getString("car_no_")).toList();
        List<Integer> carObjType = Arrays.asList(PAccessorysEntity.ObjType.行驶证.ordinal(),
                PAccessorysEntity.ObjType.行驶证反面.ordinal(),
                PAccessorysEntity.ObjType.道路运输证.ordinal());
        // Attachments not marked 删除 for the listed cars and the three kinds, loaded once so each
        // car is checked with locate.
        DataSet attachSet = EntityQuery.findDataSet(handle, PAccessorysEntity.class,
                where -> where.neq("status_", PAccessorysEntity.Status.删除)
                        .eq("type_", PAccessorysEntity.Type.车辆)
                        .in("obj_type_", carObjType)
                        .in("obj_code_", carNoList));

        int maxRecord = 500;
        if (headIn.hasValue("maxRecord")) {
            maxRecord = headIn.getInt("maxRecord");
        }

        dataOut.first();
        while (dataOut.fetch()) {
            String carNo = dataOut.getString("car_no_");
            // 证件齐全的车辆不返回
            boolean inNeedDel = true;
            for (Integer objType : carObjType) {
                if (attachSet.locate("obj_code_;obj_type_", carNo, objType)) {
                    // The field name is the kind's ordinal written as a string, set to whether
                    // that attachment exists.
                    dataOut.setValue(String.valueOf(objType), true);
                } else {
                    dataOut.setValue(String.valueOf(objType), false);
                    inNeedDel = false;
                }
            }
            // A car with all three kinds is removed, and continue skips the cap check for it.
            if (inNeedDel) {
                dataOut.delete();
                continue;
            }
            // recNo is checked after the complete-car deletes, so the cap applies to each row's
            // position among the remaining rows.
            if (dataOut.recNo() > maxRecord) {
                dataOut.delete();
            }
        }
        return dataOut.setOk();
    }


    /**
     * Plugin hooks for the service methods above. Each one is looked up through PluginsFactory,
     * and when no implementation exists the caller skips it or uses its fallback.
     */
    public interface SvrPCarRegistration_fplImpl extends PluginsImpl {
        /**
         * Called after append2 has inserted the car and linked its licence images.
         */
        void append2_sync(IHandle handle, String carNo, String carNum) throws ServiceExecuteException;

        /**
         * Called before car type and fleet resolution in saveCarcertificateNew, and may throw to
         * stop the save.
         */
        void saveCarcertificateNew_dataValidate(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataQueryException, DataValidateException;

        /**
         * Called after the modify and the fleet-binding refresh in saveCarcertificateNew.
         */
        void saveCarcertificateNew_otherOpera(IHandle handle, DataRow headIn) throws WorkingException, ServiceExecuteException;

        /**
         * Values for the affiliated_type_ in() filter applied by several queries in this class.
         */
        List<Object> getAffiliatedType(IHandle handle);

        void modify_after(IHandle handle, DataRow headIn, String carNo) throws DataValidateException, DataQueryException, ServiceExecuteException, WorkingException;

        /**
         * Makes the whole decision for batchUpdateToTrafficBureau, and its result is returned as
         * it is.
         */
        boolean batchUpdateToTrafficBureau(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataQueryException;

        /**
         * Returns the affiliated type ordinal for a sheet row whose value is not an exact enum
         * name, based on the owner.
         */
        Integer importExcelCar_attachAffiliatedType(String owner);

        /**
         * Returns the acquisition status ordinal for a sheet row whose value is not an exact enum
         * name, based on the owner.
         */
        Integer importExcelCar_attachAcquisitionStatus(String owner);

        /**
         * Receives the whole sheet and the entity copies built for every inserted row, whether or
         * not the commit ran.
         */
        void importExcelCar_sync(IHandle handle, DataSet dataIn, LinkedList<PCarRegistrationEntity> linkedList) throws ServiceExecuteException, WorkingException;

        /**
         * Called for both new and existing plates, with the car type and energy codes that
         * appendCarNum resolved.
         */
        void appendCarNum_sync(IHandle handle, DataRow headIn, String carType, String carEnergyType) throws DataValidateException, ServiceExecuteException, WorkingException;

        /**
         * Returns car_no_ values that searchAllLoad must leave out when shipping_type_ is given.
         */
        List<String> searchAllLoad_shippingType(IHandle handle, DataRow headIn);

        /**
         * Writes location forecasts into dataOut, and the forecast_ field it sets is one of the
         * final sort keys.
         */
        void searchAllLoad_CarLocationForecast(IHandle handle, DataRow headIn, DataSet dataOut);
    }
}
