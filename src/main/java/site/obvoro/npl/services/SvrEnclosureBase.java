/*
 * Plain insert and search over the attachment table, with no main or replacement handling. append
 * stores each input row as sent, filling defaults for status, site and scan type, and search
 * filters on whichever of obj_code_, type_, obj_type_ and status_ the caller supplies. Unlike
 * SvrEnclosure.appendAccessorysAndReplacement, append does not demote an existing main image, so
 * one object type can end up with several 未删除 rows.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.PAccessorysEntity;

@Component
@Scope("prototype")
public class SvrEnclosureBase implements IService {

    @Description("新增附件")
    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records()) {
                String objCode = row.getString("obj_code_");
                // A row without obj_code_ stops the loop before commit, so rows already inserted
                // in this call are not committed.
                DataValidateException.stopRun("附件对象代码不允许为空", Utils.isEmpty(objCode));
                PAccessorysEntity item = row.asEntity(PAccessorysEntity.class);
                // Any UID_ in the input is discarded so the row is always inserted as new.
                item.setUID_(null);
                // Only null fields get defaults; a status, site or scan type sent by the caller is
                // kept.
                if (item.getStatus_() == null) {
                    item.setStatus_(PAccessorysEntity.Status.未删除);
                }
                if (item.getSite_() == null) {
                    item.setSite_(0L);
                }
                if (item.getScan_type_() == null) {
                    item.setScan_type_(PAccessorysEntity.ScanType.未识别.ordinal());
                }
                EntityMany.open(handle, PAccessorysEntity.class, objCode).insert(List.of(item));
                // The output row is loaded from the entity after the insert, so it includes the
                // defaults filled above.
                dataOut.append().current().loadFromEntity(item);
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    @Description("查询附件")
    @DataValidate(value = "obj_code_", name = "附件对象代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Filters are added only for keys that have a value; status_ is compared as an integer,
        // the stored ordinal. With only obj_code_ every status, deleted included, is returned.
        return EntityMany.open(handle, PAccessorysEntity.class, where -> {
            where.eq("obj_code_", headIn.getString("obj_code_"));
            if (headIn.hasValue("type_")) {
                where.eq("type_", headIn.getString("type_"));
            }
            if (headIn.hasValue("obj_type_")) {
                where.eq("obj_type_", headIn.getString("obj_type_"));
            }
            if (headIn.hasValue("status_")) {
                where.eq("status_", headIn.getInt("status_"));
            }
        }).dataSet().setOk();
    }
}
