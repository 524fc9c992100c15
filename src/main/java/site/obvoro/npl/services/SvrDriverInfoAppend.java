/*
 * Validates and normalises a new driver's input, then creates one driver record for the current
 * corp, filling in any missing identity card number, driver user account and driver number along
 * the way. doAppend runs validateHeadIn and then process, which writes generated values back into
 * headIn before the insert copies from it. After the transaction commits, process may upgrade the
 * driver's status after a licence check. For corps other than "220701" it also saves resource
 * authorisation and a corporation relation. Finally it clears a per-corp statistics entry in Redis
 * and hands headIn to an optional plugin.
 */
package site.obvoro.npl.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.DriverServices;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverBaseHeadInEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.utils.DriverInfoUtils;

/**
 * Prototype scope gives each injection its own instance. The generic arguments make
 * DriverBaseHeadInEntity both the head input and head output type, with EmptyEntity for both
 * bodies.
 */
@Component
@Scope("prototype")
@Description("新增司机信息")
@LastModified(main = "李文", name = "李文", date = "2024-03-07")
public class SvrDriverInfoAppend
        extends CustomEntityService<DriverBaseHeadInEntity, EmptyEntity, DriverBaseHeadInEntity, EmptyEntity> {

    /**
     * Validation must run first because process relies on the phone number already being
     * whitespace-stripped and the name being non-empty. The result is always true; every failure
     * surfaces as an exception instead.
     */
    public boolean doAppend(IHandle handle, DriverBaseHeadInEntity headIn) throws ServiceException, DataValidateException {
        this.validateHeadIn(headIn);
        this.process(handle, headIn, null);
        return true;
    }

    /**
     * Order matters: identity card, user code and driver number are generated and stored on headIn
     * before the insert copies them. The relation and plugin steps after the commit read those
     * same generated values back from headIn.
     */
    @Override
    protected DataSet process(IHandle handle, DriverBaseHeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataValidateException {
        OurInfoList.validate(handle.getCorpNo());
        //当前账套已存在该手机号的司机时不允许保存
        var driverByPhoneSet = EntityQuery.findDataSet(handle, DriverInfoEntity.class, where -> {
            where.eq("phone_num_", headIn.getPhone_num_());
        });
        // For corp "220701" a matching phone does not fail here. The EntityOne lookup just before
        // the insert still rejects a duplicate phone for every corp, that one included.
        if(!driverByPhoneSet.eof() && !"220701".equals(handle.getCorpNo())) {
            // The message reports the phone and name of the first matching row, not the submitted
            // ones.
            throw new DataValidateException(String.format("保存失败,当前账套 %s 已存在联系方式为：%s 的司机 %s！", handle.getCorpNo(), driverByPhoneSet.getString("phone_num_"), driverByPhoneSet.getString("name_")));
        }
        //生成临时身份证号
        if (Utils.isEmpty(headIn.getIdentity_card_())) {
            // A temporary card is requested only when none was supplied. An empty result aborts
            // before any remote call or database write happens.
            var temporaryIdentityCard = DriverInfoUtils.createTemporaryIdentityCard(handle);
            if (Utils.isEmpty(temporaryIdentityCard)) {
                throw new DataValidateException("临时身份证获取失败，请重试");
            }
            headIn.setIdentity_card_(temporaryIdentityCard);
        } else {
            //当前账套已存在该身份证号的司机时不允许保存
            if(!"220701".equals(handle.getCorpNo())) {
                var driverByIdSet = EntityQuery.findDataSet(handle, DriverInfoEntity.class, where -> {
                    where.eq("identity_card_", headIn.getIdentity_card_());
                });
                if(!driverByIdSet.eof()) {
                    throw new DataValidateException(String.format("保存失败,当前账套 %s 已存在身份证号为：%s 的司机 %s！", handle.getCorpNo(), driverByIdSet.getString("identity_card_"), driverByIdSet.getString("name_")));
                }
            }
        }
        //调用远程服务生成司机对应用户
        if (Utils.isEmpty(headIn.getDriver_user_code_())) {
            //生成司机对应账号
            var userSet = DriverServices.SvrTruckDriverInfoBase.importUser
                    .callRemote(new DriverToken(handle), DataRow.of(
                        "corpNo", "220701",
                        "mobile", headIn.getPhone_num_(),
                        "name_", headIn.getName_()
                    )).getDataOutElseThrow();
            // The remote account is always created under corp "220701", whatever the caller's
            // corp. getDataOutElseThrow already throws when the call fails, so this check covers a
            // successful call that returned no rows.
            if (userSet.eof()) {
                throw new WorkingException("创建司机%s时，生成司机对应用户失败!", headIn.getName_());
            }
            // Stored on headIn so the insert and the later relation step both use the new account
            // code.
            headIn.setDriver_user_code_(userSet.getString("userCode"));
        }
        // 生成司机编号
        if (Utils.isEmpty(headIn.getDriver_no_())) {
            // The number comes from SvrDriverDetalis for the current corp, with null as the third
            // argument, and is used only when the caller gave none.
            headIn.setDriver_no_(SvrDriverDetalis.getDriverNo(handle, handle.getCorpNo(), null));
        }
        // isPresentThrow throws if a row with this phone exists; otherwise the empty EntityOne is
        // kept for orElseInsert.
        var insertOne = EntityOne.open(handle, DriverInfoEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("phone_num_", headIn.getPhone_num_());
        }).isPresentThrow(() -> {
            return new DataValidateException(String.format("保存失败,当前账套 %s 已存在联系方式为：%s 的司机 %s！", handle.getCorpNo(), headIn.getPhone_num_(), headIn.getName_()));
        });
        // The insert is committed only by the explicit commit. If the lambda throws, closing the
        // transaction leaves nothing committed.
        try (Transaction tx = new Transaction(handle)) {
            // Optional fields are copied only when non-empty or non-null, so unset columns keep
            // the entity defaults. The name is trimmed at both ends, while the phone was already
            // stripped of all whitespace during validation.
            insertOne.orElseInsert(item -> {
                item.setName_(headIn.getName_().trim());
                item.setPhone_num_(headIn.getPhone_num_());
                if (!Utils.isEmpty(headIn.getDriver_user_code_())) {
                    item.setDriver_user_code_(headIn.getDriver_user_code_());
                }
                if (!Utils.isEmpty(headIn.getDriver_no_())) {
                    item.setDriver_no_(headIn.getDriver_no_());
                }
                if (!Utils.isEmpty(headIn.getIdentity_card_())) {
                    item.setIdentity_card_(headIn.getIdentity_card_());
                }
                if (!Utils.isEmpty(headIn.getPatenteNo_())) {
                    item.setPatenteNo_(headIn.getPatenteNo_());
                }
                if (!Utils.isEmpty(headIn.getPatenteName_())) {
                    item.setPatenteName_(headIn.getPatenteName_());
                }
                if (!Utils.isEmpty(headIn.getPlateName_())) {
                    item.setPlateName_(headIn.getPlateName_());
                }
                if (!Utils.isEmpty(headIn.getIdentity_address_())) {
                    item.setIdentity_address_(headIn.getIdentity_address_());
                }
                if (headIn.getStart_time_() != null) {
                    item.setStart_time_(headIn.getStart_time_());
                }
                if (headIn.getEnd_time_() != null) {
                    item.setEnd_time_(headIn.getEnd_time_());
                }
                if (headIn.getLicenseFirstTime_() != null) {
                    item.setLicenseFirstTime_(headIn.getLicenseFirstTime_());
                }
                if (!Utils.isEmpty(headIn.getLicense_type_())) {
                    item.setLicense_type_(headIn.getLicense_type_());
                }
                if (!Utils.isEmpty(headIn.getLicense_address_())) {
                    item.setLicense_address_(headIn.getLicense_address_());
                }
                if (headIn.getLicense_start_time_() != null) {
                    item.setLicense_start_time_(headIn.getLicense_start_time_());
                }
                if (headIn.getLicense_end_time_() != null) {
                    item.setLicense_end_time_(headIn.getLicense_end_time_());
                }
                if (!Utils.isEmpty(headIn.getArchivesNo_())) {
                    item.setArchivesNo_(headIn.getArchivesNo_());
                }
                if (!Utils.isEmpty(headIn.getBusiness_qualification_no_())) {
                    item.setBusiness_qualification_no_(headIn.getBusiness_qualification_no_());
                }
                if (!Utils.isEmpty(headIn.getDept_code_())) {
                    item.setDept_code_(headIn.getDept_code_());
                }
                if (!Utils.isEmpty(headIn.getPayeeNo_())) {
                    item.setPayeeNo_(headIn.getPayeeNo_());
                }
                if (!Utils.isEmpty(headIn.getRemark_())) {
                    item.setRemark_(headIn.getRemark_());
                }
                if (!Utils.isEmpty(headIn.getSource_())) {
                    item.setSource_(headIn.getSource_());
                }

                if (!Utils.isEmpty(headIn.getIdentityIssuingAuthority_())) {
                    item.setIdentityIssuingAuthority_(headIn.getIdentityIssuingAuthority_());
                }
                if (!Utils.isEmpty(headIn.getQualificationIssuingAuthority_())) {
                    item.setQualificationIssuingAuthority_(headIn.getQualificationIssuingAuthority_());
                }
                 if (headIn.getQualificationStartDate_() != null) {
                    item.setQualificationStartDate_(headIn.getQualificationStartDate_());
                }
                 if (headIn.getQualificationEndDate_() != null) {
                    item.setQualificationEndDate_(headIn.getQualificationEndDate_());
                }
                // Null inputs fall back to defaults: the ordinal of 企业认证, type 挂靠 and status 未认证.
                // Work status is always forced to 未接单, and driverCorpNo defaults to "220701".
                item.setAuthType_(headIn.getAuthType_() == null ? DriverInfoEntity.Authtype.企业认证.ordinal() : headIn.getAuthType_());
                item.setType_(headIn.getType_() == null ? DriverInfoEntity.Type.挂靠 : headIn.getType_());
                item.setStatus_(headIn.getStatus_() == null ? DriverStatus.未认证 : headIn.getStatus_());
                // A null work-phone flag is stored as false rather than left unset.
                item.setIsWorkPhone_(headIn.getIsWorkPhone_() == null ? false : headIn.getIsWorkPhone_());
                item.setWorkStatus_(DriverInfoEntity.WorkStatus.未接单);
                item.setDriverCorpNo_(Utils.isEmpty(headIn.getDriverCorpNo_()) ? "220701" : headIn.getDriverCorpNo_());
                // Designated-payee text fields are trimmed before storing, unlike most of the
                // driver's own fields above.
                if(!Utils.isEmpty(headIn.getDesignated_bank_name_())) {
                    item.setDesignated_bank_name_(headIn.getDesignated_bank_name_().trim());
                }
                if(!Utils.isEmpty(headIn.getDesignated_identity_card_())) {
                    item.setDesignated_identity_card_(headIn.getDesignated_identity_card_().trim());
                }
                if(!Utils.isEmpty(headIn.getDesignated_identity_address_())) {
                    item.setDesignated_identity_address_(headIn.getDesignated_identity_address_().trim());
                }
                if(headIn.getDesignated_identity_valid_start_() != null) {
                    item.setDesignated_identity_valid_start_(headIn.getDesignated_identity_valid_start_());
                }
                if(headIn.getDesignated_identity_valid_end_() != null) {
                    item.setDesignated_identity_valid_end_(headIn.getDesignated_identity_valid_end_());
                }
                if(!Utils.isEmpty(headIn.getDesignated_identity_issuing_authority_())) {
                    item.setDesignated_identity_issuing_authority_(headIn.getDesignated_identity_issuing_authority_().trim());
                }
                if(!Utils.isEmpty(headIn.getDesignated_bank_card_())) {
                    item.setDesignated_bank_card_(headIn.getDesignated_bank_card_().trim());
                }
                if(!Utils.isEmpty(headIn.getDesignated_bank_phone_num_())) {
                    item.setDesignated_bank_phone_num_(headIn.getDesignated_bank_phone_num_().trim());
                }
                if(!Utils.isEmpty(headIn.getDesignated_bank_gateways_())) {
                    item.setDesignated_bank_gateways_(headIn.getDesignated_bank_gateways_().trim());
                }
                if(headIn.getEnable_designated_() != null) {
                    item.setEnable_designated_(headIn.getEnable_designated_());
                }
            });
            tx.commit();
        }
        //证件校验通过且司机未认证时变为已认证
        var check = FplServices.SvrLicenseValidityCheck.enclosureValidity.callLocal(handle, DataRow.of(
            "driver_user_code_",headIn.getDriver_user_code_()
        ));
        // This runs after the commit, outside the transaction, so a failed or negative check
        // leaves the driver saved. The upgrade to 已认证 happens only when the stored status is still
        // 未认证, so an explicitly supplied status other than that is kept.
        if(check.isOk() && check.dataOut().getBoolean("isAuth") &&insertOne.get().getStatus_() == DriverStatus.未认证) {
            insertOne.update(item -> {
                item.setStatus_(DriverStatus.已认证);
            });
        }
        //非220701账套时处理司机资源授权
        if(!Utils.isEmpty(headIn.getIdentity_card_()) && !"220701".equals(handle.getCorpNo())) {
                // By this point the identity card is never empty, because it was either supplied
                // or generated, so in practice only the corp test gates this block. The dataset
                // has a head with status 1 and the user code, plus one body row carrying the card
                // and driver number.
                DataSet ds = new DataSet();
                ds.head().setValue("status_", 1)
                        .setValue("user_code_", handle.getUserCode());
                ds.append().setValue("identity_card_", headIn.getIdentity_card_())
                        .setValue("driver_no_", headIn.getDriver_no_());
                var batchSave = AdminServices.SvrDriverResourceAuth.batchSave.callLocal(handle,ds);
                // A failure here throws even though the driver row is already committed, so the
                // caller sees an error for a record that exists.
                if (batchSave.isFail()) {
                    throw new DataValidateException(batchSave.message());
                }
        }
        //非220701账套时,司机需要关联
        if(!Utils.isEmpty(headIn.getDriver_user_code_()) && !"220701".equals(handle.getCorpNo())) {
         // 创建司机关联数据
         var row = new DataRow()
                 .setValue("driver_user_code_", headIn.getDriver_user_code_())
                 .setValue("related_corporation_", handle.getCorpNo())
                 .setValue("related_corporation_status_", 0)
                 .setValue("driver_information_", true)
                 .setValue("disable_", false)
                 .setValue("sync_driver_data_", false);
                // The return value of this remote append is not inspected, so a failed relation
                // does not stop the method. The row links the driver account to the caller's corp
                // with status 0, information sharing on, not disabled and no data sync.
                DriverServices.SvrTruckDriverRelatedBase.append.callRemote(new DriverToken(handle), row);
        }
        // 清除司机总量统计数据缓存
        var key = MemoryBuffer.buildObjectKey(SvrDriverDetalis.class, "driverDataStat" + handle.getCorpNo(),10);
        // The Jedis connection is closed by try-with-resources even if the delete throws.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key);
        }
        // 调用插件处理
        PluginsFactory.getPluginsOne(this, SvrDriverInfoAppend_Impl.class)
                .ifPresent(item -> item.SvrDriverInfo_append(handle, headIn));
        // Returns the dataset of the inserted row, which reflects any status upgrade, marked as
        // ok.
        return insertOne.dataSet().setOk();
    }

    @Override
    protected void validateHeadIn(DriverBaseHeadInEntity head) throws DataValidateException {
        // stopRun throws when its condition is true. The null check comes first so the getters
        // below never run on a null head.
        DataValidateException.stopRun("新增参数不允许为空", head == null);
        DataValidateException.stopRun("姓名不允许为空", Utils.isEmpty(head.getName_()));
        DataValidateException.stopRun("手机号不允许为空", Utils.isEmpty(head.getPhone_num_()));
        // All whitespace is removed, not only at the ends, and the length is checked afterwards.
        // For example, "138 0013 8000" becomes "13800138000", which is 11 characters and passes.
        var phone = head.getPhone_num_().replaceAll("\\s+", "");
        DataValidateException.stopRun("手机号不允许超过11位", phone.length() > 11);
        head.setPhone_num_(phone);
        // The bank reserved phone is optional. When present, it is stripped and length-checked the
        // same way as the main phone.
        if(!Utils.isEmpty(head.getBank_phone_num_())) {
                var bank_phone = head.getBank_phone_num_().replaceAll("\\s+", "");
                DataValidateException.stopRun("银行卡预留手机号不允许超过11位", bank_phone.length() > 11);
                head.setBank_phone_num_(bank_phone);
        }
        if(!Utils.isEmpty(head.getDesignated_bank_phone_num_())) {
                var designated_phone = head.getDesignated_bank_phone_num_().replaceAll("\\s+", "");
                DataValidateException.stopRun("指定收款人银行卡预留手机号不允许超过11位", designated_phone.length() > 11);
                head.setDesignated_bank_phone_num_(designated_phone);
        }
        // Identity cards are trimmed only at the ends, so inner spaces remain and count toward the
        // 18-character limit.
        if(!Utils.isEmpty(head.getIdentity_card_())) {
                var identity_card = head.getIdentity_card_().trim();
                DataValidateException.stopRun("司机身份证号不允许超过18位", identity_card.length() > 18);
                head.setIdentity_card_(identity_card);
        }
        if(!Utils.isEmpty(head.getDesignated_identity_card_())) {
                var designated_identity_card = head.getDesignated_identity_card_().trim();
                DataValidateException.stopRun("指定收款人身份证号不允许超过18位", designated_identity_card.length() > 18);
                head.setDesignated_identity_card_(designated_identity_card);
        }
    }

    /**
     * Extension point found through PluginsFactory.getPluginsOne. At most one implementation is
     * invoked, at the end of process.
     */
    public interface SvrDriverInfoAppend_Impl extends PluginsImpl {

        void SvrDriverInfo_append(IHandle handle, DriverBaseHeadInEntity headIn);

    }
}
