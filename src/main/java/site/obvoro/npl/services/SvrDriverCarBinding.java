/*
 * Moves a driver and the linked staff record into the fleet that currently owns a given car. The
 * car is found by plate number and the driver by user code before the transaction opens, so a
 * failed lookup throws DataValidateException without writing anything.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;

/**
 * 司机车辆绑定的关联资料
 */
@Component
@Scope("prototype")
public class SvrDriverCarBinding implements IService {

    @Description("车辆车队变更后，绑定司机及其员工资料随车辆转到新车队")
    @DataValidates({ @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
            @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空") })
    public DataSet updateStaffBind(IHandle handle, DataRow headIn) throws DataValidateException {
        String carNum = headIn.getString("car_num_");
        // The plate must match a registration through the car-number index; that car's fleet
        // number becomes the new department code.
        String fleetNum = EntityOne.open(handle, PCarRegistrationEntity.Ix_CarNum.class, carNum)
                .getElseThrow(() -> new DataValidateException(String.format("未查询到车辆 %s 的信息", carNum))).getFleetNum_();
        EntityOne<DriverInfoEntity.Ix_DriverUserCode> driver = EntityOne.open(handle, DriverInfoEntity.Ix_DriverUserCode.class,
                headIn.getString("driver_user_code_")).isEmptyThrow(() -> new DataValidateException("未查询到司机信息"));
        try (Transaction tx = new Transaction(handle)) {
            driver.update(item -> item.setDept_code_(fleetNum));
            // The staff record is updated only when the driver has an hr code. Both updates commit
            // together, so the driver's department and the staff record's department end up as the
            // same fleet.
            driver.get().getHr_code_().ifPresent(hrCode -> EntityOne.open(handle, PhrEntity.class, hrCode)
                    .update(item -> item.setDeptCode_(fleetNum)));
            tx.commit();
        }
        return driver.dataSet().setOk();
    }
}
