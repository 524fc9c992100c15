/*
 * Manages head-to-trailer pairings for vehicles in the caller's corp and logs bind and unbind
 * events. search and searchRecord read the binding table and the record table. download, append
 * and modify locate a pairing through findBinding, which tries both plate orders. append and
 * modify work inside a transaction: endCurrent clears a head's other current pairings, and record
 * appends history. Records are written only for changes that involve the current flag or move a
 * current pairing.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity.VehicleFabric;
import site.obvoro.npl.entity.CarBindingEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.entity.TrailerBindingRecordEntity;
import site.obvoro.npl.entity.TrailerBindingRecordEntity.TrailerAction;
import site.obvoro.npl.entity.TrailerBindingRecordEntity.TrailerSource;

/**
 * 车头挂车绑定(p_car_binding：car_num_ 为车头，binding_num_ 为挂车)，一个车头同时只有一条当前绑定；
 * 每次绑定或解绑记入 p_trailer_binding_record
 */
@Component
@Scope("prototype")
public class SvrCarHeadBodyBinding implements IService {

    @Description("查询车辆的车头挂车绑定(挂车厢查询绑定它的车头)")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        // Only 挂车厢 switches the filter to binding_num_; any other or missing vehicle_fabric_
        // searches car_num_ as a head.
        boolean body = headIn.getEnum("vehicle_fabric_", VehicleFabric.class) == VehicleFabric.挂车厢;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", CarBindingEntity.TABLE);
        query.addWhere().eq("corp_no_", handle.getCorpNo())
                .eq(body ? "binding_num_" : "car_num_", headIn.getString("car_num_")).build();
        // Sorting current_binding_ descending puts current pairings ahead; within each group, the
        // newest binding date comes first.
        query.add("order by current_binding_ desc, binding_date_ desc");
        query.openReadonly();
        return query.setOk();
    }

    @Description("查询车头挂车绑定历史")
    @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空")
    public DataSet searchRecord(IHandle handle, DataRow headIn) {
        String carNum = headIn.getString("car_num_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", TrailerBindingRecordEntity.TABLE);
        // Matches the plate on either the head side or the trailer side of a record.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).AND().eq("car_num_", carNum).or().eq("trailer_num_", carNum)
                .build();
        query.add("order by create_time_ desc, UID_ desc");
        query.openReadonly();
        return query.setOk();
    }

    @Description("查询一条车头挂车绑定，以 car_num_ 一方的角度返回")
    @DataValidates({ @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
            @DataValidate(value = "binding_num_", name = "绑定车牌号", message = "%s 不能为空") })
    public DataSet download(IHandle handle, DataRow headIn) {
        String carNum = headIn.getString("car_num_");
        String bindingNum = headIn.getString("binding_num_");
        DataSet dataOut = new DataSet();
        // car_num_ is set on the head even when no pairing exists, so an empty result still names
        // the plate that was asked for.
        dataOut.head().setValue("car_num_", carNum);
        EntityOne<CarBindingEntity> binding = findBinding(handle, carNum, bindingNum);
        if (binding.isPresent()) {
            CarBindingEntity item = binding.get();
            // headSide says whether the requested car_num_ is the stored head. Example: asking for
            // trailer T paired with head H gives headSide false, so binding_no_ is H's car_no_.
            boolean headSide = carNum.equals(item.getCarNum_());
            EntityOne<PCarRegistrationEntity.Ix_CarNum> car = EntityOne.open(handle, PCarRegistrationEntity.Ix_CarNum.class, carNum);
            dataOut.head().setValue("binding_num_", bindingNum)
                    .setValue("binding_no_", headSide ? item.getBindingNo_() : item.getCarNo_())
                    .setValue("remark_", item.getRemark_())
                    .setValue("current_binding_", item.getCurrentBinding_())
                    .setValue("vehicle_fabric_", car.isPresent() ? car.get().getVehicle_fabric_() : null);
            // The same head values are copied into one body row, so callers can read them from
            // either place.
            dataOut.append().current().copyValues(dataOut.head());
        }
        return dataOut.setOk();
    }

    @Description("新增车头挂车绑定，当前绑定会结束该车头原有的当前绑定")
    @DataValidates({ @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
            @DataValidate(value = "binding_num_", name = "绑定车牌号", message = "%s 不能为空") })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // Both plates must be registered; findCar throws with the missing plate in its message.
        PCarRegistrationEntity car = findCar(handle, headIn.getString("car_num_"));
        PCarRegistrationEntity other = findCar(handle, headIn.getString("binding_num_"));
        // 从挂车一方新增时，对方为车头
        boolean body = car.getVehicle_fabric_() == VehicleFabric.挂车厢;
        // Any fabric other than 挂车厢 treats car_num_ as the head. Example: car_num_=T (挂车厢) with
        // binding_num_=H gives head H and trailer T.
        PCarRegistrationEntity head = body ? other : car;
        PCarRegistrationEntity trailer = body ? car : other;
        // The pair is looked up as head then trailer, so a request from either side finds the same
        // row and a second pairing is rejected.
        EntityOne<CarBindingEntity> binding = EntityOne.open(handle, CarBindingEntity.class, head.getCarNum_(),
                trailer.getCarNum_());
        DataValidateException.stopRun(String.format("车辆 %s 与 %s 已有绑定记录", head.getCarNum_(), trailer.getCarNum_()),
                binding.isPresent());
        boolean current = headIn.getBoolean("current_binding_");
        TrailerSource source = headIn.getEnum("source_", TrailerSource.class);
        try (Transaction tx = new Transaction(handle)) {
            // Clears the head's other current pairings before the insert, logging 解绑 for each;
            // exceptUid is 0 because the new row has no UID yet.
            if (current) {
                endCurrent(handle, head.getCarNum_(), 0, source);
            }
            binding.orElseInsert(item -> {
                item.setGroupCorp_(Application.getBean(MyGroupCorpNo.class).getValue(handle));
                item.setCarNum_(head.getCarNum_());
                item.setCarNo_(head.getCarNo_());
                item.setBindingNum_(trailer.getCarNum_());
                item.setBindingNo_(trailer.getCarNo_());
                item.setBindingDate_(new Datetime());
                item.setCurrentBinding_(current);
                item.setRemark_(headIn.getString("remark_"));
            });
            // Only a current pairing is logged as 绑定; a non-current one is inserted without any
            // record.
            if (current) {
                record(handle, binding.get(), TrailerAction.绑定, source);
            }
            tx.commit();
        }
        return binding.dataSet().setOk();
    }

    @Description("修改车头挂车绑定：更换绑定车辆(binding_car_num_)、备注、当前绑定")
    @DataValidates({ @DataValidate(value = "car_num_", name = "车牌号", message = "%s 不能为空"),
            @DataValidate(value = "binding_num_", name = "绑定车牌号", message = "%s 不能为空") })
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException {
        String carNum = headIn.getString("car_num_");
        String bindingNum = headIn.getString("binding_num_");
        EntityOne<CarBindingEntity> binding = findBinding(handle, carNum, bindingNum).isEmptyThrow(
                () -> new DataValidateException(String.format("未查询到车辆 %s 与 %s 的绑定记录", carNum, bindingNum)));
        CarBindingEntity item = binding.get();
        TrailerSource source = headIn.getEnum("source_", TrailerSource.class);
        // exists decides whether current_binding_ was sent; when it is absent the stored flag is
        // kept, so a remark-only edit leaves it unchanged.
        boolean current = headIn.exists("current_binding_") ? headIn.getBoolean("current_binding_")
                : item.getCurrentBinding_();
        boolean wasCurrent = item.getCurrentBinding_();
        try (Transaction tx = new Transaction(handle)) {
            String newNum = headIn.getString("binding_car_num_");
            // An empty binding_car_num_, or one equal to the current binding_num_, leaves the
            // plates as they are.
            if (!newNum.isEmpty() && !newNum.equals(bindingNum)) {
                PCarRegistrationEntity other = findCar(handle, newNum);
                // The new plate takes the role of the plate it replaces. Example: stored H-T with
                // car_num_=T and binding_car_num_=H2 gives headSide false, so the pair checked and
                // saved is H2-T.
                boolean headSide = carNum.equals(item.getCarNum_());
                String head = headSide ? carNum : newNum;
                String trailer = headSide ? newNum : carNum;
                DataValidateException.stopRun(String.format("车辆 %s 与 %s 已有绑定记录", head, trailer),
                        EntityOne.open(handle, CarBindingEntity.class, head, trailer).isPresent());
                // A current pairing being moved is logged as 解绑 under its old plates before those
                // fields change.
                if (wasCurrent) {
                    record(handle, item, TrailerAction.解绑, source);
                }
                if (headSide) {
                    item.setBindingNum_(other.getCarNum_());
                    item.setBindingNo_(other.getCarNo_());
                } else {
                    item.setCarNum_(other.getCarNum_());
                    item.setCarNo_(other.getCarNo_());
                }
                item.setBindingDate_(new Datetime());
                // Treating the moved pairing as not current means that, if it stays current, the
                // new head's other current rows are cleared and a 绑定 record follows.
                wasCurrent = false;
            }
            // Passing the row's own UID keeps endCurrent from clearing this pairing.
            if (current && !wasCurrent) {
                endCurrent(handle, item.getCarNum_(), item.getUid_(), source);
            }
            if (headIn.exists("remark_")) {
                item.setRemark_(headIn.getString("remark_"));
            }
            item.setCurrentBinding_(current);
            binding.post(item);
            // A record is written only when the effective flag changes. For example, current to
            // non-current logs 解绑, while a remark-only edit logs nothing.
            if (current != wasCurrent) {
                record(handle, item, current ? TrailerAction.绑定 : TrailerAction.解绑, source);
            }
            tx.commit();
        }
        return binding.dataSet().setOk();
    }

    // 两车牌顺序不限
    private EntityOne<CarBindingEntity> findBinding(IHandle handle, String carNum, String bindingNum) {
        // The (carNum, bindingNum) order is tried first; when both lookups miss, the empty second
        // lookup is returned.
        EntityOne<CarBindingEntity> binding = EntityOne.open(handle, CarBindingEntity.class, carNum, bindingNum);
        return binding.isPresent() ? binding : EntityOne.open(handle, CarBindingEntity.class, bindingNum, carNum);
    }

    private PCarRegistrationEntity findCar(IHandle handle, String carNum) throws DataValidateException {
        return EntityOne.open(handle, PCarRegistrationEntity.Ix_CarNum.class, carNum)
                .getElseThrow(() -> new DataValidateException(String.format("未查询到车辆 %s 的信息", carNum)));
    }

    // 结束该车头其它的当前绑定
    private void endCurrent(IHandle handle, String headNum, int exceptUid, TrailerSource source) {
        // Selects every current pairing of this head except exceptUid; for each one it clears the
        // flag and writes a 解绑 record, inside the caller's transaction.
        EntityMany.open(handle, CarBindingEntity.class, where -> where.eq("car_num_", headNum)
                .eq("current_binding_", true).neq("UID_", exceptUid)).updateAll(item -> {
                    item.setCurrentBinding_(false);
                    record(handle, item, TrailerAction.解绑, source);
                });
    }

    private void record(IHandle handle, CarBindingEntity binding, TrailerAction action, TrailerSource source) {
        // Record rows are opened by head and trailer plate and copy the binding's current plates
        // and numbers.
        EntityMany.open(handle, TrailerBindingRecordEntity.class, binding.getCarNum_(), binding.getBindingNum_())
                .insert(item -> {
                    item.setCarNum_(binding.getCarNum_());
                    item.setCarNo_(binding.getCarNo_());
                    item.setTrailerNum_(binding.getBindingNum_());
                    item.setTrailerNo_(binding.getBindingNo_());
                    item.setAction_(action);
                    item.setSource_(source);
                    // A null remark is stored as an empty string.
                    item.setRemark_(binding.getRemark_() == null ? "" : binding.getRemark_());
                });
    }
}
