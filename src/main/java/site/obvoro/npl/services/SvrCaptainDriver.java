/*
 * Reads and changes driver-captain bindings inside the caller's corp. search and
 * searchCaptainBindDriver both delegate to searchBinding, which adds the captain's name, phone and
 * type and sorts by latest update. updateDriverCaptainBindStatus validates the request and derives
 * the binding type from the captain's type. It then upserts the binding row and appends a history
 * row inside one transaction, committing both together.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.CaptainDriverBindHistoryEntity;
import site.obvoro.npl.entity.CaptainDriverBindingEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.enums.BindingStatus;

/**
 * 司机与车队长的绑定(p_captain_driver_binding)，每次绑定或解绑记入 p_captain_driver_bind_history
 */
@Component
@Scope("prototype")
public class SvrCaptainDriver implements IService {

    @Description("查询司机绑定的车队长(binding_status_ 可选)")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet search(IHandle handle, DataRow headIn) {
        // hasValue decides the filter: without binding_status_ every status is returned, otherwise
        // only rows with that exact value.
        return searchBinding(handle, headIn.getString("driver_user_code_"),
                headIn.hasValue("binding_status_") ? headIn.getString("binding_status_") : null);
    }

    @Description("查询司机当前绑定的车队长")
    @DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空")
    public DataSet searchCaptainBindDriver(IHandle handle, DataRow headIn) {
        // Sends the ordinal of 已绑定 as a string, the same form search passes through for
        // binding_status_.
        return searchBinding(handle, headIn.getString("driver_user_code_"),
                String.valueOf(BindingStatus.已绑定.ordinal()));
    }

