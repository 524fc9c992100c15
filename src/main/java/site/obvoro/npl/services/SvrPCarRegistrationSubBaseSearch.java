/*
 * Returns a driver's vehicle sub-table rows for one plate number, keeping only cars the driver is
 * bound to right now. The rows come from a remote driver service. A local query loads the driver's
 * current bindings once. A single loop then drops two kinds of row: those whose account's group
 * has business-center mode switched on, and those with no matching binding.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.DriverServices;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;

@Description("车辆子表查询")
@Component
public class SvrPCarRegistrationSubBaseSearch extends CustomEntityService<SvrPCarRegistrationSubBaseSearch.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    /**
     * Both fields are declared non-null; car_num_ drives the remote search and driver_user_code_
     * the binding query.
     */
    public static class HeadInEntity extends CustomEntity {//自定义服务入参
        @Column(name = "车牌号", length = 20, nullable = false)
        String car_num_;
        @Column(name = "用户代码", length = 20, nullable = false)
        String driver_user_code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        ChainsLauncherSign svr = DriverServices.SvrTruckPCarRegistrationSubBase.search.callRemote(new DriverToken(handle),
                DataRow.of("car_num_", headIn.car_num_));
        // A failed remote call raises an exception carrying its message instead of returning
        // partial data.
        if (svr.isFail()) {
            throw new DataQueryException("查询车辆信息失败：%s", svr.message());
        }

        DataSet dataOut = svr.dataOut();
        // With no remote rows, the binding query is skipped altogether.
        if (dataOut.eof()) {
            return dataOut.setOk();
        }

        MysqlQuery query = new MysqlQuery(handle);
        // Bindings are loaded once as (corp_no_, car_no_) pairs for the per-row locate below.
        query.add("select corp_no_,car_no_ from %s", "p_driver_binding_record");
        query.addWhere().eq("driver_user_code_", headIn.driver_user_code_)
                .eq("current_binding_", true)
                .build();
        query.openReadonly();

        MyGroupCorpNo bean = Application.getBean(MyGroupCorpNo.class);
        EnableBusiCenterMode enableBean = Application.getBean(EnableBusiCenterMode.class);
        // 所属集团启用业务中心模式的帐套，或司机当前未绑定的车辆，均从结果中删除
        dataOut.first();
        while (dataOut.fetch()) {
            String corpNo = dataOut.getString("corp_no_");
            // An empty group account means the mode check is skipped and only the binding test
            // decides.
            String groupCorpNo = bean.getOtherValue(handle, corpNo);
            if (!Utils.isEmpty(groupCorpNo)
                    && "on".equals(enableBean.getOtherValue(handle, groupCorpNo))) {
                dataOut.delete();
                // Skips the binding test, since the row is already removed.
                continue;
            }

            // Rows survive only on an exact pair match: a row with account A and car 7 stays only
            // if a current binding holds A and 7.
            if (!query.locate("corp_no_;car_no_", corpNo, dataOut.getString("car_no_"))) {
                dataOut.delete();
            }
        }
        return dataOut.setOk();
    }
}
