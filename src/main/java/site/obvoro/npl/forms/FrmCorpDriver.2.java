package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.UIInfoTopic;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * Optional plugin hooks for this form. PluginsFactory supplies at most one implementation, and
     * each hook is skipped when none is present.
     */
    public interface FrmCorpDriver_executeImpl extends PluginsImpl {
        void execute_section(IHandle handle, UISheetUrl section);

        void execute_field(CustomForm sender, VuiChunk vui, SsrChunkStyleCommon vuiStyle, DataGrid grid, DataSet cmd);

        void modify_section(IHandle handle, UISheetUrl section, DataRow current);

        void modify_tableCard(IHandle handle, DataRow current, UIDiv infoList);
    }

    public IPage modify() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        String url = "";
        String urlName = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver")) {
            String backUrl = getRequest().getParameter("backUrl");
            String backUrlName = getRequest().getParameter("backUrlName");
            // The request's back link is used only when both its address and its label are
            // present. Otherwise both come from the user's form buffer, so the two always come
            // from the same source.
            if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
                url = buff.getString("url");
                urlName = buff.getString("urlName");
            } else {
                url = backUrl;
                urlName = backUrlName;
            }
        }
        UIHeader header = page.getHeader();
        // The emptiness check has to come first: the || short-circuit stops a null url from
        // reaching isRelativeUrl. Anything rejected falls back to the driver list page.
        if (Utils.isEmpty(url) || !isRelativeUrl(url)) {
            url = "FrmCorpDriver";
            urlName = "司机资料管理";
        }
        header.addLeftMenu(url, urlName);
        header.setPageTitle("司机内容");
        page.addScriptFile("js/modifyDocument-7.js");
        // 图片缩放js
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addScriptCode(html -> {
            html.println("$('ul[role=imageBox]').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
        });
        page.addScriptCode(html -> html.println("initTabModel();"));
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp helpSection = new UISheetHelp(toolbar);
        helpSection.addLine("司机信息修改");
        helpSection.addLine("需要上传的材料:");
        helpSection.addLine("1.身份证正面");
        helpSection.addLine("2.身份证反面");
        helpSection.addLine("3.驾驶证");
        helpSection.addLine("4.从业资格证");
        BufferType bufferType = BufferType.getUserForm;
        try (MemoryBuffer buff = new MemoryBuffer(bufferType, getUserCode(), "FrmCorpDriver.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(bufferType, getUserCode(), "FrmCorpDriver")) {
                String msgHint = getRequest().getParameter("msgHint");
                // A hint passed with the request is stored under "msg", so the end of this same
                // request shows it.
                if (!Utils.isEmpty(msgHint)) {
                    buff.setValue("msg", msgHint);
                }
                // Trimming comes before the emptiness check, so a phone number of only spaces
                // counts as missing.
                String phoneNum = page.getValue(buff, "phoneNum").trim();

                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage("手机号不能为空");
                }
                ServiceSign callLocal = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this, DataRow.of("phone_num_", phoneNum));
                if (callLocal.isFail()) {
                    return page.setMessage(callLocal.dataOut().message());
                }
                if (callLocal.dataOut().eof()) {
                    return page.setMessage(String.format("手机号: %s 的司机不存在或您没权限查看", phoneNum));
                }

                DataSet dataSet = callLocal.dataOut();
                String driverNo = dataSet.getString("driver_no_");

                UISheetUrl section = new UISheetUrl(toolbar);
                GroupToken groupToken = new GroupToken(this);
                boolean childCorp = groupToken.isChildCorp();
                RolePassport.RoleEnum role = RolePassport.getRole(this);
                // Only non-货主 roles outside a child corp get the change-phone link. The phone
                // header link below uses the same rule.
                if (role != RolePassport.RoleEnum.货主 && !childCorp) {
                    section.addUrl().setName("修改司机手机号").setSite("FrmCorpDriver.updateDriverPhone")
                            .putParam("driverUserCode", dataSet.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }
                DataRow row = dataSet.current();
                section.addUrl().setName("查看绑定车辆").setSite("FrmCorpDriver.bindCarList")
                        .putParam("driverName", row.getString("name_"))
                        .putParam("phoneNum", row.getString("phone_num_"))
                        .putParam("driverUserCode", row.getString("driver_user_code_"));

                // modifyDocument.section:
                PluginsFactory.getPluginsOne(this, FrmCorpDriver_executeImpl.class)
                        .ifPresent(item -> item.modify_section(this, section, row));

                String formId = "modify";
                ServiceSign callLocal3 = null;
                // Attachments are looked up only when the driver has a number. callLocal3 stays
                // null otherwise, and image loading further down checks for that.
                if (!Utils.isEmpty(driverNo)) {
                    // 司机认证资料
                    callLocal3 = FplServices.SvrEnclosure.authSearch.callLocal(this, DataRow.of("corp_no_", getCorpNo(), "obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机));
                    if (callLocal3.isFail()) {
                        return page.setMessage(callLocal3.dataOut().message());
                    }

                }

                UIFormVertical uiform = page.createForm();
                uiform.setId(formId);
                // A broken image gets the 404 picture and loses its "preview" class. That keeps it
                // out of the viewer, whose filter below accepts only ".preview" images.
                page.addScriptCode(html -> html.println("$('.preview').error(function() {$(this).attr('src', '%s');$(this).removeClass('preview');});$('[role=\"modify\"]').css('margin', 0);",
                        ImageConfig.Image_404()));
                page.addScriptCode(html -> html.println("$('.tableCard').viewer({\n" +
                        "    filter: function(image) {\n" +
                        "        return $(image).hasClass(\"preview\");\n" +
                        "    }\n" +
                        "});\n"));
                //查询司机绑定车辆信息
                ServiceSign svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of(
                        "driver_user_code_", row.getString("driver_user_code_"),
                        "current_binding_", true));
                if (svr.isFail()) {
                    return page.setMessage(svr.message());
                }
                DataRow driver = svr.dataOut().current();

                UIDiv infoContain = new UIDiv(page.getContent()).setCssClass("infoContain");
                // Phones also get the footer built near the end of this method, and this bottom
                // padding goes with it.
                if (isPhone()) {
                    infoContain.setCssStyle("padding-bottom: 3.75rem;");
                }
                UrlRecord authUrl = new UrlRecord();
                authUrl.setSite("FrmCorpDriver.idLicense");
                authUrl.putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);
                UIInfoTopic infoTopic = new UIInfoTopic(infoContain);
                infoTopic.setTitle(row.getString("name_"));
                // status_ is stored as an int and compared with the enum's ordinal, so the order
                // of DriverStatus must match the stored values.
                infoTopic.setAuth(row.getInt("status_") == DriverStatus.已认证.ordinal(), row.getEnum("status_", DriverStatus.class).name(), authUrl.getUrl());
                if (role != RolePassport.RoleEnum.货主 && isPhone() && !childCorp) {
                    infoTopic.getUrl().setSite("FrmCorpDriver.updateDriverPhone").setName("修改手机号")
                            .putParam("driverUserCode", dataSet.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }
                infoTopic.addLine("司机号码", phoneNum);
                // car_num_ is read only when a current binding exists. With no rows, "未绑定" is
                // shown instead.
                infoTopic.addLine("绑定车辆", svr.dataOut().size() > 0 ? driver.getString("car_num_") : "未绑定");
                //只有单机版才显示司机类型
                if (!ObvoroCommon.isNetVersion())
                    infoTopic.addLine("司机类型", row.hasValue("type_") ? row.getEnum("type_", DriverInfoEntity.Type.class).name() : "无");

                LicenseExpirationCheckUtils.ExpirationEnum checkIDCard = LicenseExpirationCheckUtils.checkIDCard(DataRow.of("end_time_", dataSet.getDatetime("end_time_")));
                LicenseExpirationCheckUtils.ExpirationEnum checkDriverLicense = LicenseExpirationCheckUtils.checkDriverLicense(DataRow.of("license_end_time_", dataSet.getDatetime("license_end_time_")));
                LicenseExpirationCheckUtils.ExpirationEnum checkQualificationLicense = LicenseExpirationCheckUtils.checkQualificationLicense(DataRow.of("qualification_end_date_", dataSet.getDatetime("qualification_end_date_")));
                String idCard = "";
                String driverLicense = "";
                String qualificationLicense = "";
                // Colour defaults to red. It changes to orange only for 即将过期, so any other
                // non-尚未过期 state stays red. A document 尚未过期 gets empty status text, so its colour
                // is never seen.
                String idCardColor = "red";
                String driverLicenseColor = "red";
                String qualificationLicenseColor = "red";
                if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkIDCard) {
                    idCard = checkIDCard.name();
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkDriverLicense) {
                    driverLicense = checkDriverLicense.name();
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkQualificationLicense) {
                    qualificationLicense = checkQualificationLicense.name();
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkIDCard) {
                    idCardColor = "orange";
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkDriverLicense) {
                    driverLicenseColor = "orange";
                }
                if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkQualificationLicense) {
                    qualificationLicenseColor = "orange";
                }

                UIDiv infoList = new UIDiv(infoContain).setCssClass("infoList");
                UIDiv imgInfoList = new UIDiv(infoList);

                //身份证
                UIInfoTableCard table = new UIInfoTableCard(imgInfoList);
                // The status is built as raw HTML inside the title. The text is always an enum
                // name or empty.
                table.setTitle("身份证资料" + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", idCardColor, idCard));
                table.setImage(ImageConfig.FrmAuthList_IDCardObverse_noData());
                table.addLine("姓名", row.getString("name_"));
                table.addLine("手机号", row.getString("phone_num_"));
                table.addLine("身份证号", row.getString("identity_card_"));
                table.getUrl().setSite("FrmCorpDriver.idLicense").setName("内容").putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);

                //驾驶证
                UIInfoTableCard table2 = new UIInfoTableCard(imgInfoList);
                table2.setTitle("驾驶证资料" + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", driverLicenseColor, driverLicense));
                table2.setImage(ImageConfig.FrmAuthList_IDCardObverse_noData());
                table2.addLine("驾驶证号", row.getString("patente_no_"));
                table2.addLine("准驾车型", row.getString("license_type_"));
                table2.addLine("档案编号", row.getString("archives_no_"));
                table2.getUrl().setSite("FrmCorpDriver.driverLicense").setName("内容").putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);


                //从业资格证
                UIInfoTableCard table3 = new UIInfoTableCard(imgInfoList);
                table3.setTitle("从业资格证资料" + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", qualificationLicenseColor, qualificationLicense));
                table3.setImage(ImageConfig.FrmAuthList_driverWorking_noData());
                table3.addLine("从业资格证号", row.getString("business_qualification_no_"));
                String validityDate = "";
                // The range is shown only when both dates are present. Dashes inside each date
                // become slashes, so the single '-' between them stays unambiguous. For example,
                // "2020-01-01" and "2026-01-01" give "2020/01/01-2026/01/01".
                if (!Utils.isEmpty(row.getString("qualification_start_date_")) && !Utils.isEmpty(row.getString("qualification_end_date_"))) {
                    validityDate = row.getString("qualification_start_date_").replaceAll("-", "/") + "-" + row.getString("qualification_end_date_").replaceAll("-", "/");
                }

                table3.addLine("有效期", validityDate);
                table3.addLine("发证机关", row.getString("qualification_issuing_authority_"));
                table3.getUrl().setName("内容").setSite("FrmCorpDriver.pqcLicense").putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);

                // Each locate moves the attachment set's cursor, so path_ is read right after its
                // own match. A card keeps its placeholder image when no attachment of that type
                // exists.
                if (callLocal3 != null) {
                    DataSet oss = callLocal3.dataOut();
                    // 身份证
                    if (oss.locate("obj_type_", PAccessorysEntity.ObjType.身份证.ordinal())) {
                        table.setImage(oss.getString("path_")).setPreview(true);
                    }

                    // 驾驶证
                    if (oss.locate("obj_type_", PAccessorysEntity.ObjType.驾驶证.ordinal())) {
                        table2.setImage(oss.getString("path_")).setPreview(true);
                    }

                    // 从业资格证
                    if (oss.locate("obj_type_", PAccessorysEntity.ObjType.从业资格证.ordinal())) {
                        table3.setImage(oss.getString("path_")).setPreview(true);
                    }
                }
                // modifyDocument.tableCard:
                PluginsFactory.getPluginsOne(this, FrmCorpDriver_executeImpl.class)
                        .ifPresent(item -> item.modify_tableCard(this, row, infoList));

                section.addUrl().setName("已授权用户列表").setSite("FrmCorpDriver.driverAuthList")
                        .putParam("identityCard", row.getString("identity_card_"))
                        .putParam("name", row.getString("name_"));

                if (isPhone()) {
                    UIDiv div = new UIDiv(page.getContent());
                    UIDiv footBox = new UIDiv(div).setCssClass("common_footer");
                    UIDiv footerDiv = new UIDiv(footBox);
                    UIDiv linkBack = new UIDiv(footerDiv).setText("返回");
                    // The url goes into a double-quoted JS string inside an onclick attribute, so
                    // it is escaped first.
                    linkBack.setCssProperty("onclick", String.format("javascript: location.href = \"%s\"", escapeJsString(url)));
                }
                // The message is shown once and then cleared, so it does not reappear on the next
                // load.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    private static boolean isRelativeUrl(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7f)
                return false;
        }
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        int colon = value.indexOf(':');
        if (colon < 0)
            return true;
        for (int i = 0; i < colon; i++) {
            char ch = value.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#')
                return true;
        }
        return false;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\'' || ch == '\\' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20
                    || ch == 0x2028 || ch == 0x2029) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * In append mode no lookup is done, and the dom is built from an empty attachment set and an
     * empty driver row. Otherwise an attachment-search failure sets the page message and returns
     * null. A failed or empty driver lookup throws DataQueryException instead.
     */
    public UIEnclosureDom initEnclosure(Vine012Upload page, String driverNo, boolean isAppend) throws DataQueryException {
        page.addScriptCode(html -> {
            html.println("window.viewer = $('content').viewer({");
            html.println("  url: 'data-original',");
            html.println("});");
            // Writes "window.complete = true;" into the page.
            html.println("window.complete = %s;", true);
        });
        DataSet dataSet = new DataSet();
        DataRow row = new DataRow();
        UIEnclosureDom uiEnclosureDom = null;
        GroupToken groupToken = new GroupToken(this);
        boolean childCorp = groupToken.isChildCorp();
        if (!isAppend) {

            DataRow headIn = new DataRow();
            headIn.setValue("obj_code_", driverNo);
            headIn.setValue("type_", PAccessorysEntity.Type.司机);
            ServiceSign callLocal = FplServices.SvrEnclosure.searchNew.callLocal(this, headIn);
            if (callLocal.isFail()) {
                page.setMessage(callLocal.dataOut().message());
                return null;
            } else {
                dataSet = callLocal.dataOut();
                row = new DataRow();
                ServiceSign signDriver = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_no_", driverNo));
                if (signDriver.isFail()) {
                    throw new DataQueryException(signDriver.message());
                } else {
                    if (signDriver.dataOut().eof()) {
                        throw new DataQueryException("司机信息不存在");
                    } else {
                        row = signDriver.dataOut().current();
                    }
                }
            }
        }
        uiEnclosureDom = new UIEnclosureDom(page, dataSet, row, driverNo, "", childCorp);
        return uiEnclosureDom;
    }

}
