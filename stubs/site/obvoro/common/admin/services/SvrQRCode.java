// Stand-in for the admin centre's SvrQRCode: QR code records (table s_qrcode).
package site.obvoro.common.admin.services;

import java.util.UUID;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SvrQRCode")
@Scope("prototype")
public class SvrQRCode implements IService {

    /**
     * Stores the code of the head (a QRCodeEntity row): under code_ when given (a record of that
     * code is replaced), else under a new code of 20 characters (callers keep it in 30-character columns). Answers the stored row.
     */
    public DataSet create(IHandle handle, DataRow headIn) {
        String code = headIn.hasValue("code_") ? headIn.getString("code_")
                : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_qrcode");
        query.addWhere().eq("code_", code).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("code_", code);
        } else {
            query.edit();
        }
        query.setValue("corp_no_", headIn.hasValue("corp_no_") ? headIn.getString("corp_no_") : handle.getCorpNo());
        query.setValue("name_", headIn.getString("name_"));
        query.setValue("data_", headIn.getString("data_"));
        query.setValue("class_", headIn.getString("class_"));
        query.setValue("expiration_time_", headIn.hasValue("expiration_time_") ? headIn.getDatetime("expiration_time_") : null);
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current());
        return dataOut.setOk();
    }

    /** The record of code code_; no row when there is none. */
    @DataValidate(value = "code_", name = "二维码")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_qrcode");
        query.addWhere().eq("code_", headIn.getString("code_")).build();
        query.openReadonly();
        return query.setOk();
    }
}
