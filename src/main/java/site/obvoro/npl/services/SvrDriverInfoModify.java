/*
 * Updates stored driver records, one per input entry, matched by driver user code. Each entry is
 * locked by driver code and written in its own transaction, and only fields the caller set are
 * copied onto the stored row. The work status is the exception: it is always written. After each
 * commit, an optional plugin gets the pre-update record and the skip-validation flag. The first
 * doModify overload also clears the employee type and maps department codes to fleet codes before
 * running the same update path. validateBodyIn holds the per-entry input checks and normalisation.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.npl.entity.DriverBaseHeadInEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.utils.SyncUtils;

/**
 * Prototype-scoped service whose body input is a list of DriverBaseHeadInEntity; head, output and
 * detail slots are unused EmptyEntity types.
 */
@Component
@Scope("prototype")
@Description(value = "修改司机信息")
@LastModified(main = "张三", name = "李四", date = "2024-03-25")
public class SvrDriverInfoModify extends CustomEntityService<EmptyEntity, DriverBaseHeadInEntity, EmptyEntity, EmptyEntity> {

    /**
     * 修改司机信息，并将部门代码转换为机队编码
     */
    public boolean doModify(IHandle sess, List<DriverBaseHeadInEntity> headInList, String source_tb_) throws ServiceException, DataException {

        // A null type reaches process, where the type_ null check skips it, so the stored employee
        // type is left unchanged.
        DriverInfoEntity.Type typeValue = null;
        // The entries are modified in place, so the caller's list also holds the cleared type and
        // any converted department code afterwards.
        for (DriverBaseHeadInEntity headIn : headInList) {
            // 清空员工类型，不修改
            headIn.setType_(typeValue);

            // 220701 不转换机队编码
            if (!sess.getCorpNo().equals("220701")) {
                // An empty department code is not converted; process leaves the stored department
                // as it is when the value is null.
                if (!Utils.isEmpty(headIn.getDept_code_())) {
                    // The source table name is passed through to SyncUtils along with the session
                    // to resolve the fleet code.
                    String dept_code = SyncUtils.getFleetCode(sess, headIn.getDept_code_(), source_tb_);
                    headIn.setDept_code_(dept_code);
                }
            }
        }

        // process receives a null head, which it does not read.
        process(sess, null, headInList);
        return true;
    }

    /**
     * 修改司机信息
     */
    public boolean doModify(IHandle sess, List<DriverBaseHeadInEntity> headInList) throws ServiceException, DataException {
        // No type clearing or department conversion here; entries reach process exactly as given.
        process(sess, null, headInList);
        return true;
    }

