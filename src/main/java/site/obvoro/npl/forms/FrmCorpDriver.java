package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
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
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.ui.DriverStatusField;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    // 执行设务插件
    public interface FrmCorpDriver_executeImpl extends PluginsImpl {
        public void execute_section(IHandle handle, UISheetUrl section);

        /**
         * On phones this receives chunk and style with a null grid. On other clients it receives
         * the grid with null chunk and style. Implementations must check which pair is set.
         */
        public void execute_field(CustomForm form, VuiChunk chunk, SsrChunkStyleCommon style, DataGrid grid,
                DataSet dataOut);

        /**
         * Not called from execute.
         */
        public void modify_section(IHandle handle, UISheetUrl section, DataRow headIn);

        /**
         * Not called from execute.
         */
        public void modify_tableCard(IHandle handle, DataRow headIn, UIDiv div);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("1. 查询企业相关的司机信息");
        section.addLine("2. 查询司机名字/身份证/手机号时必填第一个字符");
        section.addLine("3. 点开详情可对司机信息进行操作");
        section.addLine("4. 查询条件可根据司机姓名、手机号、身份证号进行查询");
        // 操作栏
        GroupToken groupToken = new GroupToken(this);
        boolean childCorp = groupToken.isChildCorp();

        UISheetUrl section1 = new UISheetUrl(toolbar);

        // The import link is offered only to a permitted corp that is not a child corp. The same
        // test guards the 增加 button below.
        if (OurInfoList.build().isPermit(getCorpNo()) && !childCorp) {
            section1.addUrl().setName("司机资料导入").setSite("FrmCorpDriver.importExcel");
        }

        Optional<FrmCorpDriver_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                FrmCorpDriver_executeImpl.class);
        // 插件入口
        if (plugins.isPresent()) {
            // Plugin links are placed after the import link and before the two fixed links. Moving
            // this call changes the toolbar order.
            plugins.get().execute_section(this, section1);
        }

        section1.addUrl().setName("下月证件到期司机").setSite("FrmExpiredLicenses");
        section1.addUrl().setName("证件缺失司机").setSite("FrmCorpDriver.missAttachmentDriver");

        // 记忆查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpiredLicenses")) {
            // Writes tab "1" into the FrmExpiredLicenses user buffer before the link to that form
            // is offered.
            buff1.setValue("tab", "1");
            ServiceSign driverTotalSet = FplServices.SvrDriverDetalis.driverDataStat.callLocal(this);
            double driverTotal = 0;
            // If the statistics call fails, the count stays 0 and no error is shown.
            if (driverTotalSet.isOk()) {
                driverTotal = driverTotalSet.dataOut().head().getDouble("driver_total_");
            }
            UISheetLine countSection = new UISheetLine(toolbar);
            countSection.setCaption("数据统计");
            new StrongItem(countSection).setName("司机数量(未停用)").setValue(driverTotal);

            VuiForm search = new VuiForm(jspPage.getContent());
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.buffer(buff);
            // 非严格模式的配置，搜索条件变更不清理客户端记忆变更
            search.strict(false);
            search.action("FrmCorpDriver");

            DataRow headIn = new DataRow();
            String tabs = jspPage.getValue(buff, "tabs");
            headIn.setValue("tabs", tabs);
            Map<String, String> tabMaps = new LinkedHashMap<>();
            // The insertion order of the LinkedHashMap is the tab order. The empty key is the
            // unfiltered "all" tab. In the net version only 全部, 未认证 and 已停用 are offered.
            tabMaps.put("", "全部");

            if (!ObvoroCommon.isNetVersion()) {
                tabMaps.put("0", "员工");
                tabMaps.put("1", "挂靠");
                tabMaps.put("2", "托管");
            }
            tabMaps.put("3", "未认证");
            tabMaps.put("4", "已停用");

            // The tab key becomes a filter by enum ordinal. Tabs 0–2 set type_ and tabs 3–4 set
            // status_. Reordering the constants of DriverInfoEntity.Type or DriverStatus changes
            // the values sent. An empty or unlisted tab adds no filter.
            switch (tabs) {
                case "0":
                    headIn.setValue("type_", DriverInfoEntity.Type.员工.ordinal());
                    break;
                case "1":
                    headIn.setValue("type_", DriverInfoEntity.Type.挂靠.ordinal());
                    break;
                case "2":
                    headIn.setValue("type_", DriverInfoEntity.Type.托管.ordinal());
                    break;
                case "3":
                    headIn.setValue("status_", DriverStatus.未认证.ordinal());
                    break;
                case "4":
                    headIn.setValue("status_", DriverStatus.已停用.ordinal());
                    break;
            }

            // search 排除一些字段
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("tabs", "search_text_", "maxRecord")).toMap(tabMaps);
            // The 500 here matches the grid page size of 500 set below.
            headIn.setValue("maxRecord", 500);
            search.dataRow(headIn);

            // Phones hide the name and phone fields by default and use the plain template. Other
            // clients can choose to show them and use the _pc template.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(formStyle.getString("司机姓名", "name_")).display(display);
            search.addBlock(formStyle.getString("司机号码", "phone_num_")).display(display);

            RolePassport.RoleEnum role = RolePassport.getRole(this);
            boolean isHZ001 = IndustryInfoEntity.IndustryType.货主企业旗舰版.getCode().equals(getIndustry());

            // loadConfig and readAll must run before dataRow() is passed to the service. That way
            // the request's values are in the row alongside the defaults set in headIn.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FplServices.SvrDriverDetalis.searchDriverNoAuthInfoNew.callLocal(this, search.dataRow());
            // 查询到的数据
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            // driverCount is the number of rows the service returned.
            dataOut.head().setValue("driverCount", dataOut.size());
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the query just run.
            section2.addUrl().setName("导出司机资料").setSite("FrmCorpDriver.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // This flag comes back in the service head and switches both layouts. It drops the
            // fleet, vehicle, note and operation columns and adds a fixed 来源 column.
            boolean isFromDriverHome = dataOut.head().getBoolean("isFromDriverHome");
            if (OurInfoList.build().isPermit(getCorpNo()) && !new GroupToken(this).isChildCorp()) {
                jspPage.getFooter().addButton("增加", "FrmCorpDriver.append");
            }

            // 展示
            if (getClient().isPhone()) {
                jspPage.addScriptCode(html -> {
                    html.println("initScrollBarHistory('main');");
                });
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(style4.getIt());
                    block1.slot1(style5.getCustomRowString("司机姓名", "name_", () -> {
                        String message = "";
                        String color = "red";
                        int max = dataOut.getInt("max");
                        UrlRecord build = new UrlRecord();
                        build.setSite("FrmCorpDriver.modify")
                                .putParam("phoneNum", dataOut.getString("phone_num_").trim());
                        // max is compared with ExpirationEnum ordinals. The colour stays red
                        // unless max is 即将过期, which turns it orange. Any other value leaves the
                        // message empty, so the link shows no text.
                        if (max == LicenseExpirationCheckUtils.ExpirationEnum.即将过期.ordinal()) {
                            color = "orange";
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.即将过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.已经过期.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.已经过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.name());
                        }
                        // The driver name is escaped. The message is built from enum names only.
                        String driverName = escapeHtml(dataOut.getString("name_"));
                        return String.format(
                                "<span style='display: flex;'>%s<a href='%s' style ='color:%s'>%s</a></span>",
                                driverName, build.getUrl(), color, message);
                    }));
                    block1.slot2(style4.getOpera(() -> {
                        UrlRecord build = new UrlRecord();
                        build.setSite("FrmCorpDriver.modify")
                                .putParam("phoneNum", dataOut.getString("phone_num_").trim());
                        // These buffer values are rewritten on every rendered row. Each write
                        // stores the same pair.
                        buff.setValue("url", "FrmCorpDriver");
                        buff.setValue("urlName", "司机资料管理");
                        // saveOperaLinkTo is given the detail URL and the row's record number.
                        return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(),
                                dataOut.recNo());
                    }));
                }
                if (!isFromDriverHome) {
                    VuiBlock3201 block3 = new VuiBlock3201(chunk);
                    block3.slot0(style4.getString2("司机号码", "phone_num_"));
                    if (isHZ001) {
                        block3.slot1(style4.getString2("车队长", "captain_name_"));
                    } else {
                        block3.slot1(style4.getString2("车队", "dept_name_"));
                    }

                    block3.slot2(style5.getCustomString("分配车辆", "car_num_", () -> {
                        if (dataOut.current().hasValue("car_num_")) {
                            UrlRecord url = new UrlRecord().setSite("FrmPCarRegistration.modify").putParam("carNum",
                                    dataOut.getString("car_num_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    escapeHtml(dataOut.getString("car_num_")));
                        }
                        return "";
                    }));

                    if (!ObvoroCommon.isNetVersion()) {
                        VuiBlock1101 block2 = new VuiBlock1101(chunk);
                        block2.slot0(style4.getRowNumber("司机类型", "type_").toList(DriverInfoEntity.Type.values()));
                    }

                    // Plugin fields go after the driver type block and before the status block.
                    plugins.ifPresent(item -> {
                        item.execute_field(this, chunk, style5, null, dataOut);
                    });
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style5.getCustomRowString("认证状态", "status_",
                            () -> dataOut.getEnum("status_", DriverStatus.class).name()));

                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(style4.getRowString2("提交时间", "post_time_"));

                    VuiBlock1101 block8 = new VuiBlock1101(chunk);
                    block8.slot0(style4.getRowString2("备注", "remark_"));
                }
                if (isFromDriverHome) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(style5.getCustomRowString("来源", "source",
                            () -> "<span style='color:red'>平台</span>"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // The 500 here matches the maxRecord of 500 in the search row.
                grid.getPages().setPageSize(500);
                new ItField(grid);
                if (!isFromDriverHome) {
                    if (isHZ001) {
                        new StringField(grid, "车队长", "captain_name_", 6);
                    } else {
                        new StringField(grid, "车队", "dept_name_", 6);
                    }
                }
                buff.setValue("url", "FrmCorpDriver");
                buff.setValue("urlName", "司机资料管理");
                DriverStatusField nameField = new DriverStatusField(grid, "司机姓名", "name_", 6);
                nameField.appendText((record, html) -> {
                    int max = record.getInt("max");
                    boolean isDisplay = false;
                    String imgSrc = "";
                    // Here the same max value is matched as literals: 1 gets the warning icon, 2
                    // and 3 get the error icon. Any other value prints no link at all.
                    switch (max) {
                        case 1:
                            imgSrc = ImageConfig.PlateNumber_Icon_Warn();
                            isDisplay = true;
                            break;
                        case 2:
                        case 3:
                            imgSrc = ImageConfig.PlateNumber_Icon_Error();
                            isDisplay = true;
                            break;
                    }
                    UrlRecord build = new UrlRecord();
                    build.setSite("FrmCorpDriver.modify")
                            .putParam("phoneNum",
                                    record.getString("phone_num_").trim());
                    if (isDisplay) {
                        html.print(
                                "<a title='%s' style='margin-left: 10px;' href='%s'><img style='width: 18px;height: 18px;' src='%s'></a>",
                                escapeHtml(record.getString("message")), build.getUrl(), imgSrc);
                    }
                });
                if (ObvoroCommon.isNetVersion()) {
                    // The net version has no driver type tabs, and the type mark beside the name
                    // is hidden to match.
                    nameField.hideAffiliatedType();
                }

                new StringField(grid, "司机号码", "phone_num_", 6);
                if (!isFromDriverHome) {
                    new StringField(grid, "分配车辆", "car_num_", 4).setAlign("center").createText((record, html) -> {
                        if (record.hasValue("car_no_")) {
                            html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    new UrlRecord().setSite("FrmPCarRegistration.modify")
                                            .putParam("carNum", record.getString("car_num_")).getUrl(),
                                    escapeHtml(record.getString("car_num_")));
                        }
                    });

                }

                // Plugin columns go after the vehicle column and before the status column, so they
                // are inside the span counted for the notes cell.
                plugins.ifPresent(item -> {
                    item.execute_field(this, null, null, grid, dataOut);
                });

                StringField col6 = new StringField(grid, "认证状态", "status_", 4);
                col6.setAlign("center");
                col6.createText((record, html) -> {
                    html.print(record.getEnum("status_", DriverStatus.class).name());
                });

                RadioField col7 = null;
                OperaField opera = null;
                if (!isFromDriverHome) {
                    // The binding status column appears only for the 车队长 role.
                    if (role == RolePassport.RoleEnum.车队长) {
                        col7 = new RadioField(grid, "绑定状态", "binding_status_", 4)
                                .add(BindingStatus.values());
                        col7.setAlign("center");
                    }

                    new DateField(grid, "提交时间", "post_time_", 6);
                    new StringField(grid, "备注", "remark_", 4);
                    opera = new OperaField(grid, "操作", 6);
                    opera.setShortName("");
                    opera.setValue("内容");
                    opera.createUrl((ds, url) -> {
                        UrlRecord build = new UrlRecord();
                        build.setSite("FrmCorpDriver.modify")
                                .putParam("phoneNum", ds.getString("phone_num_").trim());
                        url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(),
                                ds.dataSet().recNo()));
                        buff.setValue("url", "FrmCorpDriver");
                        buff.setValue("urlName", "司机资料管理");
                    });
                }
                if (isFromDriverHome) {
                    new StringField(grid, "来源", "source", 4)
                            .createText((record, html) -> html.print("<span style='color:red'>平台</span>"))
                            .setAlign("center");
                }
                // Each record gets a second line: a blank cell at index 0, then the detection
                // notes at index 1.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "检测备注", "detection_notes_");
                // The notes cell spans as many columns as the master line has fields at this
                // point. It must stay after every master column, including plugin columns, has
                // been added.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                jspPage.addScriptCode(html -> {
                    html.println("initScrollBarHistory('content');");
                });

                // Each output line is shown only when the record's detection_notes_ is non-empty.
                // This keeps the notes row from appearing as a blank line.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!Utils.isEmpty(line.dataSet().getString("detection_notes_")));
                });
            }

            // The buffered message is shown once and then cleared, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Kanban devices get a back button.
            if ("kanban".equals(this.getClient().getDevice())) {
                jspPage.getFooter().addButton("返回", "javascript:history.go(-1)");
            }
            return jspPage;
        }
    }

    // 导出执行到队列中
    @Permission("logistics.data.basics.driver")
    @Operators("export")
    public IPage export() throws WorkingException {
        // A one-year history entry records who exported, before the export is queued.
        HistoryLevel.Year1.append(this, HistoryType.司机管理, getSession().getUserName() + " 执行了司机导出");
        return new ExportExcelQueue(this).export("FrmCorpDriver", "FrmCorpDriver.export");
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        // The ampersand must be replaced first; otherwise the entities added by the later
        // replacements would be escaped again. For example, "a<b" becomes "a&lt;b", and an
        // existing "&lt;" becomes "&amp;lt;". A null input gives "".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