    /**
     * Corp and driver are always filtered; a null bindingStatus simply leaves the status condition
     * out.
     */
    private DataSet searchBinding(IHandle handle, String driverUserCode, String bindingStatus) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.*, c.captain_name_, c.captain_phone_, c.captain_type_ from %s b",
                CaptainDriverBindingEntity.TABLE);
        // A left join keeps bindings whose captain has no info row; in that case captain_name_,
        // captain_phone_ and captain_type_ come back null.
        query.add("left join %s c on c.corp_no_=b.corp_no_ and c.captain_user_code_=b.captain_user_code_",
                "p_car_captain_info");
        SqlWhere where = query.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.driver_user_code_", driverUserCode);
        if (bindingStatus != null) {
            where.eq("b.binding_status_", bindingStatus);
        }
        where.build();
        query.add("order by b.update_time_ desc");
        query.openReadonly();
        return query.setOk();
    }

    @Description("绑定(binding_status_=0)或解绑(1)司机与车队长，并记录绑定历史")
    @DataValidates({@DataValidate(value = "driver_user_code_", name = "司机用户代码", message = "%s 不能为空"),
            @DataValidate(value = "captain_user_code_", name = "车队长用户代码", message = "%s 不能为空"),
            @DataValidate(value = "binding_status_", name = "绑定状态", message = "%s 不能为空")})
    public DataSet updateDriverCaptainBindStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        String driverUserCode = headIn.getString("driver_user_code_");
        String captainUserCode = headIn.getString("captain_user_code_");
        BindingStatus status = headIn.getEnum("binding_status_", BindingStatus.class);
        // stopRun throws when its condition is true, so a null status ends the call before any
        // database lookup.
        DataValidateException.stopRun("绑定状态不正确", status == null);
        // A captain with no info row stops the call here, before anything is written.
        CarCaptainInfoEntity captain = EntityOne.open(handle, CarCaptainInfoEntity.class,
                        where -> where.eq("captain_user_code_", captainUserCode))
                .getElseThrow(() -> new DataValidateException("未查询到车队长信息"));
        // 车队长类型(普通/结算型)决定绑定类型，未设置时为普通型
        int captainType = captain.getCaptain_type_() == null ? 0 : captain.getCaptain_type_();
        // BindingType is picked by ordinal, so captain_type_ 0 maps to the first constant and 1 to
        // the second. A value at or beyond the enum's length throws
        // ArrayIndexOutOfBoundsException.
        CaptainDriverBindingEntity.BindingType bindingType = CaptainDriverBindingEntity.BindingType.values()[captainType];

        // Looks up the exact driver-captain pair in this corp; whether it is present decides
        // between update and insert below.
        EntityOne<CaptainDriverBindingEntity> binding = EntityOne.open(handle, CaptainDriverBindingEntity.class,
                where -> where.eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", driverUserCode)
                        .eq("captain_user_code_", captainUserCode));
        // For a bind, the check runs only when the type is 普通型绑定, and it looks for another captain
        // already bound to this driver with that same type. Other types may hold several captains
        // at once.
        if (status == BindingStatus.已绑定) {
            // 普通型绑定只能唯一绑定
            boolean bound = bindingType == CaptainDriverBindingEntity.BindingType.普通型绑定
                    && !EntityQuery.findDataSet(handle, CaptainDriverBindingEntity.class,
                    where -> where.eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", driverUserCode)
                            .neq("captain_user_code_", captainUserCode).eq("binding_status_", BindingStatus.已绑定)
                            .eq("binding_type_", bindingType)).eof();
            // Example: driver D is bound to 普通型 captain A, and a request binds D to 普通型 captain B,
            // so the query finds A's row and the call stops. Binding D again to A passes, because
            // A is excluded by neq.
            DataValidateException.stopRun("该司机已绑定其他普通车队长，无法绑定", bound);
        } else if (binding.isEmpty() || binding.get().getBinding_status_() != BindingStatus.已绑定) {
            // An unbind needs an existing row currently at 已绑定; otherwise the call stops before
            // the transaction opens.
            throw new DataValidateException("该司机未绑定此车队长，无需解绑");
        }

        try (Transaction tx = new Transaction(handle)) {
            // An existing row is updated in place, which also covers re-binding a pair that was
            // unbound earlier; driver_no_ changes only when the request sends it.
            if (binding.isPresent()) {
                binding.update(item -> {
                    item.setBinding_status_(status);
                    item.setBinding_type_(bindingType);
                    if (headIn.hasValue("driver_no_")) {
                        item.setDriver_no_(headIn.getString("driver_no_"));
                    }
                });
            } else {
                // Reached only for a bind, since an unbind with no row was rejected above;
                // orElseInsert creates the row on the empty EntityOne.
                binding.orElseInsert(item -> {
                    item.setCaptain_user_code_(captainUserCode);
                    item.setDriver_user_code_(driverUserCode);
                    item.setDriver_no_(headIn.getString("driver_no_"));
                    item.setBinding_status_(status);
                    item.setBinding_type_(bindingType);
                });
            }
            // When operate_type_ is absent, the history row is marked 客服手动操作.
            CaptainDriverBindHistoryEntity.OperateType operateType = headIn.hasValue("operate_type_")
                    ? headIn.getEnum("operate_type_", CaptainDriverBindHistoryEntity.OperateType.class)
                    : CaptainDriverBindHistoryEntity.OperateType.客服手动操作;
            // A history row is appended on every call that gets this far, including a repeated
            // bind of a pair that is already bound.
            EntityMany.open(handle, CaptainDriverBindHistoryEntity.class,
                            where -> where.eq("corp_no_", handle.getCorpNo()).eq("driver_user_code_", driverUserCode)
                                    .eq("captain_user_code_", captainUserCode))
                    .insert(item -> {
                        item.setCaptain_user_code_(captainUserCode);
                        item.setDriver_user_code_(driverUserCode);
                        // History stores a boolean: true for 已绑定 and false for any other status.
                        item.setBinding_status_(status == BindingStatus.已绑定);
                        item.setOperate_type_(operateType);
                    });
            tx.commit();
        }
        // Returns the binding's dataset, which holds the row just updated or inserted.
        return binding.dataSet().setOk();
    }
}
