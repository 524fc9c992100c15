/*
 * Registers a new fleet captain. doAppend first normalises and checks the input in validateHeadIn.
 * process then rejects a duplicate phone or captain code and generates a code when none is given.
 * For synced input it replaces the source account set's supplier code with the local supplier that
 * has the same short name. The insert and, for non-synced input, the resource authorization run
 * inside one transaction. An optional plugin then receives the input and the inserted record after
 * the commit.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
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
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.CaptainBaseHeadInEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;

@Component
@Scope("prototype")
@Description("新增车队长信息")
public class SvrCarCaptainAppend
        extends CustomEntityService<CaptainBaseHeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    /**
     * Plugin hook looked up per handle; process calls it only after tx.commit(), outside the
     * transaction, with the input and the entity holding the new row.
     */
    public interface SvrCarCaptainAppend_processImpl extends PluginsImpl {
        void process_sync(IHandle handle, CaptainBaseHeadInEntity headIn, EntityOne<CarCaptainInfoEntity> captainOne);
    }

    /**
     * process itself does not call validateHeadIn, so phone and ID-card normalisation happen only
     * on this path. Returns true once process finishes; every failure surfaces as an exception
     * instead.
     */
    public boolean doAppend(IHandle handle, CaptainBaseHeadInEntity headIn) throws ServiceException, DataException {
        this.validateHeadIn(headIn);
        this.process(handle, headIn, null);
        return true;
    }

    @Override
    protected DataSet process(IHandle handle, CaptainBaseHeadInEntity headIn, List<CustomEntity> bodyIn)
            throws ServiceException, DataException {
        String corpNo = handle.getCorpNo();

        // 校验当前账套号是否存在
        OurInfoList.validate(corpNo);

        // 获取插件
        Optional<SvrCarCaptainAppend_processImpl> pluginsOne = PluginsFactory.getPluginsOne(handle,
                SvrCarCaptainAppend_processImpl.class);

        // 当前手机号是否已经存在
        EntityMany.open(handle, CarCaptainInfoEntity.class, where -> {
                    where.eq("captain_phone_", headIn.getCaptain_phone_());
                }).isPresentThrow(() -> new DataQueryException("手机号 %s 已存在，不允许重复添加",
                        headIn.getCaptain_phone_()));

        // 如果未指定车队长编号，则自动生成一个
        if (Utils.isEmpty(headIn.getCaptain_user_code_())) {
            // A generated code still goes through the existence check below, so a collision is
            // reported as a duplicate rather than touching an existing record.
            headIn.setCaptain_user_code_(SvrCarCaptain.createCaptainUserCode(handle));
        }

        // 检查当前车队长用户编号是否存在
        EntityOne<CarCaptainInfoEntity> captainOne = EntityOne.open(handle, CarCaptainInfoEntity.class,
                headIn.getCaptain_user_code_());

        // Past this check captainOne is known to be empty, so orElseInsert below takes its insert
        // branch.
        if (captainOne.isPresent()) {
            throw new DataValidateException(String.format("车队长编号 %s 已存在，不允许重复添加", headIn.getCaptain_user_code_()));
        }

        // 同步数据时，按简称将来源账套的供应商编号转换为本账套的供应商编号
        if (headIn.isSync_data_().orElse(false) && !Utils.isEmpty(headIn.getSync_source_corp_())
                && !Utils.isEmpty(headIn.getSup_code_())) {
            // The token targets the source account set, so the supplier is read remotely by code
            // while the short-name lookup runs against the local one.
            RemoteToken remoteToken = new RemoteToken(handle, headIn.getSync_source_corp_());
            DataSet oldSupSet = ScmServices.TAppSupInfo.Download.callRemote(remoteToken,
                    DataRow.of("Code_", headIn.getSup_code_())).dataOut();
            // When the source has no supplier with this code, sup_code_ is left exactly as given
            // and copied to the new record unchanged.
            if (!oldSupSet.eof()) {
                DataSet newSupSet = ScmServices.TAppSupInfo.getSupAsShortName.callLocal(handle,
                        DataRow.of("ShortName_", oldSupSet.getString("ShortName_"))).dataOut();
                // No local supplier shares the short name, so the code becomes "", and the
                // insert's isEmpty check then skips it, leaving the supplier column unset.
                if (newSupSet.eof()) {
                    headIn.setSup_code_("");// 为了防止外键错误，没有则置空
                } else {
                    headIn.setSup_code_(newSupSet.getString("Code_"));// 有则覆盖
                }
            }
        }

        // 开启事务，及没有才做插入，有则不操作
        try (Transaction tx = new Transaction(handle)) {
            // Name, phone and code are always copied; each optional field only when non-empty or
            // non-null, so blank input leaves that column at its default.
            captainOne.orElseInsert(item -> {
                item.setCaptain_user_code_(headIn.getCaptain_user_code_());
                // Only surrounding whitespace is removed from the name, whereas the phone had
                // every space stripped in validateHeadIn.
                item.setCaptain_name_(headIn.getCaptain_name_().trim());
                item.setCaptain_phone_(headIn.getCaptain_phone_());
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
                // Registration status defaults to unverified and payment type to personal
                // collection when not given; captain status is set to effective whatever the input
                // says.
                item.setRegister_status_(headIn.getRegister_status_() == null ? CarCaptainInfoEntity.RegisterStatus.未认证 : headIn.getRegister_status_());
                item.setPayment_type_(headIn.getPayment_type_() == null ? CarCaptainInfoEntity.PaymentType.个人收款 : headIn.getPayment_type_());
                item.setCaptain_status_(CarCaptainInfoEntity.CaptainStatus.生效);
                // Type and payment method are stored as enum ordinals, so reordering those enum
                // constants would change what existing stored values mean.
                item.setCaptain_type_(headIn.getCaptain_type_().orElse(CarCaptainInfoEntity.CaptainType.普通车队长.ordinal()));
                item.setPayment_method_(headIn.getPayment_method_().orElse(CarCaptainInfoEntity.PaymentMethod.电子钱包.ordinal()));
                // Invoice application defaults to false when the input leaves it absent.
                item.setIs_invoice_apply_(headIn.isIs_invoice_apply_().orElse(false));
            });

            // 授权
            if (headIn.isSync_data_().isEmpty() || !headIn.isSync_data_().get()) {
                // Authorization runs only when the sync flag is absent or false, so synced records
                // skip it. A failed call throws before tx.commit(), so the insert is never
                // committed.
                ServiceSign authAppendSvr = FplServices.SvrCaptainResourceAuth.append
                        .callLocal(handle,
                                DataRow.of("captain_user_code_", headIn.getCaptain_user_code_()));
                if (authAppendSvr.isFail()) {
                    throw new DataQueryException("车队长授权失败 %s", authAppendSvr.message());
                }
            }

            // 提交
            tx.commit();
        }

        if (pluginsOne.isPresent()) {
            // captainOne now holds the inserted row, so the plugin sees the stored values
            // including defaults and the generated code.
            pluginsOne.get().process_sync(handle, headIn, captainOne);
        }
        // Returns the new captain's data set marked OK.
        return captainOne.dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(CaptainBaseHeadInEntity head) throws DataValidateException {
        // Checked first because every following line dereferences head.
        DataValidateException.stopRun("车队长新增参数不允许为空", head == null);
        DataValidateException.stopRun("车队长姓名不允许为空", Utils.isEmpty(head.getCaptain_name_()));
        DataValidateException.stopRun("车队长手机号不允许为空", Utils.isEmpty(head.getCaptain_phone_()));
        if (!Utils.isEmpty(head.getCaptain_phone_())) {
            // All whitespace, including inner spaces, is removed before the length check. For
            // example "138 0013 8000" becomes "13800138000", 11 characters, which passes. Only
            // length is checked, not digits, and the cleaned value replaces the input.
            String phone = head.getCaptain_phone_().replaceAll("\\s+", "");
            DataValidateException.stopRun("手机号不允许超过11位", phone.length() > 11);
            head.setCaptain_phone_(phone);
        }
        if (!Utils.isEmpty(head.getBank_phone_())) {
            // Bank-bound phone gets the same whitespace stripping and 11-character limit as the
            // captain phone.
            String bankPhone = head.getBank_phone_().replaceAll("\\s+", "");
            DataValidateException.stopRun("银行卡绑定手机号不允许超过11位", bankPhone.length() > 11);
            head.setBank_phone_(bankPhone);
        }
        if (!Utils.isEmpty(head.getIdentity_card_())) {
            // trim removes only leading and trailing whitespace, so inner spaces still count
            // toward the 18-character limit.
            String idCard = head.getIdentity_card_().trim();
            DataValidateException.stopRun("车队长身份证号不允许超过18位", idCard.length() > 18);
            head.setIdentity_card_(idCard);
        }
    }
}
