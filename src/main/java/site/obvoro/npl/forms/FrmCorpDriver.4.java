package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.PAccessorysEntity;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    // ocr识别司机从业资格证
    public IPage pqcLicense() {
        var form = new Vine012Upload(this);
        var toolbar = form.getToolBar(this);
        var sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.setCaption("操作说明");
        sheetHelp.addLine("上传修改司机从业资格证相关资料信息");
        form.addCssFile("css/FrmEnclosure_new_pc.css");
        form.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        form.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        // 标题
        var header = form.getHeader();
        // 电话号码
        var phoneNum = getRequest().getParameter("phoneNum");
        // 司机编号
        var driverNo = getRequest().getParameter("driverNo");
        // Both keys are checked before any service call, because the lookup and the upload URL are
        // built from them.
        if (Utils.isEmpty(driverNo))
            return form.setMessage("司机编号不允许为空");
        if (Utils.isEmpty(phoneNum))
            return form.setMessage("司机手机号不允许为空");

        var fmForm = new UIForm(form.getContent());
        fmForm.setId("form");

        // 返回上一级界面或者上一个刷新页面
        var backUrl = getRequest().getParameter("backUrl");
        var backUrlName = getRequest().getParameter("backUrlName");
        // The custom back link needs both a URL and a name. The save target further down uses
        // backUrl on its own, even when the name is missing.
        if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(backUrl, backUrlName);
        } else {
            header.addLeftMenu(
                    String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
        }
        header.setPageTitle("司机从业资格证资料");
        // 查询到的信息
        var svr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (svr.isFail()) {
            return form.setMessage(svr.message());
        }
        if (svr.dataOut().eof()) {
            return form.setMessage(String.format("未查询到手机号为：%s 的司机信息", phoneNum));
        }
        // Only the first matching row feeds the form fields.
        var dataRow = svr.dataOut().current();
        GroupToken group = new GroupToken(this);
        var isChild = group.isChildCorp();

        // 从业资格证正/反面上传
        var idCard = new UIFilesUpload(fmForm, PAccessorysEntity.ObjType.从业资格证,
                ImageConfig.FrmAuthList_driverWorking());
        // 司机从业资格证上传/替换图片
        DataSet dataSet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                DataRow.of("obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.从业资格证))
                .dataOut();
        while (dataSet.fetch()) {
            if (dataSet.getInt("status_") == 0) {
                // 设置一个默认展示首页
                idCard.setCurrentIndex(dataSet.recNo() - 1);
            }
            idCard.addImages(dataSet.getString("UID_"),
                    dataSet.getString("images_path_"));
        }
        // 启用设置主页
        idCard.setEnableSetMainImage(true);
        // 表单数据
        idCard.setDataRow(dataRow);
        // 从业资格证号
        new StringField(idCard, "从业资格证号", "business_qualification_no_");
        // 开始日期
        new DateField(idCard, "开始日期", "qualification_start_date_");
        // 结束日期
        new DateField(idCard, "结束日期", "qualification_end_date_");
        // 发证机关
        new StringField(idCard, "发证机关", "qualification_issuing_authority_");
        var url = new UrlRecord();
        // 识别后,保存,添加图片的service
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        // The enum position is sent, so reordering the ObjType or Type constants changes what the
        // scan service receives.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // Only a missing parameter falls back to the current corp; an empty value is passed
        // through as is.
        var newCorpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", newCorpNoWant);

        // 上传图片的url ，与识别时URL一致，省去拼接部分
        idCard.setUploadUrl(url.getUrl());
        // 重新识别确定之后的逻辑
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        // 是否只读
        idCard.setReadonly(isChild);
        // 提示
        var submitErrorTips = new UIDiv(fmForm);
        submitErrorTips.setCssClass("submitErrorTips");
        // 提交按钮
        var submitBtn = new UIDiv(fmForm);
        submitBtn.setText("保存");
        // 提交按钮，点击提交时,调用service
        submitBtn.setCssProperty("onclick",
                String.format("batchSave(\"%s\", \"%s\", \"%s\")", jsString(driverNo), jsString(phoneNum),
                        jsString(Utils.isEmpty(backUrl) ? "FrmCorpDriver.modify" : backUrl))
        );
        // 提交按钮的样式设置
        submitBtn.setCssClass("filesButton disabled");
        return form;
    }

    //收款人详细
    public IPage payeeDetail() {
        var form = new UICustomPage(this);
        form.addScriptFile("js/FrmDriverAndCar.js");
        var section = new UISheetHelp(form.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改司机收款信息");
        // The buffer is keyed by user code and page name, and it is closed when this block ends,
        // including on the early returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmCorpDriver.payeeDetail"})) {
            // 电话号码
            String phoneNum = form.getValue(buff, "phoneNum");
            //司机编号
            String driverNo = form.getValue(buff, "driverNo");

            var header = form.getHeader();
            header.addLeftMenu(
                    String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
            header.setPageTitle("收款人内容");
            // 实现图片放大缩小用的js插件
            form.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            form.addSummerCssFile("css/viewer/viewer.min.css");
            // Zoom applies only to images with the preview class, so images without it stay
            // static.
            form.addScriptCode(
                    html -> html.println("    $('.tableCard').viewer({\n        filter: function(image) {\n            return $(image).hasClass(\"preview\");\n        }\n    });\n"));

            if (Utils.isEmpty(phoneNum))
                return form.setMessage("手机号不能为空");
            if (Utils.isEmpty(driverNo))
                return form.setMessage("司机编号不能为空");

            // 查询司机信息
            ServiceSign queryDriverInfo = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this,
                    DataRow.of("phone_num_", phoneNum));
            if (queryDriverInfo.isFail()) {
                return form.setMessage(queryDriverInfo.dataOut().message());
            }
            if (queryDriverInfo.dataOut().eof()) {
                return form.setMessage(String.format("查询不到手机为: %s 的司机信息", phoneNum));
            }
            DataRow current = queryDriverInfo.dataOut().current();

            // The label shows the current payee type, and the link text below offers the opposite
            // one.
            String enableString1 = "";
            if (current.getBoolean("enable_designated_")) {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：指定收款人收款";
            } else {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：司机本人收款";
            }
            String enableString2 = current.getBoolean("enable_designated_") ? "修改为司机本人收款" : "修改为指定收款人收款";
            section.addLine(enableString1);

            var section2 = new UISheetUrl(form.getToolBar(this));
            // Only non-child corps get the switch link. It passes the negated flag, so each click
            // toggles the type.
            if (!(new GroupToken(this)).isChildCorp()) {
                section2.addUrl()
                        .setName(enableString2)
                        .setSite(String.format("javascript:updatePayee('%s', %s)", jsString(driverNo), !current.getBoolean("enable_designated_")));
            }

            // 附件：银行卡 | 指定收款人身份证 | 指定收款人银行卡
            ServiceSign fileSvr = FplServices.SvrEnclosure.authSearch.callLocal(this,
                    DataRow.of("corp_no_", getCorpNo(), "obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机));
            if (fileSvr.isFail()) {
                return form.setMessage(fileSvr.dataOut().message());
            }
            // 如果图片加载失败时，加载一张固定的图片以显示无图片,其中class="preview"是为了实现点击图片可以显示大图效果
            form.addScriptCode(html -> html.println("$('.preview').error(function() {" + "$(this).attr('src', '%s');"
                    + "$(this).removeClass('preview');" + "});", ImageConfig.Image_404()));

            // 设置一个div 用于存放卡片
            UIDiv infoContain = new UIDiv(form.getContent()).setCssClass("infoContain");
            // 卡片盒子
            UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
            // 文字信息卡片
            UIDiv textInfoList = new UIDiv(infoList);

            // 卡片 司机银行卡
            var card = new UIInfoTableCard(textInfoList);
            card.setTitle("司机银行卡资料");
            // The placeholder image stays when no matching attachment is found below.
            card.setImage(ImageConfig.FrmAuthList_Other_Obverse_noData());
            card.addLine("银行卡号", current.getString("bank_card_"));
            card.addLine("预留手机号", current.getString("bank_phone_num_"));
            card.addLine("开户行", current.getString("bank_gateways_"));
            card.getUrl().setSite("FrmCorpDriver.bankLicense").setName("内容")
                    .putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);

            // 卡片 指定收款人身份证
            var card2 = new UIInfoTableCard(textInfoList);
            card2.setTitle("指定收款人身份证资料");
            card2.setImage(ImageConfig.FrmAuthList_IDCardObverse_noData());
            card2.addLine("姓名", current.getString("designated_bank_name_"));
            card2.addLine("身份证", current.getString("designated_identity_card_"));
            card2.addLine("身份证地址", current.getString("designated_identity_address_"));
            card2.getUrl().setSite("FrmCorpDriver.designatedIDLicense").setName("内容")
                    .putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);

            // 卡片 指定收款人银行卡
            var card3 = new UIInfoTableCard(textInfoList);
            card3.setTitle("指定收款人银行卡资料");
            card3.setImage(ImageConfig.FrmAuthList_Other_Obverse_noData());
            card3.addLine("银行卡号", current.getString("designated_bank_card_"));
            card3.addLine("预留手机号", current.getString("designated_bank_phone_num_"));
            card3.addLine("开户行", current.getString("designated_bank_gateways_"));
            card3.getUrl().setSite("FrmCorpDriver.designatedBankLicense").setName("内容")
                    .putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);

            // 绑定图片
            if (!fileSvr.dataOut().eof()) {
                DataSet dataSet = fileSvr.dataOut();
                // 银行卡图片
                if (dataSet.locate("obj_type_", PAccessorysEntity.ObjType.银行卡.ordinal())) {
                    card.setImage(dataSet.getString("path_")).setPreview(true);
                }
                // 指定收款人身份证图片
                if (dataSet.locate("obj_type_", PAccessorysEntity.ObjType.指定收款人身份证.ordinal())) {
                    card2.setImage(dataSet.getString("path_")).setPreview(true);
                }
                // 指定收款人银行卡图片
                if (dataSet.locate("obj_type_", PAccessorysEntity.ObjType.指定收款人银行卡.ordinal())) {
                    card3.setImage(dataSet.getString("path_")).setPreview(true);
                }
            }
        }
        return form;
    }

    /**
     * 司机银行卡的逻辑与从业资格证的逻辑保持一致 请看从业资格证即可。 同样也是批量上传
     */
    // ocr识别司机银行卡
    public IPage bankLicense() {
        var form = new Vine012Upload(this);
        var toolbar = form.getToolBar(this);
        var sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.setCaption("操作说明");
        sheetHelp.addLine("上传修改司机本人收款信息");
        form.addCssFile("css/FrmEnclosure_new_pc.css");
        form.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        form.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        // 标题
        var header = form.getHeader();
        var driverNo = getRequest().getParameter("driverNo");
        // 电话号码
        var phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(driverNo))
            return form.setMessage("司机编号不允许为空");
        if (Utils.isEmpty(phoneNum))
            return form.setMessage("司机手机号不允许为空");

        UIForm fmForm = new UIForm(form.getContent());
        fmForm.setId("form");
        // The back link carries both phoneNum and driverNo, because the payee page refuses to
        // render without either one.
        header.addLeftMenu(String.format("FrmCorpDriver.payeeDetail?phoneNum=%s&driverNo=%s", phoneNum, driverNo), "收款人内容");
        header.setPageTitle("司机银行卡资料");
        // 查询到的信息
        var svr = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (svr.isFail()) {
            return form.setMessage(svr.message());
        }
        if (svr.dataOut().eof()) {
            return form.setMessage(String.format("未查询到手机号为：%s 的司机信息", phoneNum));
        }
        var dataRow = svr.dataOut().current();
        GroupToken group = new GroupToken(this);
        var isChild = group.isChildCorp();

        // 银行卡上传
        var idCard = new UIFilesUpload(fmForm, PAccessorysEntity.ObjType.银行卡, ImageConfig.FrmAuthList_Other_Obverse());
        // 司机银行卡上传/替换图片
        DataSet dataSet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(this,
                        DataRow.of("obj_code_", driverNo,
                                "type_", PAccessorysEntity.Type.司机,
                                "obj_type_", PAccessorysEntity.ObjType.银行卡))
                .dataOut();
        while (dataSet.fetch()) {
            if (dataSet.getInt("status_") == 0) {
                // 设置一个默认展示首页
                idCard.setCurrentIndex(dataSet.recNo() - 1);
            }
            idCard.addImages(dataSet.getString("UID_"),
                    dataSet.getString("images_path_"));
        }
        //表单数据
        idCard.setDataRow(dataRow);
        // 启用设置主页
        idCard.setEnableSetMainImage(true);

        // 司机银行卡号
        new StringField(idCard, "银行卡号", "bank_card_");
        // 司机银行卡·预留手机号
        new StringField(idCard, "预留号码", "bank_phone_num_");
        // 司机银行卡·开户行
        new StringField(idCard, "开户行", "bank_gateways_");
        var url = new UrlRecord();
        // 识别后,保存,添加图片的service
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.银行卡.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        var newCorpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", newCorpNoWant);

        // 上传图片的url ，与识别时URL一致，省去拼接部分
        idCard.setUploadUrl(url.getUrl());
        // 重新识别确定之后的逻辑
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");

        // 是否只读
        idCard.setReadonly(isChild);

        // 提示
        var submitErrorTips = new UIDiv(fmForm);
        submitErrorTips.setCssClass("submitErrorTips");
        // 提交按钮
        var submitBtn = new UIDiv(fmForm);
        submitBtn.setText("保存");
        // 提交按钮，点击提交时,调用service
        submitBtn.setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", jsString(driverNo), jsString(phoneNum), "FrmCorpDriver.payeeDetail"));
        // 提交按钮的样式设置
        submitBtn.setCssClass("filesButton disabled");
        return form;
    }

    // 将文本写成 JavaScript 字符串字面量的内容，非字母数字字符使用 \\uXXXX 表示
    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.'
                    || ch == '_' || ch == '-')
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }
}
