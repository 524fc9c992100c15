// Stand-in for the driver platform's SvrTruckDriverRelatedBase: which corps a platform driver is related to (t_driver_related).
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrTruckDriverRelatedBase")
@Scope("prototype")
public class SvrTruckDriverRelatedBase implements IService {

    /**
     * Relates driver driver_user_code_ to corp related_corporation_ with the given status and
     * switches; an existing relation of the two is updated. Answers the stored row.
     */
    @DataValidates({ @DataValidate(value = "driver_user_code_", name = "司机用户代码"),
            @DataValidate(value = "related_corporation_", name = "关联企业") })
    public DataSet append(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from t_driver_related");
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("driver_user_code_", headIn.getString("driver_user_code_"))
                .eq("related_corporation_", headIn.getString("related_corporation_"))
                .build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("driver_user_code_", headIn.getString("driver_user_code_"));
            query.setValue("related_corporation_", headIn.getString("related_corporation_"));
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_time_", new Datetime());
        } else {
            query.edit();
        }
        query.setValue("related_corporation_status_", headIn.getInt("related_corporation_status_"));
        query.setValue("driver_information_", headIn.getBoolean("driver_information_"));
        query.setValue("disable_", headIn.getBoolean("disable_"));
        query.setValue("sync_driver_data_", headIn.getBoolean("sync_driver_data_"));
        query.setValue("update_user_", handle.getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current());
        return dataOut.setOk();
    }
}
