package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.ui.PlateStatusField;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;

@Component
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    public Map<String, String> carTypeMap = new HashMap<>();
    public Map<String, String> energyMap = new HashMap<>();

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/FrmBatchSend.css");
        page.addScriptFile("js/FrmDriverAndCar.js");

        // 设置页头
        UIHeader header = page.getHeader();
        header.setPageTitle("车辆资料管理");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("查看所有的车辆信息，点击内容查看该车辆的详情信息");

        // All plugin hooks below run only when an implementation is present. Otherwise the page is
        // built without them.
        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this, IFrmPCarRegistration_executeImpl.class);

        UIFooter footer = page.getFooter();

        // carTotal stays 0 when the statistics call fails. The integer count is shown through a
        // double.
        double carTotal = 0;
        ServiceSign carStat = FplServices.SvrPCarRegistration.carDataStat.callLocal(this);
        if (carStat.isOk()) {
            carTotal = carStat.dataOut().head().getInt("car_total_");
        }

        UISheetLine countSection1 = new UISheetLine(toolbar);
        countSection1.setCaption("数据统计");
        new StrongItem(countSection1).setName("车辆数量(未停用)").setValue(carTotal);

        GroupToken groupToken = new GroupToken(this);

        boolean childCorp = groupToken.isChildCorp();

        UISheetUrl section1 = new UISheetUrl(toolbar);
        // Import is offered only to permitted corps that are not child corps.
        if (OurInfoList.build().isPermit(this.getCorpNo()) && !childCorp) {
            section1.addUrl()
                    .setName("导入车辆资料")
                    .setSite("FrmPCarRegistration.importExcel2");
        }

        // This report link appears only for this one corp number.
        if (this.getCorpNo().equals("222018")) {
            section1.addUrl()
                    .setName("车辆统计报表")
                    .setSite("FrmPCarRegistration.statisticsCar");
        }

        // 集团车辆检查
        if (groupToken.isGroupCorp()) {
            section1.addUrl()
                    .setName("集团车辆数据检查")
                    .setSite("FrmPCarRegistration.groupCarCheck");
        }

        section1.addUrl()
                .setName("下月证件到期车辆")
                .setSite("FrmExpiredLicenses").putParam("tab", "0");
        section1.addUrl()
                .setName("证件缺失车辆")
                .setSite("FrmPCarRegistration.missAttachmentCar");

        if ("222030".equals(this.getCorpNo())) {
            new StrongItem(countSection1).setName("<br/>活跃车数").setValue(11237).setUnit(" 辆");
            new StrongItem(countSection1).setName("车次").setValue(20168).setUnit(" 辆次");
        }

        // Search conditions persist per user in buff. buffModify is shared with the modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.modify")) {
            // 更新查询条件
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmPCarRegistration");

            DataRow headIn = new DataRow();
            // The search cap of 500 matches the grid page size, so one page can hold a full
            // result.
            headIn.setValue("maxRecord", 500);
            //设置条件控件显示样式   默认或选择显示  PC端选择显示，APP端默认隐藏
            int searchDisplay = ViewDisplay.默认隐藏.ordinal();
            search.dataRow(headIn);
            if (isPhone()) {
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                searchDisplay = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            String tabs = page.getValue(buff, "tabs");
            headIn.setValue("tabs", tabs);
            // 标签页，按标签增加查询条件
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // Insertion order is kept, so "全部" comes first and "已停用" last. In the net version the
            // ownership tabs are left out, but the disabled tab is always offered.
            tabMaps.put("", "全部");
            if (!UIEnclosureDom.isNetVersion) {
                tabMaps.put("0", "自有");
                tabMaps.put("1", "挂靠");
                tabMaps.put("2", "托管");
                tabMaps.put("3", "租赁");
            }
            tabMaps.put("4", "已停用");
            // Tab keys map to ordinals of AffiliatedType and CarStatus, so those enums must keep
            // their order. The "" tab and any unknown key add no filter. tabs must not be null,
            // because a switch on a null String throws.
            switch (tabs) {
                case "0" -> search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.自有.ordinal());
                case "1" -> search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.挂靠.ordinal());
                case "2" -> search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.托管.ordinal());
                case "3" -> search.dataRow().setValue("affiliated_type_", PCarRegistrationEntity.AffiliatedType.租赁.ordinal());
                case "4" -> search.dataRow().setValue("status_", PCarRegistrationEntity.CarStatus.已停用.ordinal());
                default -> {
                }
            }

            search.addBlock(new SsrFormStyleExtends()
                            .getSearchTabs("tabs", "search_text_", "maxRecord"))
                    .toMap(tabMaps);

            //车辆结构
            Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
            vehicleFabricMap.put("", "请选择车辆结构");
            // Option keys are enum ordinals as strings, so the search value sent to the service
            // depends on declaration order. The leading "" entry means no filter.
            for (BaseCarInfoEntity.VehicleFabric vehicleFabric : BaseCarInfoEntity.VehicleFabric.values()) {
                vehicleFabricMap.put(String.valueOf(vehicleFabric.ordinal()), vehicleFabric.name());
            }
            search.addBlock(formStyle
                            .getString("车辆结构", "vehicle_fabric_")
                            .toMap(vehicleFabricMap)
                    )
                    .display(searchDisplay);
            //装载状态
            Map<String, String> loadStatusMap = new LinkedHashMap<>();
            loadStatusMap.put("", "请选择装载状态");
            for (PCarRegistrationEntity.LoadStatus loadStatus : PCarRegistrationEntity.LoadStatus.values()) {
                loadStatusMap.put(String.valueOf(loadStatus.ordinal()), loadStatus.name());
            }
            search.addBlock(formStyle
                            .getString("装载状态", "load_status_")
                            .toMap(loadStatusMap)
                    )
                    .display(searchDisplay);
            //购置状态
            Map<String, String> acquisitionStatusMap = new LinkedHashMap<>();
            acquisitionStatusMap.put("", "请选择购置状态");
            for (PCarRegistrationEntity.AcquisitionStatus acquisitionStatus : PCarRegistrationEntity.AcquisitionStatus.values()) {
                acquisitionStatusMap.put(String.valueOf(acquisitionStatus.ordinal()), acquisitionStatus.name());
            }
            search.addBlock(formStyle
                            .getString("购置状态", "acquisition_status_")
                            .toMap(acquisitionStatusMap)
                    )
                    .display(searchDisplay);

            search.addBlock(formStyle.getString("车队", "fleet_num_")
                            .dialog("showFleetDialog")
                            .readonly(true)
                    )
                    .display(searchDisplay);

            // Plugin search blocks are added before loadConfig and readAll, so they are configured
            // and bound like the built-in ones.
            plugins.ifPresent((plugin) -> {
                plugin.execute_addSearch(page, search);
            });

            //加载条件模板
            search.loadConfig(this);
            // 绑定条件与请求信息
            search.readAll(this.getRequest(), "submit");

            // The row passed here carries the tab filter set above and the values read from the
            // request.
            ServiceSign carSvr = FplServices.SvrPCarRegistration.searchNew.callLocal(this, search.dataRow());
            if (carSvr.isFail()) {
                // Returning here still closes both buffers through try-with-resources.
                return page.setMessage(carSvr.message());
            }
            DataSet carInfo = carSvr.dataOut();

            plugins.ifPresent((plugin) -> {
                plugin.execute_addSection(search.dataRow(), section);
            });

            UIForm form3 = new UIForm(page.getContent());
            form3.setId("form");

            DataGrid grid = page.createGrid(form3, carInfo);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "车队", "fleet_num__name", 6);
            //车牌号
            PlateStatusField plateNumber = new PlateStatusField(grid, "车牌号", "car_num_", 9);
            plateNumber.appendText((row, html) -> {
                String imgSrc = "";
                boolean display = false;
                int max = 0;
                LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = row.getEnum("checkVehicleLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = row.getEnum("checkTransportLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                UrlRecord build = new UrlRecord();
                build.setSite("FrmPCarRegistration.modify")
                        .putParam("carNo", row.getString("car_no_"))
                        .putParam("carNum", row.getString("car_num_"));
                // The icon depends on the declaration order of ExpirationEnum: the larger ordinal
                // of the two licence checks wins. Ordinal 1 shows the warning icon, 2 or 3 the
                // error icon, and any other value shows nothing. For example, vehicle licence 1
                // and transport licence 3 give 3, so the error icon is used. Reordering the enum
                // changes which icon appears.
                max = Math.max(checkVehicleLicense.ordinal(), checkTransportLicense.ordinal());
                switch (max) {
                    case 1:
                        imgSrc = ImageConfig.PlateNumber_Icon_Warn();
                        display = true;
                        break;
                    case 2:
                    case 3:
                        imgSrc = ImageConfig.PlateNumber_Icon_Error();
                        display = true;
                        break;
                }
                //可以点击一起跳转
                if (display) {
                    String vehicleLicenseMsg = "";
                    String transportLicenseMsg = "";

                    // A licence that is 尚未过期 contributes an empty message, so the tooltip names
                    // only the problem licences. If one of them is fine, its line in the title is
                    // left blank.
                    vehicleLicenseMsg = checkVehicleLicense == LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 ?
                            "" : String.format("行驶证%s", checkVehicleLicense.name());
                    transportLicenseMsg = LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 == checkTransportLicense
                            ? "" :
                            String.format("道路运输证%s", checkTransportLicense.name());
                    // Both messages share one title attribute, separated by a newline. The whole
                    // icon links to the same modify page as the operation column.
                    html.print("<a title='%s\n%s' href='%s'>\n" +
                                    "    <img style='width: 18px;height: 18px;' src='%s'>\n" +
                                    "</a>\n"
                            , vehicleLicenseMsg, transportLicenseMsg, build.getUrl(), imgSrc);
                }
            });
            if (UIEnclosureDom.isNetVersion) {
                plateNumber.hideAffiliatedType();
                // The affiliated type marker is hidden in the net version, so the column is
                // narrowed.
                plateNumber.setWidth(8);
            }
            new StringField(grid, "财产所有者", "plate_name_", 6);
            StringField bindingNumField = new StringField(grid, "挂车车牌号", "binding_num_", 5);
            bindingNumField.createText(((row, html) -> {
                String bindingNum = row.getString("binding_num_");
                // affiliated_type_ becomes a CSS class suffix so the trailer plate is styled by
                // ownership type.
                html.print("<span class='affiliatedType affiliatedType-%s'>%s</span>", row.getString("affiliated_type_"), bindingNum);
            }));
            StringField col4 = new StringField(grid, "车辆结构", "vehicle_fabric_", 4);
            col4.setAlign("center");
            StringField col5 = new StringField(grid, "核定载重", "approved_load_", 4);
            col5.setAlign("center");
            StringField col7 = new StringField(grid, "购置信息", "acquisition_status_", 4);
            col7.setAlign("center");
            new StringField(grid, "状态", "status_", 4);
            StringField col9 = new StringField(grid, "派车优先级", "sort_", 4);
            col9.setAlign("center");
            StringField driverCol = new StringField(grid, "绑定司机", "driver_name_", 4);
            driverCol.setAlign("center").createText((row, html) -> {
                // 挂车厢 rows leave this cell empty. Other rows link to the bound driver, or to the
                // binding page when driver_no_ is empty.
                if (!BaseCarInfoEntity.VehicleFabric.挂车厢.name().equals(row.getString("vehicle_fabric_"))) {
                    if (row.hasValue("driver_no_")) {
                        html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                new UrlRecord().setSite("FrmCorpDriver.modify")
                                        .putParam("driverNo", row.getString("driver_no_"))
                                        .putParam("phoneNum", row.getString("phone_num_"))
                                        .putParam("driverCorp", this.getCorpNo()).getUrl(),
                                row.getString("driver_name_"));
                    } else {
                        html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                new UrlRecord().setSite("FrmPCarRegistration.carDriverBinding")
                                        .putParam("carNum", row.getString("car_num_"))
                                        .putParam("carNo", row.getString("car_no_")).getUrl(),
                                "去绑定");
                    }
                }
            });
            plugins.ifPresent((plugin) -> plugin.execute_addGrid(grid, form3, search.dataRow()));

            OperaField opera = new OperaField(grid, "操作", 4);
            opera.setName("操作").setValue("内容").createUrl((ds, url) -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmPCarRegistration.modify")
                        .putParam("carNo", ds.getString("car_no_"))
                        .putParam("carNum", ds.getString("car_num_"));

                // The row's record number is passed to saveOperaLinkTo together with the modify
                // URL.
                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")",
                        build.getUrl(), ds.dataSet().recNo())
                );
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "检测备注", "detection_notes_");
            // The second grid line shows detection notes across every master column. Cell 0 is the
            // blank spacer and cell 1 takes the full span, so adding master fields needs no change
            // here.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export reuses the same service call through its id and export key, so it covers
            // the current search.
            section2.addUrl()
                    .setName("导出车辆资料")
                    .setSite("FrmPCarRegistration.export")
                    .putParam("service", carSvr.id())
                    .putParam("exportKey", carSvr.getExportKey());

            // Phones render rows through the execute_grid template and track scroll on 'main'. PC
            // keeps the grid and tracks '.scrollArea'.
            if (this.getClient().isPhone()) {
                page.addScriptCode(html -> html.println("initScrollBarHistory('main');"));
                SsrBlock gridTemplat = new SsrBlock(this.getClass(), "execute_grid");
                gridTemplat.strict(false);
                // The driver link field is only added when the result has at least one row.
                if (!carInfo.eof()) {
                    carInfo.fields().add("bind_driver_url_").onGetText(data -> {
                        DataRow source = data.source();
                        String urlStr = "";
                        // 挂车厢不能绑定司机
                        if (!BaseCarInfoEntity.VehicleFabric.挂车厢.name().equals(source.getString("vehicle_fabric_"))) {
                            if (source.hasValue("driver_no_")) {
                                urlStr = new UrlRecord().setSite("FrmCorpDriver.modify")
                                        .putParam("driverNo", source.getString("driver_no_"))
                                        .putParam("phoneNum", source.getString("phone_num_"))
                                        .putParam("driverCorp", this.getCorpNo()).getUrl();
                            } else {
                                urlStr = new UrlRecord().setSite("FrmPCarRegistration.carDriverBinding")
                                        .putParam("carNum", source.getString("car_num_"))
                                        .putParam("carNo", source.getString("car_no_")).getUrl();
                            }
                        }
                        return urlStr;
                    });
                }

                // This mirrors the plate icon rule used on PC, so the phone template gets the same
                // 0 to 3 value. It is added even when there are no rows.
                carInfo.fields().add("max").onGetText(data -> {
                    int max = 0;
                    LicenseExpirationCheckUtils.ExpirationEnum checkVehicleLicense = data.source().getEnum("checkVehicleLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                    LicenseExpirationCheckUtils.ExpirationEnum checkTransportLicense = data.source().getEnum("checkTransportLicense", LicenseExpirationCheckUtils.ExpirationEnum.class);
                    max = Math.max(checkVehicleLicense.ordinal(), checkTransportLicense.ordinal());
                    return String.valueOf(max);
                });

                grid.setBlock(gridTemplat);
            } else {
                page.addScriptCode(html -> html.println("initScrollBarHistory('.scrollArea');"));
                // On PC the notes line is rendered only for rows whose detection_notes_ is not
                // empty.
                grid.setBeforeOutput(line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("detection_notes_"))));
            }

            // 显示错误提示
            String msg = page.getValue(buff, "msg");
            // A buffered message is shown once and then cleared, so it does not reappear on the
            // next load.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The modify page's origin value is reset each time the list is shown.
            buffModify.setValue("origin", "");
            // Adding cars is offered only to permitted corps that are not child corps, the same
            // rule as the import link.
            if (OurInfoList.build().isPermit(this.getCorpNo()) && !new GroupToken(this).isChildCorp()) {
                footer.addButton("增加",
                        "FrmPCarRegistration.append2");
            }
            plugins.ifPresent((plugin) -> {
                plugin.execute_addFooter(footer, form3, search.dataRow());
            });

            // Kanban devices get a back button that returns through browser history.
            if ("kanban".equals(this.getClient().getDevice())) {
                footer.addButton("返回", "javascript:history.go(-1)");
            }
        }
        return page;
    }
}
