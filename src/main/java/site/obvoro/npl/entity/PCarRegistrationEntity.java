/*
 * Maps one vehicle registration row of the p_car_registration MySQL table, keyed within a company
 * by car_no_ and, through the Ix_CarNum subclass, by car_num_ with Redis caching. Nested enums
 * hold the allowed values for nature of use, status, acquisition, cost and affiliation. Several
 * int setters turn stored ordinals back into these constants, so the order of constants is part of
 * the stored data. onInsertPost fills defaults, the owning company, audit fields and version 1,
 * and onUpdatePost refreshes audit fields and detection notes. Both hooks end by deriving
 * cost_type_ from affiliated_type_ and acquisition_status_, so a cost type set by a caller can be
 * replaced.
 */
package site.obvoro.npl.entity;

import cn.cerc.db.core.CacheLevelEnum;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.History;
import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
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

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.fpl.DriverAuthConfig;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.fpl.sync.entity.EntityHistoryLog;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.npl.AuthField;
import site.obvoro.npl.enums.License;
import site.obvoro.npl.enums.Side;
import site.obvoro.npl.utils.RiskExamineImpl;

/**
 * The natural key is the pair corp_no_ plus car_no_, with corpNo = true, while the unique PRIMARY
 * index sits on the generated UID_ column.
 */
@Component
@Entity
@EntityKey(fields = { "corp_no_", "car_no_" }, corpNo = true)
@Table(name = "p_car_registration", //
        indexes = {@Index(name = "PRIMARY", columnList = "UID_", unique = true)})
@SqlServer(type = SqlServerType.Mysql)
@Description("车辆登记表")
@LastModified(main = "张三", name = "李四", date = "2024-04-08")
public class PCarRegistrationEntity extends CustomEntity {
    // Same string as the @Table name, exposed so other code can refer to the table without
    // repeating the literal.
    public static final String Table = "p_car_registration";
    public static final String DefaultCarType = "重型半挂牵引车";
    // Fallback energy type written by onInsertPost when car_energy_type_ is empty.
    public static final String DefaultCarEnergyName = "柴油";
    // Fixed list of six accessory kinds from PAccessorysEntity.ObjType; List.of makes it
    // immutable, so callers cannot add or remove kinds at run time.
    public static final List<PAccessorysEntity.ObjType> objTypeList = List.of(PAccessorysEntity.ObjType.行驶证,
            PAccessorysEntity.ObjType.行驶证反面, PAccessorysEntity.ObjType.道路运输证,
            PAccessorysEntity.ObjType.人车合影, PAccessorysEntity.ObjType.托管协议,
            PAccessorysEntity.ObjType.招投标文件);