    @Override
    protected DataSet process(IHandle sess, EmptyEntity headIn, List<DriverBaseHeadInEntity> bodyIn) throws ServiceException, DataException {
        // Each entry is handled fully, including its commit and plugin call, before the next one
        // starts. If a later entry throws, earlier entries stay committed.
        for (DriverBaseHeadInEntity in : bodyIn) {
            // This read happens before the lock and update, so driverInfoEntity keeps the
            // pre-change values and is what the plugin later receives as source_entity. A missing
            // driver stops the whole call with DataQueryException.
            DriverInfoEntity driverInfoEntity = EntityOne.open(sess, DriverInfoEntity.class,
                            where -> where.eq("driver_user_code_", in.getDriver_user_code_()))
                    .isEmptyThrow(() -> new DataQueryException("未查找到账套 %s 下 code为 %s 的司机", sess.getCorpNo(), in.getDriver_user_code_()))
                    .get();

            // 是否跳过企业信息认证
            boolean isSkip = in.isSkip_enterprise_validation_();

            // The lock key combines the session's group key with the driver code, so concurrent
            // edits of the same driver are serialised. Try-with-resources closes the lock and
            // transaction even when an exception leaves the transaction uncommitted.
            try (Locker lock = new Locker(DriverInfoEntity.buildGroupKey(sess), in.getDriver_user_code_());
                 Transaction tx = new Transaction(sess)) {
                // requestLock is called with an operation label and a wait of 3000; if it fails,
                // the lock's own message becomes the validation error.
                if (!lock.requestLock("修改司机资料", 3000)) {
                    throw new DataValidateException(lock.message());
                }

                // The row is opened again inside the lock, so the update applies to current data
                // rather than the earlier snapshot.
                EntityOne.open(sess, DriverInfoEntity.class,
                        where -> where.eq("driver_user_code_", in.getDriver_user_code_())).update(entity -> {
                    // Name is the only field skipped when empty as well as null. Every other
                    // string field is written when non-null, so an empty string clears it.
                    if (!Utils.isEmpty(in.getName_())) {
                        entity.setName_(in.getName_().trim());
                    }
                    // Most string fields are trimmed before storing; dept_code_ and payeeNo_ are
                    // copied as given.
                    if (in.getIdentity_card_() != null) {
                        entity.setIdentity_card_(in.getIdentity_card_().trim());
                    }
                    if (in.getIsWorkPhone_() != null) {
                        entity.setIsWorkPhone_(in.getIsWorkPhone_());
                    }
                    if (in.getPatenteNo_() != null) {
                        entity.setPatenteNo_(in.getPatenteNo_().trim());
                    }
                    if (in.getPatenteName_() != null) {
                        entity.setPatenteName_(in.getPatenteName_().trim());
                    }
                    if (in.getIdentity_address_() != null) {
                        entity.setIdentity_address_(in.getIdentity_address_().trim());
                    }
                    if (in.getStart_time_() != null) {
                        entity.setStart_time_(in.getStart_time_());
                    }
                    if (in.getEnd_time_() != null) {
                        entity.setEnd_time_(in.getEnd_time_());
                    }
                    if (in.getLicenseFirstTime_() != null) {
                        entity.setLicenseFirstTime_(in.getLicenseFirstTime_());
                    }
                    if (in.getLicense_type_() != null) {
                        entity.setLicense_type_(in.getLicense_type_().trim());
                    }
                    if (in.getLicense_address_() != null) {
                        entity.setLicense_address_(in.getLicense_address_().trim());
                    }
                    if (in.getLicense_start_time_() != null) {
                        entity.setLicense_start_time_(in.getLicense_start_time_());
                    }
                    if (in.getLicense_end_time_() != null) {
                        entity.setLicense_end_time_(in.getLicense_end_time_());
                    }
                    if (in.getIdentityIssuingAuthority_() != null) {
                        entity.setIdentityIssuingAuthority_(in.getIdentityIssuingAuthority_().trim());
                    }
                    if (in.getQualificationStartDate_() != null) {
                        entity.setQualificationStartDate_(in.getQualificationStartDate_());
                    }
                    if (in.getQualificationEndDate_() != null) {
                        entity.setQualificationEndDate_(in.getQualificationEndDate_());
                    }
                    if (in.getQualificationIssuingAuthority_() != null) {
                        entity.setQualificationIssuingAuthority_(in.getQualificationIssuingAuthority_().trim());
                    }
                    if (in.getArchivesNo_() != null) {
                        entity.setArchivesNo_(in.getArchivesNo_().trim());
                    }
                    if (in.getBusiness_qualification_no_() != null) {
                        entity.setBusiness_qualification_no_(in.getBusiness_qualification_no_().trim());
                    }
                    if (in.getStatus_() != null) {
                        entity.setStatus_(in.getStatus_());
                    }
                    // A department code converted by the first doModify overload ends up stored
                    // here.
                    if (in.getDept_code_() != null) {
                        entity.setDept_code_(in.getDept_code_());
                    }
                    if (in.getPayeeNo_() != null) {
                        entity.setPayeeNo_(in.getPayeeNo_());
                    }
                    if (in.getPhone_num_() != null) {
                        entity.setPhone_num_(in.getPhone_num_().trim());
                    }
                    if (in.getRemark_() != null) {
                        entity.setRemark_(in.getRemark_().trim());
                    }
                    if (in.getAuthType_() != null) {
                        entity.setAuthType_(in.getAuthType_());
                    }
                    if (in.getEdition_() != null) {
                        entity.setEdition_(in.getEdition_());
                    }
                    if (in.getSource_() != null) {
                        entity.setSource_(in.getSource_());
                    }
                    // Callers coming through the first doModify overload always have a null type
                    // here, so this branch does not fire for them.
                    if (in.getType_() != null) {
                        entity.setType_(in.getType_());
                    }
                    if (in.getBank_card_() != null) {
                        entity.setBank_card_(in.getBank_card_().trim());
                    }
                    if (in.getBank_phone_num_() != null) {
                        entity.setBank_phone_num_(in.getBank_phone_num_().trim());
                    }
                    if (in.getBank_gateways_() != null) {
                        entity.setBank_gateways_(in.getBank_gateways_().trim());
                    }
                    if (in.getDesignated_bank_name_() != null) {
                        entity.setDesignated_bank_name_(in.getDesignated_bank_name_().trim());
                    }
                    if (in.getDesignated_identity_card_() != null) {
                        entity.setDesignated_identity_card_(in.getDesignated_identity_card_().trim());
                    }
                    if (in.getDesignated_identity_address_() != null) {
                        entity.setDesignated_identity_address_(in.getDesignated_identity_address_().trim());
                    }
                    if (in.getDesignated_identity_valid_start_() != null) {
                        entity.setDesignated_identity_valid_start_(in.getDesignated_identity_valid_start_());
                    }
                    if (in.getDesignated_identity_valid_end_() != null) {
                        entity.setDesignated_identity_valid_end_(in.getDesignated_identity_valid_end_());
                    }
                    if (in.getDesignated_identity_issuing_authority_() != null) {
                        entity.setDesignated_identity_issuing_authority_(in.getDesignated_identity_issuing_authority_().trim());
                    }
                    if (in.getDesignated_bank_card_() != null) {
                        entity.setDesignated_bank_card_(in.getDesignated_bank_card_().trim());
                    }
                    if (in.getDesignated_bank_phone_num_() != null) {
                        entity.setDesignated_bank_phone_num_(in.getDesignated_bank_phone_num_().trim());
                    }
                    if (in.getDesignated_bank_gateways_() != null) {
                        entity.setDesignated_bank_gateways_(in.getDesignated_bank_gateways_().trim());
                    }
                    // From here on, the work status is written on every call rather than only when
                    // supplied.
                    if (in.getEnable_designated_() != null) {
                        entity.setEnable_designated_(in.getEnable_designated_());
                    }
                    // 修改司机资料的时候司机工作状态为null时默认为未接单
                    entity.setWorkStatus_(in.getWorkStatus_() != null ? in.getWorkStatus_() : DriverInfoEntity.WorkStatus.未接单);
                });

                // Commit happens before the plugin runs, so plugin code sees the updated row and
                // cannot roll it back through this transaction.
                tx.commit();
            }

            // At most one plugin implementation is looked up; when none is registered, the entry
            // is done once it is committed.
            PluginsFactory.getPluginsOne(this, SvrDriverInfoModify_Impl.class).ifPresent(impl -> {
                // The plugin gets the whole input list, the current entry, the pre-update record
                // and the skip flag read before locking.
                impl.SvrDriverInfo_modify(sess, bodyIn, in, driverInfoEntity, isSkip);
            });

        }
        // The result is a single record with state 1. An empty input list also returns it, with no
        // updates made.
        return new DataSet().append().setState(1);
    }

