/*
 * Serves the vehicle records screens. It covers a filtered list of cars, a detail page, pages for
 * uploading licence photos and extra data, pages that bind truck heads to trailers and drivers to
 * cars, a missing-document report and two Excel import routes. Most public methods build one page
 * from local or remote service calls. Pages hand each other one-shot "msg" texts through per-user
 * MemoryBuffer entries named after the target page; the target shows the text once and clears it.
 * Several pages delegate extra fields, buttons or whole actions to an optional plugin found
 * through PluginsFactory. The row-by-row import depends on importBefore filling the two lookup
 * maps before importExecute runs for each row.
 */
package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity.VehicleFabric;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.entity.ImportLogEntity;
import site.obvoro.npl.entity.PAccessorysEntity.ObjType;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PCarRegistrationEntity.AcquisitionStatus;
import site.obvoro.npl.entity.PCarRegistrationEntity.AffiliatedType;
import site.obvoro.npl.entity.PCarRegistrationEntity.CarStatus;
import site.obvoro.npl.entity.PCarRegistrationEntity;
import site.obvoro.npl.entity.TrailerBindingRecordEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.services.SvrPCarRegistration;
import site.obvoro.npl.ui.PlateStatusField;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;

import jxl.write.WriteException;

/**
 * Prototype scope makes the container create a new instance per lookup, so the two map fields
 * below start empty in each instance instead of being shared across requests.
 */