    // Generated surrogate id; it is separate from the corp_no_ plus car_no_ entity key.
    @Id
    @GeneratedValue
    @Column(name = "主键ID", nullable = false, length = 11)
    private Integer UID_;
    // Company of the record; onInsertPost overwrites it with handle.getCorpNo(), so a value set
    // before insert does not survive.
    @Column(name = "公司别", nullable = false, length = 10)
    private String corp_no_;
    @Column(name = "司机公司别", nullable = true, length = 10)
    private String driver_corp_no_;
    @Column(name = "司机用户代码", nullable = true, length = 30)
    private String driver_user_code_;
    // Primitive int, so an unset sort order reads as 0 rather than null, unlike the Integer
    // columns.
    @Column(name = "排序", nullable = true, length = 4)
    private int sort_;
    @Column(name = "车辆颜色", nullable = true, length = 11)
    private String car_color_;
    // Integer colour code; when it is null at insert, onInsertPost fills in
    // BaseCarInfoEntity.ColorCode.黄色.getCode().
    @Column(name = "车牌颜色", nullable = true, length = 11)
    private Integer color_code_;
    @Column(name = "车辆编号", nullable = false, length = 20)
    @History
    private String car_no_;
    // The only field whose AuthField lists two licenses and sets scanable, and the master field of
    // the history log.
    @AuthField(license = {License.行驶证, License.道路运输证}, side = Side.正面, scanable = true, nullable = false)
    @Column(name = "车牌号", nullable = false, length = 20)
    @History(master = true)
    private String car_num_;
    // Held as the CarNatureOfUse enum; setNatureOfUse_(int) rebuilds it from an ordinal.
    @AuthField(license = License.行驶证, enumClass = CarNatureOfUse.class, side = Side.正面, nullable = false)
    @Column(name = "使用性质", nullable = true, length = 11)
    private CarNatureOfUse nature_of_use_;
    // When empty at insert, onInsertPost writes the literal 默认车辆类型 here.
    @AuthField(license = License.行驶证, side = Side.正面, nullable = false)
    @Column(name = "车辆类型", nullable = false, length = 30)
    @History
    private String car_type_;
    @AuthField(license = License.行驶证, side = Side.正面, nullable = false)
    @Column(name = "所有人", nullable = true, length = 30)
    @History
    private String plate_name_;
    @AuthField(license = License.行驶证, side = Side.正面, nullable = false)
    @Column(name = "识别代码", nullable = true, length = 32)
    @History
    private String car_id_code_;
    // When null at insert, onInsertPost sets it to the current time.
    @AuthField(license = License.行驶证, ignore = true, side = Side.正面, nullable = false)
    @Column(name = "注册日期", nullable = true, columnDefinition = "datetime")
    @History
    private Datetime registration_date_;
    @AuthField(license = License.行驶证, side = Side.正面, nullable = false)
    @Column(name = "发证日期", nullable = true, columnDefinition = "datetime")
    @History
    private Datetime date_of_issue_;
    @AuthField(license = License.行驶证, side = Side.正面, nullable = false)
    @Column(name = "发动机号", nullable = true, length = 20)
    @History
    private String engine_no_;
    // The only field whose AuthField sets a dateType, marking it as an END date on the back side.
    @AuthField(license = License.行驶证, dateType = AuthField.DateValidityEnum.END, side = Side.反面, nullable = false)
    @Column(name = "报废期止", nullable = true, columnDefinition = "datetime")
    @History
    private Datetime mandatory_scrap_date_;
    @AuthField(license = License.行驶证, side = Side.正面, nullable = false)
    @Column(name = "发证机关", nullable = true, length = 30)
    @History
    private String issuing_authority_;
    @AuthField(license = License.行驶证, side = Side.反面, nullable = false)
    @Column(name = "证芯编号", nullable = true, length = 30)
    private String chip_no_;
    @Column(name = "车辆能源类型", nullable = true, length = 20)
    @History
    private String car_energy_type_;
    @AuthField(license = License.行驶证, side = Side.反面, nullable = false)
    @Column(name = "核定载重", nullable = false, length = 18)
    @History
    private Double approved_load_;
    @AuthField(license = License.行驶证, ignore = true, side = Side.正面, nullable = true)
    @Column(name = "车辆品牌", nullable = true, length = 30)
    @History
    private String car_brand_;
    @Column(name = "装备质量", nullable = true, length = 18)
    @History
    private Double preparation_quality_;
    @Column(name = "总质量", nullable = true, length = 18)
    @History
    private Double total_mass_;
    @AuthField(license = License.道路运输证, ignore = true, nullable = false)
    @Column(name = "车长", nullable = true, length = 18)
    @History
    private Double car_length_;
    @AuthField(license = License.道路运输证, ignore = true, nullable = false)
    @Column(name = "车高", nullable = true, length = 18)
    @History
    private Double car_height_;
    @AuthField(license = License.道路运输证, ignore = true, nullable = false)
    @Column(name = "车宽", nullable = true, length = 18)
    @History
    private Double car_width_;
    @AuthField(license = License.道路运输证, ignore = true, nullable = true)
    @Column(name = "核发机关", nullable = true, length = 100)
    @History
    private String certificate_organ_;
    @AuthField(license = License.道路运输证, ignore = true, nullable = true)
    @Column(name = "道路运输号", nullable = true, length = 100)
    @History
    private String transport_no_;
    // Declared non-null; onInsertPost turns null or 0 into 4 years.
    @AuthField(license = License.道路运输证, ignore = true, nullable = false)
    @Column(name = "道路运输证有效年限", nullable = false, length = 4)
    @History
    private Integer trans_lic_years_;
    // The only field whose AuthField sets a check level.
    @AuthField(license = License.道路运输证, level = DriverAuthConfig.CheckLevel.二级认证, nullable = false)
    @Column(name = "运输证号", nullable = true, length = 100)
    @History
    private String license_no_;
    @AuthField(license = License.道路运输证, ignore = true, nullable = false)
    @Column(name = "发证日期", nullable = true, columnDefinition = "datetime")
    @History
    private Datetime certificate_date_;
    // Owner name, kept apart from plate_name_, which carries the 所有人 label tied to the driving
    // license.
    @Column(name = "所属人", nullable = true, length = 10)
    @History
    private String owner_;
    @Column(name = "闽卡通号", nullable = true, length = 30)
    @History
    private String cartoon_no_;
    @Column(name = "品牌型号", nullable = true, length = 30)
    @History
    private String model_number_;
    // When empty at insert, onInsertPost writes the literal 默认车队.
    @Column(name = "车队", nullable = true, length = 20)
    @History
    private String fleet_num_;
    @Column(name = "用户类型", nullable = true, length = 11)
    private UserType user_type_;
    // Stored as a plain Integer, not as one of the LoadStatus or CarLoadStatus enums declared
    // below.
    @Column(name = "装载状态", nullable = false, length = 11)
    @History
    private Integer load_status_;
    @Column(name = "车辆结构", nullable = true, length = 11)
    @History
    private BaseCarInfoEntity.VehicleFabric vehicle_fabric_;
    // Read back from an int by setStatus_(int), which indexes CarStatus.values().
    @Column(name = "状态", nullable = false, length = 11)
    @History
    private CarStatus status_;
    @Column(name = "购置状态", nullable = true, length = 11)
    @History
    private AcquisitionStatus acquisition_status_;
    // Recomputed in both insert and update hooks from affiliation and acquisition status; see
    // onInsertPost.
    @Column(name = "成本类型", nullable = true, length = 11)
    @History
    private CostTypeEnum cost_type_;
    @Column(name = "债权对象", nullable = true, length = 30)
    @History
    private String debt_obj_;
    // Integer code; the Authtype enum below is not applied to it here.
    @Column(name = "认证类型", nullable = true, length = 11)
    private Integer auth_type_;
    @Column(name = "码表里程数", nullable = true, length = 18)
    @History
    private Double mileage_;
    @Column(name = "二维码编号", nullable = true, length = 30)
    private String qr_code_;
    @Column(name = "经营类型", nullable = true, length = 11)
    @History
    private AffiliatedType affiliated_type_;
    @Column(name = "是否允许上传至交管系统", nullable = false, length = 1)
    @History
    private Boolean to_traffic_bureau_;
    @Column(name = "所属GPS平台", nullable = true, length = 20)
    @History
    private String gps_platform_;
    // Document edition number, separate from version_; neither hook changes it.
    @Column(name = "资料版本号", nullable = false, length = 11)
    private Integer edition_;
    // Written by onUpdatePost from RiskExamineImpl.getCarDetectionNotes when a user code is
    // present and the bean exists.
    @Column(name = "检测备注", length = 200)
    private String detection_notes_;

