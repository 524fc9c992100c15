// Stand-in for the driver platform's SvrTruckCarType: the car types of the corp the call runs as (table p_car_type).
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.services.NextCode;
import site.obvoro.common.core.WorkingException;

/** New car types are numbered with 4 digits within the corp. */
@Component("SvrTruckCarType")
@Scope("prototype")
public class SvrTruckCarType implements IService {

    /** The car type code_ of this corp. */
    @DataValidate(value = "code_", name = "车辆类型编号")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from p_car_type");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", headIn.getString("code_")).build();
        query.openReadonly();
        return query.setOk();
    }

    /** The car types of this corp named name_. */
    @DataValidate(value = "name_", name = "车辆类型名称")
    public DataSet downloadByName(IHandle handle, DataRow headIn) {
        return search(handle, headIn);
    }

    /** The car types of this corp, named name_ when given. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from p_car_type");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("name_"))
            where.eq("name_", headIn.getString("name_"));
        where.build();
        query.add("order by code_");
        query.openReadonly();
        return query.setOk();
    }

    /** Adds car type name_ (an existing one of that name is answered instead): row code_. */
    @DataValidate(value = "name_", name = "车辆类型名称")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        return append(handle, headIn.getString("name_"), !headIn.exists("enable_") || headIn.getBoolean("enable_"));
    }

    static DataSet append(IHandle handle, String name, boolean enable) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from p_car_type");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("name_", name).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("code_", NextCode.next(handle, "p_car_type", "corp_no_", handle.getCorpNo(), "code_", "", 4));
            query.setValue("name_", name);
            query.setValue("stevedoring_fee_", 0.0);
            query.setValue("standard_ton_", 0.0);
            query.setValue("enable_", enable);
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_time_", new Datetime());
            query.setValue("update_user_", handle.getUserCode());
            query.setValue("update_time_", new Datetime());
            query.setValue("version_", 1);
            query.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(query.current());
        return dataOut.setOk();
    }
}
