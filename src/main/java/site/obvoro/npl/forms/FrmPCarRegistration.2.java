package site.obvoro.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import java.util.Optional;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.services.SvrPCarRegistration;

@Description("车辆管理基本信息")
@Permission("logistics.data.car")
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Component
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    // 批量提交交通局，有插件时交由插件处理，否则提示功能开发中
    public IPage batchAllowToTrafficBureau() {
        Optional<IFrmPCarRegistration_executeImpl> executeImpl = PluginsFactory.getPluginsOne(this, IFrmPCarRegistration_executeImpl.class);
        if (executeImpl.isPresent()) {
            return executeImpl.get().batchAllowToTrafficBureau(this);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            buff.setValue("msg", "功能还在开发中！");
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    @Permission("logistics.data.car")
    @Operators("export")
    public IPage export() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, this.getSession().getUserName() + " 执行了车辆导出");
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.export");
    }

    @Permission("logistics.data.car")
    @Operators("export")
    public IPage exportDiff() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, this.getSession().getUserName() + " 执行了车辆差异数据导出");
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.exportDiff");
    }

    // 车辆资料行驶证上传界面
    public IPage append2() throws DataQueryException, ServiceExecuteException {
        Vine012Upload page = new Vine012Upload(this);
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        //放大镜样式
        page.addSummerCssFile("css/viewer/viewer.min.css");
        //放大镜js
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        // 操作说明提示
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传车辆资料信息");

        UIForm form = new UIForm(page.getContent());
        // 新增车辆的默认值
        DataRow dataRow = new DataRow();
        dataRow.setValue("color_code_", BaseCarInfoEntity.ColorCode.黄色.getCode());//车辆默认颜色设置为黄色
        dataRow.setValue("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.普通车辆);
        dataRow.setValue("preparation_quality_", "0");
        dataRow.setValue("approved_load_", "0");
        dataRow.setValue("total_mass_", "0");
        DataSet energyDataSet = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(this),
                DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", "柴油", "corp_no_", "000000")).getDataOutElseThrow();
        if (!energyDataSet.eof()) {//若存在柴油的分类则设为默认能源类型
            dataRow.setValue("car_energy_type_", energyDataSet.getString("code_"));
            dataRow.setValue("car_energy_type__name", energyDataSet.getString("name_"));
        }
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, ImageConfig.FrmAuthList_Vehicle_obverse());
        idCard.setDataRow(dataRow);
        form.addHidden("isAppend","1");
        // 行驶证正面
        new StringField(idCard, "车牌号", "car_num_").setShowStar(true);
        new OptionField(idCard, "车牌颜色", "color_code_").copyValues(BaseCarInfoEntity.ColorCode.getCodeMap());
        new OptionField(idCard, "使用性质", "nature_of_use_").copyValues(PCarRegistrationEntity.CarNatureOfUse.values());
        new OptionField(idCard, "车辆结构", "vehicle_fabric_").copyValues(BaseCarInfoEntity.VehicleFabric.values()).setShowStar(true);
        new CodeNameField(idCard, "车辆类型", "car_type_").setDialog("showCarTypeDialog");
        new StringField(idCard, "所有人", "plate_name_");
        new StringField(idCard, "车辆识别代码", "car_id_code_");
        new DateField(idCard, "注册日期", "registration_date_");
        new DateField(idCard, "发证日期", "date_of_issue_");
        new StringField(idCard, "发动机号码", "engine_no_");
        new StringField(idCard, "发证机关", "issuing_authority_");
        new StringField(idCard, "车辆品牌", "car_brand_");
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        String carNo = SvrPCarRegistration.getCarNo(this);
        url.putParam("objCode", carNo);
        // 上传时带上公司别，未指定时取当前公司
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant")).orElse(this.getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        // 行驶证反面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证反面, ImageConfig.FrmAuthList_Vehicle_reverse());
        new DateField(idCardReverse, "强制报废期止", "mandatory_scrap_date_");
        new StringField(idCardReverse, "证芯编号", "chip_no_");
        new StringField(idCardReverse, "装备质量", "preparation_quality_");
        new StringField(idCardReverse, "核定载重(吨)", "approved_load_");
        new StringField(idCardReverse, "总质量(吨)", "total_mass_");
        new CodeNameField(idCardReverse, "车辆能源类型", "car_energy_type_")
                .setDialog("showCenterCategoryDialog", String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode()), "000000");
        new StringField(idCardReverse, "车辆颜色", "car_color_");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setDataRow(dataRow);
        // 错误提示
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\")", carNo))
                .setCssClass("filesButton disabled");
        return page;
    }

    public IPage driveLicense() throws DataQueryException {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        // 操作说明提示
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改车辆行驶证相关资料信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        String backUrl = getRequest().getParameter("backUrl");
        String backUrlName = getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum), "车辆内容");
        } else {
            header.addLeftMenu(backUrl, backUrlName);
        }
        header.setPageTitle("车辆行驶证资料");
        // 车辆信息
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum));
        if (carSvr.isFail()) {
            return page.setMessage(carSvr.message());
        }
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到车牌号为 %s 的车辆信息", carNum));
        }
        DataRow carRow = carSvr.dataOut().current();
        // 是否子公司
        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();
        // 车辆相关附件
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, ImageConfig.FrmAuthList_Vehicle_obverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆, "obj_type_", PAccessorysEntity.ObjType.行驶证)).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);
        // 行驶证正面
        new StringField(idCard, "车牌号", "car_num_").setReadonly(true);
        new OptionField(idCard, "车牌颜色", "color_code_").copyValues(BaseCarInfoEntity.ColorCode.getCodeMap());
        new OptionField(idCard, "使用性质", "nature_of_use_").copyValues(PCarRegistrationEntity.CarNatureOfUse.values());
        new OptionField(idCard, "车辆结构", "vehicle_fabric_").copyValues(BaseCarInfoEntity.VehicleFabric.values()).setShowStar(true);
        new CodeNameField(idCard, "车辆类型", "car_type_").setDialog("showCarTypeDialog");
        new StringField(idCard, "所有人", "plate_name_");
        new StringField(idCard, "车辆识别代码", "car_id_code_");
        new DateField(idCard, "注册日期", "registration_date_");
        new DateField(idCard, "发证日期", "date_of_issue_");
        new StringField(idCard, "发动机号码", "engine_no_");
        new StringField(idCard, "发证机关", "issuing_authority_");
        new StringField(idCard, "车辆品牌", "car_brand_");
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        // 上传时带上公司别，未指定时取当前公司
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant")).orElse(this.getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        // 行驶证反面
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证反面, ImageConfig.FrmAuthList_Vehicle_reverse());
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆, "obj_type_", PAccessorysEntity.ObjType.行驶证反面)).dataOut();
        while (accessorySet2.fetch()) {
            if (accessorySet2.getInt("status_") == 0) {
                idCardReverse.setCurrentIndex(accessorySet2.recNo() - 1);
            }
            idCardReverse.addImages(accessorySet2.getString("UID_"), accessorySet2.getString("images_path_"));
        }
        idCardReverse.setEnableSetMainImage(true);
        new DateField(idCardReverse, "强制报废期止", "mandatory_scrap_date_");
        new StringField(idCardReverse, "证芯编号", "chip_no_");
        new StringField(idCardReverse, "装备质量", "preparation_quality_");
        new StringField(idCardReverse, "核定载重(吨)", "approved_load_");
        new StringField(idCardReverse, "总质量(吨)", "total_mass_");
        new CodeNameField(idCardReverse, "车辆能源类型", "car_energy_type_")
                .setDialog("showCenterCategoryDialog", String.valueOf(CategoryEntity.CategoryType.车辆能源类型.getCode()), "000000");
        new StringField(idCardReverse, "车辆颜色", "car_color_");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCardReverse.setDataRow(carRow);
        idCardReverse.setReadonly(isChild);
        // 错误提示
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", escapeJsString(carNo),
                        escapeJsString(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl)))
                .setCssClass("filesButton disabled");
        return page;
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 0x20 || ch == '\\' || ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '&'
                    || ch == '/' || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