    /**
     * Validation hook for one body entry; it normalises the entry in place besides rejecting it.
     */
    @Override
    protected void validateBodyIn(DriverBaseHeadInEntity in) throws DataValidateException {
        if (in == null) {
            throw new DataValidateException("传入的司机信息不能为空!");
        }
        // stopRun throws when its condition is true. An empty or missing driver code is rejected
        // because process matches rows by it.
        DataValidateException.stopRun("司机用户代码不允许为空", Utils.isEmpty(in.getDriver_user_code_()));

        // All whitespace is removed, not just the ends, before the length check. For example, "123
        // 4567 8901" becomes "12345678901", which is 11 characters and passes. The cleaned value
        // is written back.
        if (!Utils.isEmpty(in.getPhone_num_())) {
            String phone = in.getPhone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun("手机号不允许超过11位", phone.length() > 11);
            in.setPhone_num_(phone);
        }
        if (!Utils.isEmpty(in.getBank_phone_num_())) {
            String bank_phone = in.getBank_phone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun("银行卡预留手机号不允许超过11位", bank_phone.length() > 11);
            in.setBank_phone_num_(bank_phone);
        }
        if (!Utils.isEmpty(in.getDesignated_bank_phone_num_())) {
            String bank_phone = in.getDesignated_bank_phone_num_().replaceAll("\\s+", "");
            DataValidateException.stopRun("指定收款人银行卡预留手机号不允许超过11位", bank_phone.length() > 11);
            in.setDesignated_bank_phone_num_(bank_phone);
        }
        // Identity numbers are only trimmed at the ends, so inner spaces count toward the
        // 18-character limit.
        if (!Utils.isEmpty(in.getIdentity_card_())) {
            String identity_card = in.getIdentity_card_().trim();
            DataValidateException.stopRun("司机身份证号不允许超过18位", identity_card.length() > 18);
            in.setIdentity_card_(identity_card);
        }
        if (!Utils.isEmpty(in.getDesignated_identity_card_())) {
            String identity_card = in.getDesignated_identity_card_().trim();
            DataValidateException.stopRun("指定收款人身份证号不允许超过18位", identity_card.length() > 18);
            in.setDesignated_identity_card_(identity_card);
        }
    }

    /**
     * Plugin contract invoked by process after each entry's commit.
     */
    public interface SvrDriverInfoModify_Impl extends PluginsImpl {
        void SvrDriverInfo_modify(IHandle sess, List<DriverBaseHeadInEntity> headInList, DriverBaseHeadInEntity bodyIn, DriverInfoEntity source_entity, Boolean isSkip);
    }
}
