package site.obvoro.npl.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity;

@Permission("logistics.data.car")
@Scope("prototype")
@Description(value = "车辆管理基本信息")
@Component
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    public IPage carDriverBindingHistory() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();

        String carNo = getRequest().getParameter("car_no_");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }

        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo), "司机绑定记录管理");
        header.setPageTitle("司机绑定历史");

        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.addLine("司机绑定历史");

        // The key "FrmPCarRegistration.carDriverBinding" is shared with the detail page, which
        // writes its error messages into this buffer before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBinding")) {

            // This first call confirms that the car exists before the binding history is queried.
            // A failure or an empty result stops the page with a message.
            ServiceSign svr = FplServices.SvrPCarRegistration.download.callLocal(this, new DataRow().setValue("car_no_", carNo));
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            }

            if (svr.dataOut().eof()) {
                return page.setMessage("未查询到车辆信息");
            }

            ServiceSign svr1 = FplServices.SvrPDriverBindingRecord.historySearch.callLocal(this, DataRow.of("car_no_", carNo));
            if (svr1.isFail()) {
                return page.setMessage(svr1.message());
            }

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            DataGrid grid = page.createGrid(form, svr1.dataOut());
            ItField it = new ItField(grid);
            new StringField(grid, "主键", "UID_").setHidden(true);
            new StringField(grid, "车辆", "car_num_", 4);
            StringField col1 = new StringField(grid, "司机", "name_", 4);
            StringField col2 = new StringField(grid, "电话", "phone_num_", 4);
            DateTimeField col3 = new DateTimeField(grid, "绑定日期", "binding_date_", 4);
            DateTimeField col4 = new DateTimeField(grid, "解绑日期", "unbinding_date_", 4);

            // 查询是否为集团，是则显示操作栏
            DataSet ds = AdminServices.TAppOurInfo.queryIsGroup.callRemote(new CenterToken(this)).getDataOutElseThrow();
            // A non-empty result marks the account as a group. Only then is the operation column
            // added that links each binding record to its detail page.
            if (!ds.eof()) {
                OperaField operaField = new OperaField(grid, "操作", 3);
                operaField.setValue("内容");
                operaField.setShortName("");
                operaField.createUrl((record, url) -> {
                    url.setSite("FrmPCarRegistration.carDriverBindingRecordDetail");
                    url.putParam("driverNo", record.getString("driver_no_"));
                    url.putParam("carNo", carNo);
                    url.putParam("UID_", record.getString("UID_"));
                });
            }

            // 手机版格式
            if (getClient().isPhone()) {
                // On phones, columns are regrouped into lines: the index alone, then driver,
                // phone, and finally both dates side by side.
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            // The message is shown once and then blanked, so it does not show up again on the next
            // visit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage carDriverBindingRecordDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("该页面可以修改 司机/车辆 的 绑定时间/解绑时间 ");
        section.addLine("级联修改可以同步更改司机的相邻记录，更改解绑时间时会同步更改下一条记录的绑定时间，修改绑定时间会同步修改上一条记录的解绑时间");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBindingRecordDetail")) {

            // This buffer uses the same key as the one in carDriverBindingHistory. A message
            // written here before redirecting is shown on the history page and then cleared there.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmPCarRegistration.carDriverBinding")) {
                String UID_ = page.getValue(buff, "UID_");
                String driverNo = page.getValue(buff, "driverNo");
                String carNo = page.getValue(buff, "carNo");

                // Each missing key sends the user back to the history page with a message, instead
                // of loading a record that cannot be identified.
                if (Utils.isEmpty(carNo)) {
                    buff2.setValue("msg", "车辆编号不能为空");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo", carNo);
                }

                if (Utils.isEmpty(driverNo)) {
                    buff2.setValue("msg", "司机编号不能为空");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo", carNo);
                }

                if (Utils.isEmpty(UID_)) {
                    buff2.setValue("msg", "唯一主键不能为空");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo", carNo);
                }

                UIHeader header = page.getHeader();
                header.addLeftMenu("FrmPCarRegistration.carDriverBindingHistory?car_no_=" + carNo, "司机绑定记录管理");
                header.setPageTitle("司机绑定历史记录");

                // The record is located by driver, car and UID_ together. A failure, such as a
                // non-matching combination, goes back to the history page.
                ServiceSign callLocal = FplServices.SvrPDriverBindingRecord.historyDownload.callLocal(this, DataRow.of("driver_no_", driverNo, "car_no_", carNo, "UID_", UID_));
                if (callLocal.isFail()) {
                    buff2.setValue("msg", callLocal.dataOut().message());
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("carNo", carNo);
                }

                UIFormVertical form = page.createForm();
                form.setCssClass("modify");
                form.setRecord(callLocal.dataOut().current());

                new StringField(form, "主键", "UID_").setHidden(true);
                new StringField(form, "车牌号", "car_num_").setReadonly(true);
                new StringField(form, "司机姓名", "name_").setReadonly(true);
                new DateTimeField(form, "绑定时间", "binding_date_").setReadonly(true).setShowStar(true);
                new DateTimeField(form, "解绑时间", "unbinding_date_").setReadonly(true);

                // The cascade flag is set to true before readAll, so the checkbox starts checked
                // on first display. A submitted value read afterwards replaces it.
                form.current().setValue("changeBeforeAndAfterOne", true);
                new BooleanField(form, "级联修改", "changeBeforeAndAfterOne");

                // A non-empty result is treated as a form submission. An empty one means the page
                // only renders the record.
                String readAll = form.readAll();

                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

                if (!Utils.isEmpty(readAll)) {
                    // The service receives the form's current row, including the
                    // changeBeforeAndAfterOne flag. With cascading on, the neighbouring records'
                    // unbinding and binding times follow the edited one.
                    ServiceSign modifyCall = FplServices.SvrPDriverBindingRecord.modifyGroupHistory.callLocal(callLocal, form.current());
                    if (modifyCall.isFail()) {
                        return page.setMessage(modifyCall.dataOut().message());
                    }

                    // The success message goes into this page's own buffer and is shown after the
                    // redirect below. Reloading the redirected page does not post the form again.
                    buff.setValue("msg", "保存成功");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingRecordDetail");
                }

                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    public IPage missAttachmentCar() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看证件缺失的非停用车辆");
        header.addLeftMenu(FrmPCarRegistration.class.getSimpleName(), "车辆资料维护");
        header.setPageTitle("证件缺失车辆");

        VuiForm search = new VuiForm(jspPage.getContent());
        var formStyle = search.defaultStyle();
        search.strict(false);
        search.action("FrmPCarRegistration.missAttachmentCar");
        {
            var headIn = new DataRow();
            // The default of 500 is set before readAll, so a submitted maxRecord replaces it. It
            // matches the grid page size of 500, so a default load fits on one page.
            headIn.setValue("maxRecord", 500);
            search.dataRow(headIn);
        }
        int display;
        // On phones the filter fields start hidden, and on PC they can be chosen for display. Each
        // client also gets its own template id, so layouts saved for one do not apply to the
        // other.
        if (isPhone()) {
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search");
        } else {
            display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search_pc");
        }

        Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
        // The empty key comes first and stands for "no filter". LinkedHashMap keeps this entry at
        // the top, and the enum entries follow in ordinal order.
        vehicleFabricMap.put("", "请选择车辆结构");
        for (var item : BaseCarInfoEntity.VehicleFabric.values()) {
            // Keys are ordinals as strings, so they match the integer codes stored in
            // vehicle_fabric_. Reordering the enum would change the meaning of stored data.
            vehicleFabricMap.put(String.valueOf(item.ordinal()), item.name());
        }
        search.addBlock(formStyle.getString("车辆结构", "vehicle_fabric_").toMap(vehicleFabricMap)).display(display);

        Map<String, String> acquisitionStatusMap = new LinkedHashMap<>();
        acquisitionStatusMap.put("", "请选择购置状态");
        for (var item : PCarRegistrationEntity.AcquisitionStatus.values()) {
            acquisitionStatusMap.put(String.valueOf(item.ordinal()), item.name());
        }
        search.addBlock(formStyle.getString("购置状态", "acquisition_status_").toMap(acquisitionStatusMap)).display(display);

        search.addBlock(formStyle.getString("载入笔数", "maxRecord")).display(display);

        // The free-text search sits outside the display setting above, so it stays visible on both
        // phone and PC.
        search.addBlock(formStyle.getSearchTextButton().field("searchText"));
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        var svr = FplServices.SvrPCarRegistration.searchMissAttachment.callLocal(this, search.dataRow());

        DataSet dataOut = svr.dataOut();

        if (getClient().isPhone()) {
            // The scroll position of the main area is restored when the user returns to this list
            // on a phone.
            jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('main');"));
            var chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            var style1 = chunk.defaultStyle();
            var style2 = new SsrChunkStyleCommon();
            var block1 = new VuiBlock310101(chunk);
            block1.slot0(style1.getIt()); // 序号
            block1.slot1(style1.getRowString2("车牌号", "car_num_")); // 车牌号
            block1.slot2(style1.getOpera(() -> {
                var build = new UrlRecord();
                build.setSite("FrmPCarRegistration.modify")
                        .putParam("carNo", dataOut.getString("car_no_").trim())
                        .putParam("carNum", dataOut.getString("car_num_").trim())
                        .putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
                        .putParam("backUrlName", "缺失证件车辆");
                // The row number is passed along with the target URL, so the clicked row goes
                // through saveOperaLinkTo together with the link.
                return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), dataOut.recNo());
            })); // 操作

            var block2 = new VuiBlock1101(chunk);
            block2.slot0(style1.getRowString2("财产所有者", "plate_name_")); // 财产所有者

            var block3 = new VuiBlock2101(chunk);
            block3.slot0(style1.getRowNumber("车辆结构", "vehicle_fabric_")
                    .toList(BaseCarInfoEntity.VehicleFabric.values())); // 车辆结构
            block3.slot1(style1.getRowNumber("购置信息", "acquisition_status_")
                    .toList(PCarRegistrationEntity.AcquisitionStatus.values())); // 购置信息

            var block4 = new VuiBlock2101(chunk);
            block4.slot0(style2.getCustomRowString("行驶证", "xsz", () -> {
                // The result carries one boolean column per attachment type, named by the ObjType
                // ordinal. A driving licence counts as complete only when both the front and the
                // back are present.
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
                if (bool1 && bool2) {
                    return "-";
                }
                return String.format("<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        dataOut.getString("car_num_"), dataOut.getString("car_no_"), "FrmPCarRegistration.missAttachmentCar", "证件缺失车辆");
            })); // 行驶证
            block4.slot1(style2.getCustomRowString("道路运输证", "dlysz", () -> {
                // The road transport certificate has a single side, so one flag decides between
                // "-" and the link.
                boolean bool = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
                if (bool) {
                    return "-";
                }
                return String.format("<a href='FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        dataOut.getString("car_num_"), dataOut.getString("car_no_"), "FrmPCarRegistration.missAttachmentCar", "证件缺失车辆");
            })); // 道路运输证
        } else {
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // This page size equals the default maxRecord, so the default result set is never
            // split across pages.
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "车牌号", "car_num_", 4);
            new StringField(grid, "财产所有者", "plate_name_", 6);
            var stringField1 = new StringField(grid, "车辆结构", "vehicle_fabric_", 4);
            stringField1.setAlign("center");
            stringField1.createText((row, html) -> {
                // The stored value is used as an index into values(). Any value outside
                // 0..values().length-1 throws ArrayIndexOutOfBoundsException and breaks rendering
                // of the row.
                html.print(BaseCarInfoEntity.VehicleFabric.values()[row.getInt("vehicle_fabric_")].name());
            });
            var stringField2 = new StringField(grid, "购置信息", "acquisition_status_", 4);
            stringField2.setAlign("center");
            stringField2.createText((row, html) -> {
                // The same rule applies here: acquisition_status_ must be a valid ordinal of
                // AcquisitionStatus.
                html.print(PCarRegistrationEntity.AcquisitionStatus.values()[row.getInt("acquisition_status_")].name());
            });
            var opera1 = new OperaField(grid, "行驶证", 4);
            opera1.setShortName("");
            opera1.createText((row, html) -> {
                // The same check runs for the PC grid. Both sides of the driving licence are
                // needed before "-" is shown instead of the link.
                boolean bool1 = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
                boolean bool2 = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
                if (bool1 && bool2) {
                    html.print("-");
                } else {
                    html.print("<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                            row.getString("car_num_"), row.getString("car_no_"), "FrmPCarRegistration.missAttachmentCar", "证件缺失车辆");
                }
            });
            var opera2 = new OperaField(grid, "道路运输证", 4);
            opera2.setShortName("");
            opera2.createText((row, html) -> {
                boolean bool = row.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
                if (bool) {
                    html.print("-");
                } else {
                    html.print("<a href='%s'>去补充</a>", String.format("FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s",
                            row.getString("car_num_"), row.getString("car_no_"), "FrmPCarRegistration.missAttachmentCar", "证件缺失车辆"));

                }
            });
            var opera6 = new OperaField(grid, "操作", 4);
            opera6.setShortName("");
            opera6.setValue("内容");
            opera6.createUrl((ds, url) -> {
                var build = new UrlRecord();
                build.setSite("FrmPCarRegistration.modify")
                        .putParam("carNo", dataOut.getString("car_no_").trim())
                        .putParam("carNum", dataOut.getString("car_num_").trim())
                        .putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
                        .putParam("backUrlName", "缺失证件车辆");
                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
            });
        }
        return jspPage;
    }
}
