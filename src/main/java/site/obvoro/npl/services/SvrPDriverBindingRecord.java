/*
 * Reads and edits a vehicle's history of driver bindings. history joins each binding record to the
 * vehicle's plate and the driver's name and phone, newest binding first, and serves both the full
 * list and a single-record lookup. modifyGroupHistory changes one record's binding and unbinding
 * times and, when asked, moves the adjacent records' boundary times with it so consecutive records
 * share their boundary time. Neighbours are found by sorting the vehicle's records by binding
 * time, then UID.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.PDriverBindingRecordEntity;

/**
 * 车辆的司机绑定历史(p_driver_binding_record)：绑定日期与解绑日期
 */
@Component
@Scope("prototype")
public class SvrPDriverBindingRecord implements IService {

    @Description("查询车辆的司机绑定历史")
    @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空")
    public DataSet historySearch(IHandle handle, DataRow headIn) {
        // A null uid skips the driver and UID filters, so every record of the car is returned.
        return history(handle, headIn.getString("car_no_"), null, null);
    }

    @Description("查询一条司机绑定历史")
    @DataValidates({ @DataValidate(value = "car_no_", name = "车辆编号", message = "%s 不能为空"),
            @DataValidate(value = "driver_no_", name = "司机编号", message = "%s 不能为空"),
            @DataValidate(value = "UID_", name = "唯一主键", message = "%s 不能为空") })
    public DataSet historyDownload(IHandle handle, DataRow headIn) throws DataValidateException {
        DataSet dataOut = history(handle, headIn.getString("car_no_"), headIn.getString("driver_no_"),
                headIn.getInt("UID_"));
        // An empty result becomes a validation error rather than an empty data set.
        DataValidateException.stopRun("未查询到司机绑定记录", dataOut.eof());
        return dataOut;
    }

    private DataSet history(IHandle handle, String carNo, String driverNo, Integer uid) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select r.UID_,r.car_no_,c.car_num_,r.driver_no_,d.name_,d.phone_num_,r.binding_date_,"
                + "r.unbinding_date_,r.binding_status_,r.current_binding_ from %s r", PDriverBindingRecordEntity.Table);
        // Joins match on the same corp; a record whose car or driver row is missing still appears,
        // with null plate, name or phone.
        query.add("left join %s c on c.corp_no_=r.corp_no_ and c.car_no_=r.car_no_", "p_car_registration");
        query.add("left join %s d on d.corp_no_=r.corp_no_ and d.driver_no_=r.driver_no_", "p_driver_info");
        SqlWhere where = query.addWhere().eq("r.corp_no_", handle.getCorpNo()).eq("r.car_no_", carNo);
        // driverNo is applied only together with uid; a driverNo with a null uid is ignored.
        if (uid != null) {
            where.eq("r.driver_no_", driverNo).eq("r.UID_", uid);
        }
        where.build();
        // UID_ desc breaks ties between records bound at the same time.
        query.add("order by r.binding_date_ desc, r.UID_ desc");
        query.openReadonly();
        return query.setOk();
    }

    @Description("修改司机绑定历史的绑定/解绑时间；级联(changeBeforeAndAfterOne)时，改绑定时间同步上一条记录的解绑时间，改解绑时间同步下一条记录的绑定时间")
    @DataValidates({ @DataValidate(value = "UID_", name = "唯一主键", message = "%s 不能为空"),
            @DataValidate(value = "binding_date_", name = "绑定时间", message = "%s 不能为空") })
    public DataSet modifyGroupHistory(IHandle handle, DataRow headIn) throws DataValidateException {
        // The record is found by UID_ alone; its car number then scopes the list of neighbours.
        PDriverBindingRecordEntity record = EntityOne.open(handle, PDriverBindingRecordEntity.class,
                        where -> where.eq("UID_", headIn.getInt("UID_")))
                .getElseThrow(() -> new DataValidateException("未查询到司机绑定记录"));
        Datetime bindingDate = headIn.getDatetime("binding_date_");
        // An absent unbinding_date_ becomes null, which skips the order check below and the
        // forward cascade.
        Datetime unbindingDate = headIn.hasValue("unbinding_date_") ? headIn.getDatetime("unbinding_date_") : null;
        // Equal times pass; only an unbinding strictly before the binding is rejected.
        DataValidateException.stopRun("解绑时间不能早于绑定时间", unbindingDate != null && unbindingDate.before(bindingDate));

        // 同一车辆的记录按绑定时间排列，相邻记录即上一条与下一条
        EntityMany<PDriverBindingRecordEntity> many = EntityMany.open(handle, PDriverBindingRecordEntity.class,
                record.getCarNo_());
        // Records with no binding time sort first and ties go by UID, so the order is the same on
        // every call; e.g. UIDs 5, 6, 7 with binding times t2, none, t1 (t1 before t2) sort as 6,
        // 7, 5.
        List<PDriverBindingRecordEntity> list = many.stream()
                .sorted(Comparator.comparing(PDriverBindingRecordEntity::getBindingDate_,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparing(PDriverBindingRecordEntity::getUid_))
                .toList();
        // self comes from many's list rather than the record loaded above, so the changes are
        // posted through many.
        PDriverBindingRecordEntity self = list.stream().filter(item -> item.getUid_().equals(record.getUid_()))
                .findFirst().orElseThrow();
        int index = list.indexOf(self);
        boolean cascade = headIn.getBoolean("changeBeforeAndAfterOne");
        try (Transaction tx = new Transaction(handle)) {
            // A changed binding time becomes the previous record's unbinding time, but not if it
            // would fall before that record's own binding time; e.g. previous bound at t1 and self
            // moved to t0 before t1 is rejected.
            if (cascade && index > 0 && !bindingDate.equals(self.getBindingDate_())) {
                PDriverBindingRecordEntity before = list.get(index - 1);
                DataValidateException.stopRun("绑定时间不能早于上一条记录的绑定时间",
                        before.getBindingDate_() != null && bindingDate.before(before.getBindingDate_()));
                before.setUnbindingDate_(bindingDate);
                many.post(before);
            }
            // A changed unbinding time becomes the next record's binding time; it must not fall
            // after that record's unbinding time, and a null unbinding time never cascades.
            if (cascade && index + 1 < list.size() && unbindingDate != null
                    && !Objects.equals(unbindingDate, self.getUnbindingDate_())) {
                PDriverBindingRecordEntity after = list.get(index + 1);
                DataValidateException.stopRun("解绑时间不能晚于下一条记录的解绑时间",
                        after.getUnbindingDate_() != null && after.getUnbindingDate_().before(unbindingDate));
                after.setBindingDate_(unbindingDate);
                many.post(after);
            }
            // self is posted after both neighbours in the same transaction; a stopRun in either
            // branch throws before commit.
            self.setBindingDate_(bindingDate);
            self.setUnbindingDate_(unbindingDate);
            many.post(self);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // The output is built from self after the posts, so it carries the new times.
        dataOut.append().current().copyValues(new DataRow().loadFromEntity(self));
        return dataOut.setOk();
    }
}
