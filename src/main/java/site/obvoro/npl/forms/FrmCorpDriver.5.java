package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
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
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.CaptainDriverBindingEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.enums.BindingStatus;

@Component
@Scope("prototype")
@Description("维护司机基本信息")
@Permission("logistics.data.basics.driver")
@Webform(module = "FrmCarManager", group = MenuGroupEnum.基本设置, name = "司机资料管理")
@LastModified(name = "张三", date = "2024-04-23", main = "张三")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * 修改司机基础信息的指定收款人附件
     *
     * @return IPage
     */
    public IPage designatedIDLicense() {
        // Builds the upload page for the designated payee's ID card, front and back. Both driverNo
        // and phoneNum must be present. Otherwise the page only shows a message and no service is
        // called.
        Vine012Upload page = new Vine012Upload(this);
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改司机指定收款人身份信息");

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");

        UIHeader header = page.getHeader();
        String driverNo = getRequest().getParameter("driverNo");
        String phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(driverNo))
            return page.setMessage("司机编号不允许为空");
        if (Utils.isEmpty(phoneNum))
            return page.setMessage("司机手机号不允许为空");

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        header.addLeftMenu(String.format("FrmCorpDriver.payeeDetail?phoneNum=%s&driverNo=%s", phoneNum, driverNo), "收款人内容");
        header.setPageTitle("指定收款人身份证资料");
        ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        }
        // A successful search can still return no rows. In that case the phone number is named in
        // the message and nothing is built from driverRow.
        if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到手机号为：%s 的司机信息", phoneNum));
        }
        DataRow driverRow = driverSvr.dataOut().current();

        // Child corporations can view the uploads but not change them. See the setReadonly calls
        // below.
        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();
        //编辑 指定收款人身份证
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.指定收款人身份证, ImageConfig.FrmAuthList_IDCardObverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.指定收款人身份证
                ))
                .dataOut();
        // A row with status_ 0 marks the image to show first. recNo counts from 1, so the third
        // row gives index 2. If several rows have status 0, the last one wins.
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        // Binds the OCR text fields below to the driver row, so they show the stored payee values.
        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);

        new StringField(idCard, "真实姓名", "designated_bank_name_");
        new StringField(idCard, "身份证号", "designated_identity_card_");
        new StringField(idCard, "身份证地址", "designated_identity_address_");

        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人身份证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // Only a missing corpNoWant falls back to the session's corporation. An empty value passed
        // in the request is kept as is.
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);


        // The back side uses the same driverRow and the same rules as the front. Only the
        // attachment type and the fields differ.
        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.指定收款人身份证反面, ImageConfig.FrmAuthList_IDCardReverse());
        //编辑或上传
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.指定收款人身份证反面
                ))
                .dataOut();
        // Same status_ 0 rule as the front side, applied to the reverse-side attachments.
        while (accessorySet2.fetch()) {
            if (accessorySet2.getInt("status_") == 0) {
                idCardReverse.setCurrentIndex(accessorySet2.recNo() - 1);
            }
            idCardReverse.addImages(accessorySet2.getString("UID_"), accessorySet2.getString("images_path_"));
        }
        idCardReverse.setDataRow(driverRow);
        idCardReverse.setEnableSetMainImage(true);

        new DateField(idCardReverse, "有效期起", "designated_identity_valid_start_");
        new DateField(idCardReverse, "有效期止", "designated_identity_valid_end_");
        new StringField(idCardReverse, "发证机关", "designated_identity_issuing_authority_");

        // Reuses the front side's UrlRecord. Only objType is replaced, so type, upType, objCode
        // and corpNoWant carry over. This must run before getUrl, or the back side would upload as
        // the front.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCardReverse.setReadonly(isChild);

        //添加错误提示说明
        new UIDiv(form).setCssClass("submitErrorTips");

        // The save button starts with the disabled class. batchSave receives the driver number,
        // the phone number and the page to return to after saving.
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", driverNo, phoneNum, "FrmCorpDriver.payeeDetail")).setCssClass("filesButton disabled");

        return page;
    }

    /**
     * 修改司机基础信息的汇款银行卡
     *
     * @return IPage
     */
    public IPage designatedBankLicense() {
        // Same flow as designatedIDLicense, but for a single bank-card attachment with its card
        // number, reserved phone and bank fields.
        Vine012Upload page = new Vine012Upload(this);
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改司机指定收款人银行信息");

        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");

        UIHeader header = page.getHeader();
        String driverNo = getRequest().getParameter("driverNo");
        String phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(driverNo))
            return page.setMessage("司机编号不允许为空");
        if (Utils.isEmpty(phoneNum))
            return page.setMessage("司机手机号不允许为空");

        UIForm form = new UIForm(page.getContent());
        form.setId("form");
        header.addLeftMenu(String.format("FrmCorpDriver.payeeDetail?phoneNum=%s&driverNo=%s", phoneNum, driverNo), "收款人内容");
        header.setPageTitle("指定收款人身份证资料");
        ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_no_", driverNo, "phone_num_", phoneNum));
        if (driverSvr.isFail()) {
            return page.setMessage(driverSvr.message());
        }
        if (driverSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到手机号为：%s 的司机信息", phoneNum));
        }
        DataRow driverRow = driverSvr.dataOut().current();

        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();
        //编辑 指定收款人银行卡
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.指定收款人银行卡, ImageConfig.FrmAuthList_Other_Obverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.指定收款人银行卡
                ))
                .dataOut();
        // status_ 0 selects the current image. recNo - 1 turns the 1-based record number into a
        // zero-based index.
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);

        new StringField(idCard, "银行卡号", "designated_bank_card_");
        new StringField(idCard, "预留号码", "designated_bank_phone_num_");
        new StringField(idCard, "开户行", "designated_bank_gateways_");

        // Only one upload field here, so objType is set once and the URL is not reused.
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人银行卡.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        //添加错误提示说明
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", driverNo, phoneNum, "FrmCorpDriver.payeeDetail")).setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 跳转司机资料页面 司机绑定的车辆记录
     *
     * @return IPage
     */
    public IPage bindCarList() {
        // Lists the cars bound to the driver, read-only. The driver code, name, phone and message
        // come from this user's buffer for this page, not from request parameters.
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("车辆绑定记录");
        page.addScriptFile("js/FrmCaptainDriver.js");

        // try-with-resources closes the buffer on every path, including the early return on a
        // failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.bindCarList")) {
            String driverUserCode = page.getValue(buff, "driverUserCode");
            String driverName = page.getValue(buff, "driverName");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(String.format("当前选中司机：<span style='font-weight: bold'>%s</span>", driverName));
            section.setCaption("操作说明");
            section.addLine("该页面只展示司机绑定的车辆，如需进行绑定操作请前往“车辆资料维护”");

            String phoneNum = page.getValue(buff, "phoneNum");
            page.getHeader().addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");

            //根据司机code，查询司机绑定的车辆
            ServiceSign svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "车牌号", "car_num_", 5);
            BooleanField col2 = new BooleanField(grid, "是否当前绑定", "current_binding_", 4);
            // On phones the three columns are grouped into one table line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2).setTable(true);
            }

            // The message is shown once and then cleared, so a reload does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 跳转司机资料页面 修改其他信息
     *
     * @return IPage
     */
    public IPage otherInformation() {
        // Edits the fleet and the work-phone flag. It also lists the captains currently bound to
        // the driver, each with an unbind link.
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("修改车队长，车队和其他资料信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.otherInformation")) {
            // This buffer belongs to the modify page. A successful save writes its message there,
            // so it appears after the redirect.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                String phoneNum = page.getValue(buff, "phoneNum");
                // phoneNum comes from this page's buffer. Without it no lookup can be made.
                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage("司机手机号不能为空");
                }
                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.addUrl().setName("车队长绑定记录").setSite("FrmCorpDriver.captainBindHistory?phoneNum=" + phoneNum);
                UIHeader header = page.getHeader();
                header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
                header.setPageTitle("其他资料");

                ServiceSign searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this, DataRow.of("phone_num_", phoneNum));
                if (searchSvr.isFail()) {
                    return page.setMessage(searchSvr.message());
                }
                if (searchSvr.dataOut().eof()) {
                    return page.setMessage("未查询到司机信息");
                }
                DataRow row = searchSvr.dataOut().current();

                UIFormVertical form = page.createForm();
                form.setId("form");
                form.setAction("FrmCorpDriver.otherInformation");
                form.setRecord(row);

                //所属车队
                CodeNameField fdFleetNum = new CodeNameField(form, "所属车队", "dept_code_");
                fdFleetNum.setPlaceholder("请点击获取车队");
                fdFleetNum.setDialog("showFleetDialog");

                new BooleanField(form, "是否企业提供", "is_work_phone_");

                // readAll returns a non-empty result only when the form was submitted. In that
                // case the record is saved and the captain grid is never built.
                String readAll = form.readAll();
                // The save button is offered only to non-child corporations.
                if (!new GroupToken(this).isChildCorp()) {
                    page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                }
                page.getFooter().addButton("增加绑定", "FrmCorpDriver.addBindCaptain?phoneNum=" + phoneNum);
                if (!Utils.isEmpty(readAll)) {
                    DataRow current = form.current();
                    // An unchecked checkbox sends no value, so the flag is stored as false rather
                    // than left unset.
                    if (!current.hasValue("is_work_phone_")) {
                        current.setValue("is_work_phone_", false);
                    }
                    // fleet_name_ takes the display name that the code-name field submits next to
                    // dept_code_.
                    current.setValue("fleet_name_", current.getString("dept_code__name"));
                    ServiceSign saveSvr = FplServices.SvrDriverDetalis.saveDrivercertificateNew.callLocal(this, current);
                    if (saveSvr.isFail()) {
                        return page.setMessage(saveSvr.message());
                    }
                    buff2.setValue("msg", "保存成功");
                    // After a save the user goes back to the driver page, which shows the message
                    // stored in buff2.
                    return new RedirectPage(this, "FrmCorpDriver.modify").put("phoneNum", phoneNum);
                }

                //车队长
                ServiceSign svr = FplServices.SvrCaptainDriver.search.callLocal(this, DataRow.of(
                        "driver_user_code_", row.getString("driver_user_code_"),
                        "binding_status_", BindingStatus.已绑定
                ));
                if (svr.isFail()) {
                    return page.setMessage(String.format("查询绑定记录失败 %s", svr.message()));
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                ItField itField = new ItField(grid);
                AbstractField col1 = new StringField(grid, "车队长姓名", "captain_name_", 6).setAlign("center");
                AbstractField col2 = new StringField(grid, "联系方式", "captain_phone_", 6).setAlign("center");
                RadioField col3 = new RadioField(grid, "绑定类型", "binding_type_", 4)
                        .add(CaptainDriverBindingEntity.BindingType.values());
                OperaField operaField4 = new OperaField(grid, "操作", 3);
                operaField4.setValue("解绑").setShortName("");
                // Unbinding passes the ordinal of the unbound status, with the driver and captain
                // codes, to the intermediate page.
                operaField4.createUrl((ds, url) -> url.setSite("FrmCorpDriver.bindCaptainMiddle")
                        .putParam("driverUserCode", row.getString("driver_user_code_"))
                        .putParam("driverNo", row.getString("driver_no_"))
                        .putParam("phoneNum", phoneNum)
                        .putParam("captainUserCode", ds.getString("captain_user_code_"))
                        .putParam("bindingStatus", String.valueOf(BindingStatus.未绑定.ordinal())));
                // On phones the row is laid out over three lines: the index, the name and phone,
                // then the binding type.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itField).setTable(true);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                // The message is shown once, then cleared from this page's buffer.
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

}
