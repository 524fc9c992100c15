/*
 * Maps one attachment row of the MySQL table p_accessory, linking a stored file to an owning
 * object through obj_code_, obj_type_ and type_. The enum-taking setters store only a constant's
 * ordinal, so rows hold numbers such as "0" or 2, and the static lookups in Type and ObjType turn
 * those numbers back into English names or constants. Status and ScanType are stored by ordinal in
 * the same way. The post hooks fill company, users and times from the IHandle session, using
 * "admin" when it has no user code. Two nested subclasses declare alternative keys for lookups
 * that skip obj_code_.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 附件管理
 *
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "obj_code_", "UID_"}, corpNo = true, cache = CacheLevelEnum.Disabled)
@Table(name = PAccessorysEntity.TABLE, indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Strict(false)
@Description("附件管理")
@LastModified(name = "张三", date = "2024-01-10")
public class PAccessorysEntity extends CustomEntity {
    private static final Logger log = LoggerFactory.getLogger(PAccessorysEntity.class);
    public static final String TABLE = "p_accessory";
    // Fixed file name with a .pdf suffix; nothing in this class reads it.
    public static final String 托运合同 = "托运合同.pdf";

    // Alternative key on status_ and update_time_, with caching disabled, for querying attachments
    // by state and change time.
    @EntityKey(fields = {"status_", "update_time_"}, cache = CacheLevelEnum.Disabled)
    public static class IX_Status_Update extends PAccessorysEntity {
    }

    // Alternative key on UID_ alone, scoped to the session company, for fetching one attachment
    // without obj_code_.
    @EntityKey(fields = {"UID_"}, corpNo = true, cache = CacheLevelEnum.Disabled)
    public static class UK_UID extends PAccessorysEntity {
    }

    // type_ holds a constant's position, not typeName: 司机 is stored as "0" and 发票 as "1", so
    // inserting or reordering constants changes what existing rows mean.
    public enum Type {
        司机("driver"), 发票("invoice"), 派车单("arrangeCar"), 合同("contract"), 收款("collectMoney"),
        维修单("repairOrder"), 月结单("monthlyStatement"), 车辆("vehicle"), 提现("withdrawal"),
        工具报废记录("scrapRecord"), 装货附件("loadingEnclosure"), 卸货附件("unloadingEnclosure"),
        车辆事故违章("violation"), 司机商城服务("carShopServer"), 维修门店("carShopRepair"),
        手工账单("userbookkeeping"), 投诉单("complaint"), 小象认证("XiaoxiangCertification"),
        水印相册("watermarkcamera"), 货主("owner"), 车队长("captain");
        ;
        private String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Maps a stored ordinal string back to its name: "1" gives "invoice". Non-numeric or null
         * text is logged and yields "", but a number outside the constants, such as "-1", throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String getTypeName(String index) {
            try {
                int value = Integer.valueOf(index);
                return values()[value].getTypeName();
            } catch (NumberFormatException e) {
                log.error(e.getMessage(), e);
            }
            return "";
        }
    }

    // obj_type_ holds these ordinals as text, so 身份证 is "0" and 驾驶证 "2", and the same ordering
    // rule applies.
    public enum ObjType {
        身份证("idCardFace"), 身份证反面("idCardBack"), 驾驶证("driverLicenseFace"),
        从业资格证("qualificationCertificate"), 行驶证("vehicleLicenseFace"),
        道路运输证("roadTransportCertificate"), 人车合影("peopleAndVehiclePhoto"),
        合同充值("contractRecharge"), 装货磅单("loadingList"), 送货单("deliveryList"), 卸货磅单("unloadingList"),
        发货单("sendOutGoods"), 其他("other"), 合同附件("contractEnclosure"), 发票凭证("invoiceProof"),
        支付凭证("paymentProof"), 维修凭证("repairProof"), 月结支付凭证("MonthlyPaymentProof"), 附件("enclosure"),
        装货附件("loadingEnclosure"), 卸货附件("unloadingEnclosure"), 签名("autograph"),
        驾驶证副页面("driverLicenseBack"), 行驶证反面("vehicleLicenseBack"), 营运证("TaxiLicense"),
        装货码表("loadingCodeTable"), 卸货码表("unloadingCodeTable"),
        维修领料("repairReceiving"), 维修派工("repairDispatch"), 运单收单("arrangeCarReceipt"),
        司机商城服务主图("carShopServerImg"), 维修门店图("carShopRepairImg"), 合同类别附件("contractTypeEnclosure"), 投诉附件("complaintAppendix"),
        营业执照("businessLicense"), 法人身份证("legalPersonIdCard"), 司机商城服务副图("carShopServerOtherImg"),
        水印照片("watermarkphoto"), 招投标文件("biddingdocuments"), 银行开户许可证("accountOpeningPermit"),
        法人身份证反面("legalPersonIdCardBack"), 银行卡("bankCardFront"), 托管协议("escrowAgreement"),
        指定收款人身份证("designatedIdCardFace"),指定收款人身份证反面("designatedIdCardBack"),
        指定收款人银行卡("designatedBackCardFront");
        ;
        private String objTypeName;

        ObjType(String objTypeName) {
            this.objTypeName = objTypeName;
        }

        public String getobjTypeName() {
            return objTypeName;
        }

        /**
         * The three group lists come from List.of and are immutable. 行驶证 and 行驶证反面 appear in both
         * the driver and the vehicle list.
         */
        public static List<ObjType> getDriverAccessorys() {
            return List.of(
                    身份证, 身份证反面,
                    驾驶证, 驾驶证副页面,
                    行驶证, 行驶证反面,
                    从业资格证);
        }

        public static List<ObjType> getVehicleAccessorys() {
            return List.of(
                    行驶证, 行驶证反面,
                    营运证, 道路运输证, 人车合影);
        }

        /**
         * 装货附件 exists in both Type and ObjType, but their ordinals differ: Type's is stored as
         * "10", ObjType's as "19".
         */
        public static List<ObjType> getArrangeCarAccessorys() {
            return List.of(
                    装货码表, 装货磅单, 装货附件, 卸货码表, 卸货磅单,
                    卸货附件, 发货单, 送货单, 运单收单, 合同附件);
        }

        /**
         * Unlike getobjTypeName, an out-of-range ordinal does not throw here but yields null, e.g.
         * parse(99), so callers must check the result.
         */
        public static ObjType parse(int ordinal) {
            return Arrays.stream(ObjType.values())
                    .filter(item -> item.ordinal() == ordinal)
                    .findFirst().orElseGet(() -> null);
        }

        /**
         * Same path as Type.getTypeName: "2" gives "driverLicenseFace", bad text gives "" after
         * logging, and an out-of-range number throws.
         */
        public static String getobjTypeName(String index) {
            try {
                int value = Integer.valueOf(index);
                return values()[value].getobjTypeName();
            } catch (NumberFormatException e) {
                log.error(e.getMessage(), e);
            }
            return "";
        }

        /**
         * Matches by case-sensitive equals: "idCardFace" finds 身份证, while "IdCardFace" or null
         * gives an empty Optional.
         */
        public static Optional<ObjType> getAsObjTypeName(String ObjTypeName) {
            return Arrays.stream(ObjType.values())
                    .filter(item -> item.getobjTypeName().equals(ObjTypeName))
                    .findFirst();
        }
    }

    // setStatus_(Status) stores the ordinal, so 未删除 is 0, 删除 1 and 替补 2.
    public enum Status {
        未删除, 删除, 替补
    }

    // Ordinals match the 0/1/2 order written into the scan_type_ column name.
    public enum ScanType {
        未识别, 成功, 失败
    }

    @Id
    @GeneratedValue
    @Column(name = "主键ID", length = 11, nullable = true)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = true)
    private String corp_no_;

    @Column(name = "对象代码", length = 50, nullable = true)
    private String obj_code_;

    @Column(name = "对象分类", length = 10, nullable = true)
    private String obj_type_;

    @Column(name = "类型", length = 20, nullable = true)
    private String type_;

    @Column(name = "文件名称", length = 100, nullable = true)
    private String name_;

    @Column(name = "文件后缀", length = 10, nullable = true)
    private String suffix_;

    // site_ and scan_type_ are the only columns declared nullable = false, and neither hook fills
    // them, so callers must set both before inserting.
    @Column(name = "文件大小", length = 18, nullable = false)
    private Long site_;

    @Column(name = "文件路径", length = 100, nullable = true)
    private String path_;

    @Column(name = "文件MD5", length = 50, nullable = true)
    private String file_key_;

    @Column(name = "备注", length = 100, nullable = true)
    private String remark_;

    @Column(name = "附件状态", length = 4, nullable = true)
    private Integer status_;

    @Column(name = "图片识别状态(0未识别,1成功,2失败 )", length = 4, nullable = false)
    private Integer scan_type_;

    @Column(name = "地址编号", length = 20, nullable = true)
    private String address_no_;

    @Column(name = "创建人", length = 10, nullable = true)
    private String create_user_;

    @Column(name = "创建时间", nullable = true, columnDefinition = "datetime")
    private Datetime create_time_;

    @Column(name = "更新人", length = 10, nullable = true)
    private String update_user_;

    @Column(name = "更新时间", nullable = true, columnDefinition = "datetime")
    private Datetime update_time_;

    @Column(name = "版本号", length = 11, nullable = true)
    @Version
    private Integer version_;

    // Calls ordinal() directly, so a null Status throws NullPointerException; the Integer overload
    // stores any number unchecked.
    public void setStatus_(Status status_) {
        this.status_ = status_.ordinal();
    }

    // Static, so a key can be computed before an entity exists; MD5.get does the hashing.
    public static String getFileKeyMD5(String str) {
        return MD5.get(str);
    }

    // After the parent hook, the company and both user/time pairs come from the session; an empty
    // user code falls back to "admin" for both users.
    @Override
    public void onInsertPost(IHandle context) {
        super.onInsertPost(context);
        setCreate_time_(new Datetime());
        setUpdate_time_(new Datetime());
        setCorp_no_(context.getCorpNo());
        if (Utils.isEmpty(context.getUserCode())) {
            setCreate_user_("admin");
            setUpdate_user_("admin");
        } else {
            setCreate_user_(context.getUserCode());
            setUpdate_user_(context.getUserCode());
        }
    }

    // Leaves corp_no_ and the create pair untouched and refreshes only the update pair, again
    // falling back to "admin".
    @Override
    public void onUpdatePost(IHandle context) {
        super.onUpdatePost(context);
        setUpdate_time_(new Datetime());
        if (Utils.isEmpty(context.getUserCode())) {
            setUpdate_user_("admin");
        } else {
            setUpdate_user_(context.getUserCode());
        }
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getObj_type_() {
        return obj_type_;
    }

    public void setObj_type_(String obj_type_) {
        this.obj_type_ = obj_type_;
    }

    // Stores the ordinal as text, e.g. 签名 becomes "21"; a null argument throws
    // NullPointerException.
    public void setObj_type_(ObjType obj_type_) {
        this.obj_type_ = String.valueOf(obj_type_.ordinal());
    }

    public String getType_() {
        return type_;
    }

    public void setType_(String type_) {
        this.type_ = type_;
    }

    // Type.车辆 is stored as "7"; getType_ returns that string, not the enum.
    public void setType_(Type type_) {
        this.type_ = String.valueOf(type_.ordinal());
    }

    ;

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public String getSuffix_() {
        return suffix_;
    }

    public void setSuffix_(String suffix_) {
        this.suffix_ = suffix_;
    }

    public Long getSite_() {
        return site_;
    }

    public void setSite_(Long site_) {
        this.site_ = site_;
    }

    public String getPath_() {
        return path_;
    }

    public void setPath_(String path_) {
        this.path_ = path_;
    }

    public String getFile_key_() {
        return file_key_;
    }

    public void setFile_key_(String file_key_) {
        this.file_key_ = file_key_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Integer getScan_type_() {
        return scan_type_;
    }

    public void setScan_type_(Integer scan_type_) {
        this.scan_type_ = scan_type_;
    }

    // ScanType.失败 is stored as 2.
    public void setScan_type_(ScanType scan_type_) {
        this.scan_type_ = scan_type_.ordinal();
    }

    // Only this getter wraps its value, returning Optional.empty for a null address_no_.
    public Optional<String> getAddress_no_() {
        return Optional.ofNullable(address_no_);
    }

    public void setAddress_no_(String address_no_) {
        this.address_no_ = address_no_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    // Declared with @Version; neither post hook changes it.
    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }
}
