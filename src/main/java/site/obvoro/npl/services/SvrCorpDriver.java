/*
 * Handles corporate driver services. append rejects a phone number already stored in
 * DriverInfoEntity and creates the driver through the local SvrDriverInfoBase.append service. It
 * then links uploaded ID-card front and back files to the new driver_no_ and, only for corps that
 * are not group child corps, passes the new driver data to an optional plugin. The static
 * updateFile copies one stored upload from the Mongo enclosure collection into the attachment
 * service. It then flags that Mongo document with final_.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Updates;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.core.GroupToken;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.utils.EnclsureUtils;

@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-02-01")
public class SvrCorpDriver implements IService {

    /**
     * Calls ServiceSign.buildSourceCode on this class; it is not used when the service runs.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCorpDriver.class);
    }


    /**
     * Validation and the phone check both run before anything is written. A failure in the later
     * attachment or plugin steps happens after the driver row already exists.
     */
    @Description("新增司机(会同时将附件写入附件表)")
    @DataValidates({@DataValidate(value = "name_", name = "姓名", message = "%s 不能为空"),
            @DataValidate(value = "phone_num_", name = "手机号", message = "%s 不能为空")})
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException {
        DataSet dataOut = new DataSet();

        //判断手机号是否存在
        DataSet driverByPhoneSet = EntityQuery.findDataSet(handle,
                DriverInfoEntity.class,
                where -> where.eq("phone_num_", headIn.getString("phone_num_")));
        // Any existing row with the same phone_num_ stops the append, so phone numbers stay unique
        // among drivers.
        if (!driverByPhoneSet.eof()) {
            throw new DataValidateException(String.format("手机号 %s ，在系统中已存在，不允许重复添加", headIn.getString("phone_num_")));
        }

        //新增司机
        ServiceSign svrAppend = FplServices.SvrDriverInfoBase.append.callLocal(handle, headIn);
        // A failed base append is turned into a DataValidateException carrying the service's own
        // message.
        if (svrAppend.isFail()) {
            throw new DataValidateException(svrAppend.message());
        }

        DataSet driverInfo = svrAppend.dataOut();
        // The driver_no_ produced by the base append becomes the obj_code_ for the attachments
        // linked below.
        String driverNo = driverInfo.getString("driver_no_");
        // 更新附件
        if (headIn.hasValue("object_id_0")) {
            // object_id_0 (front of the ID card) may hold several comma-separated ids. For
            // example, "a1,b2" becomes the list [a1, b2], and both ids are linked with ObjType
            // 身份证.
            List<String> objectID4 = Arrays.asList(headIn.getString("object_id_0").split(","));
            EnclsureUtils.batchUpdateFile(handle, PAccessorysEntity.ObjType.身份证, PAccessorysEntity.Type.司机, driverNo, objectID4);
        }
        if (headIn.hasValue("object_id_1")) {
            List<String> objectID4 = Arrays.asList(headIn.getString("object_id_1").split(","));
            EnclsureUtils.batchUpdateFile(handle, PAccessorysEntity.ObjType.身份证反面, PAccessorysEntity.Type.司机, driverNo, objectID4);
        }

        // 非集团子公司才执行插件
        GroupToken groupToken = new GroupToken(handle);
        // Only a single plugin implementation is looked up. When none is registered, this step
        // does nothing.
        if (!groupToken.isChildCorp()) {
            Optional<SvrCorpDriver_Impl> plugin = PluginsFactory.getPluginsOne(this, SvrCorpDriver_Impl.class);
            if (plugin.isPresent()) {
                plugin.get().SvrCorpDriver_append(handle, driverInfo);
            }
        }

        //返回新增司机数据
        dataOut = svrAppend.dataOut();
        return dataOut.setOk();
    }

    /**
     * A plugin contract, called after a successful append with the DataSet returned by the base
     * service.
     */
    public interface SvrCorpDriver_Impl extends PluginsImpl {
        public void SvrCorpDriver_append(IHandle handle, DataSet driverInfo) throws ServiceExecuteException;
    }

    /**
     * Throws if the Mongo document for corp_no_ and objectId is gone, so an expired upload never
     * reaches the attachment table.
     */
    @Description("将指定附件从Mongo中取出存入到附件表中")
    public static void updateFile(IHandle handle, PAccessorysEntity.ObjType objType, PAccessorysEntity.Type type,
            String objCode, String objectId) throws DataValidateException {
        //附件表字段数据
        DataRow fileRow = new DataRow();
        fileRow.setValue("obj_code_", objCode);
        fileRow.setValue("type_", type);

        //构建查询文档的查询条件
        Document doc = null;
        MongoCollection<Document> collection = null;
        DataSet dataIn = new DataSet();
        {
            doc = new Document();
            // The lookup is scoped by both the current corp and the object id, so one corp cannot
            // pick up another corp's upload.
            doc.append("corp_no_", handle.getCorpNo()).append("object_id_", objectId);

            collection =
                    MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure());
            Document find = collection.find(doc).first();
            if (find != null) {
                // Copies obj_code_ and type_ from fileRow into a new record, then adds the file
                // metadata read from the Mongo document.
                dataIn.append().copyRecord(fileRow, new String[]{});
                // The enum ordinal is written under both obj_type_ and objType_. Reordering the
                // ObjType constants would change the stored values.
                dataIn.setValue("obj_type_", objType.ordinal());
                dataIn.setValue("objType_", objType.ordinal());
                dataIn.setValue("file_key_", find.getString("file_stream_"));
                dataIn.setValue("path_", find.getString("path_"));
                dataIn.setValue("name_", find.getString("name_"));
                dataIn.setValue("suffix_", find.getString("suffix_"));
                dataIn.setValue("site_", find.getLong("site_"));
                dataIn.setValue("scan_type_", find.getInteger("scan_type_"));
            } else {
                throw new DataValidateException("扫描的附件已过期，请重新上传之后再保存。");
            }

        }
        // Because a missing document throws above, dataIn always has one record at this point.
        if (!dataIn.eof()) {
            ServiceSign svr3 = FplServices.SvrEnclosureBase.append.callLocal(handle, dataIn);
            if (svr3.isFail()) {
                throw new DataValidateException(svr3.message());
            }
            // final_ is set only after the attachment service succeeds. A failed append leaves the
            // Mongo document unflagged.
            if (collection != null && doc != null) {
                collection.updateOne(doc, Updates.set("final_", true));
            }
        }
    }
}
