/*
 * Keeps driver-to-car binding records, where a record flagged current_binding_ is the live
 * binding. search joins the car registration to show plate numbers and filter by them. append and
 * modify both call endCurrent before writing a current record, so earlier current bindings of that
 * car or driver are marked unbound, with an unbinding time, in the same transaction. append
 * accepts either a car number or a plate, and looks up the driver user code from the driver record
 * when it is omitted.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.entity.PDriverBindingRecordEntity;
import site.obvoro.npl.enums.BindingStatus;

/**
 * 司机车辆绑定记录(p_driver_binding_record)，一辆车、一个司机同时只有一条当前绑定
 */
@Component
@Scope("prototype")
public class SvrDriverCarBindingBase implements IService {

    @Description("查询司机车辆绑定记录(含车牌号 car_num_)，条件均可选")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select r.*, c.car_num_ from %s r", "p_driver_binding_record");
        query.add("left join %s c on c.corp_no_=r.corp_no_ and c.car_no_=r.car_no_", "p_car_registration");
        SqlWhere where = query.addWhere().eq("r.corp_no_", handle.getCorpNo());
        // Each of these four fields filters the record table only when supplied. car_num_ below
        // filters the joined registration instead, so once car_num_ is given, records with no
        // matching registration drop out of the left join.
        for (String field : new String[]{"driver_user_code_", "driver_no_", "car_no_", "binding_status_"}) {
            if (headIn.hasValue(field)) {
                where.eq("r." + field, headIn.getString(field));
            }
        }
        if (headIn.hasValue("car_num_")) {
            where.eq("c.car_num_", headIn.getString("car_num_"));
        }
        if (headIn.hasValue("current_binding_")) {
            where.eq("r.current_binding_", headIn.getBoolean("current_binding_"));
        }
        where.build();
        // Shows the newest binding first; UID_ orders records that share a binding date.
        query.add("order by r.binding_date_ desc, r.UID_ desc");
        query.openReadonly();
        return query.setOk();
    }

    @Description("新增司机车辆绑定(车辆可只给车牌号 car_num_)，当前绑定会结束该车辆与该司机原有的当前绑定")
    @DataValidate(value = "driver_no_", name = "司机", message = "%s 不能为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        String carNo = headIn.getString("car_no_");
        // car_no_ takes precedence over car_num_. Only when it is empty is the plate resolved
        // through the car-number index, and the call fails if no car has that plate.
        if (Utils.isEmpty(carNo)) {
            carNo = EntityOne.open(handle, PCarRegistrationEntity.Ix_CarNum.class, headIn.getString("car_num_"))
                    .getElseThrow(() -> new DataValidateException("未查询到车辆信息")).getCarNo_();
        }
        String driverNo = headIn.getString("driver_no_");
        String driverUserCode = headIn.getString("driver_user_code_");
        if (Utils.isEmpty(driverUserCode)) {
            driverUserCode = EntityOne.open(handle, DriverInfoEntity.class, driverNo)
                    .getElseThrow(() -> new DataValidateException("未查询到司机信息")).getDriver_user_code_();
        }
        boolean current = headIn.getBoolean("current_binding_");
        // Status defaults to 已绑定 when binding_status_ is not supplied.
        BindingStatus status = headIn.hasValue("binding_status_")
                ? headIn.getEnum("binding_status_", BindingStatus.class) : BindingStatus.已绑定;
        // carNo and driverUserCode are reassigned above, so the insert lambda captures these
        // effectively final copies instead.
        String car = carNo;
        String userCode = driverUserCode;
        EntityMany<PDriverBindingRecordEntity> many = EntityMany.open(handle, PDriverBindingRecordEntity.class, carNo, driverNo);
        try (Transaction tx = new Transaction(handle)) {
            if (current) {
                // Passes 0 as the excluded UID because the new record is not inserted yet, so the
                // earlier current bindings are closed before the insert below.
                endCurrent(handle, carNo, driverNo, 0);
            }
            many.insert(item -> {
                item.setCarNo_(car);
                item.setDriverNo_(driverNo);
                item.setDriverUserCode_(userCode);
                item.setBindingStatus_(status);
                item.setCurrent_binding_(current);
                item.setRemark_(headIn.getString("remark_"));
            });
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // A fresh one-row DataSet carries the inserted record, whatever other rows the EntityMany
        // opened by car and driver holds.
        dataOut.append().current().copyValues(many.dataSet().current());
        return dataOut.setOk();
    }

    @Description("修改司机车辆绑定(UID_)：绑定状态、当前绑定、备注")
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        EntityOne<PDriverBindingRecordEntity> one = EntityOne.open(handle, PDriverBindingRecordEntity.class,
                where -> where.eq("UID_", headIn.getInt("UID_")));
        PDriverBindingRecordEntity record = one.getElseThrow(() -> new DataValidateException("未查询到司机绑定记录"));
        // exists lets an explicit false clear the flag, while an absent field keeps the stored
        // flag, with a null stored value read as false.
        boolean current = headIn.exists("current_binding_") ? headIn.getBoolean("current_binding_")
                : Boolean.TRUE.equals(record.getCurrent_binding_());
        BindingStatus status = headIn.hasValue("binding_status_")
                ? headIn.getEnum("binding_status_", BindingStatus.class) : record.getBindingStatus_();
        try (Transaction tx = new Transaction(handle)) {
            // Other bindings are ended only when this record turns from non-current to current,
            // and its own UID is excluded so it is not ended itself. Re-marking an already current
            // record changes no other rows.
            if (current && !Boolean.TRUE.equals(record.getCurrent_binding_())) {
                endCurrent(handle, record.getCarNo_(), record.getDriverNo_(), record.getUid_());
            }
            one.update(item -> {
                // 解绑时记下解绑日期，重新绑定时清除
                if (status != item.getBindingStatus_()) {
                    item.setUnbindingDate_(status == BindingStatus.未绑定 ? new Datetime() : null);
                }
                item.setBindingStatus_(status);
                item.setCurrent_binding_(current);
                if (headIn.exists("remark_")) {
                    item.setRemark_(headIn.getString("remark_"));
                }
            });
            tx.commit();
        }
        return one.dataSet().setOk();
    }

    // 结束该车辆或该司机其它的当前绑定
    private void endCurrent(IHandle handle, String carNo, String driverNo, int exceptUid) {
        EntityMany.open(handle, PDriverBindingRecordEntity.class, where -> where.eq("current_binding_", true)
                .neq("UID_", exceptUid).AND().eq("car_no_", carNo).or().eq("driver_no_", driverNo)).updateAll(item -> {
                    item.setCurrent_binding_(false);
                    item.setBindingStatus_(BindingStatus.未绑定);
                    item.setUnbindingDate_(new Datetime());
                });
    }
}
