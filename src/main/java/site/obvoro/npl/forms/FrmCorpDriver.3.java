package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import java.util.Optional;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(main = "张伟", name = "张伟", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * 增加司机初始化页面
     */
    public IPage append() throws WorkingException {
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();
        page.getToolBar().getSheetHelp()
                .addLine("注意：如果不填写身份证号，在保存时会创建一个临时身份证号给予司机。");

        // 生成司机编号
        String driverNo = "";
        boolean driverNumberExist = true;
        int times = 0;
        do {
            String date = new Datetime().format("yyyyMMdd");
            String driverNumber = date + Utils.getNumRandom(6);
            driverNumberExist = EntityOne.open(this, DriverInfoEntity.class, where -> where.eq("driver_no_", driverNumber)).isPresent();
            if (++times == 30) {
                throw new WorkingException("生成司机编号时超过最大次数，司机编号生成失败");
            }
            driverNo = driverNumber;
        } while (driverNumberExist);

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        form.addHidden("driver_no_", driverNo);
        header.addLeftMenu("FrmCorpDriver", "司机资料管理");
        header.setPageTitle("增加");

        DataRow row = new DataRow();
        row.setValue("status_", DriverStatus.未认证).setValue("type_", DriverInfoEntity.Type.挂靠).setValue("driver_no_", driverNo);
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.身份证, ImageConfig.FrmAuthList_IDCardObverse());
        idCard.setDataRow(row);
        new StringField(idCard, "真实姓名", "name_").setShowStar(true);
        new StringField(idCard, "手机号", "phone_num_").setShowStar(true);
        new StringField(idCard, "身份证号", "identity_card_");
        new StringField(idCard, "身份证地址", "identity_address_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());

        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.身份证反面, ImageConfig.FrmAuthList_IDCardReverse());
        idCardReverse.setDataRow(row);
        new DateField(idCardReverse, "有效期起", "start_time_");
        new DateField(idCardReverse, "有效期止", "end_time_");
        new StringField(idCardReverse, "发证机关", "identity_issuing_authority_");
        new OptionField(idCardReverse, "认证状态", "status_").copyValues(DriverStatus.values());
        new OptionField(idCardReverse, "类型", "type_").copyValues(DriverInfoEntity.Type.values());
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"\", \"FrmCorpDriver.modify\", \"append\")", driverNo))
                .setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 编辑司机身份证资料
     */
    public IPage idLicense() throws WorkingException {
        Vine012Upload page = new Vine012Upload(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("上传修改司机身份证相关资料信息");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();

        String driverNo = getRequest().getParameter("driverNo");
        String phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage("司机编号不允许为空");
        } else if (Utils.isEmpty(phoneNum)) {
            return page.setMessage("司机手机号不允许为空");
        }

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        String backUrl = getRequest().getParameter("backUrl");
        String backUrlName = getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
        } else
            header.addLeftMenu(backUrl, backUrlName);
        header.setPageTitle("司机身份证资料");

        ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        } else if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到手机号为：%s 的司机信息", phoneNum));
        }

        DataRow driverRow = driverSvr.dataOut().current();
        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.身份证, ImageConfig.FrmAuthList_IDCardObverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(
                this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.身份证
                )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, "真实姓名", "name_").setShowStar(true).setReadonly(true);
        new StringField(idCard, "手机号", "phone_num_").setShowStar(true).setReadonly(true);
        new StringField(idCard, "身份证号", "identity_card_");
        new StringField(idCard, "身份证地址", "identity_address_");
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.身份证反面, ImageConfig.FrmAuthList_IDCardReverse());
        accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(
                this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.身份证反面
                )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCardReverse.setCurrentIndex(accessorySet.recNo() - 1);
            idCardReverse.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCardReverse.setDataRow(driverRow);
        idCardReverse.setEnableSetMainImage(true);
        new DateField(idCardReverse, "有效期起", "start_time_");
        new DateField(idCardReverse, "有效期止", "end_time_");
        new StringField(idCardReverse, "发证机关", "identity_issuing_authority_");
        new OptionField(idCardReverse, "认证状态", "status_").copyValues(DriverStatus.values());
        new OptionField(idCardReverse, "类型", "type_").copyValues(DriverInfoEntity.Type.values());
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCardReverse.setReadonly(isChild);
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")",
                        jsString(driverNo), jsString(phoneNum),
                        jsString(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl)))
                .setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 编辑司机驾驶证资料
     */
    public IPage driverLicense() {
        Vine012Upload page = new Vine012Upload(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("上传修改司机驾驶证相关资料信息");

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();

        String phoneNum = getRequest().getParameter("phoneNum");
        String driverNo = getRequest().getParameter("driverNo");
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage("司机编号不允许为空");
        } else if (Utils.isEmpty(phoneNum)) {
            return page.setMessage("司机手机号不允许为空");
        }

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        String backUrl = getRequest().getParameter("backUrl");
        String backUrlName = getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
        } else {
            header.addLeftMenu(backUrl, backUrlName);
        }
        header.setPageTitle("司机驾驶证资料");

        ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        } else if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到手机号为：%s 的司机信息", phoneNum));
        }

        DataRow driverRow = driverSvr.dataOut().current();
        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.驾驶证, ImageConfig.FrmAuthList_driving_obverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(
                this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.驾驶证
                )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);
        new StringField(idCard, "真实姓名", "patente_name_");
        new StringField(idCard, "驾驶证号", "patente_no_");
        new StringField(idCard, "准驾车型", "license_type_");
        new DateField(idCard, "有效期起", "license_start_time_");
        new DateField(idCard, "有效期止", "license_end_time_");
        new DateField(idCard, "初次领证日期", "license_first_time_");
        new StringField(idCard, "发证机关", "license_address_");
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.驾驶证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        UIFilesUpload idCard2 = new UIFilesUpload(form, PAccessorysEntity.ObjType.驾驶证副页面, ImageConfig.FrmAuthList_driving_reverse());
        accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(
                this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.驾驶证副页面
                )).dataOut();
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard2.setCurrentIndex(accessorySet.recNo() - 1);
            idCard2.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard2.setDataRow(driverRow);
        idCard2.setEnableSetMainImage(true);
        new StringField(idCard2, "档案编号", "archives_no_");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.驾驶证副页面.ordinal()));
        idCard2.setUploadUrl(url.getUrl());
        idCard2.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard2.setReadonly(isChild);
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")",
                        jsString(driverNo), jsString(phoneNum),
                        jsString(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl)))
                .setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 将文本编码为 JavaScript 字符串字面量的内容
     */
    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
