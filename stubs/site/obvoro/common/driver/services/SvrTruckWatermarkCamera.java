// Stand-in for the driver platform's SvrTruckWatermarkCamera: the watermark photos drivers uploaded (t_watermark_camera).
package site.obvoro.common.driver.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** category_: 0 未分类, 1 装货磅单, 2 卸货磅单; info_ is a JSON object carrying address_. */
@Component("SvrTruckWatermarkCamera")
@Scope("prototype")
public class SvrTruckWatermarkCamera implements IService {

    /**
     * The photos of driver driver_user_code_ in this corp, newest first, taken from the day
     * start_time_ to the day end_time_ and of category category_ when those are given.
     */
    @DataValidate(value = "driver_user_code_", name = "司机用户代码")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from t_watermark_camera");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", headIn.getString("driver_user_code_"));
        if (headIn.hasValue("category_"))
            where.eq("category_", headIn.getInt("category_"));
        where.build();
        if (headIn.hasValue("start_time_"))
            query.add("and create_time_>=%s", SqlWhere.literal(headIn.getDatetime("start_time_").toDayStart()));
        if (headIn.hasValue("end_time_"))
            query.add("and create_time_<=%s", SqlWhere.literal(headIn.getDatetime("end_time_").toDayEnd()));
        query.add("order by create_time_ desc");
        query.openReadonly();
        return query.setOk();
    }
}