    @Column(name = "备注", nullable = true, length = 100)
    @History
    private String remark_;
    // onInsertPost sets this from handle.getUserCode(), replacing any value set earlier.
    @Column(name = "创建人", nullable = false, length = 10)
    private String create_user_;
    @Column(name = "创建时间", nullable = false)
    private Datetime create_time_;
    @Column(name = "更新人", nullable = false, length = 10)
    private String update_user_;
    @Column(name = "更新时间", nullable = false)
    private Datetime update_time_;
    // Optimistic-lock version; onInsertPost starts it at 1.
    @Column(name = "版本号", nullable = false, length = 10)
    @Version
    private Integer version_;

    /**
     * 车辆使用性质枚举
     */
    public enum CarNatureOfUse {
        // 营运
        营运,
        // 非营运
        非营运,
        // 货运
        货运,
        // 危化品运输
        危化品运输;


        /**
         * 获取枚举类型
         *
         * @param name 枚举名称
         * @return 枚举对象
         * @throws DataValidateException 数据验证异常
         */
        public static CarNatureOfUse get(String name) throws DataValidateException {

            // Null and empty names are rejected before the lookup, with their own message.
            if (Utils.isEmpty(name))
                throw new DataValidateException("使用性质不能为空");
            // Exact, case-sensitive match on the constant name; for example "营运 " with a trailing
            // space matches nothing.
            Optional<CarNatureOfUse> opt = Arrays.stream(CarNatureOfUse.values()).filter(item -> item.name().equals(name)).findFirst();

            // No match yields a DataValidateException that quotes the rejected name.
            if (opt == null || opt.isEmpty())
                throw new DataValidateException(String.format("错误的使用性质类型：%s", name));
            return opt.get();

        }