@Component
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    /**
     * Car type name to code, used by the row import. importBefore fills it from SvrCarType.search,
     * and importExecute reads it and adds every type it creates, so a repeated new name is
     * appended only once per instance. The key "msg" marks a failed load: while present,
     * importExecute fails each row with the stored text.
     */
    public Map<String, String> carTypeMap = new HashMap<>();
    /**
     * Energy type name to code, filled the same way from the centre category service, with the
     * same "msg" marker on failure.
     */
    public Map<String, String> energyMap = new HashMap<>();

    @Override
    public IPage execute() throws Exception {
        // Builds the main list in this order: toolbar sections, search form, the searchNew call,
        // then the grid, the phone or PC layout, the flash message and the footer. A failed search
        // returns early with only the toolbar built.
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

        // At most one plugin is fetched. Every later plugins.ifPresent call does nothing when none
        // is registered, so the page still works without one.
        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this, IFrmPCarRegistration_executeImpl.class);

        UIFooter footer = page.getFooter();

        // carTotal stays 0 when carDataStat fails, so the counter shows 0 instead of an error; on
        // success the head field car_total_ is read as an int and widened to double.
        double carTotal = 0;
        ServiceSign carStat = FplServices.SvrPCarRegistration.carDataStat.callLocal(this);
        if (carStat.isOk()) {
            carTotal = carStat.dataOut().head().getInt("car_total_");
        }

        UISheetLine countSection1 = new UISheetLine(toolbar);
        countSection1.setCaption("数据统计");
        new StrongItem(countSection1).setName("车辆数量(未停用)").setValue(carTotal);

        GroupToken groupToken = new GroupToken(this);

        // Child companies of a group get neither the import link here nor the 增加 footer button
        // further down; both also need the account to pass OurInfoList.isPermit.
        boolean childCorp = groupToken.isChildCorp();

        UISheetUrl section1 = new UISheetUrl(toolbar);
        if (OurInfoList.build().isPermit(this.getCorpNo()) && !childCorp) {
            section1.addUrl()
                    .setName("导入车辆资料")
                    .setSite("FrmPCarRegistration.importExcel2");
        }

        // This report link appears only when the current corp number equals 222018.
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

        // Opens the expiring-licence page on its first tab through the tab=0 parameter.
        section1.addUrl()
                .setName("下月证件到期车辆")
                .setSite("FrmExpiredLicenses").putParam("tab", "0");
        section1.addUrl()
                .setName("证件缺失车辆")
                .setSite("FrmPCarRegistration.missAttachmentCar");

        // For corp 222030 two more items with fixed literal values are appended to the statistics
        // section; no service supplies them.
        if ("222030".equals(this.getCorpNo())) {
            new StrongItem(countSection1).setName("<br/>活跃车数").setValue(11237).setUnit(" 辆");
            new StrongItem(countSection1).setName("车次").setValue(20168).setUnit(" 辆次");
        }

        // The list buffer keeps the search conditions and a one-shot "msg" that
        // batchAllowToTrafficBureau, groupCarCheck and syncToOrderCorp write before redirecting
        // here. The modify buffer is touched only to reset "origin" below. Both close when the try
        // block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.modify")) {
            // 更新查询条件
            VuiForm search = new VuiForm(page.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmPCarRegistration");

            DataRow headIn = new DataRow();
            // 500 is the default row limit sent to searchNew. The tabs block below also carries a
            // maxRecord field, and the grid page size is set to the same 500 so a default result
            // fits one page.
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
            // The tab is read through page.getValue with the list buffer and copied into headIn,
            // so the tab bar shows it as selected and the switch below can add its filter.
            String tabs = page.getValue(buff, "tabs");
            headIn.setValue("tabs", tabs);
            // 标签页，按标签增加查询条件
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("", "全部");
            if (!UIEnclosureDom.isNetVersion) {
                tabMaps.put("0", "自有");
                tabMaps.put("1", "挂靠");
                tabMaps.put("2", "托管");
                tabMaps.put("3", "租赁");
            }
            tabMaps.put("4", "已停用");
            // Each tab writes one filter into the search row before the request is read. For
            // example, tab "1" sets affiliated_type_ to the ordinal of 挂靠 and tab "4" sets status_
            // to the ordinal of 已停用. Any other value, including "", adds nothing.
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

            // The fleet box is read-only, so a fleet can only be chosen through the
            // showFleetDialog dialog.
            search.addBlock(formStyle.getString("车队", "fleet_num_")
                            .dialog("showFleetDialog")
                            .readonly(true)
                    )
                    .display(searchDisplay);

            // Plugin criteria are added before loadConfig and readAll, so their fields take saved
            // settings and request values just like the built-in ones.
            plugins.ifPresent((plugin) -> {
                plugin.execute_addSearch(page, search);
            });

            //加载条件模板
            search.loadConfig(this);
            // 绑定条件与请求信息
            search.readAll(this.getRequest(), "submit");

            ServiceSign carSvr = FplServices.SvrPCarRegistration.searchNew.callLocal(this, search.dataRow());
            if (carSvr.isFail()) {
                // A failed search ends the page with the service message; no grid, export link or
                // footer is built.
                return page.setMessage(carSvr.message());
            }
            DataSet carInfo = carSvr.dataOut();

            plugins.ifPresent((plugin) -> {
                // The plugin gets the final search row, so it can add help lines that depend on
                // the chosen filters.
                plugin.execute_addSection(search.dataRow(), section);
            });

            UIForm form3 = new UIForm(page.getContent());
            form3.setId("form");

            // The grid is placed inside form3 with id "form", so the plugin's grid and footer
            // hooks receive the same form.
            DataGrid grid = page.createGrid(form3, carInfo);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "车队", "fleet_num__name", 6);
            //车牌号
            PlateStatusField plateNumber = new PlateStatusField(grid, "车牌号", "car_num_", 9);
            // Picks the icon shown after the plate from the worse of the two licence states,
            // compared by ordinal. Max 1 gives the warning icon, max 2 or 3 the error icon, and
            // any other value leaves display false so nothing is printed. Example: vehicle licence
            // ordinal 1 and transport licence ordinal 3 give max 3, the error icon, and a tooltip
            // naming both states.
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

                    // A licence in state 尚未过期 adds an empty tooltip line, so the tooltip names
                    // only the licences that have a problem.
                    vehicleLicenseMsg = checkVehicleLicense == LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 ?
                            "" : String.format("行驶证%s", checkVehicleLicense.name());
                    transportLicenseMsg = LicenseExpirationCheckUtils.ExpirationEnum.尚未过期 == checkTransportLicense
                            ? "" :
                            String.format("道路运输证%s", checkTransportLicense.name());
                    html.print("<a title='%s\n%s' href='%s'>\n" +
                                    "    <img style='width: 18px;height: 18px;' src='%s'>\n" +
                                    "</a>\n"
                            , vehicleLicenseMsg, transportLicenseMsg, build.getUrl(), imgSrc);
                }
            });
            // With isNetVersion set, the affiliated-type marker is hidden and the plate column
            // narrows from 9 to 8.
            if (UIEnclosureDom.isNetVersion) {
                plateNumber.hideAffiliatedType();
                plateNumber.setWidth(8);
            }
            new StringField(grid, "财产所有者", "plate_name_", 6);
            StringField bindingNumField = new StringField(grid, "挂车车牌号", "binding_num_", 5);
            // The span class includes the raw affiliated_type_ value, e.g. "affiliatedType
            // affiliatedType-1" for ordinal 1.
            bindingNumField.createText(((row, html) -> {
                String bindingNum = row.getString("binding_num_");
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
            // Trailer bodies (挂车厢) get an empty cell because they take no driver. Otherwise a car
            // with driver_no_ links to the driver page, which also gets the phone number and
            // current corp, and a car without one links to the binding page with the text 去绑定. The
            // phone template gets the same URL through bind_driver_url_.
            driverCol.setAlign("center").createText((row, html) -> {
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
            // The plugin sees the grid after the built-in columns exist, so its columns come after
            // them and before the operation column.
            plugins.ifPresent((plugin) -> plugin.execute_addGrid(grid, form3, search.dataRow()));

            OperaField opera = new OperaField(grid, "操作", 4);
            // The link calls the page script saveOperaLinkTo with the detail URL and the record
            // number instead of navigating directly.
            opera.setName("操作").setValue("内容").createUrl((ds, url) -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmPCarRegistration.modify")
                        .putParam("carNo", ds.getString("car_no_"))
                        .putParam("carNum", ds.getString("car_num_"));

                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")",
                        build.getUrl(), ds.dataSet().recNo())
                );
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "检测备注", "detection_notes_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl()
                    .setName("导出车辆资料")
                    .setSite("FrmPCarRegistration.export")
                    .putParam("service", carSvr.id())
                    .putParam("exportKey", carSvr.getExportKey());

            // Phones render through the execute_grid template, which reads two computed fields
            // added to the data set instead of grid columns.
            if (this.getClient().isPhone()) {
                page.addScriptCode(html -> html.println("initScrollBarHistory('main');"));
                SsrBlock gridTemplat = new SsrBlock(this.getClass(), "execute_grid");
                gridTemplat.strict(false);
                // bind_driver_url_ is added only when there are rows; it repeats the driver-column
                // rule and returns "" for trailer bodies.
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

                // max is the higher of the two licence ordinals as text, e.g. "3" for ordinals 1
                // and 3, the same value the PC plate icon is chosen from.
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
                // On PC the notes line is drawn only for records with non-empty detection_notes_,
                // so cars without notes take one row.
                grid.setBeforeOutput(line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("detection_notes_"))));
            }

            // 显示错误提示
            String msg = page.getValue(buff, "msg");
            // Shows a message left by another action once, then blanks it so a reload does not
            // repeat it.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Clearing origin makes the next visit to modify fall back to its default back link
            // unless a backUrl is passed.
            buffModify.setValue("origin", "");
            if (OurInfoList.build().isPermit(this.getCorpNo()) && !new GroupToken(this).isChildCorp()) {
                footer.addButton("增加",
                        "FrmPCarRegistration.append2");
            }
            plugins.ifPresent((plugin) -> {
                plugin.execute_addFooter(footer, form3, search.dataRow());
            });

            // The kanban device gets an extra back button that uses browser history.
            if ("kanban".equals(this.getClient().getDevice())) {
                footer.addButton("返回", "javascript:history.go(-1)");
            }
        }
        return page;
    }

    // ---- from FrmPCarRegistration.2.java ----
    // 批量提交交通局，有插件时交由插件处理，否则提示功能开发中
    public IPage batchAllowToTrafficBureau() {
        Optional<IFrmPCarRegistration_executeImpl> executeImpl = PluginsFactory.getPluginsOne(this, IFrmPCarRegistration_executeImpl.class);
        if (executeImpl.isPresent()) {
            return executeImpl.get().batchAllowToTrafficBureau(this);
        }
        // The text goes to the list buffer, and execute shows it once after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            buff.setValue("msg", "功能还在开发中！");
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    /**
     * Logs the user name at HistoryLevel.Year1 under 车辆管理 before handing off to ExportExcelQueue,
     * so every export is recorded even if the queued job later fails.
     */
    @Permission("logistics.data.car")
    @Operators("export")
    public IPage export() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, this.getSession().getUserName() + " 执行了车辆导出");
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.export");
    }

    /**
     * Same as export but queues the FrmPCarRegistration.exportDiff function.
     */
    @Permission("logistics.data.car")
    @Operators("export")
    public IPage exportDiff() throws WorkingException {
        HistoryLevel.Year1.append(this, HistoryType.车辆管理, this.getSession().getUserName() + " 执行了车辆差异数据导出");
        return new ExportExcelQueue(this).export("FrmPCarRegistration", "FrmPCarRegistration.exportDiff");
    }

    // 车辆资料行驶证上传界面
    public IPage append2() throws DataQueryException, ServiceExecuteException {
        // Builds the new-car form: one upload panel per licence side, each posting images to the
        // OCR service, and a save button that calls the page script batchSave with a freshly
        // reserved car number.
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
        // Looks up the energy category named 柴油 at the centre. If none is found, car_energy_type_
        // stays empty and the user picks one in the dialog.
        DataSet energyDataSet = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(this),
                DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", "柴油", "corp_no_", "000000")).getDataOutElseThrow();
        if (!energyDataSet.eof()) {//若存在柴油的分类则设为默认能源类型
            dataRow.setValue("car_energy_type_", energyDataSet.getString("code_"));
            dataRow.setValue("car_energy_type__name", energyDataSet.getString("name_"));
        }
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.行驶证, ImageConfig.FrmAuthList_Vehicle_obverse());
        idCard.setDataRow(dataRow);
        // isAppend=1 is sent with the form so the save can tell a new car from an edit of an
        // existing one.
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
        // The car number is reserved before the car exists. Both upload URLs use it as objCode and
        // batchSave gets it too, so the uploaded images and the saved car share one number.
        String carNo = SvrPCarRegistration.getCarNo(this);
        url.putParam("objCode", carNo);
        // 上传时带上公司别，未指定时取当前公司
        String corpNoWant = Optional.ofNullable(this.getRequest().getParameter("corpNoWant")).orElse(this.getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        // getUrl() is taken now. The objType change for the reverse side below alters only the
        // second URL, so the front side still posts with the 行驶证 ordinal.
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
        // The save button starts with the disabled class and passes the new car number to
        // batchSave.
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\")", carNo))
                .setCssClass("filesButton disabled");
        return page;
    }

    /**
     * Edits an existing car's driving licence: both sides show stored images and fields from the
     * car row, and the upload and re-identify services are set per side. Child companies see the
     * panels read-only.
     */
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
        // A backUrl whose scheme is not http or https is dropped. The custom back link is used
        // only when both backUrl and backUrlName remain; otherwise the link goes to the car detail
        // page.
        if (!isNavigableUrl(backUrl))
            backUrl = null;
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
        // recNo is 1-based, so the active record's position becomes a 0-based index: status_ 0 on
        // the third record sets index 2. If several records have status_ 0, the last one wins.
        // Every record's image is added in either case.
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        // Both sides read and write the same carRow, so fields on either panel come from one car
        // record.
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
        // Besides the upload URL, each panel gets FrmVehicleEnclosure.ocrScan_re as the service
        // for re-reading an image already stored.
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
        // The objType is switched to the reverse side before the second getUrl(); the front URL
        // was already taken above.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCardReverse.setDataRow(carRow);
        idCardReverse.setReadonly(isChild);
        // 错误提示
        new UIDiv(form).setCssClass("submitErrorTips");
        // Both arguments sit inside double quotes in JavaScript within an onclick attribute, so
        // each goes through escapeJsString. Without a backUrl, the save returns to the car detail
        // page.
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

    // ---- from FrmPCarRegistration.3.java ----

    // 上传修改车辆道路运输证相关资料信息
    public IPage wayLicense() {
        // Edits a car's road transport licence with one upload panel. It follows driveLicense:
        // back-link check, car lookup, stored images with the active index, read-only for child
        // companies.
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改车辆道路运输证相关资料信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        String backUrl = getRequest().getParameter("backUrl");
        if (!isNavigableUrl(backUrl))
            backUrl = null;
        String backUrlName = getRequest().getParameter("backUrlName");

        // Same back-link rule as driveLicense with the test reversed: both backUrl and backUrlName
        // must remain after the scheme check.
        if (!Utils.isEmpty(backUrl) && !Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(backUrl, backUrlName);
        } else {
            header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum),
                    "车辆内容");
        }
        header.setPageTitle("车辆道路运输证资料");

        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);

        // 车辆基本信息查询
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (carSvr.isFail())
            return page.setMessage(carSvr.message());
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到车牌号为 %s 的车辆信息", carNum));
        }
        DataRow carRow = carSvr.dataOut().current();

        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.道路运输证,
                ImageConfig.FrmAuthList_RoadTransport_obverse());

        // 查询图片信息
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo,
                        "type_", PAccessorysEntity.Type.车辆,
                        "obj_type_", PAccessorysEntity.ObjType.道路运输证))
                .dataOut();

        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"),
                    accessorySet.getString("images_path_"));
        }

        idCard.setEnableSetMainImage(true);
        idCard.setReadonly(isChild);

        // Licence validity choices of one to six years; the key is the year count stored in
        // trans_lic_years_, which modify passes to the transport-licence expiry check.
        Map<String, String> map = new HashMap<>();
        map.put("1", "一年");
        map.put("2", "两年");
        map.put("3", "三年");
        map.put("4", "四年");
        map.put("5", "五年");
        map.put("6", "六年");

        idCard.setDataRow(carRow);
        new StringField(idCard, "车牌号", "car_num_").setReadonly(true);
        new DoubleField(idCard, "车长(米)", "car_length_");
        new DoubleField(idCard, "车高(米)", "car_height_");
        new DoubleField(idCard, "车宽(米)", "car_width_");
        new StringField(idCard, "核发机关", "certificate_organ_");
        new StringField(idCard, "道路运输证号", "license_no_");
        new DateField(idCard, "发证日期", "certificate_date_");
        new OptionField(idCard, "证件有效年限", "trans_lic_years_").copyValues(map);

        // The plugin hook runs after the built-in fields, so any field it adds appears after
        // 证件有效年限.
        plugins.ifPresent(item -> item.modify_wayLicense(idCard));
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");

        // 保存按钮
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsString(carNo),
                        jsString(Utils.isEmpty(backUrl) ? "FrmPCarRegistration.modify" : backUrl)))
                .setCssClass("filesButton disabled");
        return page;
    }

    // 修改车辆其他相关资料
    public IPage otherLicense() {
        // Edits the car's other data (fleet, status, type and acquisition enums, remark) next to
        // an upload panel for the person-with-car photo. Plugin hooks can add fields and controls
        // before the save button.
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmVehicleEnclosure.js");
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改车辆其他资料信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        // The back link always goes to the car detail page; this page takes no backUrl.
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum),
                "车辆内容");
        header.setPageTitle("车辆其他信息");

        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);

        UIForm form = new UIForm(page.getContent());
        form.setId("form");

        // 车辆基本信息查询
        ServiceSign carSvr = FplServices.SvrPCarRegistrationBase.search.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (carSvr.isFail())
            return page.setMessage(carSvr.message());
        if (carSvr.dataOut().eof()) {
            return page.setMessage(String.format("未查询到车牌号为 %s 的车辆信息", carNum));
        }

        DataRow carRow = carSvr.dataOut().current();

        GroupToken groupToken = new GroupToken(this);
        boolean isChild = groupToken.isChildCorp();

        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.人车合影,
                ImageConfig.FrmAuthList_RoadTransport_reverse());

        // 查询图片信息
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of("obj_code_", carNo, "type_", PAccessorysEntity.Type.车辆,
                        "obj_type_", PAccessorysEntity.ObjType.人车合影))
                .dataOut();

        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }

        idCard.setDataRow(carRow);
        idCard.setEnableSetMainImage(true);

        // The plate number also travels as a hidden form field, outside the upload panel's fields.
        form.addHidden("car_num_", carNum);

        new CodeNameField(idCard, "车队", "fleet_num_").setDialog("showFleetDialog");
        new OptionField(idCard, "车辆状态", "status_")
                .copyValues(PCarRegistrationEntity.CarStatus.values());
        new OptionField(idCard, "经营类型", "affiliated_type_")
                .copyValues(PCarRegistrationEntity.AffiliatedType.values());
        new OptionField(idCard, "装载状态", "load_status_")
                .copyValues(PCarRegistrationEntity.LoadStatus.values());
        new OptionField(idCard, "购置信息", "acquisition_status_")
                .copyValues(PCarRegistrationEntity.AcquisitionStatus.values());
        // Cost type is shown read-only; the user cannot change it here.
        new OptionField(idCard, "成本类型", "cost_type_")
                .copyValues(PCarRegistrationEntity.CostTypeEnum.values()).setReadonly(true);

        plugins.ifPresent(item -> item.modify_otherLicense(idCard));
        new StringField(idCard, "备注", "remark_");
        UrlRecord url = new UrlRecord();
        url.setSite("FrmVehicleEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.人车合影.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.车辆.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", carNo);
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmVehicleEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);

        // 保存按钮

        plugins.ifPresent(item -> item.modify_license(this, form, url, carNo, isChild));
        new UIDiv(form).setCssClass("submitErrorTips");
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\")", jsString(carNo),
                "FrmPCarRegistration.modify")).setCssClass("filesButton disabled");

        return page;
    }

    // 集团子公司车辆购置信息修改
    public IPage acquisitionInformation() {
        // Lets a group's main account change affiliated type and acquisition status per
        // subsidiary. The top form shows the car; the grid below has one editable row per company
        // holding the car, and saveData receives the edited rows.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // When either select changes, the enclosing row (li on phones, tr on PC) gets role="edit".
        page.addScriptCode((html) -> {
            html.print("let dom = isPhone() ? 'li' : 'tr';\n" +
                    "$(\"select[name='affiliated_type_']\").on('change', function(){$(this).closest(dom).attr('role', 'edit')});\n" +
                    "$(\"select[name='acquisition_status_']\").on('change', function(){$(this).closest(dom).attr('role', 'edit')});\n");
        });
        UISheetHelp section = new UISheetHelp(page.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("修改子公司车辆购置信息");
        UIHeader header = page.getHeader();
        String carNum = getRequest().getParameter("carNum");
        String carNo = getRequest().getParameter("carNo");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s&carNum=%s", carNo, carNum),
                "车辆内容");
        header.setPageTitle("车辆购置信息");

        // The current account's short name is shown as the group company on the car row.
        String shortName = OurInfoList.getShortName(getCorpNo());
        DataSet carSet = FplServices.SvrPCarRegistrationBase.search.callLocal(this,
                DataRow.of("car_num_", carNum)).dataOut();
        if (carSet.eof())
            return page.setMessage("为查询到当前车辆信息");
        DataRow carRow = carSet.current();
        carRow.setValue("group_name_", shortName);

        UIFormVertical createForm = page.createForm();
        createForm.setRecord(carRow);
        new StringField(createForm, "集团公司", "group_name_").setReadonly(true);
        new StringField(createForm, "车牌号", "car_num_").setReadonly(true);
        if (!UIEnclosureDom.isNetVersion) {
            new OptionField(createForm, "经营类型", "affiliated_type_")
                    .copyValues(PCarRegistrationEntity.AffiliatedType.values()).setReadonly(true);
        }
        new OptionField(createForm, "购置状态", "acquisition_status_")
                .copyValues(PCarRegistrationEntity.AcquisitionStatus.values()).setReadonly(true);

        UIForm form = new UIForm(page.getContent());
        form.setId("form1").setRole("modify");

        // Any exception while building the grid is turned into a page message, so the user sees
        // its text instead of an error page.
        try {
            ServiceSign svr = FplServices.SvrPCarRegistration.searchCarAffiliatedType.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataGrid grid = page.createGrid(form, svr.dataOut());
            AbstractField corpNoField = new StringField(grid, "所属公司", "corp_no_");
            StringField corpNameField = new StringField(grid, "子公司", "corp_name_", 3);
            new StringField(grid, "车牌号", "car_num_", 3);
            // Writes a plain select whose option values are AffiliatedType ordinals, with the
            // row's current value marked selected; e.g. stored "1" selects 挂靠 if that is ordinal
            // 1.
            AbstractField affiliatedTypeField = new OptionField(grid, "经营类型", "affiliated_type_", 3).createText((e, h) -> {
                h.println("<select id='affiliated_type_' name='affiliated_type_'>");
                for (PCarRegistrationEntity.AffiliatedType affiliatedType : PCarRegistrationEntity.AffiliatedType.values()) {
                    h.println("<option value='%s'", affiliatedType.ordinal());
                    if (String.valueOf(affiliatedType.ordinal()).equals(e.getString("affiliated_type_"))) {
                        h.println(" selected");
                    }
                    h.println(">%s</option>", affiliatedType.name());
                }
                h.println("</select>");
            });
            // Same select built from AcquisitionStatus ordinals, posted under the name
            // acquisition_status_.
            AbstractField acquisitionStatusField = new OptionField(grid, "购置状态", "acquisition_status_", 3).createText((e, h) -> {
                h.println("<select id='affiliated_type_' name='acquisition_status_'>");
                for (PCarRegistrationEntity.AcquisitionStatus acquisitionStatus : PCarRegistrationEntity.AcquisitionStatus.values()) {
                    h.println("<option value='%s'", acquisitionStatus.ordinal());
                    if (String.valueOf(acquisitionStatus.ordinal()).equals(e.getString("acquisition_status_"))) {
                        h.println(" selected");
                    }
                    h.println(">%s</option>", acquisitionStatus.name());
                }
                h.println("</select>");
            });
            UIFooter footer = page.getFooter();
            // On phones corp_no_ becomes a hidden read-only input with an empty label, so each row
            // still carries its company for the save, and each field gets its own table line.
            // Phones save through saveTran_phone, PC through saveTran, both posting to saveData.
            if (getClient().isPhone()) {
                corpNoField.createText((e, h) -> h.println(
                        "<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>", e.getString("corp_no_"))).setName("");
                grid.addLine().addItem(corpNoField).setTable(true);
                grid.addLine().addItem(corpNameField).setTable(true);
                grid.addLine().addItem(affiliatedTypeField).setTable(true);
                grid.addLine().addItem(acquisitionStatusField).setTable(true);
                footer.addButton("保存", "javascript:saveTran_phone('FrmPCarRegistration.saveData', this);");
            } else
                footer.addButton("保存", "javascript:saveTran('FrmPCarRegistration.saveData', this);");

            return page;
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }

    }

    private static boolean isNavigableUrl(String url) {
        if (url == null)
            return true;
        int end = url.length();
        for (char c : new char[] { '/', '?', '#' }) {
            int i = url.indexOf(c);
            if (i >= 0 && i < end)
                end = i;
        }
        int colon = url.indexOf(':');
        if (colon < 0 || colon >= end)
            return true;
        String scheme = url.substring(0, colon);
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static String jsString(String value) {
        if (value == null)
            return String.valueOf(value);
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c < 0x80 && Character.isLetterOrDigit(c)) || "._-/?=,:#%".indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    public Object saveData() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.acquisitionInformation")) {
            // The edited rows arrive as JSON in the data parameter, are loaded into a DataSet and
            // sent in one call to modifyAffiliatedType. The reply is JSON carrying either 保存成功 or
            // the service message.
            String val = getRequest().getParameter("data");
            DataSet dataSet = new DataSet();
            dataSet.setJson(val);
            ServiceSign svr = FplServices.SvrPCarRegistration.modifyAffiliatedType.callLocal(this, dataSet);
            JsonPage jsonPage = new JsonPage(this);
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk()
                    ? "保存成功"
                    : svr.message());
        }

    }


    // ---- from FrmPCarRegistration.4.java ----


    public IPage modify() throws FileUploadException, IOException, ServiceExecuteException {
        // Shows one car's detail: back link, toolbar links that depend on vehicle structure,
        // licence cards with expiry marks and stored photos, a purchase card for group accounts,
        // and a grid of the car's activity records. It also fills the map page's buffer so that
        // page can locate the car and return here.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.setCaption("操作说明");
        sheetHelp.addLine("查看/修改车辆登记的详情信息");
        page.addScriptCode(html -> html.println("initTabModel();"));
        page.addScriptCode(html -> html.println("    $('.tableCard').viewer({\n" +
                "        filter: function(image) {\n" +
                "            return $(image).hasClass(\"preview\");\n" +
                "        }\n" +
                "    });\n"));
        // The modify buffer keeps carNo, carNum, origin and the one-shot "msg" between visits;
        // execute blanks origin.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.modify");
             MemoryBuffer buffMain = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration")) {
            Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this, IFrmPCarRegistration_executeImpl.class);
            // 顶栏
            UIHeader header = page.getHeader();
            header.setPageTitle("车辆内容");
            String backUrl = this.getRequest().getParameter("backUrl");
            String backUrlName = this.getRequest().getParameter("backUrlName");
            String originUrl = page.getValue(buff, "origin");
            // Back-link priority: a backUrl with a name that passes isRelativeUrl, then a
            // non-empty origin from the buffer, then the car list. The isEmpty checks run first,
            // so isRelativeUrl never gets null.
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
            // The plate number is preferred as the search key and the car number is used only when
            // the plate is empty. carNo is then taken from the result, an empty carNum is filled
            // from it, and carNum is saved back to the buffer for later visits.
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
            carNo = ds.getString("car_no_");

            DataRow current = callResult.dataOut().current();
            if (Utils.isEmpty(carNum)) {
                carNum = current.getString("car_num_");
            }
            buff.setValue("carNum", carNum);

            // 目录
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName("司机绑定记录").setSite("FrmPCarRegistration.carDriverBinding").putParam("carNo", carNo);
            // Trailer bodies link to their truck-head bindings and truck heads to their trailer
            // bindings; other structures get neither link.
            VehicleFabric vehicleFabric = current.getEnum("vehicle_fabric_", VehicleFabric.class);
            CarStatus carStatus = current.getEnum("status_", CarStatus.class);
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
            DataRow row = callResult.dataOut().current();
            // Built once and used as returnUrl for the map page, so that page can lead back to
            // this car.
            String returnUrl = UrlRecord.builder("FrmPCarRegistration.modify").put("carNo", carNo).build().getUrl();
            // 组件插件：footer
            // 账套 220001 且车辆为待审核状态时显示
            plugins.ifPresent(item -> {
                // The last argument is true only for corp 220001 when the car is in state 待审核.
                item.modify_FooterBegin(footer, form.getId(), "220001".equals(getCorpNo()) && carStatus == CarStatus.待审核);
                item.modify_Fotter(footer, row);
            });
            // The map page's buffer is cleared first so values from a previous car do not stay,
            // then filled with plate, colour and the way back.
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
            // Marks start red. A state of 尚未过期 leaves the text empty, and 即将过期 switches the colour
            // to orange; any other state shows its enum name in red.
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
            // A failed photo search stops the page with the message from the result set.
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
            if (!UIEnclosureDom.isNetVersion) {
                card3.addLine("经营类型", current.getEnum("affiliated_type_", AffiliatedType.class) + "");
            }
            card3.addLine("备注", current.getString("remark_"));
            card3.getUrl().setSite("FrmPCarRegistration.otherLicense").setName("内容").putParam("carNum", carNum).putParam("carNo", carNo);

            // Each card keeps its placeholder image unless an accessory of its obj_type_ exists;
            // locate takes the first match's path_ and turns on preview.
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
            // The purchase card and its link to acquisitionInformation appear only for a group's
            // main account.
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
            // The operating-account column exists only in service-centre mode, and the phone
            // layout checks the same condition before using sfCorpNo, which stays null otherwise.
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
                // A record created by another account shows only a note. For the current account,
                // the record type picks the detail page and its keys; a type not listed prints
                // nothing.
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
            // On phones the fields are regrouped into stacked lines: number and date first, then
            // operating account, type and content.
            if (getClient().isPhone()) {
                grid.addLine().addItem(seItField, dfDate);
                if (ObvoroCommon.isServiceCenter(this)) {
                    grid.addLine().addItem(sfCorpNo).setTable(true);
                }
                grid.addLine().addItem(sfType).setTable(true);
                grid.addLine().addItem(sfContent).setTable(true);
            }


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


    // ---- from FrmPCarRegistration.5.java ----

    @Override
    public IPage importExcel() throws Exception {
        // Older Excel import page. The download and import buttons each post a flag the
        // ImportExcel reader exposes in its head row: exportTemplate streams the template and
        // returns null, and importFile reads each uploaded .xls file and passes it to excelAppend.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
        header.setPageTitle("导入资料");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(
                "<p style='color:red;'>注：导入数据请先下载此模板，然后把数据复制到已下载好的模板中！！！</p>");
        section.addLine(
                "<p style='color:red;'>注：车辆经营类型为：自营，挂靠，托管</p>");
        section.addLine(
                "<p style='color:red;'>注：车辆结构为：普通货车，货车头，挂车厢</p>");
        section.addLine(
                "<p style='color:red;'>注：车辆所属GPS平台：智运开放平台，创想开放平台，其他</p>");
        section.addLine(
                "<p style='color:red;'>注：模板里所有的日期格式都必须为：1970-01-01，此格式</p>");
        section.addLine(
                "若excel文件数据较多，建议您分多次进行导入！");
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName("导入日志记录")
                .setSite("FrmImportLog?importType=" + ImportLogEntity.ImportType.车辆.ordinal()).setTarget("_blank");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // objType from the request is carried through the upload form.
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        jspPage.addScriptCode((html) -> {
            html.println(
                    "$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField button = new ButtonField(null, null, null);
        button.setOwner(form);
        button.setData("true").setName("导入").setId("importFile");
        // Clicking import shows a waiting note in spanMsg until the response replaces the page.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", button.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // The file type is judged from the first uploaded file's name only, and only
                    // names ending in .xls are read; .xlsx and others get a message.
                    String fileName = dset.records().get(0).getString("_FileName");
                    if (fileName.endsWith(".xls")) {
                        while (dset.fetch()) {
                            DataSet data = imp.readFileData(dset.current());
                            excelAppend(data, form, fileName);
                        }

                    } else {
                        jspPage.setMessage("不支持该格式文件导入，请使用.xls类的Excel文件");
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage() + "失败")));
        }

        return jspPage;
    }

    /**
     * EXCEL数据写入读取与 dataSet模拟生成
     */
    private void excelAppend(DataSet data, UIForm form, String fileName)
            throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {
        // Prepares one file's rows for importExcelCar and keeps the outcome in the importExcel
        // buffer under success, fail and ignore as JSON, which resultExport reads. The buffer is
        // cleared first, so after several files only the last one's sets remain. Rows with both
        // plate and fleet name empty are skipped.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmPCarRegistration.importExcel")) {
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());

            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            // filterMap holds the first row per plate. Rows that repeat a plate go to the ignore
            // set and are never sent to the service.
            Map<String, DataRow> filterMap = new LinkedHashMap<>();
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("file_name_", fileName);
            data.first();
            while (data.fetch()) {
                DataRow current = data.current();
                if (Utils.isEmpty(current.getString("car_num_")) && Utils.isEmpty(current.getString("fleet_name_"))) {
                    continue;
                }
                String carNum = current.getString("car_num_");
                // 同一车牌只导入第一条
                if (!filterMap.containsKey(carNum)) {
                    filterMap.put(carNum, current);
                    dataSet.createDataRow().copyValues(current);

                    // Success lines are collected before the service call, but they are shown only
                    // when the service returns no rows.
                    String msg = String.format("车辆：【%s】，导入成功！", carNum);
                    msgMap.get("success").add(msg);
                } else {
                    ignore.createDataRow().copyValues(current);
                }
            }

            // All unique rows go in one call. A failed call adds its message to the fail list; a
            // successful call that returns rows adds each row's msg there instead.
            ServiceSign importSvr = FplServices.SvrPCarRegistration.importExcelCar.callLocal(this, dataSet);
            if (importSvr.isFail()) {
                msgMap.get("fail").add(importSvr.dataOut().message());
            } else {
                if (importSvr.dataOut().eof()) {
                    new UIText(form).setText("<p>导入成功</p>");
                    new UIText(form).setText(
                            "<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>"
                                    + escapeHtml(getListString(msgMap.get("success"))) + "</textarea>");
                } else {
                    for (DataRow msgRow : importSvr.dataOut()) {
                        msgMap.get("fail").add(msgRow.getString("msg"));
                    }
                }
            }
            // the rows count as imported only when the import answers no message
            boolean imported = importSvr.isOk() && importSvr.dataOut().eof();
            (imported ? success : fail).appendDataSet(dataSet);
            // On failure, every row sent is recorded under fail and the collected messages are
            // shown in a red text box.
            if (!imported) {
                new UIText(form).setText("<p>导入失败</p>");
                new UIText(form).setText(
                        "<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>"
                                + escapeHtml(getListString(msgMap.get("fail"))) + "</textarea>");
            }

            // Each set is stored as JSON so resultExport can rebuild it and write it into the
            // import template.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    // 将文本转为 HTML 实体形式输出
    private String escapeHtml(String text) {
        // Escapes the five HTML-special characters &, <, >, " and ' into entities; for example <b>
        // becomes &lt;b&gt;. null becomes the text "null".
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 以换行拼接列表中的各项
    private String getListString(List<String> list) {
        // Joins items with newlines and no trailing newline; ["a","b"] gives "a\nb" and an empty
        // list gives "".
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }

    public Object resultExport()
            throws WriteException, IOException {
        // Streams one of the sets saved by excelAppend, chosen by the type parameter (success,
        // fail or ignore), through the same import template as a download. It returns null because
        // the response is already written.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmPCarRegistration.importExcel")) {
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init();
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
        return null;
    }

    public IPage statisticsCar() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("统计车辆数据");
        UIForm form = new UIForm(page.getContent());
        // A failed statistics call ends with its message; otherwise one row per company lists
        // affiliated, non-affiliated and total car counts.
        ServiceSign svr = FplServices.SvrPCarRegistration.statisticsCar.callLocal(this);
        if (svr.isFail())
            return page.setMessage(svr.message());

        DataSet dataOut = svr.dataOut();

        DataGrid grid = page.createGrid(form, dataOut);
        new StringField(grid, "公司名称", "corp_name_", 6);
        new StringField(grid, "公司别", "corp_no_", 6);
        new StringField(grid, "挂靠车", "attachment_num_", 6);
        new StringField(grid, "非挂靠车", "own_num_", 6);
        new StringField(grid, "合计", "sum_num_", 6);

        return page;
    }

    /**
     * The plugin builds the whole page if present. Otherwise a message goes to the list buffer and
     * the user is redirected to the list, which shows it once.
     */
    public IPage groupCarCheck() {
        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);
        if (plugins.isPresent()) {
            return plugins.get().groupCarCheck(this);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration")) {
            buff.setValue("msg", "功能还在开发中！");
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    /**
     * Same fallback as groupCarCheck, with the plugin's syncToOrderCorp providing the page when
     * registered.
     */
    public IPage syncToOrderCorp() {
        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);
        if (plugins.isPresent()) {
            return plugins.get().syncToOrderCorp(this);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration")) {
            buff.setValue("msg", "功能还在开发中！");
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    /**
     * Lists a car's head-trailer bindings. Only when the car is a truck head (货车头) does it add the
     * operation column and the 增加 button; trailer bodies get a read-only list.
     */
    public IPage carHeadBodyBinding() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("车头挂车绑定管理");

        // 按当前绑定状态切换操作链接文字
        page.addScriptCode((html) -> {
            // The script walks the rows by their ids tr1, tr2 and so on and reads the text in the
            // current_binding_ cell; 是 sets the operation link text to 解绑 and any other value to
            // 绑定.
            html.print("$(function() {");
            html.print("    let maxGrid = $('.dbgrid').find('tr').length;");
            html.print("    for(let i=1;i<=maxGrid;i++){");
            html.print("        let td=$(\"#tr\"+i).find(\"td[role='current_binding_']\").find(\"span\").text();");

            html.print("        if('是'==td.trim()){");
            html.print("$(\"#tr\"+i).find(\"td[role='_opera_']\").find(\"span\").find(\"a\").text(\"解绑\");");
            html.print("        }else{");
            html.print("$(\"#tr\"+i).find(\"td[role='_opera_']\").find(\"span\").find(\"a\").text(\"绑定\");");
            html.print("} ");
            html.print("} ");
            html.print("}); ");

        });
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmPCarRegistration.carHeadBodyBinding")) {
            // The history link is added before the empty check, so the toolbar still has it when
            // the page ends with the error.
            String carNum = page.getValue(buff, "carNum");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("车头挂车绑定历史")
                    .setSite("FrmPCarRegistration.carHeadBodyBindingHistory").putParam("carNum", carNum);
            if (Utils.isEmpty(carNum))
                return page.setMessage("车辆 不允许为空");
            String returnUrl = page.getValue(buff, "returnUrl");
            UIFooter footer = page.getFooter();
            UIHeader header = page.getHeader();
            // Without a stored returnUrl the back link goes to the car detail page, which finds
            // the car from its own buffer.
            header.addLeftMenu(Utils.isEmpty(returnUrl) ? "FrmPCarRegistration.modify" : returnUrl, "车辆内容");
            header.setPageTitle("车头挂车绑定管理");

            ServiceSign svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (svr.isFail())
                return page.setMessage(svr.message());
            if (svr.dataOut().eof())
                return page.setMessage(String.format("未查询到车辆 %s 的信息", carNum));

            DataRow current = svr.dataOut().current();
            section.addLine(
                    String.format("当前选择车辆：<span style='font-weight: bold'>%s</span>",
                            escapeHtml(current.getString("car_num_"))));
            // The car's row from downloadCarNo is passed whole to the binding search, so the
            // search gets every field of that record.
            boolean carHead = current.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class)
                    == BaseCarInfoEntity.VehicleFabric.货车头;

            svr = FplServices.SvrCarHeadBodyBinding.search.callLocal(this, current);
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataGrid grid = page.createGrid(page.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            StringField col = new StringField(grid, "车头车牌", "car_num_", 5);
            col.setAlign("center");
            StringField col1 = new StringField(grid, "绑定挂车车牌", "binding_num_", 5);
            col1.setAlign("center");
            DateField col2 = new DateField(grid, "绑定日期", "binding_date_", 5);
            BooleanField col3 = new BooleanField(grid, "当前绑定", "current_binding_", 4);
            StringField col4 = new StringField(grid, "备注", "remark_", 6);
            if (carHead) {
                OperaField opera = new OperaField(grid, "操作", 6);
                opera.setShortName("操作");
                // The link sends the current state to carHeadBodyBindingUpdate, which stores its
                // inverse.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmPCarRegistration.carHeadBodyBindingUpdate")
                            .putParam("carNum", ds.getString("car_num_"))
                            .putParam("bindingNum", ds.getString("binding_num_"))
                            .putParam("currentBinding", ds.getString("current_binding_"));
                });
                footer.addButton("增加", String.format("FrmPCarRegistration.carHeadBodyBindingAppend?carNum=%s", carNum));

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col, opera);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                }
            } else {
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                }
            }
            // Shows the message left by AppendMiddle or Update after their redirect here, then
            // blanks it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    // ---- from FrmPCarRegistration.6.java ----

    /**
     * 车头挂车绑定历史
     */
    public IPage carHeadBodyBindingHistory() {
        // Read-only history of binding actions for one plate: a block layout on phones and a grid
        // on PC, with the action shown by its TrailerAction name.
        var page = new UICustomPage(this);
        var Toolbar = page.getToolBar(this);
        var SectioHelp1 = new UISheetHelp(Toolbar);
        SectioHelp1.addLine("车头挂车绑定历史");

        var carNum = getRequest().getParameter("carNum");

        // 头部标头
        var Header = page.getHeader();
        Header.addLeftMenu("FrmPCarRegistration.carHeadBodyBinding?carNum=" + carNum, "车头挂车绑定管理");
        Header.setPageTitle("车头挂车绑定历史");

        // 打开车辆绑定记录
        var bindSet = FplServices.SvrCarHeadBodyBinding.searchRecord.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (bindSet.isFail()) {
            return page.setMessage(bindSet.message());
        }

        if (isPhone()) {
            var chunk = new VuiChunk(page.getContent());
            chunk.dataSet(bindSet.dataOut());
            SsrBlockStyleDefault style1 = chunk.defaultStyle();
            var block1 = new VuiBlock310101(chunk);
            block1.slot0(style1.getIt());
            block1.slot1(style1.getRowString2("货车头车牌", "car_num_"));
            block1.slot2(style1.getRowString2("绑定挂车车牌", "trailer_num_"));

            var block2 = new VuiBlock2101(chunk);
            block2.slot0(style1.getRowString2("操作日期", "create_time_"));
            block2.slot1(style1.getRowNumber("操作", "action_")
                    .toList(TrailerBindingRecordEntity.TrailerAction.values()));

            var block3 = new VuiBlock2101(chunk);
            block3.slot1(style1.getRowString2("备注", "remark_"));
        } else {
            var grid = page.createGrid(page.getContent(), bindSet.dataOut());
            var it = new ItField(grid);
            var carHeadNum = new StringField(grid, "货车头车牌", "car_num_", 5);
            var carBodyNum = new StringField(grid, "绑定车辆", "trailer_num_", 5);
            var updateTime = new DateField(grid, "操作日期", "create_time_", 5);
            var action = new RadioField(grid, "操作", "action_", 2)
                    .add(TrailerBindingRecordEntity.TrailerAction.values());
            var remark = new StringField(grid, "备注", "remark_", 6);
        }

        return page;
    }

    // 车头挂车绑定新增
    public IPage carHeadBodyBindingAppend() {
        // Lists candidate cars to bind. A trailer body (挂车厢) gets truck heads through getCarHead;
        // any other structure gets trailer bodies through getCarBody. Each row links to
        // carHeadBodyBindingAppendMiddle, which saves the pair.
        var page = new UICustomPage(this);
        String carNum = getRequest().getParameter("carNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage("车牌号 不允许为空");
        }

        // 查询车辆资料
        var svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                DataRow.of("car_num_", carNum));
        if (svr.isFail()) {
            return page.setMessage(svr.message());
        }
        if ((svr.dataOut().eof())) {
            return page.setMessage(String.format("未查询到车辆 %s 的信息", carNum));
        }
        DataRow current = svr.dataOut().current();
        BaseCarInfoEntity.VehicleFabric vehicleFabric = (BaseCarInfoEntity.VehicleFabric) current.getEnum("vehicle_fabric_",
                BaseCarInfoEntity.VehicleFabric.class);

        // 获取货车头还是挂车 ，决定新增页面 查询货车头还是挂车
        String carFabric = "新增挂车绑定";
        boolean ifHead = false;
        if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.挂车厢) {
            carFabric = "新增车头绑定";
            ifHead = true;
        }

        var header = page.getHeader();
        header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum), "车头挂车绑定管理");
        header.setPageTitle(carFabric);

        // 提示
        var Toolbar = page.getToolBar(this);
        var Section0 = new UISheetHelp(Toolbar);
        Section0.addLine(carFabric);

        // 搜索框
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBindingAppend")) {

            var search = page.createSearch(buff);
            // 设置默认搜索条数
            search.current().setValue("maxRecord", 500);
            var carNum_ = new StringField(search, "车牌号", "car_num_");
            var maxRecord = new StringField(search, "载入笔数", "maxRecord");
            var queryBtn = new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataSet dataSet = new DataSet();
            if (ifHead) {
                // 将车牌号码赋到车头车牌上
                search.current().setValue("car_head_num_", search.current().getString("car_num_"));
                var headOpen = FplServices.SvrPCarRegistration.getCarHead.callLocal(this, search.current());
                if (headOpen.isFail()) {
                    return page.setMessage(headOpen.message());
                }
                dataSet = headOpen.dataOut();
            } else {
                // 将车牌号码赋到挂车车牌上
                search.current().setValue("car_body_num_", search.current().getString("car_num_"));
                var bodyOpen = FplServices.SvrPCarRegistration.getCarBody.callLocal(this, search.current());
                if (bodyOpen.isFail()) {
                    return page.setMessage(bodyOpen.message());
                }
                dataSet = bodyOpen.dataOut();
            }
            var grid = page.createGrid(page.getContent(), dataSet);
            var it = new ItField(grid);
            var _CarNum = new StringField(grid, "车牌号", "car_num_", 6);
            var _vehicleFabric = new RadioField(grid, "车辆结构", "vehicle_fabric_", 4)
                    .add(BaseCarInfoEntity.VehicleFabric.values());
            var oper = new OperaField(grid, "操作", 3);
            oper.setValue("绑定").setShortName("");
            // bindingNum is the chosen row's plate and carNum is the car this page was opened for.
            oper.createUrl((ds, url) -> {
                return url
                        .setSite("FrmPCarRegistration.carHeadBodyBindingAppendMiddle")
                        .putParam("bindingNum", ds.getString("car_num_"))
                        .putParam("carNum", carNum);
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, oper);
                grid.addLine().addItem(_CarNum, _vehicleFabric).setTable(true);
            }

            // Shows a failure message that AppendMiddle left in this page's buffer, then blanks
            // it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    // 修改车头挂车绑定 ，需要传递 bindingNum 绑定车辆的车牌号码
    public IPage carHeadBodyBindingModify() {
        // Edits one head-trailer binding found by the carNum and bindingNum pair. Truck heads pick
        // a trailer through showCarBodyDialog and trailers pick a head through showCarHeadDialog;
        // posting with opera=modify saves and redirects back here.
        var page = new UICustomPage(this);
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage("车牌号 不允许为空");
        }
        if (Utils.isEmpty(bindingNum)) {
            return page.setMessage("绑定车牌号 不允许为空");
        }
        // 提示
        var Toolbar = page.getToolBar(this);
        var Section0 = new UISheetHelp(Toolbar);
        Section0.addLine("修改车辆绑定记录");

        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBindingModify")) {
            String source = page.getValue(buff, "source");

            var header = page.getHeader();
            if (Utils.isEmpty(source)) {
                header.addLeftMenu(String.format("FrmPCarRegistration.carHeadBodyBinding?carNum=%s", carNum), "车头挂车绑定管理");
            } else {
                header.addLeftMenu(source, "上级页面");
            }
            header.setPageTitle("修改车辆绑定记录");

            // 先根据 carNum 、 bindingNum 查询表中相关信息
            var down = FplServices.SvrCarHeadBodyBinding.download.callLocal(this,
                    DataRow.of("car_num_", carNum, "binding_num_", bindingNum));
            if (down.isFail()) {
                return page.setMessage(down.message());
            }

            var form = page.createForm();
            form.setCssClass("modify");
            form.setRecord(down.dataOut().head());
            var carNum_ = new StringField(form, "车牌号", "car_num_");
            carNum_.setReadonly(true);

            // Structure and binding fields appear only when the record was found; otherwise only
            // plate, remark and the flag are shown.
            if (!down.dataOut().eof()) {
                // 车头车辆，如果 ifHead 为true 则说明是货车头，显示 绑定挂车
                var ifHead = false;
                {
                    var vehicleFabric = (BaseCarInfoEntity.VehicleFabric) down.dataOut().getEnum("vehicle_fabric_",
                            BaseCarInfoEntity.VehicleFabric.class);
                    if (vehicleFabric == BaseCarInfoEntity.VehicleFabric.货车头) {
                        ifHead = true;
                    }
                }
                // The current binding plate is copied into binding_no__name so the picker starts
                // showing it.
                form.current().setValue("binding_no__name", form.current().getString("binding_num_"));
                var vehicleFabric = new OptionField(form, "车辆结构", "vehicle_fabric_")
                        .copyValues(BaseCarInfoEntity.VehicleFabric.values()).setReadonly(true);

                // 判断是 修改的货车头还是挂车，来判断是绑定还是获取
                if (ifHead) {
                    // 绑定挂车
                    var fdDriverNo = new CodeNameField(form, "绑定车辆", "binding_no_");
                    fdDriverNo.setRequired(true);
                    fdDriverNo.setReadonly(true);
                    fdDriverNo.setPlaceholder("请点击获取挂车");
                    fdDriverNo.setDialog("showCarBodyDialog");
                } else {
                    // 获取车头
                    var fdDriverNo = new CodeNameField(form, "绑定车辆", "binding_no_");
                    fdDriverNo.setRequired(true);
                    fdDriverNo.setReadonly(true);
                    fdDriverNo.setPlaceholder("请点击获取车头");
                    fdDriverNo.setDialog("showCarHeadDialog");
                }
            }

            var remard = new TextAreaField(form, "备注", "remark_");
            remard.setPlaceholder("请输入备注");
            var currentUsing = new BooleanField(form, "当前使用", "current_binding_");
            form.readAll();

            var buttonBar = page.getFooter();
            buttonBar.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            if ("modify".equals(getRequest().getParameter("opera"))) {
                DataRow row = form.current();
                // The chosen car goes in as binding_car_num_ and binding_car_no_, while
                // binding_num_ keeps the old plate from the request so the service can find the
                // record. On success the redirect uses the newly chosen plate, so the reloaded
                // page opens the new pair.
                row.setValue("binding_car_num_", row.getString("binding_no__name"));
                row.setValue("binding_car_no_", row.getString("binding_no_"));
                row.setValue("binding_num_", bindingNum);

                row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
                var svr = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, form.current());
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                            .put("carNum", carNum)
                            .put("bindingNum", bindingNum);
                } else {
                    buff.setValue("msg", "修改成功");
                    return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingModify")
                            .put("carNum", carNum)
                            .put("bindingNum", row.getString("binding_no__name"));
                }
            }

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    // 车头挂车绑定保存
    public IPage carHeadBodyBindingAppendMiddle() {
        // Saves a new head-trailer pair as the current binding, with source 车辆资料维护. A failure
        // message goes to the append page's buffer and the user returns there; a success message
        // goes to the list page's buffer.
        DataRow row = new DataRow();
        String carNum = getRequest().getParameter("carNum");
        String bindingNum = getRequest().getParameter("bindingNum");
        row.setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
        row.setValue("car_num_", carNum);
        row.setValue("binding_num_", bindingNum);
        row.setValue("current_binding_", true);

        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBinding");
                var append = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "FrmPCarRegistration.carHeadBodyBindingAppend")) {
            var svr = FplServices.SvrCarHeadBodyBinding.append.callLocal(this, row);
            if (svr.isFail()) {
                append.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBindingAppend")
                        .put("carNum", carNum);
            } else {
                buff.setValue("msg", "新增成功");
                return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                        .put("carNum", carNum);
            }
        }
    }

    // 切换绑定的当前使用状态
    public IPage carHeadBodyBindingUpdate() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPCarRegistration.carHeadBodyBinding")) {
            var carNum = getRequest().getParameter("carNum");
            var bindingNum = getRequest().getParameter("bindingNum");
            // Stores the opposite of the current state: "true" becomes false. Boolean.valueOf
            // gives false for null or any text other than "true", so a missing parameter ends up
            // storing true.
            boolean currentBinding = Boolean.valueOf(getRequest().getParameter("currentBinding"));
            DataRow row = new DataRow()
                    .setValue("car_num_", carNum)
                    .setValue("binding_num_", bindingNum)
                    .setValue("current_binding_", !currentBinding)
                    .setValue("source_", TrailerBindingRecordEntity.TrailerSource.车辆资料维护);
            var open = FplServices.SvrCarHeadBodyBinding.modify.callLocal(this, row);
            if (open.isFail()) {
                buff.setValue("msg", open.message());
            } else {
                buff.setValue("msg", "操作成功");
            }
            return new RedirectPage(this, "FrmPCarRegistration.carHeadBodyBinding")
                    .put("carNum", carNum);
        }
    }


    // ---- from FrmPCarRegistration.7.java ----

    public IPage carDriverBinding() {
        // Lists the drivers bound to one car, with a read-only header of plate, fleet and car
        // type. Each binding row links to carDriverBindingModify for that car and driver.
        final UICustomPage page = new UICustomPage(this);
        final UIHeader header = page.getHeader();
        final String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), "车辆内容");
        header.setPageTitle("司机绑定记录管理");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("司机绑定记录管理");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("车辆登记管理").setSite("FrmPCarRegistration");
            section2.addUrl()
                    .setName("司机绑定历史")
                    .setSite("FrmPCarRegistration.carDriverBindingHistory")
                    .putParam("car_no_", carNo);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBinding")) {
            UIFooter footer = page.getFooter();
            footer.addButton("增加", String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));
            ServiceSign svr = FplServices.SvrPCarRegistration.download.callLocal(this, DataRow.of("car_no_", carNo));
            if (svr.isFail()) {
                return page.setMessage(svr.dataOut().message());
            } else if (svr.dataOut().eof()) {
                return page.setMessage("未查询到车辆信息");
            }
            DataSet dataOut = svr.dataOut();
            String carNum = dataOut.getString("car_num_");
            UIFormVertical middleForm = page.createForm();
            {
                middleForm.setCssClass("modify");
                middleForm.setRecord(dataOut.current());
                // header info
                StringField fdCarNum = new StringField(middleForm, "车牌号", "car_num_");
                fdCarNum.setReadonly(true);

                CodeNameField fdFleetNum = new CodeNameField(middleForm, "车队", "fleet_num_");
                fdFleetNum.setRequired(true);
                fdFleetNum.setReadonly(true);

                CodeNameField fdCarType = new CodeNameField(middleForm, "车辆类型", "car_type_");
                fdCarType.setRequired(true);
                fdCarType.setReadonly(true);
            }

            UIForm form = new UIForm(page.getContent());
            form.setId("form");
            {
                svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of(
                    "car_num_", carNum));
                // isFail with page::setMessage puts the failure text on the page, which is
                // returned as is.
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dataOut2 = svr.dataOut();
                DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(this).dataOut();
                // Each binding gets its driver's name and phone from the full driver list, matched
                // on driver_user_code_. A binding whose driver is not in that list is deleted from
                // the shown set.
                while (dataOut2.fetch()) {
                    if (driverSet.locate("driver_user_code_", dataOut2.getString("driver_user_code_"))) {
                        dataOut2.setValue("name_", driverSet.getString("name_"));
                        dataOut2.setValue("phone_num_", driverSet.getString("phone_num_"));
                    } else {
                        dataOut2.delete();
                    }
                }
                if (getClient().isPhone()) {
                    // chunk
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut2);
                    SsrBlockStyleDefault style = chunk.defaultStyle();
                    {
                        VuiBlock310101 block = new VuiBlock310101(chunk);
                        block.slot0(style.getIt());
                        block.slot1(style.getRowString2("司机", "name_"));
                        // The URL is built while each row is rendered, so dataOut2 points at that
                        // row and the link carries its car_no_ and driver_no_.
                        block.slot2(style.getOpera(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPCarRegistration.carDriverBindingModify");
                            url.putParam("carNo", dataOut2.getString("car_no_"));
                            url.putParam("carNum", carNum);
                            url.putParam("driverNo", dataOut2.getString("driver_no_"));
                            return url.getUrl();
                        }));
                        VuiBlock3201 block2 = new VuiBlock3201(chunk);
                        block2.slot0(style.getString2("电话", "phone_num_"));
                        block2.slot1(style.getNumber("绑定状态", "binding_status_").toList(BindingStatus.values()));
                        block2.slot2(style.getBoolean("当前使用", "current_binding_"));
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(style.getRowString2("绑定日期", "binding_date_"));
                        VuiBlock1101 block4 = new VuiBlock1101(chunk);
                        block4.slot0(style.getRowString2("备注", "remark_"));
                    }
                } else {
                    // grid
                    VuiGrid grid = new VuiGrid(form);
                    grid.dataSet(dataOut2);
                    grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                    SsrGridStyleDefault style = grid.defaultStyle();
                    {
                        grid.addBlock(style.getIt());
                        grid.addBlock(style.getString("司机", "name_", 4));
                        grid.addBlock(style.getString("电话", "phone_num_", 4));
                        grid.addBlock(style.getString("绑定日期", "binding_date_", 4));
                        grid.addBlock(style.getOption("绑定状态", "binding_status_", 4, BindingStatus.values()));
                        grid.addBlock(style.getBoolean("当前使用", "current_binding_", 4));
                        // 定义操作栏
                        grid.addBlock(style.getOpera(2)).onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPCarRegistration.carDriverBindingModify");
                            url.putParam("carNo", dataOut2.getString("car_no_"));
                            url.putParam("carNum", carNum);
                            url.putParam("driverNo", dataOut2.getString("driver_no_"));
                            return url.getUrl();
                        }).display(0);
                    }
                    grid.loadConfig(this);
                }
                // Shows a message left here by carDriverBindingAppend's group check or
                // carDriverBindingRecordDetail, then blanks it.
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }

    /**
     * Adds a driver binding for one car. Only the group company may do it: when a group corp
     * number is set and differs from the current account, a message is stored for the binding list
     * and the user is sent there.
     */
    public IPage carDriverBindingAppend() {
        final UICustomPage page = new UICustomPage(this);
        final UIHeader header = page.getHeader();
        final String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBinding")) {
            MyGroupCorpNo myGroup = Application.getBean(MyGroupCorpNo.class);
            String myGroupCorpNo = myGroup.getValue(this);
            String corpNo = getCorpNo();
            if (!Utils.isEmpty(myGroupCorpNo) && !corpNo.equals(myGroupCorpNo)) {
                buff.setValue("msg", String.format("当前帐套 %s 不是集团公司，请前往集团公司 %s 进行绑定。", corpNo, myGroupCorpNo));
                return new RedirectPage(this, "FrmPCarRegistration.carDriverBinding").put("carNo", carNo);
            }
        }
        header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), "修改车辆登记");
        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo), "司机绑定记录管理");
        header.setPageTitle("新增司机绑定");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("新增司机绑定");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("车辆登记管理").setSite("FrmPCarRegistration");
        }
        {
            ServiceSign svr = FplServices.SvrPCarRegistration.download.callLocal(this, new DataRow().setValue("car_no_", carNo));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                return page.setMessage("未查询到车辆信息");
            }
            UIFormVertical form = page.createForm();
            {
                form.setCssClass("modify");
                form.setId("form");
                // The form posts back to this same method. A non-empty readAll result means a
                // submit, which saves; the first visit only shows the form.
                form.setAction(String.format("FrmPCarRegistration.carDriverBindingAppend?carNo=%s", carNo));
                UIFooter footer = page.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

                StringField fdFleetNum = new StringField(form, "车队编号", "fleet_num_");
                fdFleetNum.setHidden(true);
                // Fleet number and plate are copied from the car record into the form row before
                // readAll, so a submit sends them even though they are hidden or read-only.
                form.current().setValue(fdFleetNum.getField(), dataOut.getString("fleet_num_"));

                StringField fdCarNum = new StringField(form, "车牌号", "car_num_");
                fdCarNum.setReadonly(true);
                form.current().setValue(fdCarNum.getField(), dataOut.getString("car_num_"));
                CodeNameField fdDriverNo = new CodeNameField(form, "司机", "driver_no_");
                fdDriverNo.setRequired(true);
                fdDriverNo.setReadonly(true);
                fdDriverNo.setPlaceholder("请点击获取司机");
                fdDriverNo.setDialog("showDriverInfoDialog");

                BooleanField fd1 = new BooleanField(form, "当前使用", "current_binding_");
                TextAreaField fd2 = new TextAreaField(form, "备注", "remark_");
                fd2.setPlaceholder("请输入备注");
            }
            if (!Utils.isEmpty(form.readAll())) {
                DataRow headIn = form.current();
                // An unchecked box sends no value, so current_binding_ is set to false to keep the
                // saved flag from staying empty.
                if (!headIn.hasValue("current_binding_")) {
                    headIn.setValue("current_binding_", false);
                }
                ServiceSign svr2 = FplServices.SvrDriverCarBindingBase.append.callLocal(this, headIn);
                if (svr2.isFail()) {
                    return page.setMessage(svr2.dataOut().message());
                }
                page.setMessage("新增成功");
            }
            return page;
        }
    }

    public IPage carDriverBindingModify() {
        // Edits one driver binding, identified by the carNo, carNum and driverNo parameters, all
        // required. After a successful save it stores 修改成功 and redirects to itself with the same
        // three parameters, so a reload does not send the form again.
        final UICustomPage page = new UICustomPage(this);
        final UIHeader header = page.getHeader();
        final String carNo = getRequest().getParameter("carNo");
        if (Utils.isEmpty(carNo)) {
            return page.setMessage("车辆编号 不允许为空");
        }
        final String carNum = getRequest().getParameter("carNum");
        if (Utils.isEmpty(carNum)) {
            return page.setMessage("车牌号 不允许为空");
        }
        final String driverNo = getRequest().getParameter("driverNo");
        if (Utils.isEmpty(driverNo)) {
            return page.setMessage("司机编号 不允许为空");
        }
        header.addLeftMenu("FrmPCarRegistration", "车辆资料管理");
        header.addLeftMenu(String.format("FrmPCarRegistration.modify?carNo=%s", carNo), "修改车辆登记");
        header.addLeftMenu(String.format("FrmPCarRegistration.carDriverBinding?carNo=%s", carNo), "司机绑定记录管理");
        header.setPageTitle("修改司机绑定记录");

        UIToolbar toolbar = page.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("修改司机绑定记录");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("车辆登记管理").setSite("FrmPCarRegistration");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPCarRegistration.carDriverBindingModify")) {
            {
                ServiceSign svr = FplServices.SvrDriverCarBindingBase.search.callLocal(this, DataRow.of(
                    "car_num_", carNum,
                    "driver_no_", driverNo));
                if (svr.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dataOut = svr.dataOut();
                // The driver name is looked up separately by driver_no_ and written into the
                // binding row for the read-only 司机 field.
                if (!dataOut.eof()) {
                    ServiceSign svr2 = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of(
                        "driver_no_", driverNo));
                    DataSet dataOut2 = svr2.dataOut();
                    dataOut.setValue("driver_name_", dataOut2.getString("name_"));
                }
                UIFormVertical form = page.createForm();
                form.setCssClass("modify");
                form.setId("form");
                {
                    UrlRecord urlRecord = new UrlRecord();
                    urlRecord.setSite("FrmPCarRegistration.carDriverBindingModify");
                    urlRecord.putParam("carNo", carNo);
                    urlRecord.putParam("carNum", carNum);
                    urlRecord.putParam("driverNo", driverNo);
                    String url = urlRecord.getUrl();
                    form.setAction(url);
                }
                form.setRecord(svr.dataOut().current());
                {
                    UIFooter footer = page.getFooter();
                    footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

                    StringField fdCarNum = new StringField(form, "车牌号", "car_num_");
                    fdCarNum.setReadonly(true);
                    form.current().setValue(fdCarNum.getField(), carNum);
                    StringField fdDriverNo = new StringField(form, "司机", "driver_name_");
                    fdDriverNo.setReadonly(true);
                    OptionField fdBindingStatus = new OptionField(form, "绑定状态", "binding_status_");
                    fdBindingStatus.setRequired(true);
                    fdBindingStatus.setPlaceholder("请选择绑定状态");
                    fdBindingStatus.copyValues(BindingStatus.values());
                    BooleanField fd1 = new BooleanField(form, "当前使用", "current_binding_");
                    TextAreaField fd2 = new TextAreaField(form, "备注", "remark_");
                    fd2.setPlaceholder("请输入备注");
                }
                if (!Utils.isEmpty(form.readAll())) {
                    DataRow headIn = form.current();
                    // Same unchecked-box rule as in carDriverBindingAppend.
                    if (!headIn.hasValue("current_binding_")) {
                        headIn.setValue("current_binding_", false);
                    }
                    ServiceSign svr3 = FplServices.SvrDriverCarBindingBase.modify.callLocal(this, form.current());
                    if (svr3.isFail(page::setMessage)) {
                        return page;
                    }
                    buff.setValue("msg", "修改成功");
                    RedirectPage redirectPage = new RedirectPage(this, "FrmPCarRegistration.carDriverBindingModify");
                    redirectPage.put("carNo", carNo);
                    redirectPage.put("carNum", carNum);
                    redirectPage.put("driverNo", driverNo);
                    return redirectPage;
                }
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return page;
            }
        }
    }


    // ---- from FrmPCarRegistration.8.java ----

    public IPage carDriverBindingHistory() throws ServiceExecuteException {
        // Lists a car's past driver bindings with bind and unbind times. It reads and clears
        // messages from the carDriverBinding buffer, where carDriverBindingRecordDetail puts its
        // errors.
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

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBinding")) {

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
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
            }

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage carDriverBindingRecordDetail() {
        // Edits one history record's bind and unbind times. carNo, driverNo and UID_ are all
        // required; if one is missing, the error goes to the history page's buffer and the user
        // returns there.
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("该页面可以修改 司机/车辆 的 绑定时间/解绑时间 ");
        section.addLine("级联修改可以同步更改司机的相邻记录，更改解绑时间时会同步更改下一条记录的绑定时间，修改绑定时间会同步修改上一条记录的解绑时间");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration.carDriverBindingRecordDetail")) {

            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmPCarRegistration.carDriverBinding")) {
                // The three keys are read through page.getValue with this page's buffer, so they
                // come from the request on the first visit and again when the page reloads after
                // saving.
                String UID_ = page.getValue(buff, "UID_");
                String driverNo = page.getValue(buff, "driverNo");
                String carNo = page.getValue(buff, "carNo");

                if (Utils.isEmpty(carNo)) {
                    buff2.setValue("msg", "车辆编号不能为空");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("car_no_", carNo);
                }

                if (Utils.isEmpty(driverNo)) {
                    buff2.setValue("msg", "司机编号不能为空");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("car_no_", carNo);
                }

                if (Utils.isEmpty(UID_)) {
                    buff2.setValue("msg", "唯一主键不能为空");
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("car_no_", carNo);
                }

                UIHeader header = page.getHeader();
                header.addLeftMenu("FrmPCarRegistration.carDriverBindingHistory?car_no_=" + carNo, "司机绑定记录管理");
                header.setPageTitle("司机绑定历史记录");

                // The record is fetched by driver, car and UID_ together; on failure the message
                // goes back to the history page.
                ServiceSign callLocal = FplServices.SvrPDriverBindingRecord.historyDownload.callLocal(this, DataRow.of("driver_no_", driverNo, "car_no_", carNo, "UID_", UID_));
                if (callLocal.isFail()) {
                    buff2.setValue("msg", callLocal.dataOut().message());
                    return new RedirectPage(this, "FrmPCarRegistration.carDriverBindingHistory").put("car_no_", carNo);
                }

                UIFormVertical form = page.createForm();
                form.setCssClass("modify");
                form.setRecord(callLocal.dataOut().current());

                new StringField(form, "主键", "UID_").setHidden(true);
                new StringField(form, "车牌号", "car_num_").setReadonly(true);
                new StringField(form, "司机姓名", "name_").setReadonly(true);
                new DateTimeField(form, "绑定时间", "binding_date_").setShowStar(true);
                new DateTimeField(form, "解绑时间", "unbinding_date_");

                // Cascade is on by default before readAll, so unless the user unticks it the save
                // also shifts the neighbouring records as the help text describes.
                form.current().setValue("changeBeforeAndAfterOne", true);
                new BooleanField(form, "级联修改", "changeBeforeAndAfterOne");

                String readAll = form.readAll();

                page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

                // A non-empty readAll means a submit. The modify call uses callLocal as its
                // handle, and success stores 保存成功 and redirects to this page, which shows it once.
                if (!Utils.isEmpty(readAll)) {
                    ServiceSign modifyCall = FplServices.SvrPDriverBindingRecord.modifyGroupHistory.callLocal(callLocal, form.current());
                    if (modifyCall.isFail()) {
                        return page.setMessage(modifyCall.dataOut().message());
                    }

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
        // Lists cars, excluding stopped ones, that lack licence photos, with filters for structure
        // and acquisition status. Each missing licence links to its upload page with a back link
        // here.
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
            headIn.setValue("maxRecord", 500);
            search.dataRow(headIn);
        }
        int display;
        if (isPhone()) {
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search");
        } else {
            display = ViewDisplay.选择显示.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_missAttachmentCar_search_pc");
        }

        Map<String, String> vehicleFabricMap = new LinkedHashMap<>();
        vehicleFabricMap.put("", "请选择车辆结构");
        for (var item : BaseCarInfoEntity.VehicleFabric.values()) {
            vehicleFabricMap.put(String.valueOf(item.ordinal()), item.name());
        }
        search.addBlock(formStyle.getString("车辆结构", "vehicle_fabric_").toMap(vehicleFabricMap)).display(display);

        Map<String, String> acquisitionStatusMap = new LinkedHashMap<>();
        acquisitionStatusMap.put("", "请选择购置状态");
        for (var item : PCarRegistrationEntity.AcquisitionStatus.values()) {
            acquisitionStatusMap.put(String.valueOf(item.ordinal()), item.name());
        }
        search.addBlock(formStyle.getString("购置状态", "acquisition_status_").toMap(acquisitionStatusMap)).display(display);

        // On this page the row limit is a separate criterion with the same display rule as the
        // other filters.
        search.addBlock(formStyle.getString("载入笔数", "maxRecord")).display(display);

        search.addBlock(formStyle.getSearchTextButton().field("searchText"));
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        var svr = FplServices.SvrPCarRegistration.searchMissAttachment.callLocal(this, search.dataRow());
        if (svr.isFail())
            return jspPage.setMessage(svr.message());

        DataSet dataOut = svr.dataOut();

        if (getClient().isPhone()) {
            jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('main');"));
            var chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            var style1 = chunk.defaultStyle();
            var style2 = new SsrChunkStyleCommon();
            var block1 = new VuiBlock310101(chunk);
            block1.slot0(style1.getIt()); // 序号
            block1.slot1(style1.getRowString2("车牌号", "car_num_")); // 车牌号
            // The URL is built while each block is rendered from the current row; plate and car
            // number are trimmed before going into the link.
            block1.slot2(style1.getOpera(() -> {
                var build = new UrlRecord();
                build.setSite("FrmPCarRegistration.modify")
                        .putParam("carNo", dataOut.getString("car_no_").trim())
                        .putParam("carNum", dataOut.getString("car_num_").trim())
                        .putParam("backUrl", "FrmPCarRegistration.missAttachmentCar")
                        .putParam("backUrlName", "缺失证件车辆");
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
            // Flags are read from fields named by the accessory type's ordinal as text. The
            // driving licence counts as complete only when both the front and the reverse flags
            // are true; otherwise 去补充 links to driveLicense.
            block4.slot0(style2.getCustomRowString("行驶证", "xsz", () -> {
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.行驶证反面.ordinal()));
                if (bool1 && bool2) {
                    return "-";
                }
                return String.format("<a href='FrmPCarRegistration.driveLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        dataOut.getString("car_num_"), dataOut.getString("car_no_"), "FrmPCarRegistration.missAttachmentCar", "证件缺失车辆");
            })); // 行驶证
            block4.slot1(style2.getCustomRowString("道路运输证", "dlysz", () -> {
                boolean bool = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.道路运输证.ordinal()));
                if (bool) {
                    return "-";
                }
                return String.format("<a href='FrmPCarRegistration.wayLicense?carNum=%s&carNo=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                        dataOut.getString("car_num_"), dataOut.getString("car_no_"), "FrmPCarRegistration.missAttachmentCar", "证件缺失车辆");
            })); // 道路运输证
        } else {
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "车牌号", "car_num_", 4);
            new StringField(grid, "财产所有者", "plate_name_", 6);
            var stringField1 = new StringField(grid, "车辆结构", "vehicle_fabric_", 4);
            stringField1.setAlign("center");
            // The stored value is used as an index into the enum values, e.g. vehicle_fabric_ 1
            // prints the name of the second VehicleFabric constant.
            stringField1.createText((row, html) -> {
                html.print(BaseCarInfoEntity.VehicleFabric.values()[row.getInt("vehicle_fabric_")].name());
            });
            var stringField2 = new StringField(grid, "购置信息", "acquisition_status_", 4);
            stringField2.setAlign("center");
            stringField2.createText((row, html) -> {
                html.print(PCarRegistrationEntity.AcquisitionStatus.values()[row.getInt("acquisition_status_")].name());
            });
            var opera1 = new OperaField(grid, "行驶证", 4);
            opera1.setShortName("");
            opera1.createText((row, html) -> {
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

    // ---- from FrmPCarRegistration.9.java ----
    
    public IPage importExcel2() throws Exception {
        // Newer import route. ImportExcelPage shows the upload page with these columns, and the
        // hooks below handle the rows. Columns marked * in their titles are fleet name and plate.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("fleet_name_", "车队名称*");
        page.addColumn("car_num_", "车牌号*");
        page.addColumn("color_code_", "车牌颜色");
        page.addColumn("license_no_", "道路运输证字号");
        page.addColumn("car_type_", "车辆类型");
        page.addColumn("vehicle_fabric_", "车辆结构");
        page.addColumn("owner_", "所有人");
        page.addColumn("nature_of_use_", "使用性质");
        page.addColumn("issuing_authority_", "发证机关");
        page.addColumn("registration_date_", "注册日期");
        page.addColumn("date_of_issue_", "发证日期");
        page.addColumn("car_energy_type_", "车辆能源类型");
        page.addColumn("approved_load_", "核定载重");
        page.addColumn("total_mass_", "总质量");
        page.addColumn("car_length_", "车长");
        page.addColumn("car_height_", "车高");
        page.addColumn("car_width_", "车宽");
        page.addColumn("car_color_", "车辆颜色");
        page.addColumn("affiliated_type_", "经营类型");
        page.addColumn("gps_platform_", "所属GPS平台");
        page.addColumn("name_", "绑定司机姓名");
        page.addColumn("phone_num_", "联系电话");
        page.addColumn("acquisition_status_", "购置信息");
        page.addColumn("car_brand_", "车辆品牌");
        page.addColumn("engine_no_", "发动机编号");
        page.addColumn("mandatory_scrap_date_", "强制报费时间");
        page.addColumn("preparation_quality_", "装备质量");
        page.addColumn("model_number_", "品牌型号");
        page.addColumn("certificate_organ_", "核发机关");
        page.addColumn("cartoon_no_", "闽卡通号");
        return page.show();
    }

    /**
     * Loads every car type and every centre energy type into the name-to-code maps once before the
     * rows. A failed load stores its message under "msg"; any rows that did come back are still
     * added.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
        ServiceSign getCarTypeName = FplServices.SvrCarType.search.callLocal(handle);
        if (getCarTypeName.isFail()) {
            carTypeMap.put("msg", getCarTypeName.dataOut().message());
        }
        getCarTypeName.dataOut().forEach(row -> {
            carTypeMap.put(row.getString("name_"), row.getString("code_"));
        });
        ServiceSign getEnergyName = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(handle),
                DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000"));
        if (getEnergyName.isFail()) {
            energyMap.put("msg", getEnergyName.dataOut().message());
        }
        getEnergyName.dataOut().forEach(row -> {
            energyMap.put(row.getString("name_"), row.getString("code_"));
        });
    }

    /**
     * Imports one row. Car type and energy type names become codes: from the maps when known,
     * otherwise by creating the entry and caching its code. The codes go in as carType and
     * energyType, and the row is sent to importExcelCarForRow. A success records the returned
     * UID_; a failure records 0.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow rowIn) {
        // A failed lookup in importBefore fails every row with the same message before any service
        // is called.
        if (carTypeMap.containsKey("msg")) {
            return new ImportResult(false, 0, carTypeMap.get("msg")).fail();
        }
        if (energyMap.containsKey("msg")) {
            return new ImportResult(false, 0, energyMap.get("msg")).fail();
        }
        String carType;
        String car_type = rowIn.getString("car_type_").trim();
        if (!Utils.isEmpty(car_type)) {
            if (carTypeMap.containsKey(car_type)) {
                carType = carTypeMap.get(car_type);
            } else {
                ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", car_type));
                if (carTypeSvr.isFail()) {
                    return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
                }
                carTypeMap.put(car_type, carTypeSvr.dataOut().current().getString("code_"));
                carType = carTypeMap.get(car_type);
            }
        } else {
            // A row without a car type calls SvrCarType.append with the name 默认车辆类型 and uses the
            // returned code; this code is not put in carTypeMap.
            ServiceSign carTypeSvr = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "默认车辆类型"));
            if (carTypeSvr.isFail()) {
                return new ImportResult(false, 0, carTypeSvr.dataOut().message()).fail();
            }
            carType = carTypeSvr.dataOut().getString("code_");
        }
        String energyType;
        String energy_type = rowIn.getString("car_energy_type_");
        if (!Utils.isEmpty(energy_type)) {
            if (energyMap.containsKey(energy_type)) {
                energyType = energyMap.get(energy_type);
            } else {
                ServiceSign energySvr;
                // New energy types go through syncAppend when the business-centre option is on and
                // this is the service centre; otherwise through the plain append.
                if (EnableBusiCenterMode.isOn(handle) && ObvoroCommon.isServiceCenter(handle)) {
                    energySvr = FplServices.SvrCategory.syncAppend.callLocal(handle,
                            DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", energy_type));
                } else {
                    energySvr = FplServices.SvrCategory.append.callLocal(handle,
                            DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "name_", energy_type));
                }
                if (energySvr.isFail()) {
                    return new ImportResult(false, 0, energySvr.dataOut().message()).fail();
                }
                energyMap.put(energy_type, energySvr.dataOut().current().getString("code_"));
                energyType = energyMap.get(energy_type);
            }
        } else {
            // Without an energy type, the code of the first row returned by the centre energy-type
            // search is used.
            ServiceSign energySvr = AdminServices.SvrCategoryCommon.search.callRemote(new CenterToken(handle),
                    DataRow.of("parent_code_", CategoryEntity.CategoryType.车辆能源类型.getCode(), "corp_no_", "000000"));
            if (energySvr.isFail()) {
                return new ImportResult(false, 0, energySvr.dataOut().message()).fail();
            }
            energyType = energySvr.dataOut().getString("code_");
        }
        rowIn.setValue("carType", carType);
        rowIn.setValue("energyType", energyType);
        ServiceSign svr =
                FplServices.SvrPCarRegistration.importExcelCarForRow.callLocal(handle, rowIn);
        String msg = "";
        boolean flag = true;
        if (svr.isFail()) {
            msg = "导入失败：" + svr.dataOut().message();
            flag = false;
        } else {
            // Any rows returned on success have their msg texts appended to 导入成功：; no rows gives
            // plain 导入成功.
            if (!svr.dataOut().eof()) {
                msg = "导入成功：";
                while (svr.dataOut().fetch()) {
                    msg += svr.dataOut().getString("msg");
                }
            } else {
                msg = "导入成功";
            }
        }
        return new ImportResult(flag, flag ? svr.dataOut().getInt("UID_") : 0, msg,
                flag ? ImportResult.ImportRowStatusEnum.成功 : ImportResult.ImportRowStatusEnum.失败);
    }

    @Override
    public void importAfter(IHandle handle, DataSet importSuccess, ImportFileEntity importFile, ResultMessage result)
            throws Exception {
        // Creates a new IM document number and inserts one import log row under it with the file
        // name and total rows, typed 车辆; an existing row with that number throws WorkingException.
        String TBNo_ = BuildTBNo.CreateOfTB(handle, TBType.IM);

        // 导入日志
        EntityOne.open(handle, ImportLogEntity.class, new String[]{TBNo_})
                .isPresentThrow(() -> new WorkingException(String.format("【%s】此单号已存在！！", TBNo_))).orElseInsert(entity -> {
                    entity.setFileName_(importFile.getFile_name_());
                    entity.setTbNo_(TBNo_);
                    entity.setAmount_(0.0);
                    entity.setInvoiceAmount_(0.0);
                    entity.setImportTotal_(importFile.getImport_total_row_());
                    entity.setImportType_(ImportLogEntity.ImportType.车辆);
                });
    }

    /**
     * Passes funcCode to the base class's callDefault and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugin contract. Of the methods here, execute calls execute_addSearch, execute_addSection,
     * execute_addGrid and execute_addFooter, and modify calls modify_FooterBegin and
     * modify_Fotter. wayLicense and otherLicense call modify_wayLicense, modify_otherLicense and
     * modify_license. groupCarCheck, syncToOrderCorp and batchAllowToTrafficBureau build the whole
     * page for their actions when a plugin exists.
     */
    public interface IFrmPCarRegistration_executeImpl extends PluginsImpl {
        void execute_addSearch(UICustomPage page, VuiForm vuiForm);

        void execute_addGrid(DataGrid gridView, UIForm uiForm, DataRow headIn);

        void execute_addSection(DataRow headIn, UISheetHelp part);

        void execute_addFooter(UIFooter footer, UIForm uiForm, DataRow headIn);

        void append_fleetNum(UIFormVertical form, DataRow headIn);

        void append_capitalInfo(UIFormVertical form, DataRow headIn);

        void append_cartoonNo(UIFormVertical form, DataRow headIn);

        void modify_Fotter(UIFooter footer, DataRow headIn);
        
        void modify_FooterBegin(UIFooter form, String carNum, boolean isNew);

        void modify_FooterEnd(UIFooter footer);

        void otherLicense_license(UIEnclosureDom enclosureDom, UIDiv div);

        void modify_wayLicense(UIFilesUpload wayLicense);

        void modify_otherLicense(UIFilesUpload otherLicense);

        void modify_license(CustomForm vuiForm, UIForm uiForm, UrlRecord urlRecord1, String carCount, boolean isManage);

        IPage groupCarCheck(CustomForm vuiForm);

        IPage syncToOrderCorp(CustomForm customForm);

        IPage batchAllowToTrafficBureau(CustomForm vuiForm);
    }

}
