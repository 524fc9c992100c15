/*
 * Keeps each driver's type history as periods with a start and an optional end, and serves
 * listing, single lookup and manual edits of those periods. otherOpera is the hook the driver
 * history log calls after a driver write: it compares the written type with the driver's open
 * period and, on a change, ends that period at now and starts a new one. search can limit the list
 * to periods that overlap a given month.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HistoryTypeEnum;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.DriverTypeChangeRecordEntity;
import site.obvoro.npl.log.DriverTypeChangeRecordHistoryLog.DriverTypeChangeRecordHistoryLog_executeImpl;

/**
 * 司机类型变更记录(p_driver_type_change_record)：每条记录是司机保持某一类型的一段时间，结束时间为空表示当前类型。
 * 司机资料写入后(DriverTypeChangeRecordHistoryLog)，类型与当前记录不同时结束当前记录并新增一条。
 */
@Component
@Scope("prototype")
public class SvrDriverTypeChangeRecord implements IService, DriverTypeChangeRecordHistoryLog_executeImpl {

    @Description("查询司机类型变更记录，ym_ 为年月(yyyy-MM)时查询该月内有效的记录")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select r.*, d.name_, d.phone_num_ from %s r", DriverTypeChangeRecordEntity.TABLE);
        // Uses an inner join, so a record whose driver row is missing is left out here, whereas
        // download's left join still returns it with empty name and phone.
        query.add("inner join %s d on d.corp_no_=r.corp_no_ and d.driver_user_code_=r.driver_user_code_", "p_driver_info");
        SqlWhere where = query.addWhere();
        where.eq("r.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("name_")) {
            where.like("d.name_", headIn.getString("name_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("phone_num_")) {
            where.like("d.phone_num_", headIn.getString("phone_num_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("type_")) {
            where.eq("r.type_", headIn.getInt("type_"));
        }
        if (headIn.hasValue("ym_")) {
            // For a month M, a period qualifies when it starts before the first day of the next
            // month and is either still open or ends on or after the first day of M. ym_ must be
            // year-month so that appending -01 forms a date.
            Datetime monthStart = new Datetime(headIn.getString("ym_").trim() + "-01");
            where.lt("r.start_time_", monthStart.inc(Datetime.DateType.Month, 1));
            where.AND().isNull("r.end_time_", true).or().between("r.end_time_", monthStart, "9999-12-31");
        }
        where.build();
        query.add("order by r.start_time_ desc, r.UID_ desc");
        if (headIn.getInt("maxRecord") > 0) {
            query.setMaximum(headIn.getInt("maxRecord"));
        }
        query.openReadonly();
        return query.setOk();
    }

    @Description("查询一条司机类型变更记录")
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select r.*, d.name_, d.phone_num_ from %s r", DriverTypeChangeRecordEntity.TABLE);
        query.add("left join %s d on d.corp_no_=r.corp_no_ and d.driver_user_code_=r.driver_user_code_", "p_driver_info");
        query.addWhere().eq("r.corp_no_", handle.getCorpNo()).eq("r.UID_", headIn.getInt("UID_")).build();
        query.openReadonly();
        return query.setOk();
    }

    @Description("修改司机类型变更记录的起止时间")
    @DataValidates({@DataValidate(value = "UID_", name = "业务主键", message = "%s 不能为空"),
            @DataValidate(value = "start_time_", name = "起始时间", message = "%s 不能为空")})
    public DataSet modify(IHandle handle, DataRow headIn) throws DataQueryException {
        // An absent end_time_ is written as null, which turns the period into an open one: search
        // treats it as still running, and otherOpera may pick it as the current period.
        Datetime endTime = headIn.hasValue("end_time_") ? headIn.getDatetime("end_time_") : null;
        EntityOne.open(handle, DriverTypeChangeRecordEntity.class, where -> where.eq("UID_", headIn.getInt("UID_")))
                .isEmptyThrow(() -> new DataQueryException("数据已不存在或已过期"))
                .update(item -> {
                    item.setStart_time_(headIn.getDatetime("start_time_"));
                    item.setEnd_time_(endTime);
                    item.setUpdate_user_(handle.getUserCode());
                    item.setUpdate_time_(new Datetime());
                });
        return new DataSet().setOk();
    }

    @Override
    public void otherOpera(IHandle handle, DataSet ds, HistoryTypeEnum type) {
        // Deletes, and writes that carry no type_, leave the type history untouched.
        if (type == HistoryTypeEnum.DELETE || !ds.hasValue("type_")) {
            return;
        }
        DriverInfoEntity.Type driverType = ds.getEnum("type_", DriverInfoEntity.Type.class);
        EntityOne<DriverTypeChangeRecordEntity> current = EntityOne.open(handle, DriverTypeChangeRecordEntity.class,
                where -> where.eq("driver_user_code_", ds.getString("driver_user_code_")).isNull("end_time_", true));
        // The same type as the open period means nothing changed. A driver with no open period
        // falls through and gets one.
        if (current.isPresent() && current.get().getType_() == driverType) {
            return;
        }
        Datetime now = new Datetime();
        // 同一秒内再次变更：刚开始的记录直接改为新类型
        if (current.isPresent() && !current.get().getStart_time_().before(now)) {
            // Closing a period that starts at or after now would give it an end no later than its
            // start. The insert below is also opened by the same driver and now values, so it
            // could find this row again.
            current.update(item -> item.setType_(driverType));
            return;
        }
        current.update(item -> item.setEnd_time_(now));
        // The new row is looked up by driver number, user code and now; orElseInsert adds it with
        // version 0 only when no row matches those values.
        EntityOne.open(handle, DriverTypeChangeRecordEntity.class, ds.getString("driver_no_"),
                ds.getString("driver_user_code_"), now.toString()).orElseInsert(item -> {
                    item.setDriver_no_(ds.getString("driver_no_"));
                    item.setDriver_user_code_(ds.getString("driver_user_code_"));
                    item.setType_(driverType);
                    item.setStart_time_(now);
                    item.setVersion_(0);
                });
    }
}