        /**
         * 根据整数获取枚举类型
         *
         * @param str 枚举值对应整数或枚举名
         * @return 枚举对象
         */
        public static CarNatureOfUse toNatureOfUse(String str) {
            // Tries the text as an ordinal first; for example "3" gives values()[3], which is
            // 危化品运输.
            try {
                Integer index = Integer.valueOf(str);
                return CarNatureOfUse.values()[index];
            } catch (Exception e) {
                return CarNatureOfUse.valueOf(str);
            }
        }

    }

    /**
     * 用户类型
     */
    public enum UserType {
        企业, 个人
    }

    /**
     * 加载状态
     */
    public enum LoadStatus {
        // 空载
        空载,
        // 运载
        运载
    }

    /**
     * 认证类型
     */
    public enum Authtype {
        官方认证, 企业认证
    }

    /**
     * 车辆装载状态
     */
    public enum CarLoadStatus {
        // 空车
        空车,
        // 运输中
        在途中,
        // 待发货
        待发货
    }

    /**
     * 购买状态
     */
    public enum AcquisitionStatus {
        // 全资
        全资,
        // 贷款
        贷款,
        // 外部租赁-车
        外部租赁,
        // 未知
        未知
    }

    /**
     * 经营类型
     */
    public enum AffiliatedType {
        // 自有车
        自有,
        // 租赁车
        租赁,
        // 挂靠车
        挂靠,
        // 托管车
        托管;


        /**
         * Returns the ordinals of 自有 and 托管, that is [0, 3], as a mutable ArrayList, so a caller
         * may extend it.
         */
        public static List<Object> qingFengCar() {
            List<Object> types = new ArrayList<>();
            types.add(自有.ordinal());
            types.add(托管.ordinal());
            return types;
        }

        /**
         * Returns the ordinals [0, 1, 3] for 自有, 租赁 and 托管, leaving out 挂靠; List.of makes this
         * list immutable, unlike qingFengCar.
         */
        public static List<Object> notAffiliated() {
            return List.of(自有.ordinal(), 租赁.ordinal(), 托管.ordinal());
        }

        /**
         * 图标
         *
         * @return 返回图标url
         */
        public String getImage() {
            // The switch expression covers all four constants with no default, so adding a
            // constant without a case stops compilation.
            return switch (this) {
                case 自有 -> ImageConfig.owner_icon();
                case 租赁 -> ImageConfig.hire_icon();
                case 挂靠 -> ImageConfig.attach_icon();
                case 托管 -> ImageConfig.deposit_icon();
            };
        }


    }


    /**
     * 成本类型
     */
    public enum CostTypeEnum {
        // 自营车
        自营车,
        // 借贷车
        借贷车,
        // 其他车
        其他车
    }

    /**
     * 车辆状态
     */
    public enum CarStatus {
        // 未使用
        未使用,
        // 待审核
        待审核,
        // 使用中
        使用中,
        // 已拒绝
        已拒绝,
        // 已停用
        已停用,
        /**
         * Ordinals run from 未使用 = 0 to 已停用 = 4; setStatus_(int) depends on this order, so new
         * constants belong at the end.
         */
        ;
    }

