/*
 * Copies a vehicle record from an upstream account (old_corp_no_) into the current account. Car
 * type and fleet codes are first translated to the target account's equivalents through SyncUtils.
 * The translated values and a false sync flag are written back into the input. That input then
 * goes either to a remote driver append, for one fixed account number, or to a local
 * SvrPCarRegistrationBaseAppend run. Failures inside the copy are logged rather than thrown, so
 * callers always get an empty OK data set from this block.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.DriverServices;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;
import site.obvoro.npl.utils.SyncUtils;

@Component
@Description("将车辆信息同步插入其他账套内")
public class SvrPCarRegistrationSyncAppendVehicle extends CustomEntityService<SvrPCarRegistrationSyncAppendVehicle.SubHeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Same input as the base append service, plus the account the record is copied from.
     */
    @Strict(false)
    public static class SubHeadInEntity extends SvrPCarRegistrationBaseAppend.HeadInEntity {
        @Column(name = "上游账套", length = 20)
        public String old_corp_no_;
    }


    @Override
    protected DataSet process(IHandle handle, SvrPCarRegistrationSyncAppendVehicle.SubHeadInEntity headIn, List<EmptyEntity> bodyIns) throws ServiceException, DataException {
        String oldCorpNo = headIn.old_corp_no_;
        SvrPCarRegistrationBaseAppend append = new SvrPCarRegistrationBaseAppend();
        // The append service is run with an empty body list; only the head fields are used.
        List<EmptyEntity> appnedBodyIn = new ArrayList<>();

        try {
            String carNum = headIn.getCar_num_();
            String carTypeCode = headIn.getCar_type_();
            String fleetNum = headIn.getFleet_num_();

            // A car type code with no match in the target account cancels the whole copy: the
            // failure is logged and an empty result returned, so nothing is appended.
            if (!Utils.isEmpty(carTypeCode)) {
                try {
                    carTypeCode = SyncUtils.getCategoryCode(handle, carTypeCode, CategoryEntity.CategoryType.车辆类型, oldCorpNo, handle.getCorpNo(), carNum);
                } catch (ServiceExecuteException | WorkingException e) {
                    log.error("同步车辆 {} {} ==> {}, 目标帐套未找到对应车辆类型 {} ", carNum, oldCorpNo, handle.getCorpNo(), carTypeCode);
                    return new DataSet().setOk();
                }
            }

            // Only ServiceExecuteException is handled here; any other error from the fleet lookup
            // reaches the outer catch and is logged there.
            if (!Utils.isEmpty(fleetNum)) {
                try {
                    fleetNum = SyncUtils.getFleetCode(handle, fleetNum, oldCorpNo);
                } catch (ServiceExecuteException e) {
                    log.error("同步车辆 {} {} ==> {}, 目标帐套未找到对应车队 {} ", carNum, oldCorpNo, handle.getCorpNo(), fleetNum);
                    return new DataSet().setOk();
                }
            }

            // Translated codes must be written back before the append, because both branches build
            // their data from headIn.
            headIn.setCar_type_(carTypeCode);
            headIn.setFleet_num_(fleetNum);
            headIn.setEnableSync(false);

            // For this one account number, the record is sent to the remote driver service with
            // corp_no_ set to the upstream account; a remote failure is only logged.
            if("220701".equals(handle.getCorpNo())){
                DataRow row = new DataRow().loadFromEntity(headIn);
                row.setValue("corp_no_",oldCorpNo);
                ChainsLauncherSign svr = DriverServices.SvrTruckPCarRegistration.append.callRemote(new DriverToken(handle),row);
                if (svr.isFail()){
                    log.error("星河运输同步新增车辆失败：{}", svr.message());
                }
            }else {
                append.runProcess(handle, headIn, appnedBodyIn);
            }
        } catch (Exception e) {
            // Validation failures end silently, while any other exception is logged together with
            // the input as JSON.
            if (!(e instanceof DataValidateException)) {
                log.error("{} 同步新增车辆失败，参数 {} {}", handle.getCorpNo(), new Gson().toJson(headIn), e.getMessage(), e);
            }
            return new DataSet().setOk();
        }
        return new DataSet().setOk();
    }
}
