/*
 * Updates an existing fleet captain from partial input and keeps the fleet department's captain
 * binding in step. process maps a synced supplier code to the local one by short name. It loads
 * the captain, failing if absent, rejects an ID card held by another record, and notes the old
 * name and phone when they change. Most fields are copied only when supplied, but the fleet code
 * is always overwritten. The old fleet department is then released and the new one claimed, and an
 * optional plugin learns which name and phone values changed.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.npl.entity.CaptainBaseHeadInEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.FplDeptEntity;

@Component
@Scope("prototype")
@Description("修改车队长信息")
public class SvrCarCaptainModify
        extends CustomEntityService<CaptainBaseHeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    /**
     * Plugin hook; each Optional carries the previous value and is empty when the input did not
     * change that value.
     */
    public interface SvrCarCaptainModify_processImpl extends PluginsImpl {
        void process_sync(IHandle handle, CaptainBaseHeadInEntity headIn, Optional<String> oldCapTainName, Optional<String> oldCapTainPhone);
    }

    /**
     * Goes straight to process, which does not call validateHeadIn. Returns true once process
     * finishes without throwing.
     */
    public boolean doModify(IHandle handle, CaptainBaseHeadInEntity headIn) throws ServiceException, DataException {
        this.process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, CaptainBaseHeadInEntity headIn, List<CustomEntity> bodyIn)
            throws ServiceException, DataException {

        // 获取插件
        Optional<SvrCarCaptainModify_processImpl> pluginsOne = PluginsFactory.getPluginsOne(handle,
                SvrCarCaptainModify_processImpl.class);

        // 同步数据时，按简称将来源账套的供应商编号转换为本账套的供应商编号
        if (headIn.isSync_data_().orElse(false) && !Utils.isEmpty(headIn.getSync_source_corp_())
                && !Utils.isEmpty(headIn.getSup_code_())) {
            // Same supplier mapping as on append: the code is read from the source account set and
            // replaced by the local supplier with the same short name.
            RemoteToken remoteToken = new RemoteToken(handle, headIn.getSync_source_corp_());
            DataSet oldSupSet = ScmServices.TAppSupInfo.Download.callRemote(remoteToken,
                    DataRow.of("Code_", headIn.getSup_code_())).dataOut();
            // If the source lacks this code, the input code is passed on unchanged.
            if (!oldSupSet.eof()) {
                DataSet newSupSet = ScmServices.TAppSupInfo.getSupAsShortName.callLocal(handle,
                        DataRow.of("ShortName_", oldSupSet.getString("ShortName_"))).dataOut();
                // Setting "" here means the update's isEmpty check skips the supplier, so the
                // stored supplier code is kept rather than cleared.
                if (newSupSet.eof()) {
                    headIn.setSup_code_("");// 为了防止外键错误，没有则置空
                } else {
                    headIn.setSup_code_(newSupSet.getString("Code_"));// 有则覆盖
                }
            }
        }

        // 检查用户编号是否存在
        EntityOne<CarCaptainInfoEntity> captain = EntityOne.open(handle, CarCaptainInfoEntity.class,
                headIn.getCaptain_user_code_())
                .isEmptyThrow(() -> new DataQueryException("未查询到车队长 %s 信息", headIn.getCaptain_user_code_()));

        // 修改的身份证和之前的不一样时校验是否存在
        CarCaptainInfoEntity captainInfoEntity = captain.get();
        // The duplicate check runs whenever a new ID card is given and differs from the stored one.
        if (!Utils.isEmpty(headIn.getIdentity_card_())
                && !headIn.getIdentity_card_().equals(captainInfoEntity.getIdentity_card_())) {
            // Because the given card differs from this captain's stored one, any match found
            // belongs to another captain record.
            EntityMany.open(handle, CarCaptainInfoEntity.class, where -> {
                        where.eq("identity_card_", headIn.getIdentity_card_());
                    }).isPresentThrow(() -> new DataValidateException(
                            String.format("身份证 %s 已存在，不允许重复添加", headIn.getIdentity_card_())));
        }

        // 修改之前车队长姓名
        Optional<String> oldCapTainName = !Utils.isEmpty(headIn.getCaptain_name_())
                && !captainInfoEntity.getCaptain_name_().equals(headIn.getCaptain_name_())
                ? Optional.of(captainInfoEntity.getCaptain_name_())
                : Optional.empty();
        // 修改之前车队长手机号
        Optional<String> oldCapTainPhone = !Utils.isEmpty(headIn.getCaptain_phone_())
                && !captainInfoEntity.getCaptain_phone_().equals(headIn.getCaptain_phone_())
                ? Optional.of(captainInfoEntity.getCaptain_phone_())
                : Optional.empty();
        // 旧的车队管辖车队
        String oldFleetCode = captain.get().getFleet_num_code_().orElse("");

        // 更新基础信息
        captain.update(item -> {
            // Partial update: a blank or null input field leaves the stored value untouched, so no
            // field except the fleet code can be cleared through this service.
            if (!Utils.isEmpty(headIn.getCaptain_name_())) {
                item.setCaptain_name_(headIn.getCaptain_name_());
            }
            if (!Utils.isEmpty(headIn.getCaptain_phone_())) {
                item.setCaptain_phone_(headIn.getCaptain_phone_());
            }
            if (!Utils.isEmpty(headIn.getIdentity_card_())) {
                item.setIdentity_card_(headIn.getIdentity_card_());
            }
            if (!Utils.isEmpty(headIn.getIdentity_address_())) {
                item.setIdentity_address_(headIn.getIdentity_address_());
            }
            if (headIn.getValid_start_() != null) {
                item.setValid_start_(headIn.getValid_start_());
            }
            if (headIn.getValid_end_() != null) {
                item.setValid_end_(headIn.getValid_end_());
            }
            if (!Utils.isEmpty(headIn.getBank_card_())) {
                item.setBank_card_(headIn.getBank_card_());
            }
            if (!Utils.isEmpty(headIn.getBank_cnaps_())) {
                item.setBank_cnaps_(headIn.getBank_cnaps_());
            }
            if (!Utils.isEmpty(headIn.getBank_area1_())) {
                item.setBank_area1_(headIn.getBank_area1_());
            }
            if (!Utils.isEmpty(headIn.getBank_area2_())) {
                item.setBank_area2_(headIn.getBank_area2_());
            }
            if (!Utils.isEmpty(headIn.getBank_name_())) {
                item.setBank_name_(headIn.getBank_name_());
            }
            if (!Utils.isEmpty(headIn.getBank_gateways_())) {
                item.setBank_gateways_(headIn.getBank_gateways_());
            }
            if (!Utils.isEmpty(headIn.getBank_phone_())) {
                item.setBank_phone_(headIn.getBank_phone_());
            }
            if (headIn.getRegister_time_() != null) {
                item.setRegister_time_(headIn.getRegister_time_());
            }
            if (!Utils.isEmpty(headIn.getSup_code_())) {
                item.setSup_code_(headIn.getSup_code_());
            }
            if (!Utils.isEmpty(headIn.getRemark_())) {
                item.setRemark_(headIn.getRemark_());
            }
            // Unlike append, statuses, type, payment method and invoice flag get no defaults here;
            // absent input means unchanged.
            if (headIn.getRegister_status_() != null) {
                item.setRegister_status_(headIn.getRegister_status_());
            }
            if (headIn.getPayment_type_() != null) {
                item.setPayment_type_(headIn.getPayment_type_());
            }
            if (headIn.getCaptain_status_() != null) {
                item.setCaptain_status_(headIn.getCaptain_status_());
            }
            if (headIn.getCaptain_type_().isPresent()) {
                item.setCaptain_type_(headIn.getCaptain_type_().get());
            }

            if (headIn.getPayment_method_().isPresent()) {
                item.setPayment_method_(headIn.getPayment_method_().get());
            }
            if (headIn.isIs_invoice_apply_().isPresent()) {
                item.setIs_invoice_apply_(headIn.isIs_invoice_apply_().get());
            }

            // Written unconditionally, so omitting fleet_num_code_ removes the captain's fleet
            // binding on the record.
            item.setFleet_num_code_(headIn.getFleet_num_code_());
        });

        // 车队管辖信息处理,之前绑定的车队清除
        if (!Utils.isEmpty(oldFleetCode) && !oldFleetCode.equals(headIn.getFleet_num_code_())) {
            // This runs when a previous fleet existed and the new code is empty or names another
            // fleet.
            EntityOne<FplDeptEntity> deptOne = EntityOne.open(handle, FplDeptEntity.class, oldFleetCode);
            if (deptOne.isPresent()) {
                // Clears the department only when it still points to this captain; a department
                // already assigned to someone else keeps its captain. Example: old fleet "F1" and
                // new "F2" release F1 here, and the block below claims F2 if it is free. Old "F1"
                // and new "" release F1 and claim nothing.
                if (deptOne.get().getCaptain_user_code_().orElse("").equals(headIn.getCaptain_user_code_())) {
                    deptOne.update(item -> item.setCaptain_user_code_(""));
                }
            }
        }
        // 车队管辖信息处理，绑定新的车队
        if (!Utils.isEmpty(headIn.getFleet_num_code_())) {
            EntityOne<FplDeptEntity> deptOne = EntityOne.open(handle, FplDeptEntity.class, headIn.getFleet_num_code_());
            // Claims the department only when it has no captain, so one held by another captain is
            // left alone even though this record now names that fleet. When the fleet code is
            // unchanged, the block above was skipped and this captain already holds it, so nothing
            // is written.
            if (deptOne.isPresent() && deptOne.get().getCaptain_user_code_().orElse("").isEmpty()) {
                deptOne.update(item -> item.setCaptain_user_code_(headIn.getCaptain_user_code_()));
            }
        }
        // 插件
        if (pluginsOne.isPresent()) {
            // The old name and phone are present only when the input gives a different one, so the
            // plugin can tell what changed.
            pluginsOne.get().process_sync(handle, headIn, oldCapTainName, oldCapTainPhone);
        }
        // Returns the updated captain's data set marked OK.
        return captain.dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(CaptainBaseHeadInEntity head) throws DataValidateException {
        DataValidateException.stopRun("车队长修改参数不允许为空", head == null);
        // The captain code is required because it is the key used to load the record; unlike
        // append, neither name nor phone is required.
        DataValidateException.stopRun("车队长账号不允许为空", Utils.isEmpty(head.getCaptain_user_code_()));
        if (!Utils.isEmpty(head.getCaptain_phone_())) {
            // Same normalisation as on append: every whitespace character is removed, at most 11
            // characters are allowed, and the cleaned value is written back.
            String phone = head.getCaptain_phone_().replaceAll("\\s+", "");
            DataValidateException.stopRun("手机号不允许超过11位", phone.length() > 11);
            head.setCaptain_phone_(phone);
        }
        if (!Utils.isEmpty(head.getBank_phone_())) {
            // Bank-bound phone follows the same stripping and 11-character limit.
            String bankPhone = head.getBank_phone_().replaceAll("\\s+", "");
            DataValidateException.stopRun("银行卡绑定手机号不允许超过11位", bankPhone.length() > 11);
            head.setBank_phone_(bankPhone);
        }
        if (!Utils.isEmpty(head.getIdentity_card_())) {
            // Only the ends are trimmed before the 18-character check; the trimmed value replaces
            // the input.
            String idCard = head.getIdentity_card_().trim();
            DataValidateException.stopRun("车队长身份证号不允许超过18位", idCard.length() > 18);
            head.setIdentity_card_(idCard);
        }
    }
}