    /**
     * 根据车牌号查询
     */
    @Description("根据车牌号查询")
    @EntityKey(fields = { "corp_no_", "car_num_" }, corpNo = true, cache = CacheLevelEnum.Redis)
    public static class Ix_CarNum extends PCarRegistrationEntity {

    }

    /**
     * 构建PCarRegistrationEntity.class 分组key
     *
     * @param handle 用户操作句柄
     * @return 返回分组key
     */
    public static String buildGroupKey(IHandle handle) {
        // Uses the handle's company, so the same company always yields the same key.
        return buildGroupKey(handle.getCorpNo());
    }

    /**
     * 构建 PCarRegistrationEntity.class 分组key
     *
     * @param corpNo 公司别
     * @return 返回分组key
     */
    public static String buildGroupKey(String corpNo) {
        // Joins company and class name with a dot, for example "C001" gives
        // "C001.PCarRegistrationEntity"; the class is named directly, so Ix_CarNum shares this
        // key.
        return String.join(".", corpNo, PCarRegistrationEntity.class.getSimpleName());
    }

    public Integer getUid_() {
        return UID_;
    }

    public void setUid_(Integer uid_) {
        UID_ = uid_;
    }

    public String getCorpNo_() {
        return corp_no_;
    }

    public void setCorpNo_(String corpNo_) {
        corp_no_ = corpNo_;
    }

    public String getDriverCorpNo_() {
        return driver_corp_no_;
    }

    public void setDriverCorpNo_(String driverCorpNo_) {
        driver_corp_no_ = driverCorpNo_;
    }

    public String getDriverUserCode_() {
        return driver_user_code_;
    }

    public void setDriverUserCode_(String driverUserCode_) {
        driver_user_code_ = driverUserCode_;
    }

    public String getCarNo_() {
        return car_no_;
    }

    public void setCarNo_(String carNo_) {
        car_no_ = carNo_;
    }

    public String getEngineNo_() {
        return engine_no_;
    }

    public void setEngineNo_(String engine_no_) {
        this.engine_no_ = engine_no_;
    }

    public String getDetection_notes_() {
        return detection_notes_;
    }

    public void setDetection_notes_(String detection_notes_) {
        this.detection_notes_ = detection_notes_;
    }

    public Datetime getMandatoryScrapDate_() {
        return mandatory_scrap_date_;
    }

    public void setMandatoryScrapDate_(Datetime mandatory_scrap_date_) {
        this.mandatory_scrap_date_ = mandatory_scrap_date_;
    }

    public String getCarNum_() {
        return car_num_;
    }

    public void setCarNum_(String carNum_) {
        car_num_ = carNum_;
    }

    public Integer getColorCode_() {
        return color_code_;
    }

    public void setColorCode_(Integer colorCode_) {
        this.color_code_ = colorCode_;
    }

    public String getCarColor_() {
        return car_color_;
    }

    public void setCarColor_(String carColor_) {
        this.car_color_ = carColor_;
    }

    public String getTransportNo_() {
        return transport_no_;
    }

    public void setTransportNo_(String transportNo_) {
        transport_no_ = transportNo_;
    }

    public String getLicenseNo_() {
        return license_no_;
    }

    public void setLicenseNo_(String licenseNo_) {
        license_no_ = licenseNo_;
    }

    public String getCertificate_organ_() {
        return certificate_organ_;
    }

    public void setCertificate_organ_(String certificate_organ_) {
        this.certificate_organ_ = certificate_organ_;
    }

    public Datetime getCertificate_date_() {
        return certificate_date_;
    }

    public void setCertificate_date_(Datetime certificate_date_) {
        this.certificate_date_ = certificate_date_;
    }

    public String getCartoon_no_() {
        return cartoon_no_;
    }

    public void setCartoon_no_(String cartoon_no_) {
        this.cartoon_no_ = cartoon_no_;
    }

    public String getCar_brand_() {
        return car_brand_;
    }

