/*
 * Builds a dated activity list for one vehicle from repair settlements, newest first.
 * searchCarActions first gathers the corps to search, then queries the non-void settlements for
 * the plate. It turns each row into a display record with a running number, the corp's short name
 * and a summary sentence.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.npl.entity.RepairSettleEntity;

/**
 * 车辆营运记录：本应用只有维修结算单（p_repair_settle）一类，业务中心同时列出子公司的记录
 */
@Component
@Scope("prototype")
public class SvrCarBusiness implements IService {

    @Description("查询车辆营运记录")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet searchCarActions(IHandle handle, DataRow headIn) {
        // LinkedHashSet keeps the caller's corp first and drops any sub-corp code that repeats it.
        Set<String> corps = new LinkedHashSet<>();
        corps.add(handle.getCorpNo());
        if (ObvoroCommon.isServiceCenter(handle)) {
            corps.addAll(ObvoroCommon.getSubCorpMap(handle).keySet());
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select corp_no_,tb_no_,tb_type_,send_repair_time_,amount_ from %s", RepairSettleEntity.TABLE);
        // The in filter covers every gathered corp, and settlements whose status_ equals the 作废
        // ordinal are left out.
        query.addWhere()
                .in("corp_no_", corps)
                .eq("car_num_", headIn.getString("car_num_"))
                .neq("status_", RepairSettleEntity.Status.作废.ordinal())
                .build();
        query.add("order by send_repair_time_ desc");
        query.openReadonly();

        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            dataOut.append();
            // it_ takes the current record number right after append, numbering rows in the
            // query's date order.
            dataOut.setValue("it_", dataOut.recNo());
            dataOut.setValue("date_", query.getDatetime("send_repair_time_"));
            dataOut.setValue("operate_corp_", query.getString("corp_no_"));
            dataOut.setValue("corp_name_", OurInfoList.getShortName(query.getString("corp_no_")));
            dataOut.setValue("type_", "维保");
            dataOut.setValue("tb_no_", query.getString("tb_no_"));
            // Example: tb_no_ RS01, tb_type_ X and amount_ 150 give "维修结算单 RS01，X，金额 150.0 元",
            // because a double formatted with %s prints its decimal part.
            dataOut.setValue("action_", String.format("维修结算单 %s，%s，金额 %s 元", query.getString("tb_no_"),
                    query.getString("tb_type_"), query.getDouble("amount_")));
        }
        return dataOut.setOk();
    }
}
