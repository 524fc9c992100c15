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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.DriverServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.common.gateway.launcher.ChainsLauncherSign;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.CaptainDriverBindHistoryEntity;
import site.obvoro.npl.entity.PAccessorysEntity;

/**
 * 司机资料维护
 */
@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * 车队长绑定历史
     *
     * @return IPage
     */
    public IPage captainBindHistory() {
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

        // Bind history is keyed by driver_user_code_, not by phone number, so the driver is looked
        // up first. Only the first returned row is used.
        ServiceSign searchSvr = FplServices.SvrDriverDetalis.searchDriverDetails.callLocal(this,
                DataRow.of("phone_num_", phoneNum));
        if (searchSvr.isFail())
            return page.setMessage(searchSvr.message());
        if (searchSvr.dataOut().eof())
            return page.setMessage("未查询到司机信息");

        DataRow row = searchSvr.dataOut().current();
        // The history search is limited to the current corporation.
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
                    // The label is the first four characters of the OperateType constant name
                    // followed by 绑定 or 解绑 depending on binding_status_. Every OperateType name
                    // must therefore be at least four characters long.
                    html.println(String.format("%s%s", opera.name().substring(0, 4), bindingStatus ? "绑定" : "解绑"));
                })
                .setAlign("center");
        AbstractField col4 = new StringField(grid, "操作时间", "create_time_", 8).setAlign("center");
        // Only phones get these added lines, which regroup the four fields into separate table
        // rows.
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
        // maxRecord defaults to 500 before the request is read, so a value submitted by the user
        // replaces it.
        headIn.setValue("maxRecord", 500);
        search.dataRow(headIn);
        int display;
        // On phones the search fields start hidden, and on PC they can be chosen. Each client type
        // also uses its own template id, so their saved layouts stay separate.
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
        search.addBlock(formStyle.getSearchTextButton().field("searchText"));
        search.loadConfig(this);
        search.readAll(getRequest(), "submit");

        ServiceSign svr = FplServices.SvrDriverDetalis.searchMissAttachment.callLocal(this, search.dataRow());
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
                // The driver name is escaped before it is wrapped in the span.
                String driverName = dataOut.getString("name_");
                return String.format("<span style='display: flex;'>%s</span>", escapeHtml(driverName));
            }));
            block1.slot2(style1.getOpera(() -> {
                UrlRecord build = new UrlRecord();
                // The phone number is trimmed so stray spaces from the data set do not end up in
                // the link parameter.
                build.setSite("FrmCorpDriver.modify")
                        .putParam("phoneNum", dataOut.getString("phone_num_").trim())
                        .putParam("backUrl", "FrmCorpDriver.missAttachmentDriver")
                        .putParam("backUrlName", "证件缺失司机");
                // The row's record number is passed next to the target URL.
                return String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), dataOut.recNo());
            }));

            VuiBlock1101 block2 = new VuiBlock1101(chunk);
            block2.slot0(style1.getRowString2("司机号码", "phone_num_"));

            VuiBlock2101 block3 = new VuiBlock2101(chunk);
            block3.slot0(style2.getCustomRowString("身份证", "sfz", () -> {
                // The attachment service returns one boolean column per attachment type, named by
                // the decimal ordinal of PAccessorysEntity.ObjType. Reordering or inserting enum
                // constants changes which column is read here and in the matching checks below.
                boolean bool1 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证.ordinal()));
                boolean bool2 = dataOut.getBoolean(String.valueOf(PAccessorysEntity.ObjType.身份证反面.ordinal()));
                // An identity card counts as complete only when both front and back are present.
                // Then "-" is shown; otherwise a link to fill in the missing images is shown.
                if (bool1 && bool2) {
                    return "-";
                } else {
                    // The driver number and phone are escaped individually. The fixed back URL and
                    // back name are inserted as they are.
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
            // The page size matches the default maxRecord of 500, so a default load fits on one
            // page.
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
                    // Here the whole link URL is escaped once inside the attribute. The phone
                    // branch instead escapes each parameter value separately.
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
            opera6.createUrl((ds, url) -> {
                UrlRecord build = new UrlRecord();
                build.setSite("FrmCorpDriver.modify")
                        .putParam("phoneNum", ds.getString("phone_num_").trim())
                        .putParam("backUrl", "FrmCorpDriver.missAttachmentDriver")
                        .putParam("backUrlName", "证件缺失司机");
                // Same link as the phone branch; the record number comes from the grid's data set.
                url.setHref(String.format("javascript: saveOperaLinkTo(\"%s\", \"%s\")", build.getUrl(), ds.dataSet().recNo()));
            });
        }
        return jspPage;
    }

    public IPage watermarkCamera() {
        UICustomPage page = new UICustomPage(this);
        // The viewer plugin files must be loaded before the script below attaches the viewer to
        // the grid's table body.
        page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        page.addSummerCssFile("css/viewer/viewer.min.css");
        page.addScriptCode(html -> {
            // Images in the grid table open in the viewer. The full-size address is read from each
            // image's data-original attribute.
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

        // buff keeps this page's search state. buff2 belongs to the modify page, so messages
        // written there appear after the redirect. try-with-resources closes both buffers, early
        // returns included.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.watermarkCamera")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.modify")) {
                String driverNo = page.getValue(buff, "driverNo");
                // Without a driver number, the user is sent back to the modify page with the
                // message stored in its buffer.
                if (Utils.isEmpty(driverNo)) {
                    buff2.setValue("msg", "司机编号不允许为空");
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }
                DataSet driverSet = FplServices.SvrDriverInfoBase.search.callLocal(this, DataRow.of(
                        "driver_no_", driverNo)).dataOut();
                // The redirect also happens when the driver number matches no driver.
                if (driverSet.eof()) {
                    buff2.setValue("msg", "未查询到司机信息");
                    return new RedirectPage(this, "FrmCorpDriver.modify");
                }

                UIHeader header = page.getHeader();
                header.addLeftMenu("FrmCorpDriver.modify?phoneNum=" + driverSet.getString("phone_num_"), "司机资料详情");
                header.setPageTitle("司机水印相册");

                Map<String, String> categoryMap = new LinkedHashMap<>();
                // LinkedHashMap keeps insertion order, so the empty key with 请选择 is always the
                // first option, ahead of the numbered categories.
                categoryMap.put("", "请选择");
                categoryMap.put("0", "未分类");
                categoryMap.put("1", "装货磅单");
                categoryMap.put("2", "卸货磅单");
                UIFormHorizontal form = page.createSearch(buff);
                // The driver's user code is put into the form row before readAll. That way it is
                // part of form.current() when the row is sent to the remote search.
                form.current().setValue("driver_user_code_", driverSet.getString("driver_user_code_"));
                new DateField(form, "起始日期", "start_time_");
                new DateField(form, "结束日期", "end_time_");
                new OptionField(form, "图片分类", "category_").copyValues(categoryMap);
                new ButtonField(form.getButtons(), "查询", "opera", "submit");
                form.readAll();

                // The remote call carries a DriverToken built from this form. On failure the
                // message is taken from the returned data set.
                ChainsLauncherSign svr = DriverServices.SvrTruckWatermarkCamera.search.callRemote(new DriverToken(this), form.current());
                if (svr.isFail()) {
                    page.setMessage(svr.dataOut().message());
                    return page;
                }

                DataSet dataOut = svr.dataOut();
                // Each row's info_ holds a JSON object. Its address_ value is copied into a column
                // of its own so the grid can show it directly. Every row is visited once.
                while (dataOut.fetch()) {
                    String info = dataOut.getString("info_");
                    DataRow dataRow = new DataRow().setJson(info);
                    dataOut.setValue("address_", dataRow.getString("address_"));
                }

                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                ItField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, "文件", "src_", 3).createText((record1, html) -> {
                    // Thumbnails are drawn at 40x20 pixels, with the source address escaped.
                    html.print("<img src='%s' style='width:40px;height:20px'/>", escapeHtml(record1.getString("src_")));
                });
                StringField col2 = new StringField(grid, "上传地址", "address_", 10);
                StringField category = new StringField(grid, "图片分类", "category_", 5);
                StringField remark = new StringField(grid, "备注", "remark_", 8);
                StringField col4 = new StringField(grid, "上传人", "user_name_", 3);

                OperaField opera = new OperaField(grid);
                opera.setValue("下载");
                opera.createUrl((record1, url) -> {
                    // The download link points straight at the stored file address.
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

                // The message is shown once and then cleared from the buffer, so it does not come
                // back on the next load.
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
     * Returns an empty string for null and otherwise replaces &, <, >, double quote and single
     * quote. Because both quote kinds are covered, the result can go inside single- or
     * double-quoted attributes. For example, "a<b>'c" becomes "a&lt;b&gt;&#39;c".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Dispatch of funcId is passed unchanged to callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