    public void setCar_brand_(String car_brand_) {
        this.car_brand_ = car_brand_;
    }

    public String getFleetNum_() {
        return fleet_num_;
    }

    public void setFleetNum_(String fleetNum_) {
        fleet_num_ = fleetNum_;
    }

    public UserType getUser_type_() {
        return user_type_;
    }

    public void setUser_type_(UserType user_type_) {
        this.user_type_ = user_type_;
    }

    public String getCarType_() {
        return car_type_;
    }

    public void setCarType_(String carType_) {
        car_type_ = carType_;
    }

    public BaseCarInfoEntity.VehicleFabric getVehicle_fabric_() {
        return vehicle_fabric_;
    }

    // Converts a stored ordinal into the enum; a value outside 0 to values().length - 1 throws
    // ArrayIndexOutOfBoundsException.
    public void setVehicle_fabric_(int vehicle_fabric_) {
        this.vehicle_fabric_ = BaseCarInfoEntity.VehicleFabric.values()[vehicle_fabric_];
    }

    // Enum form of the setter, named without the trailing underscore so it does not overload
    // setVehicle_fabric_(int).
    public void setVehicleFabric(BaseCarInfoEntity.VehicleFabric vehicle_fabric_) {
        this.vehicle_fabric_ = vehicle_fabric_;
    }

    public Integer getLoad_status_() {
        return load_status_;
    }

    public void setLoad_status_(Integer load_status_) {
        this.load_status_ = load_status_;
    }

    public CarStatus getStatus_() {
        return status_;
    }

    public AcquisitionStatus getAcquisition_status_() {
        return acquisition_status_;
    }

    public void setAcquisition_status_(AcquisitionStatus acquisition_status_) {
        this.acquisition_status_ = acquisition_status_;
    }

    // Ordinal form; for example 1 gives 贷款, which the hooks then map to the 借贷车 cost type.
    public void setAcquisition_status_(int acquisition_status_) {
        this.acquisition_status_ = AcquisitionStatus.values()[acquisition_status_];
    }

    public CostTypeEnum getCost_type_() {
        return cost_type_;
    }

    public void setCost_type_(CostTypeEnum cost_type_) {
        this.cost_type_ = cost_type_;
    }

    // Ordinal form; 0 gives 自营车, 1 借贷车, 2 其他车, and any other value throws
    // ArrayIndexOutOfBoundsException.
    public void setCost_type_(int cost_type_) {
        this.cost_type_ = CostTypeEnum.values()[cost_type_];
    }

    public String getDebt_obj_() {
        return debt_obj_;
    }

    public void setDebt_obj_(String debt_obj_) {
        this.debt_obj_ = debt_obj_;
    }


    public void setStatus_(CarStatus status_) {
        this.status_ = status_;
    }

    // Ordinal form; for example 2 gives 使用中 and 3 gives 已拒绝.
    public void setStatus_(int status_) {
        this.status_ = CarStatus.values()[status_];
    }

    public Integer getAuthType_() {
        return auth_type_;
    }

    public void setAuthType_(Integer authType_) {
        this.auth_type_ = authType_;
    }

    public String getOwner_() {
        return owner_;
    }

    public void setOwner_(String owner_) {
        this.owner_ = owner_;
    }

    public CarNatureOfUse getNatureOfUse_() {
        return nature_of_use_;
    }

    public void setNatureOfUse_(CarNatureOfUse natureOfUse) {
        this.nature_of_use_ = natureOfUse;
    }

    // Ordinal form with the same indexing as toNatureOfUse, but with no fallback to a name.
    public void setNatureOfUse_(int natureOfUse) {
        this.nature_of_use_ = CarNatureOfUse.values()[natureOfUse];
    }

    public String getCarIdCode_() {
        return car_id_code_;
    }

    public int getSort_() {
        return sort_;
    }

    public void setSort_(int sort_) {
        this.sort_ = sort_;
    }

    public void setCarIdCode_(String carIdCode_) {
        this.car_id_code_ = carIdCode_;
    }

    public String getIssuingAuthority_() {
        return issuing_authority_;
    }

