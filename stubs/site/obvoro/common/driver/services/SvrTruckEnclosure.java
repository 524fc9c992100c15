// Stand-in for the driver platform's SvrTruckEnclosure: copies an object's attachments into the corp the call runs as (p_accessory).
package site.obvoro.common.driver.services;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** status_ of p_accessory: 0 = 未删除, 1 = 删除. */
@Component("SvrTruckEnclosure")
@Scope("prototype")
public class SvrTruckEnclosure implements IService {
    private static final int LIVE = 0;
    private static final int DELETED = 1;

    /**
     * The rows are the live attachments of a source object; the head's obj_code_ names the object
     * here. Attachments are matched on path_: a missing one is added, and a live one the source
     * no longer has is marked deleted.
     */
    @DataValidate(value = "obj_code_", name = "对象编号")
    public DataSet syncData(IHandle handle, DataSet dataIn) {
        String objCode = dataIn.head().getString("obj_code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from p_accessory");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("obj_code_", objCode).eq("status_", LIVE).build();
        query.open();
        Set<String> paths = new HashSet<>();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow source : dataIn.records()) {
                String path = source.getString("path_");
                paths.add(path);
                if (query.locate("path_", path))
                    continue;
                query.append();
                query.current().copyValues(source);
                query.setValue("UID_", null);
                query.setValue("corp_no_", handle.getCorpNo());
                query.setValue("obj_code_", objCode);
                query.setValue("status_", LIVE);
                query.setValue("create_user_", handle.getUserCode());
                query.setValue("create_time_", new Datetime());
                query.setValue("update_user_", handle.getUserCode());
                query.setValue("update_time_", new Datetime());
                query.setValue("version_", 1);
                query.post();
            }
            query.first();
            while (query.fetch()) {
                if (paths.contains(query.getString("path_")) || query.getInt("status_") != LIVE)
                    continue;
                query.edit();
                query.setValue("status_", DELETED);
                query.setValue("update_user_", handle.getUserCode());
                query.setValue("update_time_", new Datetime());
                query.setValue("version_", query.getInt("version_") + 1);
                query.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
