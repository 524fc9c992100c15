package site.obvoro.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.vcl.UIDiv;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity.VehicleFabric;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PAccessorysEntity.ObjType;
import site.obvoro.npl.entity.PCarRegistrationEntity.AcquisitionStatus;
import site.obvoro.npl.entity.PCarRegistrationEntity.AffiliatedType;
import site.obvoro.npl.entity.PCarRegistrationEntity.CarStatus;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;

@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Scope("prototype")
@Permission("logistics.data.car")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {


    /**
     * Shows one car's details by plate number or internal number. It includes licence cards with
     * expiry status, attachment images, toolbar links and the operation history grid. Any failed
     * service call ends the page with that call's message.
     */
    public IPage modify() throws FileUploadException, IOException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.setCaption("操作说明");
        sheetHelp.addLine("查看/修改车辆登记的详情信息");
        page.addScriptCode(html -> html.println("initTabModel();"));
        // The viewer opens only images that still carry the "preview" class. The error handler set
        // further down relies on this filter.
        page.addScriptCode(html -> html.println("    $('.tableCard').viewer({\n" +
                "        filter: function(image) {\n" +
                "            return $(image).hasClass(\"preview\");\n" +
                "        }\n" +
                "    });\n"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.modify");
             MemoryBuffer buffMain = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            // When no plugin is registered, the footer gets no extra buttons.
            Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this, IFrmPCarRegistration_executeImpl.class);
            // 顶栏
            UIHeader header = page.getHeader();
            header.setPageTitle("车辆内容");
            String backUrl = this.getRequest().getParameter("backUrl");
            String backUrlName = this.getRequest().getParameter("backUrlName");
            String originUrl = page.getValue(buff, "origin");
            // backUrl is used only when it and its caption are both present and it is relative.
            // Otherwise the link falls back to the origin kept in the buffer, then to the fixed
            // list page.
            if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName) && isRelativeUrl(backUrl)) {
                header.addLeftMenu(backUrl, backUrlName);
            } else if (!Utils.isEmpty(originUrl)) {
                header.addLeftMenu(originUrl, "上级页面");
            } else {
                header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
            }
            String carNo = page.getValue(buff, "carNo");
            String carNum = page.getValue(buff, "carNum");
            // 查询车辆
            ServiceSign callResult = null;
            // A plate number takes priority over the internal number when both are given.
            if (!Utils.isEmpty(carNum)) {
                callResult = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_num_", carNum));
            } else {
                callResult = FplServices.SvrPCarRegistrationBase.search.callLocal(this, DataRow.of("car_no_", carNo));
            }
            if (callResult.isFail())
                return page.setMessage(callResult.message());
            DataSet ds = callResult.dataOut();
            if (ds.eof())
                return page.setMessage(String.format("车辆 %s 不存在或您没权限查看", carNum));
            // carNo is replaced by the record's own number, so a lookup made by plate alone still
            // gives every later link a valid carNo.
            carNo = ds.getString("car_no_");

            DataRow current = callResult.dataOut().current();
            if (Utils.isEmpty(carNum)) {
                carNum = current.getString("car_num_");
            }
            // The resolved plate number is kept in this form's buffer even when the page was
            // opened by carNo only.
            buff.setValue("carNum", carNum);

            // 目录
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("司机绑定记录").setSite("FrmPCarRegistration.carDriverBinding").putParam("carNo", carNo);
            VehicleFabric vehicleFabric = current.getEnum("vehicle_fabric_", VehicleFabric.class);
            CarStatus carStatus = current.getEnum("status_", CarStatus.class);
            // Only trailers and tractor heads get the binding link. Both open the same page, which
            // receives the car's own numbers.
            if (vehicleFabric == VehicleFabric.挂车厢) {
                urlSection.addUrl().setName("车头绑定记录").setSite(String.format("FrmPCarRegistration.carHeadBodyBinding?carNo=%s&carNum=%s", carNo, carNum));
            } else if (vehicleFabric == VehicleFabric.货车头) {
                urlSection.addUrl().setName("挂车绑定记录").setSite(String.format("FrmPCarRegistration.carHeadBodyBinding?carNo=%s&carNum=%s", carNo, carNum));
            }
            urlSection.addUrl().setName("工具管理").setSite("FrmPFollowHandoverRecord.toolManage?carNo=%s", carNo);
            urlSection.addUrl().setName("车辆码").setSite("FrmCarQrCode.getQRCode?carNum=%s", carNum);
            urlSection.addUrl().setName("已授权用户列表").setSite("FrmCarResourceAuth.selectOwnedCar").putParam("carNo", carNo).putParam("carNum", carNum);
            urlSection.addUrl().setName("车辆保险详情").setSite("FrmVehicleInsurance.modify").putParam("car_num_", carNum).putParam("returnUrl", "FrmPCarRegistration.modify");

            // 表单信息
            UIFormVertical form = page.createForm();
            form.setId("modify");
            // 底部
            UIFooter footer = page.getFooter();
            footer.setButtonStyle();
            // This is the same current row as current above, because both come from the single
            // search result.
            DataRow row = callResult.dataOut().current();
            String returnUrl = UrlRecord.builder("FrmPCarRegistration.modify").put("carNo", carNo).build().getUrl();
            // 组件插件：footer
            // 账套 220001 且车辆为待审核状态时显示
            plugins.ifPresent(item -> {
                item.modify_FooterBegin(footer, form.getId(), "220001".equals(getCorpNo()) && carStatus == CarStatus.待审核);
                item.modify_Fotter(footer, row);
            });
            // The buffer is cleared first, so no values from a previously viewed car remain for
            // the map page. It tells that page which car to show and where to return.
            try (MemoryBuffer loadBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMapCar.currentSite")) {
                // 车辆定位
                loadBuff.clear();
                loadBuff.setValue("carNum", carNum);
                loadBuff.setValue("carColor", row.getString("color_code_"));
                loadBuff.setValue("returnUrl", returnUrl);
                loadBuff.setValue("returnName", "修改车辆登记");
            }

            //验证车辆行驶证以及运输证的过期状态
            LicenseExpirationCheckUtils.ExpirationEnum licenseExpirationEnum = LicenseExpirationCheckUtils.checkVehicleLicense(
                    DataRow.of("mandatory_scrap_date_", ds.getDatetime("mandatory_scrap_date_")));
            LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = LicenseExpirationCheckUtils.checkTransportLicense(
                    DataRow.of("certificate_date_", ds.getDatetime("certificate_date_"), "trans_lic_years_", ds.getInt("trans_lic_years_")));

            String vehicleLicense = "";
            String transportCertificate = "";
            String vehicleLicenseColor = "red";
            String transportCertificateColor = "red";
            //需要展示过期情况
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != licenseExpirationEnum) {
                vehicleLicense = licenseExpirationEnum.name();
            }
            //需要展示过期情况
            if (LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 != checkTransportLicense) {
                transportCertificate = checkTransportLicense.name();
            }
            //过期状态——需要展示为橙色
            if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == licenseExpirationEnum) {
                vehicleLicenseColor = "orange";
            }
            //过期状态——需要展示为橙色
            if (LicenseExpirationCheckUtils.ExpirationEnum.即将过期 == checkTransportLicense) {
                transportCertificateColor = "orange";
            }

            DataRow headIn = new DataRow();
            headIn.setValue("corp_no_want_", this.getCorpNo());
            headIn.setValue("obj_code_", carNo);
            headIn.setValue("type_", PAccessorysEntity.Type.车辆);
            ServiceSign call = FplServices.SvrEnclosure.search.callLocal(this, headIn);
            if (call.isFail()) {
                return page.setMessage(call.dataOut().message());
            }
            DataSet dsPic = call.dataOut();
            // 图片加载报错时候给个默认图片。
            page.addScriptCode(html -> html.println("$('.preview').error(function() {$(this).attr('src', '%s');$(this).removeClass('preview');});" +
                    "$('[role=\"modify\"]').css('margin', 0);", ImageConfig.Image_404()));
            UIDiv divContain = new UIDiv(page.getContent())
                    .setCssClass("infoContain infoContainCar");
            UIDiv uidiv = new UIDiv(divContain).setCssClass("infoList");
            UIDiv textDiv = new UIDiv(uidiv);
            UIInfoTableCard card = new UIInfoTableCard(textDiv);
            card.setTitle("行驶证资料" + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", vehicleLicenseColor, vehicleLicense));
            card.setImage(ImageConfig.FrmAuthList_Vehicle_obverse_noData());
            card.addLine("车牌号", current.getString("car_num_"));
            card.addLine("车辆结构", current.getEnum("vehicle_fabric_", VehicleFabric.class) + "");
            card.addLine("所有人", current.getString("plate_name_"));
            card.getUrl().setSite("FrmPCarRegistration.driveLicense").setName("内容").putParam("carNum", carNum).putParam("carNo", carNo);

            UIInfoTableCard card1 = new UIInfoTableCard(textDiv);
            card1.setTitle("道路运输证资料" + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", transportCertificateColor, transportCertificate));
            card1.setImage(ImageConfig.FrmAuthList_RoadTransport_obverse_noData());
            card1.addLine("道路运输证号", current.getString("license_no_"));
            card1.addLine("发证日期", current.getString("certificate_date_"));
            card1.addLine("核发机关", current.getString("certificate_organ_"));
            card1.getUrl().setSite("FrmPCarRegistration.wayLicense").setName("内容").putParam("carNum", carNum).putParam("carNo", carNo);

            UIInfoTableCard card3 = new UIInfoTableCard(textDiv);
            card3.setTitle("其他信息");
            card3.setImage(ImageConfig.FrmAuthList_RoadTransport_reverse_noData());
            card3.addLine("车辆状态", current.getEnum("status_", CarStatus.class) + "");
            // The business-type line is hidden in the net version, both here and on the
            // acquisition card.
            if (!UIEnclosureDom.isNetVersion) {
                card3.addLine("经营类型", current.getEnum("affiliated_type_", AffiliatedType.class) + "");
            }
            card3.addLine("备注", current.getString("remark_"));
            card3.getUrl().setSite("FrmPCarRegistration.otherLicense").setName("内容").putParam("carNum", carNum).putParam("carNo", carNo);

            // Each locate moves the attachment cursor and compares obj_type_ with the enum
            // ordinal. Reordering the ObjType constants would attach images to the wrong cards.
            // When no match is found, the card keeps its no-data image.
            if (dsPic.locate("obj_type_", ObjType.行驶证.ordinal())) {
                card.setImage(dsPic.getString("path_")).setPreview(true);
            }
            if (dsPic.locate("obj_type_", ObjType.道路运输证.ordinal())) {
                card1.setImage(dsPic.getString("path_")).setPreview(true);
            }
            if (dsPic.locate("obj_type_", ObjType.人车合影.ordinal())) {
                card3.setImage(dsPic.getString("path_")).setPreview(true);
            }

            // 仅集团主账套显示
            GroupToken groupToken = new GroupToken(this);
            if (groupToken.isGroupCorp()) {
                UIInfoTableCard card4 = new UIInfoTableCard(textDiv);
                card4.setTitle("购置信息更改");
                card4.addLine("购置状态", current.getEnum("acquisition_status_", AcquisitionStatus.class).name());
                if (!UIEnclosureDom.isNetVersion) {
                    card4.addLine("经营类型", current.getEnum("affiliated_type_", AffiliatedType.class).name());
                }
                card4.getUrl().setSite("FrmPCarRegistration.acquisitionInformation").setName("内容").putParam("carNo", carNo).putParam("carNum", carNum);
            }

            page.addScriptFile("js/modifyDocument-7.js");
            //   ------------------------------ 车辆营运记录-----------------------------------
            ServiceSign callInfo = FplServices.SvrCarBusiness.searchCarActions.callLocal(this, DataRow.of("car_num_", carNum));
            if (callInfo.isFail()) {
                return page.setMessage(callInfo.dataOut().message());
            }
            DataSet dsCarOilInfo = callInfo.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dsCarOilInfo);
            ItField seItField = new ItField(grid);
            new StringField(grid, "序", "it_");
            DateField dfDate = new DateField(grid, "日期", "date_", 2);
            StringField sfCorpNo = null;
            if (ObvoroCommon.isServiceCenter(this)) {
                sfCorpNo = new StringField(grid, "操作账套", "corp_name_", 2);
                sfCorpNo.setAlign("center");
            }
            StringField sfContent = new StringField(grid, "内容", "action_", 10);
            StringField sfType = new StringField(grid, "事件类型", "type_", 2);
            sfType.setAlign("center");
            OperaField sfOpera = new OperaField(grid);
            sfOpera.setWidth(3).setValue("详情");
            sfOpera.createText((ds_0, html) -> {
                // Detail links appear only for records made by the current account. A type not
                // listed in the switch leaves the cell empty.
                if (getCorpNo().equals(ds_0.getString("operate_corp_"))) {
                    switch (ds_0.getString("type_")) {
                        case "运单" ->
                                html.println("<a href =\"FrmArrangeCar.detail?tbNo=%s&cargoNo=%s\">详情</a>", ds_0.getString("tb_no_"), ds_0.getString("cargo_no_"));
                        case "油耗" ->
                                html.println("<a href =\"FrmCarOilUsed.detail?driverNo=%s&carNo=%s&ym=%s\">详情</a>", ds_0.getString("driver_no_"), ds_0.getString("car_no_"), ds_0.getString("ym_"));
                        case "维保" ->
                                html.println("<a href =\"FrmRepairSettle.modify?tbNo=%s\">详情</a>", ds_0.getString("tb_no_"));
                        case "违章" ->
                                html.println("<a href =\"FrmViolationManage.modify?code=%s\">详情</a>", ds_0.getString("code_"));
                        case "事故" ->
                                html.println("<a href =\"FrmAccidentManage.modify?code=%s\">详情</a>", ds_0.getString("code_"));
                        case "保险" ->
                                html.println("<a href =\"FrmInsuranceCollect.modify?code=%s\">详情</a>", ds_0.getString("code_"));
                    }
                } else {
                    html.println("请前往操作账套查看");
                }
            });
            // On a phone the columns are regrouped into stacked lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(seItField, dfDate);
                if (ObvoroCommon.isServiceCenter(this)) {
                    // sfCorpNo is non-null only under this same service-center check made when the
                    // grid columns were built.
                    grid.addLine().addItem(sfCorpNo).setTable(true);
                }
                grid.addLine().addItem(sfType).setTable(true);
                grid.addLine().addItem(sfContent).setTable(true);
            }


            // The message is shown once and then cleared from the buffer, so a reload does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    private static boolean isRelativeUrl(String url) {
        String value = url.trim().replace('\\', '/');
        if (value.startsWith("//"))
            return false;
        int end = value.length();
        for (char ch : new char[] { '/', '?', '#' }) {
            int pos = value.indexOf(ch);
            if (pos >= 0 && pos < end)
                end = pos;
        }
        return value.substring(0, end).indexOf(':') < 0;
    }

}
