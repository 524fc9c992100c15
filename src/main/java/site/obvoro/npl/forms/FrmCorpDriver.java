/*
 * Serves the web pages that manage a company's driver records. These are a searchable driver list,
 * a driver detail page, upload pages for ID card, driving licence, qualification certificate and
 * bank card images, payee and fleet-captain binding pages, driver-type change records, a group
 * consistency report with Excel export, and row-by-row Excel import. Most pages read their input
 * from request parameters or from a per-user MemoryBuffer named after the page, call a local
 * FplServices service or a remote admin or driver service, and render the result as a DataGrid on
 * desktop or as chunks and grid lines on phones. Pages pass results to each other by writing "msg"
 * into the buffer of the page they redirect to; that page shows it once and then clears it. An
 * optional plugin implementing FrmCorpDriver_executeImpl can add toolbar links, list fields and
 * detail cards, and back links taken from the request or buffer are checked with isRelativeUrl
 * before use.
 */
package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.DriverServices;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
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
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIInfoTableCard;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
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
import site.obvoro.npl.ApiServices;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.UIEnclosureDom;
import site.obvoro.npl.UIFilesUpload;
import site.obvoro.npl.UIInfoTopic;
import site.obvoro.npl.entity.CaptainDriverBindHistoryEntity;
import site.obvoro.npl.entity.CaptainDriverBindingEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.ImportLogEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorp;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorpData;
import site.obvoro.npl.ui.DriverStatusField;
import site.obvoro.npl.utils.LicenseExpirationCheckUtils;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    // 执行设务插件
    public interface FrmCorpDriver_executeImpl extends PluginsImpl {
        /**
         * Called by execute with the list toolbar's link section after the optional import link
         * and before the two fixed links for expiring and missing licences, so any links the
         * plugin adds appear between them.
         */
        public void execute_section(IHandle handle, UISheetUrl section);

        /**
         * Called once per list render with the two layouts filled in differently. On phones,
         * chunk, style and dataOut are set and grid is null. On desktop, grid and dataOut are set
         * and chunk and style are null. An implementation must check which of the two it received.
         * The call comes after the car column and before the certification status column.
         */
        public void execute_field(CustomForm form, VuiChunk chunk, SsrChunkStyleCommon style, DataGrid grid,
                DataSet dataOut);

        /**
         * Called by modify with the detail toolbar's link section and the current driver row,
         * after the built-in phone-change, bound-car, payee and other-information links have been
         * added.
         */
        public void modify_section(IHandle handle, UISheetUrl section, DataRow headIn);

        /**
         * Called by modify after the ID card, driving licence and qualification cards are built.
         * The div is the infoList container holding those cards, so extra cards added here follow
         * them.
         */
        public void modify_tableCard(IHandle handle, DataRow headIn, UIDiv div);
    }

    /**
     * Builds the driver list. The steps are toolbar help and links, a driver count, a tabbed
     * search form whose state is kept in the "FrmCorpDriver" buffer, a call to
     * searchDriverNoAuthInfoNew, and then either phone chunks or a desktop grid. Each record links
     * to modify by phone number, and a one-time "msg" left in the buffer by other pages is shown
     * at the end.
     */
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
        // A child company of a group is a sub-account. The import link and the add button are
        // shown only when this is false and OurInfoList permits the corp.
        boolean childCorp = groupToken.isChildCorp();

        UISheetUrl section1 = new UISheetUrl(toolbar);

        if (OurInfoList.build().isPermit(getCorpNo()) && !childCorp) {
            section1.addUrl().setName("司机资料导入").setSite("FrmCorpDriver.importExcel");
        }

        // The plugin is looked up once and reused for the toolbar hook here and for the field hook
        // in both layouts below. When no plugin is registered, the Optional is empty and every
        // hook is skipped.
        Optional<FrmCorpDriver_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                FrmCorpDriver_executeImpl.class);
        // 插件入口
        if (plugins.isPresent()) {
            plugins.get().execute_section(this, section1);
        }

        section1.addUrl().setName("下月证件到期司机").setSite("FrmExpiredLicenses");
        section1.addUrl().setName("证件缺失司机").setSite("FrmCorpDriver.missAttachmentDriver");

        // 记忆查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmExpiredLicenses")) {
            // Writes "1" as the "tab" value into the buffer of the expiring-licences page before
            // its link is followed. The try-with-resources closes both buffers when the method
            // returns.
            buff1.setValue("tab", "1");
            // A failed statistics call is not reported. The count then stays 0 and the page still
            // renders.
            ServiceSign driverTotalSet = FplServices.SvrDriverDetalis.driverDataStat.callLocal(this);
            double driverTotal = 0;
            if (driverTotalSet.isOk()) {
                driverTotal = driverTotalSet.dataOut().head().getDouble("driver_total_");
            }
            UISheetLine countSection = new UISheetLine(toolbar);
            countSection.setCaption("数据统计");
            new StrongItem(countSection).setName("司机数量(未停用)").setValue(driverTotal);

            // The search form keeps its values in the "FrmCorpDriver" buffer through buffer(buff).
            // Because strict is false, changed conditions do not clear the remembered ones, so
            // returning to the list shows the last search.
            VuiForm search = new VuiForm(jspPage.getContent());
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.buffer(buff);
            // 非严格模式的配置，搜索条件变更不清理客户端记忆变更
            search.strict(false);
            search.action("FrmCorpDriver");

            DataRow headIn = new DataRow();
            // The selected tab comes through the page's buffer-aware getValue. It is copied into
            // headIn so the tabs block shows the current choice.
            String tabs = jspPage.getValue(buff, "tabs");
            headIn.setValue("tabs", tabs);
            // A LinkedHashMap keeps the tabs in insertion order, so "全部" is always first and the
            // two status tabs are always last.
            Map<String, String> tabMaps = new LinkedHashMap<>();
            tabMaps.put("", "全部");

            // The three employment-type tabs exist only when ObvoroCommon.isNetVersion() is false.
            // In the net version, the only tabs are all, unverified and disabled.
            if (!ObvoroCommon.isNetVersion()) {
                tabMaps.put("0", "员工");
                tabMaps.put("1", "挂靠");
                tabMaps.put("2", "托管");
            }
            tabMaps.put("3", "未认证");
            tabMaps.put("4", "已停用");

            // Turns the tab key into one search filter: keys "0" to "2" set type_ to a
            // DriverInfoEntity.Type ordinal, and keys "3" and "4" set status_ to a DriverStatus
            // ordinal. For example, tabs "4" gives status_ = DriverStatus.已停用.ordinal(). The empty
            // key, or any other value, adds no filter and lists all drivers.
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
            // The default load size of 500 is set before dataRow(headIn) so the form starts with
            // it. readAll below may replace it with the submitted value.
            headIn.setValue("maxRecord", 500);
            search.dataRow(headIn);

            // Phones hide the name and phone filters by default and use a phone template. Desktop
            // shows them optionally and uses the "_pc" template. Both template ids are built from
            // the class's simple name.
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
            // True when the company's industry code equals the code of IndustryType.货主企业旗舰版. Such
            // companies see the fleet-captain name column instead of the fleet column in both
            // layouts.
            boolean isHZ001 = IndustryInfoEntity.IndustryType.货主企业旗舰版.getCode().equals(getIndustry());

            // Saved form settings are loaded first, and then the submitted request values are read
            // into the form's dataRow. The service call below therefore sees defaults, tab filters
            // and user input merged.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign svr = FplServices.SvrDriverDetalis.searchDriverNoAuthInfoNew.callLocal(this, search.dataRow());
            // 查询到的数据
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            // The list size is stored on the result head as driverCount, after the service
            // returns, so it counts only the loaded rows.
            dataOut.head().setValue("driverCount", dataOut.size());
            // The export link carries the search service's id and its export key. Together with
            // export(), this hands the export to ExportExcelQueue.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setName("导出司机资料").setSite("FrmCorpDriver.export")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // A head flag from the search result. When it is true, the fleet, car, type, status,
            // time and remark items are left out, and each record instead shows a red "平台" source
            // marker.
            boolean isFromDriverHome = dataOut.head().getBoolean("isFromDriverHome");
            if (OurInfoList.build().isPermit(getCorpNo()) && !new GroupToken(this).isChildCorp()) {
                jspPage.getFooter().addButton("增加", "FrmCorpDriver.append");
            }

            // 展示
            if (getClient().isPhone()) {
                jspPage.addScriptCode(html -> {
                    html.println("initScrollBarHistory('main');");
                });
                // In the phone layout, each record becomes a chunk of blocks. Slot lambdas run
                // once per record during rendering, with dataOut's cursor on that record, which is
                // why they read dataOut directly.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(style4.getIt());
                    // The "max" column is compared with the ExpirationEnum ordinals to add a
                    // suffix after the name. 即将过期 gives an orange "（即将过期）". 已经过期 or 日期缺失 gives the
                    // same kind of suffix in the default red. Any other value gives no suffix. The
                    // suffix is a link to the driver's detail page.
                    block1.slot1(style5.getCustomRowString("司机姓名", "name_", () -> {
                        String message = "";
                        String color = "red";
                        int max = dataOut.getInt("max");
                        UrlRecord build = new UrlRecord();
                        build.setSite("FrmCorpDriver.modify")
                                .putParam("phoneNum", dataOut.getString("phone_num_").trim());
                        if (max == LicenseExpirationCheckUtils.ExpirationEnum.即将过期.ordinal()) {
                            color = "orange";
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.即将过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.已经过期.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.已经过期.name());
                        } else if (max == LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.ordinal()) {
                            message = String.format("（%s）", LicenseExpirationCheckUtils.ExpirationEnum.日期缺失.name());
                        }
                        // The driver name is HTML-escaped before it goes into the span, because
                        // format inserts it into markup without any escaping.
                        String driverName = escapeHtml(dataOut.getString("name_"));
                        return String.format(
                                "<span style='display: flex;'>%s<a href='%s' style ='color:%s'>%s</a></span>",
                                driverName, build.getUrl(), color, message);
                    }));
                    // Sets url and urlName in the list buffer. modify reads them as its back link
                    // when the request carries no backUrl, so the detail page returns to this
                    // list.
                    block1.slot2(style4.getOpera(() -> {
                        UrlRecord build = new UrlRecord();
                        build.setSite("FrmCorpDriver.modify")
                                .putParam("phoneNum", dataOut.getString("phone_num_").trim());
                        buff.setValue("url", "FrmCorpDriver");
                        buff.setValue("urlName", "司机资料管理");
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

                    // The car number becomes a link to the vehicle page, opened in a new tab, only
                    // when the record has car_num_. Otherwise the slot renders empty.
                    block3.slot2(style5.getCustomString("分配车辆", "car_num_", () -> {
                        if (dataOut.current().hasValue("car_num_")) {
                            UrlRecord url = new UrlRecord().setSite("FrmPCarRegistration.modify").putParam("carNum",
                                    dataOut.getString("car_num_"));
                            return String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    escapeHtml(dataOut.getString("car_num_")));
                        }
                        return "";
                    }));

                    // The driver-type row is added only outside the net version, matching the tabs
                    // built above.
                    if (!ObvoroCommon.isNetVersion()) {
                        VuiBlock1101 block2 = new VuiBlock1101(chunk);
                        block2.slot0(style4.getRowNumber("司机类型", "type_").toList(DriverInfoEntity.Type.values()));
                    }

                    // Phone call of the plugin field hook, passing chunk and style5 with a null
                    // grid.
                    plugins.ifPresent(item -> {
                        item.execute_field(this, chunk, style5, null, dataOut);
                    });
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    // status_ holds a DriverStatus ordinal. The slot shows the enum constant's
                    // name rather than the number.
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
                // Desktop grid. The page size of 500 matches the default maxRecord, so a default
                // search fits on one page.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(500);
                new ItField(grid);
                if (!isFromDriverHome) {
                    if (isHZ001) {
                        new StringField(grid, "车队长", "captain_name_", 6);
                    } else {
                        new StringField(grid, "车队", "dept_name_", 6);
                    }
                }
                // These buffer writes give modify its default back link, the same as the phone
                // branch's operation slot.
                buff.setValue("url", "FrmCorpDriver");
                buff.setValue("urlName", "司机资料管理");
                DriverStatusField nameField = new DriverStatusField(grid, "司机姓名", "name_", 6);
                // Appends an icon link after the name, chosen by "max". A value of 1 gives the
                // warning icon and a value of 2 or 3 gives the error icon, both titled with the
                // escaped "message" column. Any other value leaves isDisplay false and prints
                // nothing. The link opens the driver's detail page.
                nameField.appendText((record, html) -> {
                    int max = record.getInt("max");
                    boolean isDisplay = false;
                    String imgSrc = "";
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
                // In the net version, the name field hides the affiliated-type marker, in line
                // with the type tabs and type row being omitted.
                if (ObvoroCommon.isNetVersion()) {
                    nameField.hideAffiliatedType();
                }

                new StringField(grid, "司机号码", "phone_num_", 6);
                if (!isFromDriverHome) {
                    // Centred car-number column that prints a link to the vehicle page when the
                    // record has a value for car_no_. The link text is the escaped car_num_.
                    new StringField(grid, "分配车辆", "car_num_", 4).setAlign("center").createText((record, html) -> {
                        if (record.hasValue("car_no_")) {
                            html.print("<a href=\"%s\" target=\"_blank\">%s</a>",
                                    new UrlRecord().setSite("FrmPCarRegistration.modify")
                                            .putParam("carNum", record.getString("car_num_")).getUrl(),
                                    escapeHtml(record.getString("car_num_")));
                        }
                    });

                }

                // Desktop call of the plugin field hook, passing the grid with null chunk and
                // style.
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
                    // The binding-status column appears only for users whose role is
                    // RolePassport.RoleEnum.车队长. It shows the BindingStatus label for the stored
                    // value.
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
                    // The operation link is a javascript: call to saveOperaLinkTo with the detail
                    // URL and the record number. The buffer writes give modify its back link to
                    // this list.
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
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "检测备注", "detection_notes_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                jspPage.addScriptCode(html -> {
                    html.println("initScrollBarHistory('content');");
                });

                // Before each record is output, the note line is hidden when detection_notes_ is
                // empty, so only records with notes get the extra line.
                grid.setBeforeOutput((line) -> {
                    line.setVisible(!Utils.isEmpty(line.dataSet().getString("detection_notes_")));
                });
            }

            // One-time message left in the list buffer by pages such as syncToHr. It is shown and
            // then reset to "", so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Kanban devices get a footer button that goes back in browser history, because they
            // have no other way back.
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
        // An audit history entry with the session user's name is written before the export is
        // queued, at level HistoryLevel.Year1 and type HistoryType.司机管理.
        HistoryLevel.Year1.append(this, HistoryType.司机管理, getSession().getUserName() + " 执行了司机导出");
        return new ExportExcelQueue(this).export("FrmCorpDriver", "FrmCorpDriver.export");
    }

    /**
     * Used wherever driver names, car numbers, messages, image sources or checkbox values are
     * inserted into HTML built with String.format or html.print.
     */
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

    // ---- from FrmCorpDriver.2.java ----

    public IPage modify() throws WorkingException {
        // Builds the driver detail page for the phone number in the "FrmCorpDriver.modify" buffer.
        // It shows a header with a back link, a topic block with the verification status and bound
        // car, and three cards for ID card, driving licence and qualification certificate with
        // expiry labels and the first stored image of each kind. Toolbar links lead to the
        // sub-pages that edit each part.
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/FrmDriverAndCar.js");
        String url = "";
        String urlName = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver")) {
            String backUrl = getRequest().getParameter("backUrl");
            String backUrlName = getRequest().getParameter("backUrlName");
            // The request's backUrl and backUrlName are used only when both are present, as
            // missAttachmentDriver sends them. Otherwise the pair the list pages stored in the
            // "FrmCorpDriver" buffer is used.
            if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
                url = buff.getString("url");
                urlName = buff.getString("urlName");
            } else {
                url = backUrl;
                urlName = backUrlName;
            }
        }
        UIHeader header = page.getHeader();
        // An empty back link, or one that isRelativeUrl rejects, falls back to the driver list.
        // The request or buffer therefore cannot turn the header link into an absolute or script
        // URL.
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
        // Enables image zoom on lists marked role=imageBox. The viewer script it calls is added
        // just above as a summer script file.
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
                // A msgHint parameter is copied into this page's buffer as "msg", so it is shown
                // by the one-time message step at the end of the method.
                String msgHint = getRequest().getParameter("msgHint");
                if (!Utils.isEmpty(msgHint)) {
                    buff.setValue("msg", msgHint);
                }
                // The phone number comes through the buffer-aware getValue and is trimmed,
                // matching the trimmed phone numbers the list links send.
                String phoneNum = page.getValue(buff, "phoneNum").trim();

                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage("手机号不能为空");
                }
                ServiceSign callLocal = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this, DataRow.of("phone_num_", phoneNum));
                if (callLocal.isFail()) {
                    return page.setMessage(callLocal.dataOut().message());
                }
                // A successful call with no rows means no driver matches or the user cannot see
                // it. Both cases produce the same message.
                if (callLocal.dataOut().eof()) {
                    return page.setMessage(String.format("手机号: %s 的司机不存在或您没权限查看", phoneNum));
                }

                DataSet dataSet = callLocal.dataOut();
                // driverNo may be empty. In that case the attachment search below is skipped,
                // callLocal3 stays null, and the cards keep their placeholder images.
                String driverNo = dataSet.getString("driver_no_");

                UISheetUrl section = new UISheetUrl(toolbar);
                GroupToken groupToken = new GroupToken(this);
                boolean childCorp = groupToken.isChildCorp();
                RolePassport.RoleEnum role = RolePassport.getRole(this);
                // The phone-change link is offered only when the role is not 货主 and the company is
                // not a child company. The same condition, limited to phones, adds the header link
                // further down.
                if (role != RolePassport.RoleEnum.货主 && !childCorp) {
                    section.addUrl().setName("修改司机手机号").setSite("FrmCorpDriver.updateDriverPhone")
                            .putParam("driverUserCode", dataSet.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }
                DataRow row = dataSet.current();
                // These parameters are read by bindCarList through its own buffer, including the
                // name shown in that page's help line.
                section.addUrl().setName("查看绑定车辆").setSite("FrmCorpDriver.bindCarList")
                        .putParam("driverName", row.getString("name_"))
                        .putParam("phoneNum", row.getString("phone_num_"))
                        .putParam("driverUserCode", row.getString("driver_user_code_"));
                section.addUrl().setName("收款人内容").setSite("FrmCorpDriver.payeeDetail")
                        .putParam("phoneNum", phoneNum).putParam("driverNo", driverNo);
                section.addUrl().setName("其他资料").setSite("FrmCorpDriver.otherInformation")
                        .putParam("phoneNum", phoneNum);

                // modifyDocument.section:
                PluginsFactory.getPluginsOne(this, FrmCorpDriver_executeImpl.class)
                        .ifPresent(item -> item.modify_section(this, section, row));

                String formId = "modify";
                ServiceSign callLocal3 = null;
                // Attachments for the driver are loaded only when driverNo is present. A failed
                // call ends the page with its message.
                if (!Utils.isEmpty(driverNo)) {
                    // 司机认证资料
                    callLocal3 = FplServices.SvrEnclosure.authSearch.callLocal(this, DataRow.of("corp_no_", getCorpNo(), "obj_code_", driverNo, "type_", PAccessorysEntity.Type.司机));
                    if (callLocal3.isFail()) {
                        return page.setMessage(callLocal3.dataOut().message());
                    }

                }

                UIFormVertical uiform = page.createForm();
                uiform.setId(formId);
                // Preview images that fail to load are switched to the 404 image and lose the
                // preview class. The viewer set up right after only zooms images that still have
                // that class.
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
                if (isPhone()) {
                    infoContain.setCssStyle("padding-bottom: 3.75rem;");
                }
                UrlRecord authUrl = new UrlRecord();
                authUrl.setSite("FrmCorpDriver.idLicense");
                authUrl.putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);
                UIInfoTopic infoTopic = new UIInfoTopic(infoContain);
                infoTopic.setTitle(row.getString("name_"));
                // The verified flag is true only for DriverStatus.已认证. The label is the status
                // name, and the link opens the ID card page for this driver.
                infoTopic.setAuth(row.getInt("status_") == DriverStatus.已认证.ordinal(), row.getEnum("status_", DriverStatus.class).name(), authUrl.getUrl());
                if (role != RolePassport.RoleEnum.货主 && isPhone() && !childCorp) {
                    infoTopic.getUrl().setSite("FrmCorpDriver.updateDriverPhone").setName("修改手机号")
                            .putParam("driverUserCode", dataSet.getString("driver_user_code_"))
                            .putParam("phoneNum", phoneNum);
                }
                infoTopic.addLine("司机号码", phoneNum);
                infoTopic.addLine("绑定车辆", svr.dataOut().size() > 0 ? driver.getString("car_num_") : "未绑定");
                //只有单机版才显示司机类型
                if (!ObvoroCommon.isNetVersion())
                    infoTopic.addLine("司机类型", row.hasValue("type_") ? row.getEnum("type_", DriverInfoEntity.Type.class).name() : "无");

                // Each check returns an ExpirationEnum for one end date, wrapped in a single-field
                // DataRow. The steps below turn the result into a card title suffix and colour.
                LicenseExpirationCheckUtils.ExpirationEnum checkIDCard = LicenseExpirationCheckUtils.checkIDCard(DataRow.of("end_time_", dataSet.getDatetime("end_time_")));
                LicenseExpirationCheckUtils.ExpirationEnum checkDriverLicense = LicenseExpirationCheckUtils.checkDriverLicense(DataRow.of("license_end_time_", dataSet.getDatetime("license_end_time_")));
                LicenseExpirationCheckUtils.ExpirationEnum checkQualificationLicense = LicenseExpirationCheckUtils.checkQualificationLicense(DataRow.of("qualification_end_date_", dataSet.getDatetime("qualification_end_date_")));
                String idCard = "";
                String driverLicense = "";
                String qualificationLicense = "";
                String idCardColor = "red";
                String driverLicenseColor = "red";
                String qualificationLicenseColor = "red";
                // A label is added only when a licence is not 尚未过期. Its colour starts as red and
                // turns orange only for 即将过期. For example, an expired driving licence gets "已经过期"
                // in red, and a valid one gets no label.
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
                // The card title is HTML, with the status label appended in a span coloured as
                // computed above.
                table.setTitle("身份证资料" + String.format("<span style='flex: none;padding-right: 0;color: %s;margin-left: 6px'>%s</span>", idCardColor, idCard));
                // A placeholder image is set first and replaced further down when a stored ID card
                // attachment is found.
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
                // The validity range is shown only when both qualification dates are present.
                // Dashes in each date become slashes and the two dates are joined with "-". With
                // either date missing, the line is empty.
                if (!Utils.isEmpty(row.getString("qualification_start_date_")) && !Utils.isEmpty(row.getString("qualification_end_date_"))) {
                    validityDate = row.getString("qualification_start_date_").replaceAll("-", "/") + "-" + row.getString("qualification_end_date_").replaceAll("-", "/");
                }

                table3.addLine("有效期", validityDate);
                table3.addLine("发证机关", row.getString("qualification_issuing_authority_"));
                table3.getUrl().setName("内容").setSite("FrmCorpDriver.pqcLicense").putParam("driverNo", driverNo).putParam("phoneNum", phoneNum);

                // locate moves the attachment set's cursor to the first row of the given object
                // type. path_ is then read from that row and the card becomes a zoomable preview.
                // Types with no row keep the placeholder.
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

                // This link is added after the plugin hooks, so it comes last in the toolbar
                // section. It passes the driver's ID number and name, which driverAuthList reads
                // to filter and label its list.
                section.addUrl().setName("已授权用户列表").setSite("FrmCorpDriver.driverAuthList")
                        .putParam("identityCard", row.getString("identity_card_"))
                        .putParam("name", row.getString("name_"));

                if (isPhone()) {
                    UIDiv div = new UIDiv(page.getContent());
                    UIDiv footBox = new UIDiv(div).setCssClass("common_footer");
                    UIDiv footerDiv = new UIDiv(footBox);
                    UIDiv linkBack = new UIDiv(footerDiv).setText("返回");
                    // On phones the footer back button navigates to the already validated back
                    // link. escapeJsString keeps quotes, angle brackets and line separators in it
                    // from ending the script string or the attribute.
                    linkBack.setCssProperty("onclick", String.format("javascript: location.href = \"%s\"", escapeJsString(url)));
                }
                // Shows and clears the one-time message set by redirects such as otherInformation,
                // updateDriverPhone and bindCaptainMiddle, or by msgHint above.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Accepts only a link that stays on this site. Examples: "FrmCorpDriver.modify" passes, and so
     * does "a/b:c", because a slash comes before the colon. "javascript:x", "//host" and "\\host"
     * are rejected, as is any value containing a control character. Callers check that the value
     * is not empty first.
     */
    private static boolean isRelativeUrl(String value) {
        // Control characters and DEL are rejected outright, because browsers may strip them and
        // reveal a scheme hidden inside the value.
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x20 || value.charAt(i) == 0x7f)
                return false;
        }
        // Links starting with "//", "\" or "/\" are rejected, since browsers may treat them as
        // pointing to another host.
        if (value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\"))
            return false;
        // Without a colon there can be no scheme, so the value is a relative link.
        int colon = value.indexOf(':');
        if (colon < 0)
            return true;
        // A colon that comes after '/', '?' or '#' sits in the path, query or fragment, so it does
        // not start a scheme. A colon with none of those before it is read as a scheme and
        // rejected.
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
     * Builds the attachment widget for a driver. With isAppend true, it uses an empty attachment
     * set and an empty row. Otherwise it loads the driver's attachments with searchNew and the
     * driver row with SvrDriverInfoBase.search. A failed attachment search sets the page message
     * and returns null. A failed or empty driver lookup throws DataQueryException. The script sets
     * window.complete to true and starts the image viewer.
     */
    public UIEnclosureDom initEnclosure(Vine012Upload page, String driverNo, boolean isAppend) throws DataQueryException {
        page.addScriptCode(html -> {
            html.println("window.viewer = $('content').viewer({");
            html.println("  url: 'data-original',");
            html.println("});");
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


    // ---- from FrmCorpDriver.3.java ----

    /**
     * 增加司机初始化页面
     */
    public IPage append() throws WorkingException {
        // Builds the form for adding a driver. It generates a new unused driver number, puts it in
        // a hidden field, and offers ID card front and back upload blocks with OCR. The save
        // button calls batchSave in the page script with that number.
        Vine012Upload page = new Vine012Upload(this);
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        page.addScriptFile("js/enclosure/FrmEnclosure_new_pc.js");
        page.addScriptFile("js/enclosure/FrmDriverEnclosure.js");
        UIHeader header = page.getHeader();
        page.getToolBar().getSheetHelp()
                .addLine("注意：如果不填写身份证号，在保存时会创建一个临时身份证号给予司机。");

        // 生成司机编号
        String driverNo = "";
        // Each attempt builds a candidate from the current date formatted yyyyMMdd followed by
        // Utils.getNumRandom(6), then checks DriverInfoEntity for a row with that driver_no_. The
        // loop repeats while the number exists. The counter is checked on every pass before the
        // loop tests the result, so the thirtieth pass throws WorkingException.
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
        // The generated number travels with the form as a hidden driver_no_. The same number is
        // used as objCode for the OCR upload URLs and as the first batchSave argument.
        form.addHidden("driver_no_", driverNo);
        header.addLeftMenu("FrmCorpDriver", "司机资料管理");
        header.setPageTitle("增加");

        DataRow row = new DataRow();
        // The new driver starts as 未认证 and of type 挂靠. These values fill the status and type
        // option fields in the reverse-side block.
        row.setValue("status_", DriverStatus.未认证).setValue("type_", DriverInfoEntity.Type.挂靠).setValue("driver_no_", driverNo);
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.身份证, ImageConfig.FrmAuthList_IDCardObverse());
        idCard.setDataRow(row);
        new StringField(idCard, "真实姓名", "name_").setShowStar(true);
        new StringField(idCard, "手机号", "phone_num_").setShowStar(true);
        new StringField(idCard, "身份证号", "identity_card_");
        new StringField(idCard, "身份证地址", "identity_address_");

        // Upload and OCR go to FrmDriverEnclosure.ocrScan_new. objType selects the attachment kind
        // by PAccessorysEntity.ObjType ordinal, and type selects the owner kind by
        // PAccessorysEntity.Type ordinal.
        UrlRecord url = new UrlRecord();
        url.setSite("FrmDriverEnclosure.ocrScan_new");
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
        url.putParam("type", String.valueOf(PAccessorysEntity.Type.司机.ordinal()));
        url.putParam("upType", "add");
        url.putParam("objCode", driverNo);
        // corpNoWant comes from the request when present and otherwise defaults to the current
        // corp number.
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
        // The same UrlRecord is reused for the reverse side, with only objType changed, so every
        // other parameter stays the same as for the front side.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        new UIDiv(form).setCssClass("submitErrorTips");
        // The save button passes the driver number, an empty phone number, FrmCorpDriver.modify
        // and the mode "append" to batchSave. The button starts with the disabled class.
        new UIDiv(form).setText("保存")
                .setCssProperty("onclick", String.format("batchSave(\"%s\", \"\", \"FrmCorpDriver.modify\", \"append\")", driverNo))
                .setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 编辑司机身份证资料
     */
    public IPage idLicense() throws WorkingException {
        // Builds the ID card edit page for the driver identified by both driverNo and phoneNum
        // from the request. There are two upload blocks, front and back, each with existing
        // images, editable fields and OCR links. Child companies get them read-only, and a save
        // button returns to the detail page or to a validated backUrl.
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

        // A backUrl that isRelativeUrl rejects is dropped. The header then links to the detail
        // page, and the save target falls back to FrmCorpDriver.modify as well.
        String backUrl = getRequest().getParameter("backUrl");
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
        String backUrlName = getRequest().getParameter("backUrlName");
        if (Utils.isEmpty(backUrl) || Utils.isEmpty(backUrlName)) {
            header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
        } else
            header.addLeftMenu(backUrl, backUrlName);
        header.setPageTitle("司机身份证资料");

        // The driver must match both the number and the phone. A mismatch returns "not found"
        // rather than showing another driver's data.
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
        // Loads the stored front-side images together with their replacements.
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(
                this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.身份证
                )).dataOut();
        // Every stored image is added in order. A row with status_ 0 becomes the initially shown
        // image, and recNo is 1-based, so the third row gives index 2. If several rows have status
        // 0, the last one wins.
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);
        // Name and phone are shown but cannot be edited here. The phone number is changed through
        // updateDriverPhone.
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
        // Images that need reading again go to FrmDriverEnclosure.ocrScan_re instead of the upload
        // URL.
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        // Child companies see the block read-only, in line with the other pages that hide editing
        // for them.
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
        // jsString escapes every argument, since each is placed inside a double-quoted JS string
        // inside an onclick attribute. The third argument is the page to go to after saving:
        // backUrl when it survived validation, else FrmCorpDriver.modify.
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
        // Builds the driving licence edit page for the driver matched by driverNo and phoneNum. It
        // follows the same steps as idLicense: validate parameters, resolve the back link, load
        // the driver, then fill two upload blocks (the main page and the secondary page) with
        // stored images and fields, read-only for child companies.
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

        // The same back-link validation as in idLicense. A rejected value is dropped, so both the
        // header and the save target fall back to the detail page.
        String backUrl = getRequest().getParameter("backUrl");
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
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
        // As in idLicense, the row with status_ 0 sets the initially shown image through its
        // 0-based index recNo() - 1.
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) idCard.setCurrentIndex(accessorySet.recNo() - 1);
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
        idCard.setDataRow(driverRow);
        idCard.setEnableSetMainImage(true);
        // Unlike the ID card page, the licence name here is the separate patente_name_ field and
        // can be edited.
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

        // The secondary page of the licence has its own attachment type and image set. Only the
        // archive number is edited with it.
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
        // The shared upload URL is switched to the secondary page's object type. All other
        // parameters stay as set for the main page.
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


    // ---- from FrmCorpDriver.4.java ----

    // ocr识别司机从业资格证
    public IPage pqcLicense() {
        // Builds the qualification certificate edit page. It has one upload block with stored
        // images, number, start and end dates and issuing authority. The parameter checks,
        // back-link validation, driver lookup and child-company read-only rule are the same as on
        // the ID card and licence pages.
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
        if (Utils.isEmpty(driverNo))
            return form.setMessage("司机编号不允许为空");
        if (Utils.isEmpty(phoneNum))
            return form.setMessage("司机手机号不允许为空");

        var fmForm = new UIForm(form.getContent());
        fmForm.setId("form");

        // 返回上一级界面或者上一个刷新页面
        var backUrl = getRequest().getParameter("backUrl");
        // A backUrl that fails isRelativeUrl is set to null before use, so both the header and
        // batchSave fall back to the detail page.
        if (!Utils.isEmpty(backUrl) && !isRelativeUrl(backUrl))
            backUrl = null;
        var backUrlName = getRequest().getParameter("backUrlName");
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
        // The stored image with status_ 0 becomes the initially shown one. Its index is recNo() -
        // 1 because recNo counts from 1.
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
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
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
        // Builds the payee summary page for the phoneNum and driverNo held in this page's buffer.
        // It shows which payee type is active, offers a link to switch it, and has three cards
        // (driver bank card, designated payee ID card, designated payee bank card) that link to
        // their edit pages.
        var form = new UICustomPage(this);
        form.addScriptFile("js/FrmDriverAndCar.js");
        var section = new UISheetHelp(form.getToolBar(this));
        section.setCaption("操作说明");
        section.addLine("上传修改司机收款信息");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmCorpDriver.payeeDetail"})) {
            // 电话号码
            String phoneNum = form.getValue(buff, "phoneNum");
            //司机编号
            String driverNo = form.getValue(buff, "driverNo");

            var header = form.getHeader();
            // The header link back to the detail page is built before the parameters are checked,
            // so an error page still shows it.
            header.addLeftMenu(
                    String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
            header.setPageTitle("收款人内容");
            // 实现图片放大缩小用的js插件
            form.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            form.addSummerCssFile("css/viewer/viewer.min.css");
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

            String enableString1 = "";
            // enable_designated_ decides the payee line: true means a designated payee receives
            // payment, false means the driver does.
            if (current.getBoolean("enable_designated_")) {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：指定收款人收款";
            } else {
                enableString1 = "<span style='color: #DAA520;'>收款类型</span>：司机本人收款";
            }
            // The link text offers the opposite of the current setting.
            String enableString2 = current.getBoolean("enable_designated_") ? "修改为司机本人收款" : "修改为指定收款人收款";
            section.addLine(enableString1);

            var section2 = new UISheetUrl(form.getToolBar(this));
            // The switch link calls updatePayee in the page script with the driver number and the
            // negated flag. For example, a driver currently set to designated payee (true) gets
            // updatePayee('…', false). Child companies get no link.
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
        // Builds the driver bank card edit page with one upload block and the card number,
        // reserved phone and bank fields. Its back link and save target are both the payee
        // summary, not the detail page.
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
        // The back link rebuilds the payee page URL from the validated driverNo and phoneNum,
        // because payeeDetail needs both to render.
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
        // Stored images are added in order. The one with status_ 0 becomes the first shown, at
        // index recNo() - 1.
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

    // ---- from FrmCorpDriver.5.java ----

    /**
     * 修改司机基础信息的指定收款人附件
     *
     * @return IPage
     */
    public IPage designatedIDLicense() {
        // Builds the edit page for the designated payee's ID card. It has two upload blocks, front
        // and back, with their own attachment types, stored images and fields. Both the back link
        // and the save target are the payee summary page.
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
        // The back link points to payeeDetail and carries both phoneNum and driverNo, which that
        // page needs.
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
        //编辑 指定收款人身份证
        UIFilesUpload idCard = new UIFilesUpload(form, PAccessorysEntity.ObjType.指定收款人身份证, ImageConfig.FrmAuthList_IDCardObverse());
        DataSet accessorySet = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.指定收款人身份证
                ))
                .dataOut();
        // As on the other upload pages, the status_ 0 image is shown first and recNo is converted
        // to a 0-based index.
        while (accessorySet.fetch()) {
            if (accessorySet.getInt("status_") == 0) {
                idCard.setCurrentIndex(accessorySet.recNo() - 1);
            }
            idCard.addImages(accessorySet.getString("UID_"), accessorySet.getString("images_path_"));
        }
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
        String corpNoWant = Optional.ofNullable(getRequest().getParameter("corpNoWant")).orElse(getCorpNo());
        url.putParam("corpNoWant", corpNoWant);
        idCard.setUploadUrl(url.getUrl());
        idCard.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCard.setReadonly(isChild);


        UIFilesUpload idCardReverse = new UIFilesUpload(form, PAccessorysEntity.ObjType.指定收款人身份证反面, ImageConfig.FrmAuthList_IDCardReverse());
        //编辑或上传
        DataSet accessorySet2 = FplServices.SvrEnclosure.searchAccessorysAndReplacement
                .callLocal(this, DataRow.of(
                        "obj_code_", driverNo,
                        "type_", PAccessorysEntity.Type.司机,
                        "obj_type_", PAccessorysEntity.ObjType.指定收款人身份证反面
                ))
                .dataOut();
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

        // The shared upload URL is reused for the back side, with only objType changed.
        url.putParam("objType", String.valueOf(PAccessorysEntity.ObjType.指定收款人身份证反面.ordinal()));
        idCardReverse.setUploadUrl(url.getUrl());
        idCardReverse.setReidentifyImageSevice("FrmDriverEnclosure.ocrScan_re");
        idCardReverse.setReadonly(isChild);

        //添加错误提示说明
        new UIDiv(form).setCssClass("submitErrorTips");

        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", jsString(driverNo), jsString(phoneNum), "FrmCorpDriver.payeeDetail")).setCssClass("filesButton disabled");

        return page;
    }

    /**
     * 修改司机基础信息的汇款银行卡
     *
     * @return IPage
     */
    public IPage designatedBankLicense() {
        // Builds the edit page for the designated payee's bank card. It has one upload block with
        // card number, reserved phone and bank fields, read-only for child companies, and saving
        // returns to the payee summary.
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
        // The stored image with status_ 0 becomes the initially shown one, at index recNo() - 1.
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
        new UIDiv(form).setText("保存").setCssProperty("onclick", String.format("batchSave(\"%s\", \"%s\", \"%s\")", jsString(driverNo), jsString(phoneNum), "FrmCorpDriver.payeeDetail")).setCssClass("filesButton disabled");
        return page;
    }

    /**
     * 跳转司机资料页面 司机绑定的车辆记录
     *
     * @return IPage
     */
    public IPage bindCarList() {
        // Lists every vehicle binding of one driver, with a flag showing which one is current. The
        // driver's user code, name and phone number come from this page's buffer, as sent by the
        // detail page's link.
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("车辆绑定记录");
        page.addScriptFile("js/FrmCaptainDriver.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.bindCarList")) {
            String driverUserCode = page.getValue(buff, "driverUserCode");
            String driverName = page.getValue(buff, "driverName");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            // The driver name is HTML-escaped before it goes into the bold span of the help line.
            section.addLine(String.format("当前选中司机：<span style='font-weight: bold'>%s</span>", escapeHtml(driverName)));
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
            // On phones, the three columns are put into one table-style grid line per record.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2).setTable(true);
            }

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
        // Shows and saves a driver's fleet and whether the phone is company-provided, and lists
        // the fleet captains the driver is currently bound to, each with an unbind link. A
        // submitted form is saved and then redirected to the detail page with a success message in
        // that page's buffer.
        UICustomPage page = new UICustomPage(this);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("修改车队长，车队和其他资料信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.otherInformation")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                String phoneNum = page.getValue(buff, "phoneNum");
                if (Utils.isEmpty(phoneNum)) {
                    return page.setMessage("司机手机号不能为空");
                }
                UISheetUrl section1 = new UISheetUrl(toolbar);
                // The phone number is concatenated into the link unescaped. The captain history
                // page reads it back as a request parameter.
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
                // Placing the driver row on the form before readAll means a plain GET shows the
                // stored values, and a POST overlays the submitted ones.
                form.setRecord(row);

                //所属车队
                CodeNameField fdFleetNum = new CodeNameField(form, "所属车队", "dept_code_");
                fdFleetNum.setPlaceholder("请点击获取车队");
                fdFleetNum.setDialog("showFleetDialog");

                new BooleanField(form, "是否企业提供", "is_work_phone_");

                // readAll returns a non-empty value only when the form was submitted. That value
                // decides below whether to save and redirect or to render the binding list.
                String readAll = form.readAll();
                if (!new GroupToken(this).isChildCorp()) {
                    // Child companies get no save button. The add-binding button is added for
                    // every company.
                    page.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                }
                page.getFooter().addButton("增加绑定", "FrmCorpDriver.addBindCaptain?phoneNum=" + phoneNum);
                if (!Utils.isEmpty(readAll)) {
                    DataRow current = form.current();
                    // An unchecked boolean field sends no value, so is_work_phone_ is set to false
                    // explicitly before saving.
                    if (!current.hasValue("is_work_phone_")) {
                        current.setValue("is_work_phone_", false);
                    }
                    // fleet_name_ is copied from dept_code__name, the name that goes with the
                    // chosen fleet code, so the service receives both code and name.
                    current.setValue("fleet_name_", current.getString("dept_code__name"));
                    ServiceSign saveSvr = FplServices.SvrDriverDetalis.saveDrivercertificateNew.callLocal(this, current);
                    if (saveSvr.isFail()) {
                        return page.setMessage(saveSvr.message());
                    }
                    // The success message goes into the detail page's buffer, and modify shows it
                    // after the redirect.
                    buff2.setValue("msg", "保存成功");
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
                operaField4.createUrl((ds, url) -> url.setSite("FrmCorpDriver.bindCaptainMiddle")
                        .putParam("driverUserCode", row.getString("driver_user_code_"))
                        .putParam("driverNo", row.getString("driver_no_"))
                        .putParam("phoneNum", phoneNum)
                        .putParam("captainUserCode", ds.getString("captain_user_code_"))
                        .putParam("bindingStatus", String.valueOf(BindingStatus.未绑定.ordinal())));
                if (getClient().isPhone()) {
                    grid.addLine().addItem(itField).setTable(true);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }
                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return page;
        }
    }


    // ---- from FrmCorpDriver.6.java ----

    public IPage modifyDriverType() {
        // Builds the page for changing a driver's type across the group's companies. A read-only
        // header form shows the driver and the group name, and below it a grid lists the driver's
        // type in each company with an editable select. Changed rows are marked by script and
        // saved through saveData.
        var page = new UICustomPage(this);
        page.addScriptFile("js/modifyDocument-7.js");
        page.addCssFile("css/FrmEnclosure_new_pc.css");
        // When a type select changes, its row (li on phones, tr on desktop) gets role="edit". This
        // marks the rows to be saved.
        page.addScriptCode(html -> html.print("""
                let dom = isPhone() ? 'li' : 'tr';
                $("select[name='type_']").on('change', function(){$(this).closest(dom).attr('role', 'edit')});
                """));
        {
            var helper = new UISheetHelp(page.getToolBar(this));
            helper.setCaption("操作说明");
            helper.addLine("修改子公司司机类型");
        }

        String phoneNum = this.getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage("司机手机号不允许为空");
        }
        String driverUserCode = this.getRequest().getParameter("driverUserCode");
        if (Utils.isEmpty(driverUserCode)) {
            return page.setMessage("司机用户代码不允许为空");
        }

        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmCorpDriver.modify?phoneNum=%s", phoneNum), "司机内容");
        header.setPageTitle("修改司机类型");

        // The current account's OurInfoEntity supplies the group short name shown on the form.
        // Without it, the page stops with a message.
        Optional<OurInfoEntity> optionalOurInfo = OurInfoList.get(this.getCorpNo());
        if (optionalOurInfo.isEmpty()) {
            return page.setMessage("未查询到当前帐套信息");
        }

        var sign = FplServices.SvrDriverInfoBase.search.callLocal(this,
                DataRow.of("phone_num_", phoneNum, "driver_user_code_", driverUserCode));
        if (sign.isFail()) {
            return page.setMessage(sign.message());
        }
        if (sign.dataOut().eof()) {
            return page.setMessage("未查询到当前司机信息");
        }

        DataRow carRow = sign.dataOut().current();
        // group_name_ is added to the driver row only for display. It is a read-only field on this
        // form.
        carRow.setValue("group_name_", optionalOurInfo.get().getShortName_());

        var form = page.createForm();
        form.setRecord(carRow);
        {
            // 第一行
            var field = new StringField(form, "司机用户代码", "driver_user_code_");
            field.setHidden(true);
            field = new StringField(form, "集团公司", "group_name_");
            field.setReadonly(true);
            field = new StringField(form, "司机姓名", "name_");
            field.setReadonly(true);

            // 第二行
            var fType = new OptionField(form, "司机类型", "type_");
            fType.copyValues(DriverInfoEntity.Type.values());
            fType.setReadonly(true);
        }

        try {
            // searchDriverType returns one row per company for this driver user code, and each row
            // becomes a grid line.
            var svr = FplServices.SvrDriverDetalis.searchDriverType.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            var myForm = new UIForm(page.getContent());
            myForm.setId("form1").setRole("modify");

            var grid = page.createGrid(myForm, svr.dataOut());
            var f2 = new StringField(grid, "所属公司", "corp_no_");
            var f3 = new StringField(grid, "司机用户代码", "driver_user_code_");
            var f = new StringField(grid, "所属公司", "corp_name_", 3);
            var f1 = new StringField(grid, "司机姓名", "name_", 3);
            var f4 = new OptionField(grid, "司机类型", "type_", 3);

            // Writes the select by hand so that the option whose ordinal, as a string, equals the
            // record's type_ is marked selected. For example, type_ "1" selects the option with
            // ordinal 1. A record with no type_ matches no option.
            f4.createText((record, html) -> {
                html.println("<select id='type_' name='type_'>");
                for (var type : DriverInfoEntity.Type.values()) {
                    html.println("<option value='%s'", type.ordinal());
                    if (String.valueOf(type.ordinal()).equals(record.getString("type_")))
                        html.println(" selected");
                    html.println(">%s</option>", type.name());
                }
                html.println("</select>");
            });

            var footer = page.getFooter();
            // On phones, the company number goes into a hidden read-only input named corp_no_, and
            // the save button calls saveTran_phone instead of saveTran.
            if (this.getClient().isPhone()) {
                f2.createText((record, html) -> {
                    html.println(
                            "<input style=\"display: none;\" autocomplete=\"off\" name=\"corp_no_\" id=\"corp_no_\" type=\"text\" value=\"%s\" readonly>",
                            record.getString("corp_no_"));
                }).setName("");
                grid.addLine().addItem(f2).setTable(true);

                grid.addLine().addItem(f).setTable(true);
                grid.addLine().addItem(f4).setTable(true);
                footer.addButton("保存", "javascript:saveTran_phone('FrmCorpDriver.saveData', this);");
            } else {
                footer.addButton("保存", "javascript:saveTran('FrmCorpDriver.saveData', this);");
            }
        } catch (Exception e) {
            return page.setMessage(e.getMessage());
        }

        return page;
    }

    public Object saveData() throws IOException {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modifyDriverType")) {
            // The "data" parameter must hold a DataSet in JSON form. It is passed to
            // modifyDriverType unchanged.
            String val = this.getRequest().getParameter("data");
            DataSet dataSet = new DataSet();
            dataSet.setJson(val);
            var svr = FplServices.SvrDriverDetalis.modifyDriverType.callLocal(this, dataSet);
            var jsonPage = new JsonPage(this);
            // Returns a JSON result with success and either "保存成功" or the service's message, for
            // the page script to show.
            return jsonPage.setResultMessage(svr.isOk(), svr.isOk() ? "保存成功" : svr.message());
        }
    }

    /**
     * Changes a driver's login phone number. GET shows the form. A POST with opera=modify checks
     * the new number, updates the central user account, the local driver records and the remote
     * driver records in that order, and redirects to the detail page under the new number.
     */
    public IPage updateDriverPhone() {
        var driverUserCode = getRequest().getParameter("driverUserCode");
        var oldPhoneNum = getRequest().getParameter("phoneNum");
        var jspPage = new UICustomPage(this);

        // 顶部信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改司机手机号");

        // 说明
        var toolbar = jspPage.getToolBar(this);
        var helper = new UISheetHelp(toolbar);
        helper.addLine(" 修改司机手机号后：");
        helper.addLine("1. 该司机如果原来有其他可以切换的帐号将不能再切换到原有关联帐号");
        helper.addLine("2. 司机登录用的手机号也会修改，以后登录需要用新手机号");
        helper.addLine("3. 该司机在所有企业下的司机档案中的手机号都将修改成新的手机号");
        helper.addLine("4. 如果有旧手机号下绑定多个帐号，且有微信登录，微信登录将失效，需要重新使用微信登录授权一次");
        helper.addLine("5. 如果旧手机号有对应员工，对应员工手机号也将更新成新的手机号");
        helper.addLine("<span style='color:red'>请谨慎修改！</span>");

        // This buffer is not in a try-with-resources block. The finally below closes it on every
        // path, including the early returns.
        var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.updateDriverPhone");

        try {
            // 查询司机信息
            ServiceSign driverSvr = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("driver_user_code_", driverUserCode));
            // isFail passes the failure message to jspPage::setMessage, and the page is returned
            // showing it.
            if (driverSvr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            var form = jspPage.createForm();
            var dataOut = driverSvr.dataOut();
            form.setRecord(dataOut.current());

            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            var field = new StringField(form, "司机姓名", "name_");
            field.setReadonly(true);

            field = new StringField(form, "身份证号", "identity_card_");
            field.setReadonly(true);

            field = new StringField(form, "旧手机号", "phone_num_");
            field.setReadonly(true);

            field = new StringField(form, "新手机号", "new_phone_num_");
            // The pattern allows exactly 11 digits starting with 1. For example, "13800000000"
            // passes and "0138..." does not.
            field.setPattern("1\\d{10}").setPlaceholder("请填入正确的手机号格式").setMark("需填写正确的手机号格式");

            form.readAll();

            // opera is "modify" only when the save button's submitForm call sent it, so a plain
            // reload only redisplays the form.
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && "modify".equals(submit)) {
                // 如果是提交数据，自动修改用户信息
                String newPhoneNum = form.current().getString("new_phone_num_");
                if (Utils.isEmpty(newPhoneNum)) {
                    return jspPage.setMessage("新手机号不能为空");
                }
                if (newPhoneNum.equals(oldPhoneNum)) {
                    return jspPage.setMessage("新手机号不能与旧手机号一致");
                }

                // 查询新手机号是否已被其他司机使用
                DataSet dataSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of("phone_num_", newPhoneNum)).dataOut();
                if (!dataSet.eof()) {
                    return jspPage.setMessage(String.format("手机号 %s 已被司机 %s 使用，手机号不允许重复", newPhoneNum, dataSet.getString("name_")));
                }

                // 依次更新总帐号、本地司机档案、远程司机基本信息及司机明细中的手机号，任一步失败即返回
                ServiceSign accountSign = AdminServices.SvrUserInfoManage.updateDriverPhone
                        .callRemote(new CenterToken(this), DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum));
                if (accountSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                // The local update receives both the old and new numbers, so records stored under
                // the old number can be found.
                ServiceSign driverDetailSign = FplServices.SvrDriverDetalis.updateDriverPhone
                        .callLocal(this, DataRow.of("driver_user_code_", driverUserCode, "old_phone_num_", oldPhoneNum, "new_phone_num_", newPhoneNum));
                if (driverDetailSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                ChainsLauncherSign truckSign = DriverServices.SvrTruckDriverInfoBase.updateDriverPhone
                        .callRemote(new DriverToken(this), DataRow.of("UserCode_", driverUserCode, "Mobile_", newPhoneNum));
                if (truckSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                ChainsLauncherSign truckDetailSign = DriverServices.SvrTruckDriverDetalis.updateDriverPhone
                        .callRemote(new DriverToken(this), DataRow.of("driver_user_code_", driverUserCode, "old_phone_num_", oldPhoneNum, "new_phone_num_", newPhoneNum));
                // The four calls run one after another, and each failure returns with its message.
                // Calls that already succeeded before a later failure are not reversed in this
                // method.
                if (truckDetailSign.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }

                // The redirect uses the new phone number, because the detail page looks the driver
                // up by phone and the old number no longer matches.
                try (var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                    buff1.setValue("msg", "修改成功！");
                    return new RedirectPage(this, UrlRecord.builder("FrmCorpDriver.modify")
                            .put("phoneNum", newPhoneNum).build().getUrl());
                }
            } else {
                // On a plain GET, a message left in this page's buffer is shown once and cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } finally {
            buff.close();
        }

        return jspPage;
    }

    /**
     * Runs the sync of drivers to HR and always redirects to the list. The outcome goes into the
     * list buffer as "msg": the failure message, the service's own "msg" from the head, or "同步成功"
     * when there is none.
     */
    public IPage syncToHr() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmCorpDriver")) {
            var sign = FplServices.SvrDriverDetalis.syncDriverToHr.callLocal(this);
            if (sign.isFail()) {
                buff.setValue("msg", sign.dataOut().message());
            } else {
                if (!Utils.isEmpty(sign.dataOut().head().getString("msg"))) {
                    buff.setValue("msg", sign.dataOut().head().getString("msg"));
                } else {
                    buff.setValue("msg", "同步成功");
                }
            }
        }
        return new RedirectPage(this, FrmCorpDriver.class.getSimpleName());
    }


    // ---- from FrmCorpDriver.7.java ----

    public IPage driverTypeChangeRecord() throws Exception {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("司机类型变更记录");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.driverTypeChangeRecord")) {
            var search = new VuiForm(jspPage.getContent());
            // Search state is kept in this page's buffer, and strict false keeps remembered values
            // when conditions change.
            search.action("FrmCorpDriver.driverTypeChangeRecord").templateId("FrmCorpDriverTypeChangeRecord").buffer(buff);
            search.strict(false);
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            search.addBlock(formStyle.getString("姓名", "name_"));
            search.addBlock(formStyle.getString("手机号", "phone_num_"));
            search.addBlock(new SsrFormStyleExtends().getYearMonth("年月","ym_")).fixed(search);
            // The type filter offers "全部" with an empty key, followed by each
            // DriverInfoEntity.Type with its ordinal as the key.
            var type = formStyle.getString("类型", "type_");
            type.toMap("", "全部");
            for (DriverInfoEntity.Type item : DriverInfoEntity.Type.values()) {
                type.toMap(item.ordinal()+"", item.name());
            }
            search.addBlock(type);
            search.addBlock(formStyle.getNumber("载入笔数", "maxRecord"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign signIn = FplServices.SvrDriverTypeChangeRecord.search.callLocal(this, search.dataRow());
            if (signIn.isFail()) {
                return jspPage.setMessage(signIn.message());
            }
            // 列表展现
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), signIn.dataOut());

            var itField = new ItField(grid);
            itField.setWidth(1);
            var fieldName = new StringField(grid, "姓名", "name_", 3);
            var fieldPhone = new StringField(grid, "手机号", "phone_num_", 4);

            // type_ holds an ordinal. The column prints the matching DriverInfoEntity.Type name.
            var fieldType = new OptionField(grid, "类型", "type_", 2)
                    .createText(
                    (ds, html) -> {
                        html.print(ds.getEnum("type_", DriverInfoEntity.Type.class).name());
                    }
            );

            var fieldStartTime = new StringField(grid, "起始时间", "start_time_", 4);
            var fieldEndTime = new StringField(grid, "结束时间", "end_time_", 4);

            var fieldOpera = new OperaField(grid, "操作", 2);
            fieldOpera.createText((ds, html) -> {
                // Each detail link passes the record's UID_ and opens driverTypeChangeRecordModify
                // in a new tab.
                html.print("<a href='%s' target='_blank'>详情</a>", UrlRecord.builder("FrmCorpDriver.driverTypeChangeRecordModify").put("UID_", ds.getString("UID_")).build().getUrl());
            });

            // On phones, the fields are arranged into four grid lines per record.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, fieldOpera);
                grid.addLine().addItem(fieldName, fieldPhone).setTable(true);
                grid.addLine().addItem(fieldStartTime, fieldEndTime).setTable(true);
                grid.addLine().addItem(fieldType,fieldOpera).setTable(true);
            }
        }

        return jspPage;

    }

    /**
     * Shows one driver-type change record by UID_ and lets non-child companies edit its start and
     * end times. It follows post-redirect-get: a submit is saved, the outcome goes into the
     * buffer, and the browser is redirected back here, where the stored message is shown.
     */
    public IPage driverTypeChangeRecordModify() throws Exception {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmCorpDriver.driverTypeChangeRecord", "司机类型变更记录");
        header.setPageTitle("司机类型变更记录");
        var toolbar = jspPage.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        help.setCaption("操作说明");
        help.addLine("此处可更改司机类型或时间");

        try(var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.driverTypeChangeRecordModify")) {
            // A message stored by the previous submit is shown first. It is cleared at the end of
            // a GET.
            if (!Utils.isEmpty(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
            }

            var uid = jspPage.getValue(buff, "UID_");
            // 调用服务
            final var dataIn = new DataRow().setValue("UID_", uid);
            ServiceSign signIn = FplServices.SvrDriverTypeChangeRecord.download.callLocal(this, dataIn);
            if (signIn.isFail()) {
                return jspPage.setMessage(signIn.message());
            }
            // No row for the UID_ means the record was deleted or has expired.
            if (signIn.dataOut().eof()) {
                return jspPage.setMessage("数据已不存在或已过期");
            }
            var vform = jspPage.createForm();
            vform.setRecord(signIn.dataOut().current());

            vform.setCssClass("modify");
            vform.setId("FrmCorpDriver.driverTypeChangeRecordModify");

            // The loaded UID_ is stored in the buffer so a later request without the parameter
            // still finds the record.
            buff.setValue("UID_", vform.current().getString("UID_"));
            // 是否为子公司
            var toeken = new GroupToken(this);
            var isGroup = toeken.isChildCorp();

            new StringField(vform, "业务主键", "UID_", 3).setHidden(true);
            new StringField(vform, "姓名", "name_", 3).setReadonly(true);
            new StringField(vform, "手机号", "phone_num_", 4).setReadonly(true);
            new OptionField(vform, "类型", "type_").copyValues(DriverInfoEntity.Type.values()).setReadonly(true);
            // Child companies see the times read-only, and the save button is hidden for them.
            new DateTimeField(vform, "起始时间", "start_time_", 4).setReadonly(isGroup);
            new DateTimeField(vform, "结束时间", "end_time_", 4).setReadonly(isGroup);

            // readAll returns null when the form was not submitted. That selects the branch below
            // that only clears the message.
            var submitId = vform.readAll();
            // 按钮 -- 保存
            if (!isGroup) {
                jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", vform.getId()));
            }

            if(submitId != null) {
                // 更新
                ServiceSign signIn2 = FplServices.SvrDriverTypeChangeRecord.modify.callLocal(this, vform.current());
                if (signIn2.isFail()) {
                    buff.setValue("msg", String.format("修改失败，原因：%s", signIn2.message()));
                } else {
                    buff.setValue("msg", String.format("修改成功"));
                }
                // The redirect carries the UID_ read at the start of the request.
                return new RedirectPage(this, "FrmCorpDriver.driverTypeChangeRecordModify").put("UID_",uid);
            } else {
                buff.setValue("msg", "");
            }
        }

        return jspPage;

    }

    /**
     * Lists the users authorised to use this driver's resources, found by the driver's ID number
     * with status DriverResourceStatus.已授权. The user, updater and creator codes are replaced by
     * names from the central user list. Phones get chunks with the updater and creator, and
     * desktop gets a grid.
     */
    public IPage driverAuthList() {
        var jspPage = new UICustomPage(this);
        // Values are read through the "FrmDriverResourceAuth.modify" buffer, so this page shares
        // its remembered name, identityCard and "msg" with that page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDriverResourceAuth.modify")) {
            var header = jspPage.getHeader();
            header.addLeftMenu("FrmCorpDriver.modify", "司机内容");
            header.setPageTitle("已授权用户列表");
            var toolbar = jspPage.getToolBar(this);
            var help = new UISheetHelp(toolbar);
            var driverName = jspPage.getValue(buff, "name");
            help.addLine(String.format("当前选择司机：<span style='font-weight: bold'>%s</span>", escapeHtml(driverName)));

            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 调用服务
            var dataIn = new DataRow();
            dataIn.setValue("status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal());
            dataIn.setValue("identity_card_", jspPage.getValue(buff, "identityCard"));
            var svr = AdminServices.SvrDriverResourceAuth.search.callLocal(this, dataIn);
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            // 列表展现
            var dataOut = svr.dataOut();
            // The full user list is fetched from the central service once and turned into a
            // code-to-name map, so each record needs no extra call.
            var callLocal = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this), new DataRow());
            var userMap = callLocal.dataOut().toMap("Code_", "Name_");
            dataOut.forEach(record -> {
                var userCode = record.getString("user_code_");
                var currentUserName = record.getString("update_user_");
                var createUserName = record.getString("create_user_");

                // A code missing from the map falls back to the code itself, so the column is
                // never left blank because of a missing name.
                record.setValue("UserName", userMap.getOrDefault(userCode, userCode));
                record.setValue("UpdateName", userMap.getOrDefault(currentUserName, currentUserName));
                record.setValue("CreateName", userMap.getOrDefault(createUserName, createUserName));

            });

            if (getClient().isPhone()) {
                var vuiChunk = new VuiChunk(jspPage.getContent());
                vuiChunk.dataSet(dataOut);
                var chunkStyle = vuiChunk.defaultStyle();
                var block1 = new VuiBlock2101(vuiChunk);
                // Each name links to the UserInfo page with the matching code. The lambda reads
                // dataOut at the record being rendered.
                block1.slot0(chunkStyle.getString2("更新人员", "UpdateName")
                        .url(() -> {
                            var urlRecord = new UrlRecord();
                            urlRecord.setSite("UserInfo");
                            urlRecord.putParam("code", dataOut.getString("update_user_"));
                            return urlRecord.getUrl();
                        })
                );
                block1.slot1(chunkStyle.getString2("", "update_date_"));
                var block2 = new VuiBlock2101(vuiChunk);
                block2.slot0(chunkStyle.getRowString2("创建人员", "CreateName")
                        .url(() -> {
                            var urlRecord = new UrlRecord();
                            urlRecord.setSite("UserInfo");
                            urlRecord.putParam("code", dataOut.getString("create_user_"));
                            return urlRecord.getUrl();
                        })
                );
                block2.slot1(chunkStyle.getString2("", "create_date_"));
            } else {
                // The desktop grid uses a template id built from the class's simple name and loads
                // saved grid settings after its blocks are added.
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName()+"_execute_grid_pc");
                grid.dataSet(dataOut);
                var style = grid.defaultStyle();
                grid.addBlock(style.getIt());
                grid.addBlock(
                        style.getString("用户", "UserName", 5)
                                .url(() -> {
                                            var urlRecord = new UrlRecord();
                                            urlRecord.setSite("UserInfo");
                                            urlRecord.putParam("code", dataOut.getString("user_code_"));
                                            return urlRecord.getUrl();
                                        }
                                )
                );
                grid.addBlock(
                        style.getString("更新人员", "UpdateName", 5)
                        .url(() -> {
                                    var urlRecord = new UrlRecord();
                                    urlRecord.setSite("UserInfo");
                                    urlRecord.putParam("code", dataOut.getString("update_user_"));
                                    return urlRecord.getUrl();
                                }
                        )
                );
                grid.addBlock(style.getDatetime("更新时间", "update_date_"));
                grid.addBlock(
                        style.getString("创建人员", "CreateName", 5)
                                .url(() -> {
                                        var urlRecord = new UrlRecord();
                                        urlRecord.setSite("UserInfo");
                                        urlRecord.putParam("code", dataOut.getString("create_user_"));
                                        return urlRecord.getUrl();
                                    }
                                )
                );
                grid.addBlock(style.getDatetime("创建时间", "create_date_"));

                grid.loadConfig(this);
            }
        }

        return jspPage;

    }

    /**
     * Shows the per-company driver counts from statisticsDriver: affiliated, non-affiliated and
     * their total.
     */
    public IPage statisticsDriver() {
        var jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("统计司机数据");

        UIForm form = new UIForm(jspPage.getContent());

        var signIn = FplServices.SvrDriverDetalis.statisticsDriver.callLocal(this);
        if (signIn.isFail()) {
            return jspPage.setMessage(signIn.message());
        }
        var dataOut = signIn.dataOut();
        // 列表展现
        DataGrid grid = jspPage.createGrid(form, dataOut);
        new StringField(grid, "公司名称", "corp_name_", 6);
        new StringField(grid, "公司别", "corp_no_", 6);
        new StringField(grid, "挂靠司机", "attachment_num_", 6);
        new StringField(grid, "非挂靠司机", "own_num_", 6);
        new StringField(grid, "合计", "sum_num_", 6);

        return jspPage;

    }

    /**
     * 集团司机检查报表
     */
    public IPage groupDriverCheck() {
        // Builds the group driver check report. A tab chooses one of three comparisons between
        // group and sub-company driver records, and the matching renderer fills a selectable grid.
        // The renderer also stores the column headers and data for exportReportExcel. Some users
        // get a footer to queue selected records to syncToOrderCorp.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        // 页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("集团司机检查报表");
        // 帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp _help = new UISheetHelp(toolbar);
        _help.addLine("1. 查询数据不一致的司机信息");
        _help.addLine("2. 查询子公司存在但是集团不存在司机信息");
        _help.addLine("3. 查询集团存在但是子公司不存在司机信息");

        UISheetUrl _url = new UISheetUrl(toolbar);
        _url.setCaption("数据统计");
        _url.addUrl().setName("司机数目总览").setSite("FrmCorpDriver.statisticsDriver");

        UISheetUrl exportSheet = new UISheetUrl(toolbar);
        exportSheet.setCaption("数据导出");
        exportSheet.addUrl().setName("报表数据导出").setSite("FrmCorpDriver.exportReportExcel");

        String tabs = "";
        VuiForm form = new VuiForm(jspPage.getContent());

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // An empty tab value defaults to "0", so the report opens on the field-difference
            // comparison.
            tabs = Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs");
            Map<String, String> tabsMap = new LinkedHashMap<>();
            tabsMap.put("0", "数据不一致");
            tabsMap.put("1", "子公司存在但是集团不存在司机");
            tabsMap.put("2", "集团存在但是子公司不存在司机");

            var formStyle = form.defaultStyle();
            form.buffer(buff);
            form.strict(false);
            form.dataRow(new DataRow());
            form.action("FrmCorpDriver.groupDriverCheck");
            form.addBlock(new SsrFormStyleExtends().getTabs("tabs")).toMap(tabsMap);
            //筛选框
            int style = 0;
            if(isPhone())
            {
                style = ViewDisplay.默认隐藏.ordinal();
                form.templateId(getClass().getSimpleName()+"_execute_search");
            }
            else{
                style = ViewDisplay.选择显示.ordinal();
                form.templateId(getClass().getSimpleName()+"_execute_search_pc");
            }
            form.addBlock(formStyle.getString("司机姓名", "name_")).display(style);
            form.addBlock(formStyle.getString("司机号码", "phone_num_")).display(style);
            // The load-size field has its display set to the literal 2, unlike the name and phone
            // fields, which use the device-dependent display value.
            form.addBlock(formStyle.getString("载入笔数", "maxRecord")).display(2);
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // After readAll, the tab value is set again on the form row, so the service receives
            // the resolved tab, with an empty value replaced by "0".
            form.dataRow().setValue("tabs", Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs"));

            // Each tab renders through its own method. A value other than "0", "1" or "2" renders
            // no grid.
            switch (tabs) {
                case "0" -> getDifferentFields(jspPage, form.dataRow());
                case "1" -> getGroupAbsences(jspPage, form.dataRow());
                case "2" -> getSubAbsences(jspPage, form.dataRow());
            }

            // The select-all footer and the sync button appear only when the user code equals the
            // corp number followed by "SS", or when the corp number equals one fixed value.
            if (getCorpNo().concat("SS").equals(getUserCode()) || "222024".equals(getCorpNo())) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("items");
                footer.getOperation().getCheckAll().setCaption("全选");
                // The button submits the report's form2, which holds the items checkboxes, to
                // syncToOrderCorp.
                footer.addButton("仅同步附件到其他帐套", "javascript:submitForm('form2','','FrmCorpDriver.syncToOrderCorp')");
            }

            //弹窗
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }


    // ---- from FrmCorpDriver.8.java ----

    public IPage syncToOrderCorp() {
        // The key is the report page's buffer name. Every outcome is written there as "msg" and
        // the browser is redirected back to that page, which shows it.
        String key = "FrmCorpDriver.groupDriverCheck";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            // Each checked box sends a value of the form corp number, backtick, driver user code,
            // written by the report renderers.
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择需要同步的记录！");
                return new RedirectPage(this, key);
            }
            List<Map<String, String>> list = new ArrayList<>();
            Map<String, Long> map = new HashMap<>();
            for (String item : items) {
                // A value without a backtick splits into one part and is rejected with a form
                // error.
                String[] split = item.split("`");
                if (split.length < 2) {
                    buff.setValue("msg", "表单传值有误！");
                    return new RedirectPage(this, key);
                }
                list.add(Map.of("corp_no_", split[0], "driver_user_code_", split[1]));
                // Counts how many times each driver user code is selected. For example, "A`u1" and
                // "B`u1" give u1 a count of 2, which the next loop rejects.
                map.put(split[1], map.get(split[1]) == null ? 1L : map.get(split[1]) + 1L);
            }
            for (Map.Entry<String, Long> item : map.entrySet()) {
                if (item.getValue() > 1L) {
                    buff.setValue("msg", String.format("不可重复勾选 %s ！", item.getKey()));
                    return new RedirectPage(this, key);
                }
            }
            // When the queue bean cannot be obtained, the sync is reported as failed. Otherwise
            // all selected pairs are queued as one task, and the message asks the user to refresh
            // after a few seconds.
            QueueDriverSyncOrderCorp queue = Application.getBean(QueueDriverSyncOrderCorp.class);
            if (queue == null) {
                buff.setValue("msg", "发送同步队列失败！");
            } else {
                queue.appendToLocal(this, new QueueDriverSyncOrderCorpData(list));
                buff.setValue("msg", "发送同步队列成功，请3秒后刷新页面！");
            }
            return new RedirectPage(this, key);
        }
    }

    /**
     * Renders tab "0" of the group check, the records whose fields differ between group and
     * sub-company. Every listed field is shown, and those named in diff_fields_ are marked red.
     * The column header map and the data are stored in the report buffer for exportReportExcel.
     */
    public void getDifferentFields(UICustomPage jspPage, DataRow headIn) {
        ServiceSign svr = FplServices.SvrDriverDetalis.searchDifferences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        // 选择
        AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
        fdSelect.createText((record2, html) -> {
            html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", escapeHtml(record2.getString("corp_no_")), escapeHtml(record2.getString("driver_user_code_")));
        });
        // 序号
        new ItField(grid);
        // columnRow serves twice: its entries become the grid columns here, and the same map,
        // stored as JSON, becomes the Excel header in exportReportExcel.
        DataRow columnRow = new DataRow();
        columnRow.setValue("name_", "司机姓名");
        columnRow.setValue("corp_name_", "账套名称");
        columnRow.setValue("phone_num_", "司机号码");
        columnRow.setValue("identity_card_", "身份证");
        columnRow.setValue("identity_address_", "身份证地址");
        columnRow.setValue("identity_issuing_authority_", "身份证发证机关");
        columnRow.setValue("start_time_", "身份证有效期起");
        columnRow.setValue("end_time_", "身份证有效期止");
        columnRow.setValue("patente_name_", "驾驶证姓名");
        columnRow.setValue("patente_no_", "驾驶证编号");
        columnRow.setValue("license_type_", "准驾车型");
        columnRow.setValue("license_address_", "驾驶证发放机关");
        columnRow.setValue("license_first_time_", "驾驶证初次领证时间");
        columnRow.setValue("license_start_time_", "驾驶证有效期起");
        columnRow.setValue("license_end_time_", "驾驶证有效期止");
        columnRow.setValue("business_qualification_no_", "从业资格证号");
        columnRow.setValue("qualification_start_date_", "从业证开始日期");
        columnRow.setValue("qualification_end_date_", "从业证结束日期");
        columnRow.setValue("qualification_issuing_authority_", "从业证发证机关");
        for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
            new StringField(grid, (String) entry.getValue(), entry.getKey(), 9).setAlign("center").createText((record2, html) -> {
                String diffFields = record2.getString("diff_fields_");
                // A field is marked when its code occurs anywhere in diff_fields_. A marked empty
                // value shows "(检测)缺少该值" instead of a blank.
                if (diffFields.contains(entry.getKey())) {
                    html.print("<span class='redColor'>%s</span>", Utils.isEmpty(record2.getString(entry.getKey())) ? "(检测)缺少该值" : escapeHtml(record2.getString(entry.getKey())));
                } else {
                    html.print("<span>%s</span>", escapeHtml(record2.getString(entry.getKey())));
                }
            });
        }
        // 认证状态
        new StringField(grid, "认证状态", "status_", 6).setAlign("center").createText((record2, html) -> {
            String diffFields = record2.getString("diff_fields_");
            if (diffFields.contains("status_")) {
                html.print("<span class='redColor'>%s</span>", record2.getEnum("status_", DriverStatus.class).name());
            } else {
                html.print("<span>%s</span>", record2.getEnum("status_", DriverStatus.class).name());
            }
        });
        // 员工类型
        new StringField(grid, "员工类型", "type_", 4).setAlign("center").createText((record2, html) -> {
            String diffFields = record2.getString("diff_fields_");
            if (diffFields.contains("type_")) {
                html.print("<span class='redColor'>%s</span>", record2.getEnum("type_", DriverInfoEntity.Type.class).name());
            } else {
                html.print("<span>%s</span>", record2.getEnum("type_", DriverInfoEntity.Type.class).name());
            }
        });
        // 司机状态
        new StringField(grid, "司机状态", "driver_status_", 4).setAlign("center").createText((record2, html) -> {
            String diffFields = record2.getString("diff_fields_");
            if (diffFields.contains("driver_status_")) {
                html.print("<span class='redColor'>%s</span>", record2.getEnum("driver_status_", DriverInfoEntity.DriverStatusType.class).name());
            } else {
                html.print("<span>%s</span>", record2.getEnum("driver_status_", DriverInfoEntity.DriverStatusType.class).name());
            }
        });
        // The three enum columns are added to columnRow only after the generic loop, so they get
        // the enum-name rendering above and still appear in the export.
        columnRow.setValue("status_", "认证状态");
        columnRow.setValue("type_", "员工类型");
        columnRow.setValue("driver_status_", "司机状态");
        // 展示各个附件对象是否存在
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String field = item.getobjTypeName();
            new StringField(grid, item.name().concat("附件"), field, 5).createText((record2, html) -> {
                if (!record2.hasValue(field)) {
                    return;
                }
                String diffFields = record2.getString("diff_fields_");
                if (diffFields.contains(field)) {
                    html.print("<span class='redColor'>%s</span>", record2.getBoolean(field) ? "存在" : "不存在");
                } else {
                    html.print("<span>%s</span>", record2.getBoolean(field) ? "存在" : "不存在");
                }
            });
            columnRow.setValue(field, item.name().concat("附件"));
        }
        // Stores the headers and rows as JSON in the report buffer. exportReportExcel reads these
        // two keys back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

    /**
     * Renders tab "2" of the group check, the drivers present in the group but missing in a
     * sub-company. In these rows the name cell shows "缺少该司机" for rows of other corps. The service
     * result is stored in the report buffer as well as the headers and data used by the export.
     */
    public void getSubAbsences(UICustomPage jspPage, DataRow headIn) {
        ServiceSign svr = FplServices.SvrDriverDetalis.searchSubAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("dataOut", dataOut.json());
        }
        UIForm form2 = new UIForm(jspPage.getContent());
        form2.setId("form2");
        DataGrid grid = jspPage.createGrid(form2, dataOut);
        // 选择
        AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
        fdSelect.createText((record2, html) -> {
            html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", escapeHtml(record2.getString("corp_no_")), escapeHtml(record2.getString("driver_user_code_")));
        });
        // 序号
        new ItField(grid);
        new StringField(grid, "账套名称", "corp_name_", 10).setAlign("center");
        // 司机姓名
        new StringField(grid, "司机姓名", "name_", 10).setAlign("center").createText((record2, html) -> {
            // Any row of a sub-company (not the group account itself) shows "缺少该司机" in place of the name.
            if (!getCorpNo().equals(record2.getString("corp_no_"))) {
                html.print("<span class='redColor'>%s</span>", "缺少该司机");
            } else {
                html.print("<span>%s</span>", escapeHtml(record2.getString("name_")));
            }
        });
        DataRow columnRow = new DataRow();
        columnRow.setValue("corp_name_", "账套名称");
        columnRow.setValue("name_", "司机姓名");
        columnRow.setValue("phone_num_", "司机号码");
        columnRow.setValue("identity_card_", "身份证");
        columnRow.setValue("identity_address_", "身份证地址");
        columnRow.setValue("identity_issuing_authority_", "身份证发证机关");
        columnRow.setValue("start_time_", "身份证有效期起");
        columnRow.setValue("end_time_", "身份证有效期止");
        columnRow.setValue("patente_name_", "驾驶证姓名");
        columnRow.setValue("patente_no_", "驾驶证编号");
        columnRow.setValue("license_type_", "准驾车型");
        columnRow.setValue("license_address_", "驾驶证发放机关");
        columnRow.setValue("license_first_time_", "驾驶证初次领证时间");
        columnRow.setValue("license_start_time_", "驾驶证有效期起");
        columnRow.setValue("license_end_time_", "驾驶证有效期止");
        columnRow.setValue("business_qualification_no_", "从业资格证号");
        columnRow.setValue("qualification_start_date_", "从业证开始日期");
        columnRow.setValue("qualification_end_date_", "从业证结束日期");
        columnRow.setValue("qualification_issuing_authority_", "从业证发证机关");
        for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
            // The company and name entries are skipped in this loop because they were already
            // added as custom columns above. They stay in columnRow, so the export still includes
            // them.
            if ("corp_name_".equals(entry.getKey()) || "name_".equals(entry.getKey())) {
                continue;
            }
            // Plain columns print the escaped value with no difference marking, unlike the
            // field-difference tab.
            new StringField(grid, (String) entry.getValue(), entry.getKey(), 9).setAlign("center").createText((record2, html) -> {
                html.print(escapeHtml(record2.getString(entry.getKey())));
            });
        }
        // 认证状态
        new StringField(grid, "认证状态", "status_", 6).setAlign("center").createText((record2, html) -> {
            html.print(record2.getEnum("status_", DriverStatus.class).name());
        });
        // 员工类型
        new StringField(grid, "员工类型", "type_", 6).setAlign("center").createText((record2, html) -> {
            html.print(record2.getEnum("type_", DriverInfoEntity.Type.class).name());
        });
        // 司机状态
        new StringField(grid, "司机状态", "driver_status_", 6).setAlign("center").createText((record2, html) -> {
            html.print(record2.getEnum("driver_status_", DriverInfoEntity.DriverStatusType.class).name());
        });
        columnRow.setValue("status_", "认证状态");
        columnRow.setValue("type_", "员工类型");
        columnRow.setValue("driver_status_", "司机状态");
        // 展示各个附件对象是否存在
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String field = item.getobjTypeName();
            // The attachment columns still mark types listed in diff_fields_ in red.
            new StringField(grid, item.name().concat("附件"), field, 5).createText((record2, html) -> {
                if (!record2.hasValue(field)) {
                    return;
                }
                String diffFields = record2.getString("diff_fields_");
                if (diffFields.contains(field)) {
                    html.print("<span class='redColor'>%s</span>", record2.getBoolean(field) ? "存在" : "不存在");
                } else {
                    html.print("<span>%s</span>", record2.getBoolean(field) ? "存在" : "不存在");
                }
            });
            columnRow.setValue(field, item.name().concat("附件"));
        }
        // Headers and data are stored under the keys exportReportExcel reads. Whichever tab
        // rendered last decides what gets exported.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }


    // ---- from FrmCorpDriver.9.java ----
    // 司机差异报表：显示列表并缓存列名与数据供导出使用
    public void getGroupAbsences(UICustomPage jspPage, DataRow headIn) {
        // Renders tab "1", the drivers present in a sub-company but missing in the group. It uses
        // the same selectable grid, plain field columns, enum names and attachment columns as the
        // other tabs, and stores the result for export.
        ServiceSign svr = FplServices.SvrDriverDetalis.searchGroupAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // The array form of the buffer key names the same "FrmCorpDriver.groupDriverCheck" buffer
        // the other tabs write.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("dataOut", dataOut.json());
        }

        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
        fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                escapeHtml(record.getString("corp_no_")), escapeHtml(record.getString("driver_user_code_"))));
        new ItField(grid);

        // 列代码与列名，同时用于导出报表的表头
        DataRow columnRow = new DataRow();
        columnRow.setValue("name_", "司机姓名");
        columnRow.setValue("corp_name_", "账套名称");
        columnRow.setValue("phone_num_", "司机号码");
        columnRow.setValue("identity_card_", "身份证");
        columnRow.setValue("identity_address_", "身份证地址");
        columnRow.setValue("identity_issuing_authority_", "身份证发证机关");
        columnRow.setValue("start_time_", "身份证有效期起");
        columnRow.setValue("end_time_", "身份证有效期止");
        columnRow.setValue("patente_name_", "驾驶证姓名");
        columnRow.setValue("patente_no_", "驾驶证编号");
        columnRow.setValue("license_type_", "准驾车型");
        columnRow.setValue("license_address_", "驾驶证发放机关");
        columnRow.setValue("license_first_time_", "驾驶证初次领证时间");
        columnRow.setValue("license_start_time_", "驾驶证有效期起");
        columnRow.setValue("license_end_time_", "驾驶证有效期止");
        columnRow.setValue("business_qualification_no_", "从业资格证号");
        columnRow.setValue("qualification_start_date_", "从业证开始日期");
        columnRow.setValue("qualification_end_date_", "从业证结束日期");
        columnRow.setValue("qualification_issuing_authority_", "从业证发证机关");
        for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
            new StringField(grid, (String) entry.getValue(), entry.getKey(), 9).setAlign("center")
                    .createText((record, html) -> html.print(escapeHtml(record.getString(entry.getKey()))));
        }
        new StringField(grid, "认证状态", "status_", 6).setAlign("center")
                .createText((record, html) -> html.print(record.getEnum("status_", DriverStatus.class).name()));
        new StringField(grid, "员工类型", "type_", 6).setAlign("center")
                .createText((record, html) -> html.print(record.getEnum("type_", DriverInfoEntity.Type.class).name()));
        new StringField(grid, "司机状态", "driver_status_", 6).setAlign("center")
                .createText((record, html) -> html.print(record.getEnum("driver_status_", DriverInfoEntity.DriverStatusType.class).name()));
        columnRow.setValue("status_", "认证状态");
        columnRow.setValue("type_", "员工类型");
        columnRow.setValue("driver_status_", "司机状态");

        // 附件列，存在差异的标红显示
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String fieldCode = item.getobjTypeName();
            new StringField(grid, item.name().concat("附件"), fieldCode, 5).createText((record, html) -> {
                // A cell is printed only when the record has a value for that attachment type. It
                // is red when the type is listed in diff_fields_.
                if (record.hasValue(fieldCode)) {
                    String diffFields = record.getString("diff_fields_");
                    if (diffFields.contains(fieldCode)) {
                        html.print("<span class='redColor'>%s</span>", record.getBoolean(fieldCode) ? "存在" : "不存在");
                    } else {
                        html.print("<span>%s</span>", record.getBoolean(fieldCode) ? "存在" : "不存在");
                    }
                }
            });
            columnRow.setValue(fieldCode, item.name().concat("附件"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode(html -> html.println("initScrollBarHistory('content');"));
    }

    // 报表导出
    public IPage exportReportExcel() throws IOException, WriteException {
        // Writes the report last rendered by groupDriverCheck as an .xls download. The headers and
        // data are read from the report buffer, enum ordinals and attachment booleans are turned
        // into text, and a workbook is streamed straight to the response. It returns null because
        // the response has already been written.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.groupDriverCheck"})) {
            DataRow columnRow = new DataRow().setJson(buff.getString("columnRow"));
            DataSet columnValue = new DataSet().setJson(buff.getString("columnValue"));
            List<PAccessorysEntity.ObjType> list = QueueDriverSyncOrderCorpData.objTypeList;
            // Converts each row in place: status_, type_ and driver_status_ become enum names, and
            // each attachment flag becomes 存在 or 不存在, matching what the grid showed.
            while (columnValue.fetch()) {
                columnValue.setValue("status_", columnValue.getEnum("status_", DriverStatus.class).name());
                columnValue.setValue("type_", columnValue.getEnum("type_", DriverInfoEntity.Type.class).name());
                columnValue.setValue("driver_status_", columnValue.getEnum("driver_status_", DriverInfoEntity.DriverStatusType.class).name());

                for (PAccessorysEntity.ObjType item : list) {
                    columnValue.setValue(item.getobjTypeName(), columnValue.getBoolean(item.getobjTypeName()) ? "存在" : "不存在");
                }
            }
            // The conversion loop leaves the cursor past the last row. first() moves it back so
            // the template outputs every row.
            columnValue.first();

            // The file name starts with the current time formatted as text, and is URL-encoded for
            // the Content-Disposition header, because it contains non-ASCII characters.
            String fileName = new Datetime().format("yyyy年MM月dd日HH点mm分ss秒").toString() + "_司机差异报表导出.xls";
            String fname = URLEncoder.encode(fileName, "UTF-8");
            HttpServletResponse response = getResponse();
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + fname);
            response.setContentType("application/msexcel");
            ServletOutputStream os = response.getOutputStream();

            ExcelTemplate template = new ExcelTemplate();
            template.setColumns(new ArrayList<>());
            template.setFileName(fileName);
            template.setDataSet(columnValue);
            // The column list was just set to an empty list, so this branch always runs. It builds
            // one string column per columnRow entry, in the order items() returns.
            if (template.getColumns().size() == 0) {
                for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
                    StringColumn column = new StringColumn();
                    column.setCode(entry.getKey());
                    column.setName((String) entry.getValue());
                    template.addColumn(column);
                }
            }

            // The jxl workbook writes to the response stream. write() must come before close(),
            // and the stream is closed after the workbook.
            WritableWorkbook workbook = Workbook.createWorkbook(os);
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            template.output(sheet);

            workbook.write();
            workbook.close();
            os.close();

            // A permanent export-log entry with the user code and name is written after the file
            // has been sent.
            HistoryLevel.Forever.append(this, HistoryType.导出日志, String.format("%s %s 对司机差异报表进行了导出 ", this.getUserCode(), this.getSession().getUserName()));
        }
        return null;
    }

    // 司机绑定车队长页面
    public IPage addBindCaptain() {
        // Lists active fleet captains, with a name and phone search, so one can be bound to the
        // driver with the given phone number. Each bind link sends the driver's codes, the
        // captain's user code and BindingStatus.已绑定 to bindCaptainMiddle.
        UICustomPage page = new UICustomPage(this);
        String phoneNum = this.getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(phoneNum)) {
            return page.setMessage("司机手机号 不允许为空");
        }

        // 操作说明
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.setCaption("操作说明");
        section.addLine("选择车队长与司机进行绑定操作");

        // 返回
        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmCorpDriver.otherInformation?phoneNum=%s", phoneNum), "其他资料");
        header.setPageTitle("司机绑定车队长");

        // 根据手机号查询司机
        var searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this, DataRow.of("phone_num_", phoneNum));
        if (searchSvr.isFail()) {
            return page.setMessage(searchSvr.message());
        }

        if (searchSvr.dataOut().eof()) {
            return page.setMessage("未查询到司机信息");
        }
        DataRow row = searchSvr.dataOut().current();

        // 查询车队长
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.addBindCaptain"})) {
            UIFormHorizontal search = page.createSearch(buff);
            // captain_status_ is set to CaptainStatus.生效 on the search row before readAll, so the
            // search filters on it and only active captains are listed.
            search.current().setValue("captain_status_", CarCaptainInfoEntity.CaptainStatus.生效);
            new StringField(search, "姓名", "captain_name_");
            new StringField(search, "手机号", "captain_phone_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataSet dataOut = FplServices.SvrCarCaptainBase.search.callLocal(this, search.current()).dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField nameField = new StringField(grid, "姓名", "captain_name_", 6);
            StringField phoneField = new StringField(grid, "手机号", "captain_phone_", 8);
            RadioField typeField = new RadioField(grid, "类型", "captain_type_", 4).add(CarCaptainInfoEntity.CaptainType.values());
            OperaField operaField = new OperaField(grid, "操作", 3);
            operaField.setValue("绑定").setShortName("");
            // 绑定url跳转
            operaField.createUrl((ds, url) -> {
                url.setSite("FrmCorpDriver.bindCaptainMiddle")
                        .putParam("driverUserCode", row.getString("driver_user_code_"))
                        .putParam("driverNo", row.getString("driver_no_"))
                        .putParam("phoneNum", phoneNum)
                        .putParam("captainUserCode", ds.getString("captain_user_code_"))
                        .putParam("bindingStatus", String.valueOf(BindingStatus.已绑定.ordinal()));
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, operaField);
                grid.addLine().addItem(nameField, phoneField).setTable(true);
                grid.addLine().addItem(typeField).setTable(true);
            }

            // Errors from bindCaptainMiddle come back through this buffer and are shown once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    // 绑定车队长中间页
    public IPage bindCaptainMiddle() {
        // Validates the binding request and calls updateDriverCaptainBindStatus. On failure it
        // returns to addBindCaptain with the message in that page's buffer. On success it goes to
        // otherInformation with "绑定成功" or "解绑成功" in that page's buffer.
        DataRow row = new DataRow();
        String driverUserCode = this.getRequest().getParameter("driverUserCode");
        String driverNo = this.getRequest().getParameter("driverNo");
        String captainUserCode = this.getRequest().getParameter("captainUserCode");
        String bindStatus = this.getRequest().getParameter("bindingStatus");
        String phoneNum = this.getRequest().getParameter("phoneNum");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.addBindCaptain"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.otherInformation"})) {

            // The checks run in order and each one overwrites msg, so when several parameters are
            // missing, the message shown is the one for the last missing parameter in this order.
            String msg = "";
            if (Utils.isEmpty(driverUserCode)) {
                msg = "司机用户代码不允许为空";
            }

            if (Utils.isEmpty(driverNo)) {
                msg = "司机代码不允许为空";
            }

            if (Utils.isEmpty(captainUserCode)) {
                msg = "车队长用户代码不允许为空";
            }

            if (Utils.isEmpty(bindStatus)) {
                msg = "绑定类型不允许为空";
            }

            if (Utils.isEmpty(phoneNum)) {
                msg = "司机手机号不允许为空";
            }

            if (!Utils.isEmpty(msg)) {
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }

            // operate_type_ records the change as OperateType.客服手动操作, and binding_status_ is
            // passed through as the raw parameter string.
            row.setValue("driver_user_code_", driverUserCode)
                    .setValue("captain_user_code_", captainUserCode)
                    .setValue("driver_no_", driverNo)
                    .setValue("operate_type_", CaptainDriverBindHistoryEntity.OperateType.客服手动操作)
                    .setValue("binding_status_", bindStatus);

            ServiceSign callLocal = FplServices.SvrCaptainDriver.updateDriverCaptainBindStatus.callLocal(this, row);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }

            // Only the string "0" is reported as a bind. Any other status value is reported as an
            // unbind.
            if ("0".equals(bindStatus)) {
                buff2.setValue("msg", "绑定成功");
            } else {
                buff2.setValue("msg", "解绑成功");
            }
            return new RedirectPage(this, "FrmCorpDriver.otherInformation").put("phoneNum", phoneNum);
        }
    }


    // ---- from FrmCorpDriver.10.java ----

    /**
     * 车队长绑定历史
     *
     * @return IPage
     */
    public IPage captainBindHistory() {
        // Lists the current and past captain bindings of the driver with the given phone number in
        // this company. The operation column is built from the operation type and the binding
        // flag.
        UICustomPage page = new UICustomPage(this);

        String phoneNum = getRequest().getParameter("phoneNum");
        if (Utils.isEmpty(phoneNum))
            return page.setMessage("司机手机号 不允许为空");

        UIHeader header = page.getHeader();
        header.addLeftMenu(String.format("FrmCorpDriver.otherInformation?phoneNum=%s", phoneNum), "其他资料");
        header.setPageTitle("车队长绑定记录");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询车队长与司机的当前和历史绑定记录");

        ServiceSign searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this,
                DataRow.of("phone_num_", phoneNum));
        if (searchSvr.isFail())
            return page.setMessage(searchSvr.message());
        if (searchSvr.dataOut().eof())
            return page.setMessage("未查询到司机信息");

        DataRow row = searchSvr.dataOut().current();
        ServiceSign svr = FplServices.SvrCaptainDriverBindHistory.search.callLocal(this,
                DataRow.of("driver_user_code_", row.getString("driver_user_code_"), "corp_no_", getCorpNo()));
        if (svr.isFail())
            return page.setMessage(String.format("查询绑定历史记录失败 %s", svr.message()));

        DataSet dataOut = svr.dataOut();

        DataGrid grid = page.createGrid(page.getContent(), dataOut);
        ItField itField = new ItField(grid);
        AbstractField col1 = new StringField(grid, "车队长姓名", "captain_name_", 6).setAlign("center");
        AbstractField col2 = new StringField(grid, "联系方式", "captain_phone_", 6).setAlign("center");
        AbstractField col3 = new StringField(grid, "操作类型", "operate_type_", 6)
                .createText((ds, html) -> {
                    CaptainDriverBindHistoryEntity.OperateType opera = (CaptainDriverBindHistoryEntity.OperateType)
                            ds.getEnum("operate_type_", CaptainDriverBindHistoryEntity.OperateType.class);
                    boolean bindingStatus = ds.getBoolean("binding_status_");
                    // The operation text is the first four characters of the OperateType name
                    // followed by 绑定 when binding_status_ is true, or 解绑 when it is false.
                    html.println(String.format("%s%s", opera.name().substring(0, 4), bindingStatus ? "绑定" : "解绑"));
                })
                .setAlign("center");
        AbstractField col4 = new StringField(grid, "操作时间", "create_time_", 8).setAlign("center");
        if (getClient().isPhone()) {
            grid.addLine().addItem(itField).setTable(true);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col3).setTable(true);
            grid.addLine().addItem(col4).setTable(true);
        }
        return page;
    }

    /**
     * 证件缺失非停用司机
     *
     * @return IPage
     */
    public IPage missAttachmentDriver() {
        // Lists drivers that are not disabled and lack ID card, driving licence or qualification
        // certificate images, with links to the page that supplies each missing one. Every link
        // carries backUrl and backUrlName pointing here, and the target pages and modify validate
        // them with isRelativeUrl.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看证件缺失的非停用司机");
        header.addLeftMenu(FrmCorpDriver.class.getSimpleName(), "司机资料维护");
        header.setPageTitle("证件缺失司机");

        VuiForm search = new VuiForm(jspPage.getContent());
        SsrFormStyleDefault formStyle = search.defaultStyle();
        search.strict(false);
        search.action("FrmCorpDriver.missAttachmentDriver");
        DataRow headIn = new DataRow();
        // The load size defaults to 500, the same as the desktop page size below.
        headIn.setValue("maxRecord", 500);
        search.dataRow(headIn);
        int display;
        if (isPhone()) {
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_missAttachmentDriver_search");
        } else {
            display = ViewDisplay.选择显示.ordinal();
            search.templateId(getClass().getSimpleName() + "_missAttachmentDriver_search_pc");
        }
        search.addBlock(formStyle.getString("司机姓名", "name_")).display(display);
        search.addBlock(formStyle.getString("司机号码", "phone_num_")).display(display);
        search.addBlock(formStyle.getString("载入笔数", "maxRecord")).display(display);
        // The search-text button binds to searchText, which the service receives along with name,
        // phone and maxRecord.
        search.addBlock(formStyle.getSearchTextButton().field("searchText"));
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        ServiceSign svr = FplServices.SvrDriverDetalis.searchMissAttachment.callLocal(this, search.dataRow());
        if (svr.isFail())
            return jspPage.setMessage(svr.dataOut().message());
        DataSet dataOut = svr.dataOut();

        if (getClient().isPhone()) {
            jspPage.addScriptCode(html -> html.println("initScrollBarHistory('main');"));

            VuiChunk chunk = new VuiChunk(jspPage.getContent());
            chunk.dataSet(dataOut);
            SsrBlockStyleDefault style1 = chunk.defaultStyle();
            SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

            VuiBlock310101 block1 = new VuiBlock310101(chunk);
            block1.slot0(style1.getIt());
            block1.slot1(style2.getCustomRowString("司机姓名", "name_", () -> {
                String driverName = dataOut.getString("name_");
                return String.format("<span style='display: flex;'>%s</span>", escapeHtml(driverName));
            }));
            block1.slot2(style1.getOpera(() -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmCorpDriver.modify")
                        .putParam("phoneNum", dataOut.getString("phone_num_").trim())
                        .putParam("backUrl", "FrmCorpDriver.missAttachmentDriver")
                        .putParam("backUrlName", "证件缺失司机");
                return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), dataOut.recNo());
            }));

            VuiBlock1101 block2 = new VuiBlock1101(chunk);
            block2.slot0(style1.getRowString2("司机号码", "phone_num_"));

            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            block3.slot0(style2.getCustomRowString("身份证", "sfz", () -> {
                // Attachment presence is read from boolean columns named by the ObjType ordinal as
                // a string. The ID card counts as complete only when both front and back are
                // present. Complete documents show "-".
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
                if (bool1 && bool2) {
                    return "-";
                } else {
                    // The driver number and phone number are HTML-escaped before they go into the
                    // single-quoted href.
                    return String.format("<a href='FrmCorpDriver.idLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                            escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")),
                            "FrmCorpDriver.missAttachmentDriver", "证件缺失司机");
                }
            }));
            block3.slot1(style2.getCustomRowString("驾驶证", "jsz", () -> {
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证副页面.ordinal()));
                if (bool1 && bool2) {
                    return "-";
                } else {
                    return String.format("<a href='FrmCorpDriver.driverLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                            escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")),
                            "FrmCorpDriver.missAttachmentDriver", "证件缺失司机");
                }
            }));

            VuiBlock1101 block4 = new VuiBlock1101(chunk);
            block4.slot0(style2.getCustomRowString("从业资格证", "cyzgz", () -> {
                boolean bool = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
                if (bool) {
                    return "-";
                } else {
                    return String.format("<a href='FrmCorpDriver.pqcLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s'>去补充</a>",
                            escapeHtml(dataOut.getString("driver_no_")), escapeHtml(dataOut.getString("phone_num_")),
                            "FrmCorpDriver.missAttachmentDriver", "证件缺失司机");
                }
            }));
        } else {
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(500);
            new ItField(grid);
            new StringField(grid, "司机姓名", "name_", 6);
            new StringField(grid, "司机号码", "phone_num_", 6);

            OperaField opera1 = new OperaField(grid, "身份证", 4);
            opera1.setShortName("");
            opera1.createText((row1, html) -> {
                boolean bool1 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
                boolean bool2 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
                if (bool1 && bool2) {
                    html.print("-");
                } else {
                    // The whole query URL is HTML-escaped before it goes into the href, because it
                    // contains raw parameter values and "&" separators.
                    html.print("<a href='%s'>去补充</a>", escapeHtml(String.format("FrmCorpDriver.idLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s",
                            row1.getString("driver_no_"), row1.getString("phone_num_"),
                            "FrmCorpDriver.missAttachmentDriver", "证件缺失司机")));
                }
            });

            OperaField opera2 = new OperaField(grid, "驾驶证", 4);
            opera2.setShortName("");
            opera2.createText((row1, html) -> {
                boolean bool1 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证.ordinal()));
                boolean bool2 = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.驾驶证副页面.ordinal()));
                if (bool1 && bool2) {
                    html.print("-");
                } else {
                    html.print("<a href='%s'>去补充</a>", escapeHtml(String.format("FrmCorpDriver.driverLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s",
                            row1.getString("driver_no_"), row1.getString("phone_num_"),
                            "FrmCorpDriver.missAttachmentDriver", "证件缺失司机")));
                }
            });

            OperaField opera3 = new OperaField(grid, "从业资格证", 4);
            opera3.setShortName("");
            opera3.createText((row1, html) -> {
                boolean bool = row1.getBoolean(String.valueOf(PAccessorysEntity.ObjType.从业资格证.ordinal()));
                if (bool) {
                    html.print("-");
                } else {
                    html.print("<a href='%s'>去补充</a>", escapeHtml(String.format("FrmCorpDriver.pqcLicense?driverNo=%s&phoneNum=%s&backUrl=%s&backUrlName=%s",
                            row1.getString("driver_no_"), row1.getString("phone_num_"),
                            "FrmCorpDriver.missAttachmentDriver", "证件缺失司机")));
                }
            });

            OperaField opera6 = new OperaField(grid, "操作", 4);
            opera6.setShortName("");
            opera6.setValue("内容");
            // The detail link includes this page as backUrl, so modify's header and phone back
            // button return here instead of to the driver list.
            opera6.createUrl((ds, url) -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmCorpDriver.modify")
                        .putParam("phoneNum", ds.getString("phone_num_").trim())
                        .putParam("backUrl", "FrmCorpDriver.missAttachmentDriver")
                        .putParam("backUrlName", "证件缺失司机");
                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
            });
        }
        return jspPage;
    }

    /**
     * Lists a driver's watermark-camera photos from the remote driver service, filtered by date
     * range and category. The driver number comes from this page's buffer. If it is missing, or
     * the driver is not found, the browser is redirected to the detail page with the reason in
     * that page's buffer.
     */
    public IPage watermarkCamera() {
        UICustomPage page = new UICustomPage(this);
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addScriptCode(html -> {
            html.println("$('#grid table tbody').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
        });

        UIToolbar toolBar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("该页面用于查询司机上传的水印相册");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.watermarkCamera")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                String driverNo = page.getValue(buff, "driverNo");
                if (Utils.isEmpty(driverNo)) {
                    buff2.setValue("msg", "司机编号不允许为空");
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }
                DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of(
                        "driver_no_", driverNo)).dataOut();
                if (driverSet.eof()) {
                    buff2.setValue("msg", "未查询到司机信息");
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }

                UIHeader header = page.getHeader();
                header.addLeftMenu("FrmCorpDriver.modify?phoneNum=" + driverSet.getString("phone_num_"), "司机资料详情");
                header.setPageTitle("司机水印相册");

                // The category options are the fixed keys "0" to "2" plus an empty "请选择" entry
                // that applies no filter.
                Map<String, String> categoryMap = new LinkedHashMap<>();
                categoryMap.put("", "请选择");
                categoryMap.put("0", "未分类");
                categoryMap.put("1", "装货磅单");
                categoryMap.put("2", "卸货磅单");
                UIFormHorizontal form = page.createSearch(buff);
                // The driver user code is set on the search row before readAll, so the remote
                // search is always limited to this driver.
                form.current().setValue("driver_user_code_", driverSet.getString("driver_user_code_"));
                new DateField(form, "起始日期", "start_time_");
                new DateField(form, "结束日期", "end_time_");
                new OptionField(form, "图片分类", "category_").copyValues(categoryMap);
                new ButtonField(form.getButtons(), "查询", "opera", "submit");
                form.readAll();

                ChainsLauncherSign svr = DriverServices.SvrTruckWatermarkCamera.search.callRemote(new DriverToken(this), form.current());
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }

                DataSet dataOut = svr.dataOut();
                // Each photo's info_ is parsed as JSON, and its address_ is copied into a column
                // the grid can show.
                while (dataOut.fetch()) {
                    String info = dataOut.getString("info_");
                    DataRow dataRow = new DataRow().setJson(info);
                    dataOut.setValue("address_", dataRow.getString("address_"));
                }

                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                ItField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, "文件", "src_", 3).createText((record1, html) -> {
                    html.print("<img src='%s' style='width:40px;height:20px'/>", escapeHtml(record1.getString("src_")));
                });
                StringField col2 = new StringField(grid, "上传地址", "address_", 10);
                StringField category = new StringField(grid, "图片分类", "category_", 5);
                StringField remark = new StringField(grid, "备注", "remark_", 8);
                StringField col4 = new StringField(grid, "上传人", "user_name_", 3);

                OperaField opera = new OperaField(grid);
                opera.setValue("下载");
                // The download link points straight at the photo's src_ value.
                opera.createUrl((record1, url) -> {
                    url.setSite(record1.getString("src_"));
                });
                if (page.isPhone()) {
                    opera.setShortName("");
                    grid.addLine().addItem(it, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(category, col4).setTable(true);
                    grid.addLine().addItem(remark).setTable(true);
                }

                String msg = page.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return page;
    }

    /**
     * Passes the function id to the parent's default dispatch unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // ---- from FrmCorpDriver.11.java ----

    @Override
    public IPage importExcel() throws Exception {
        // Builds the import page. Each addColumn pairs a field code with the spreadsheet header
        // text, and headers with "*" are the required columns. Each row is later passed to
        // importExecute with these field codes.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("driver_name_", "司机姓名*");
        page.addColumn("phone_num_", "联系电话*");
        page.addColumn("identity_card_", "身份证号*");
        page.addColumn("identity_issuing_authority_", "身份证发证机关");
        page.addColumn("identity_address_", "身份证地址");
        page.addColumn("start_time_", "身份证有效期起");
        page.addColumn("end_time_", "身份证有效期止");
        page.addColumn("patente_card_", "驾驶证号");
        page.addColumn("patente_no_", "驾驶证编号");
        page.addColumn("license_type_", "准驾车型");
        page.addColumn("license_address_", "驾驶证发证机关");
        page.addColumn("license_first_time_", "驾驶证初领时间");
        page.addColumn("license_start_time_", "驾驶证有效期起");
        page.addColumn("license_end_time_", "驾驶证有效期止");
        page.addColumn("business_qualification_no_", "从业资格证号");
        page.addColumn("qualification_start_date_", "有效期起");
        page.addColumn("qualification_end_date_", "有效期止");
        page.addColumn("qualification_issuing_authority_", "从业证发证机关");
        page.addColumn("type_", "员工类型");
        page.addColumn("payee_name_", "车队长姓名");
        page.addColumn("payee_id_card_", "车队长身份证号");
        page.addColumn("fleet_name_", "所属车队");
        page.addColumn("plate_name_", "所有人");
        page.addColumn("archives_no_", "档案编号");
        return page.show();
    }

    @Override
    public void importBefore(IHandle iHandle) throws Exception {

    }

    /**
     * Imports one spreadsheet row. The name and ID number are first checked with the identity
     * service, then the row is sent to importExcelForRow. Either failure gives a failed
     * ImportResult with that service's message. Otherwise the result carries the service's process
     * flag, UID_ and msg.
     */
    @Override
    public ImportResult importExecute(IHandle iHandle, DataRow row) {
        ServiceSign driverSvr = ApiServices.SvrIdentityCheck.execute
                .callLocal(iHandle, DataRow.of(
                        "name_", row.getString("driver_name_"),
                        "identity_card_", row.getString("identity_card_")));
        if (driverSvr.isFail()) {
            return new ImportResult(false, 0, driverSvr.dataOut().message()).fail();
        }
        ServiceSign svr = FplServices.SvrDriverDetalis.importExcelForRow.callLocal(iHandle, row);
        if (svr.isFail()) {
            return new ImportResult(false, 0, svr.dataOut().message()).fail();
        }
        return new ImportResult(svr.dataOut().getBoolean("process"),
                svr.dataOut().getInt("UID_"),
                svr.dataOut().getString("msg"));
    }

    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage tb) throws Exception {
        // A new document number of type TBType.IM is created. If an ImportLogEntity with that
        // number already exists, WorkingException is thrown. Otherwise a log row is inserted with
        // the file name, total row count, import type 司机 and zero amounts.
        var tbNo = BuildTBNo.CreateOfTB(iHandle, TBType.IM);
        EntityOne.open(iHandle, ImportLogEntity.class, tbNo)
                .isPresentThrow(() -> new WorkingException(String.format("【%s】此单号已存在！！", tbNo))).orElseInsert(i -> {
                    i.setFileName_(importFileEntity.getFile_name_());
                    i.setTbNo_(tbNo);
                    i.setAmount_(0.0);
                    i.setInvoiceAmount_(0.0);
                    i.setImportTotal_(importFileEntity.getImport_total_row_());
                    i.setImportType_(ImportLogEntity.ImportType.司机);
                });
    }

}