    public void setIssuingAuthority_(String issuingAuthority_) {
        this.issuing_authority_ = issuingAuthority_;
    }

    public Datetime getRegistrationDate_() {
        return registration_date_;
    }

    public void setRegistrationDate_(Datetime registrationDate_) {
        this.registration_date_ = registrationDate_;
    }

    public Datetime getDateOfIssue_() {
        return date_of_issue_;
    }

    public void setDateOfIssue_(Datetime dateOfIssue_) {
        this.date_of_issue_ = dateOfIssue_;
    }

    public String getPlateName_() {
        return plate_name_;
    }

    public void setPlateName_(String plate_name_) {
        this.plate_name_ = plate_name_;
    }

    public String getChipNo_() {
        return chip_no_;
    }

    public void setChipNo_(String chip_no_) {
        this.chip_no_ = chip_no_;
    }

    public String getCarEnergyType_() {
        return car_energy_type_;
    }

    public void setCarEnergyType_(String carEnergyType_) {
        this.car_energy_type_ = carEnergyType_;
    }

    public Double getPreparationQuality_() {
        return preparation_quality_;
    }

    public void setPreparationQuality_(Double preparation_quality_) {
        this.preparation_quality_ = preparation_quality_;
    }

    public Double getApprovedLoad_() {
        return approved_load_;
    }

    public void setApprovedLoad_(Double approvedLoad_) {
        this.approved_load_ = approvedLoad_;
    }

    public Double getTotalMass_() {
        return total_mass_;
    }

    public void setTotalMass_(Double totalMass_) {
        this.total_mass_ = totalMass_;
    }

    public Double getCarLength_() {
        return car_length_;
    }

    public void setCarLength_(Double carLength_) {
        this.car_length_ = carLength_;
    }

    public Double getCarHeight_() {
        return car_height_;
    }

    public void setCarHeight_(Double carHeight_) {
        this.car_height_ = carHeight_;
    }

    public Double getCarWidth_() {
        return car_width_;
    }

    public void setCarWidth_(Double carWidth_) {
        this.car_width_ = carWidth_;
    }

    public Double getMileage_() {
        return mileage_;
    }

    public void setMileage_(Double mileage_) {
        this.mileage_ = mileage_;
    }

    public AffiliatedType getAffiliatedType_() {
        return affiliated_type_;
    }

    // The only setter for the affiliation type, and it takes an ordinal; for example 2 gives 挂靠,
    // which makes both hooks set cost type 其他车.
    public void setAffiliatedType_(int type) {
        this.affiliated_type_ = AffiliatedType.values()[type];
    }

    public Boolean getToTrafficBureau() {
        return to_traffic_bureau_;
    }

    public void setToTrafficBureau(Boolean to_traffic_bureau_) {
        this.to_traffic_bureau_ = to_traffic_bureau_;
    }

    public String getGpsPlatform_() {
        return gps_platform_;
    }

    public void setGpsPlatform_(String gps_platform_) {
        this.gps_platform_ = gps_platform_;
    }

    public Integer getEdition_() {
        return edition_;
    }

    public void setTransLicYears(Integer trans_lic_years_) {
        this.trans_lic_years_ = trans_lic_years_;
    }

    public Integer getTransLicYears() {
        return trans_lic_years_;
    }

    public void setEdition_(Integer edition_) {
        this.edition_ = edition_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getCreateUser_() {
        return create_user_;
    }

    public void setCreateUser_(String createUser_) {
        create_user_ = createUser_;
    }

    public Datetime getCreateTime_() {
        return create_time_;
    }

    public void setCreateTime_(Datetime createTime_) {
        create_time_ = createTime_;
    }

    public String getUpdateUser_() {
        return update_user_;
    }

    public void setUpdateUser_(String updateUser_) {
        update_user_ = updateUser_;
    }

    public Datetime getUpdateTime_() {
        return update_time_;
    }

    public void setUpdateTime_(Datetime updateTime_) {
        update_time_ = updateTime_;
    }

    public Integer getVersion_() {
        return version_;
    }

    public void setVersion_(Integer version_) {
        this.version_ = version_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // Calls the parent hook first, so the defaults below are applied on top of whatever it
        // prepares.
        super.onInsertPost(handle);
        // Creation and update times both take the current moment, so a new row starts with equal
        // timestamps.
        this.setCreateTime_(new Datetime());
        this.setUpdateTime_(new Datetime());
        if (getRegistrationDate_() == null) {
            setRegistrationDate_(new Datetime());
        }
        if (Utils.isEmpty(getCarType_())) {
            this.setCarType_("默认车辆类型");
        }
        if (Utils.isEmpty(getCarEnergyType_())) {
            this.setCarEnergyType_(DefaultCarEnergyName);
        }
        if (Utils.isEmpty(getFleetNum_())) {
            this.setFleetNum_("默认车队");
        }
        if (getColorCode_() == null) {
            this.setColorCode_(BaseCarInfoEntity.ColorCode.黄色.getCode());
        }
        // Both null and 0 count as unset, so a four-year validity is stored instead.
        if (getTransLicYears() == null || 0 == getTransLicYears()) {
            this.setTransLicYears(4);
        }


        // Company and audit users come from the handle, not from the caller's values, and the
        // version restarts at 1.
        this.setCorpNo_(handle.getCorpNo());
        this.setCreateUser_(handle.getUserCode());
        this.setUpdateUser_(handle.getUserCode());
        this.setVersion_(1);
        // Affiliation is checked before acquisition: a 挂靠 car gets 其他车 even if fully owned;
        // otherwise 全资 gives 自营车 and 贷款 gives 借贷车, while 外部租赁, 未知 or null keep the current
        // cost_type_.
        if (AffiliatedType.挂靠.equals(getAffiliatedType_()))
            setCost_type_(CostTypeEnum.其他车);
        else if (
                AcquisitionStatus.全资.equals(getAcquisition_status_())
        )
            setCost_type_(CostTypeEnum.自营车);
        else if (
                AcquisitionStatus.贷款.equals(getAcquisition_status_())
        )
            setCost_type_(CostTypeEnum.借贷车);

    }


    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs the parent update hook before touching timestamps and users.
        super.onUpdatePost(handle);
        this.setUpdateTime_(new Datetime());
        // An empty user code records the fixed user "admin" and skips the risk check, leaving
        // detection_notes_ as it was.
        if (Utils.isEmpty(handle.getUserCode())) {
            this.setUpdateUser_("admin");
        } else {
            this.setUpdateUser_(handle.getUserCode());
            // The bean is looked up per update; when the context has no RiskExamineImpl the notes
            // stay as they are.
            RiskExamineImpl risk = Application.getBean(handle, RiskExamineImpl.class);
            if (risk != null) {
                // The risk check sees this entity before the cost type below is recomputed, so it
                // reads the cost_type_ from before the update.
                this.setDetection_notes_(risk.getCarDetectionNotes(handle, this));
            }
        }

        // Same rule as in onInsertPost, applied again so a change to affiliation or acquisition
        // status also updates the cost type.
        if (AffiliatedType.挂靠.equals(getAffiliatedType_()))
            setCost_type_(CostTypeEnum.其他车);
        else if (
                AcquisitionStatus.全资.equals(getAcquisition_status_())
        )
            setCost_type_(CostTypeEnum.自营车);
        else if (
                AcquisitionStatus.贷款.equals(getAcquisition_status_())
        )
            setCost_type_(CostTypeEnum.借贷车);

    }

    // Builds a new EntityHistoryLog on each call, tagged with HistoryType.车辆管理; it is linked to
    // the @History fields above, with car_num_ as master.
    public HistoryLoggerImpl getHistoryLogger() {
        return new EntityHistoryLog(HistoryType.车辆管理);
    }

    public String getQr_code_() {
        return qr_code_;
    }

    public void setQr_code_(String qr_code_) {
        this.qr_code_ = qr_code_;
    }

    public String getModel_number_() {
        return model_number_;
    }

    public void setModel_number_(String model_number_) {
        this.model_number_ = model_number_;
    }
}
