package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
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
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DriverResourceAuthEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverInfoEntity;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    public IPage driverTypeChangeRecord() throws Exception {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("司机类型变更记录");

        // The buffer is closed when the block ends, including on the early return after a failed
        // search.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.driverTypeChangeRecord")) {
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCorpDriver.driverTypeChangeRecord").templateId("FrmCorpDriverTypeChangeRecord").buffer(buff);
            search.strict(false);
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            search.addBlock(formStyle.getString("姓名", "name_"));
            search.addBlock(formStyle.getString("手机号", "phone_num_"));
            search.addBlock(new SsrFormStyleExtends().getYearMonth("年月","ym_")).fixed(search);
            var type = formStyle.getString("类型", "type_");
            // The empty key stands for no type filter ("全部").
            type.toMap("", "全部");
            for (DriverInfoEntity.Type item : DriverInfoEntity.Type.values()) {
                // Option keys are enum ordinals as strings, so the type_ filter is sent as an
                // ordinal. Reordering DriverInfoEntity.Type would change which type each key
                // selects.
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
                html.print("<a href='%s' target='_blank'>详情</a>", UrlRecord.builder("FrmCorpDriver.driverTypeChangeRecordModify").put("UID_", ds.getString("UID_")).build().getUrl());
            });

            // Only phone clients get explicit line layouts; other clients keep the grid's default
            // column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, fieldOpera);
                grid.addLine().addItem(fieldName, fieldPhone).setTable(true);
                grid.addLine().addItem(fieldStartTime, fieldEndTime).setTable(true);
                grid.addLine().addItem(fieldType,fieldOpera).setTable(true);
            }
        }

        return jspPage;

    }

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
            // A message left by the previous save is shown on this load.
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
            // An empty result means no record matched the UID_, so the form is not built.
            if (signIn.dataOut().eof()) {
                return jspPage.setMessage("数据已不存在或已过期");
            }
            var vform = jspPage.createForm();
            vform.setRecord(signIn.dataOut().current());

            vform.setCssClass("modify");
            vform.setId("FrmCorpDriver.driverTypeChangeRecordModify");

            // Keeps the loaded record's UID_ in this page's buffer for later requests to the same
            // page.
            buff.setValue("UID_", vform.current().getString("UID_"));
            // 是否为子公司
            var toeken = new GroupToken(this);
            // For a child corporation the start and end times are read-only and no save button is
            // added. Such a user can view the record but not change it.
            var isGroup = toeken.isChildCorp();

            new StringField(vform, "业务主键", "UID_", 3).setHidden(true);
            new StringField(vform, "姓名", "name_", 3).setReadonly(true);
            new StringField(vform, "手机号", "phone_num_", 4).setReadonly(true);
            new OptionField(vform, "类型", "type_").copyValues(DriverInfoEntity.Type.values()).setReadonly(true);
            new DateTimeField(vform, "起始时间", "start_time_", 4).setReadonly(isGroup);
            new DateTimeField(vform, "结束时间", "end_time_", 4).setReadonly(isGroup);

            // A non-null submitId means this request is a form submission, which triggers the
            // modify call below.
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
                // After a save attempt the page redirects to itself with UID_, so a browser reload
                // does not submit the change again. The stored msg is shown on the redirected
                // page.
                return new RedirectPage(this, "FrmCorpDriver.driverTypeChangeRecordModify").put("UID_",uid);
            } else {
                // On a plain view the message is cleared, so a save result appears only on the
                // first load after the redirect.
                buff.setValue("msg", "");
            }
        }

        return jspPage;

    }

    public IPage driverAuthList() {
        var jspPage = new UICustomPage(this);
        // This reads the buffer keyed "FrmDriverResourceAuth.modify", not one of this form's own
        // keys. So the driver name and identity card shown here come from what that page stored
        // under the key.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDriverResourceAuth.modify")) {
            var header = jspPage.getHeader();
            header.addLeftMenu("FrmCorpDriver.modify", "司机内容");
            header.setPageTitle("已授权用户列表");
            var toolbar = jspPage.getToolBar(this);
            var help = new UISheetHelp(toolbar);
            var driverName = jspPage.getValue(buff, "name");
            // The driver name is placed inside a span in page markup, so it is escaped first.
            // Without that, a name holding '<' or quotes would change the help text's HTML.
            help.addLine(String.format("当前选择司机：<span style='font-weight: bold'>%s</span>", escapeHtml(driverName)));

            // The message is cleared right after display so it does not reappear on the next
            // visit.
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 调用服务
            var dataIn = new DataRow();
            // Only authorizations in the 已授权 state are listed; the state is sent as its enum
            // ordinal.
            dataIn.setValue("status_", DriverResourceAuthEntity.DriverResourceStatus.已授权.ordinal());
            dataIn.setValue("identity_card_", jspPage.getValue(buff, "identityCard"));
            var svr = AdminServices.SvrDriverResourceAuth.search.callLocal(this, dataIn);
            // On failure the service message goes onto the page and the list is skipped.
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            // 列表展现
            var dataOut = svr.dataOut();
            // The user list is fetched once and turned into a Code_ to Name_ map. This lets every
            // row's user, updater and creator codes be resolved without a call per row.
            var callLocal = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(this), new DataRow());
            var userMap = callLocal.dataOut().toMap("Code_", "Name_");
            dataOut.forEach(record -> {
                var userCode = record.getString("user_code_");
                var currentUserName = record.getString("update_user_");
                var createUserName = record.getString("create_user_");

                // When a code has no entry in the user map, the raw code is shown instead. For
                // example, a user_code_ missing from the list displays as the code rather than a
                // blank.
                record.setValue("UserName", userMap.getOrDefault(userCode, userCode));
                record.setValue("UpdateName", userMap.getOrDefault(currentUserName, currentUserName));
                record.setValue("CreateName", userMap.getOrDefault(createUserName, createUserName));

            });

            if (getClient().isPhone()) {
                var vuiChunk = new VuiChunk(jspPage.getContent());
                vuiChunk.dataSet(dataOut);
                var chunkStyle = vuiChunk.defaultStyle();
                var block1 = new VuiBlock2101(vuiChunk);
                block1.slot0(chunkStyle.getString2("更新人员", "UpdateName")
                        .url(() -> {
                            var urlRecord = new UrlRecord();
                            urlRecord.setSite("UserInfo");
                            // The supplier reads dataOut's current record whenever it runs, not a
                            // value captured here, so the link follows whichever row dataOut is
                            // positioned on at that time.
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

    public IPage statisticsDriver() {
        var jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("统计司机数据");

        UIForm form = new UIForm(jspPage.getContent());

        // The driver statistics are loaded without input parameters; a failed call shows only the
        // service message.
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

            // A missing or empty tabs value falls back to "0", the 数据不一致 view.
            tabs = Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs");
            // LinkedHashMap keeps the tabs in insertion order, so they display as 0, 1, 2.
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
            // On phones the name and phone filters are hidden by default; elsewhere they are shown
            // as selectable, each with its own template.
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
            form.addBlock(formStyle.getString("载入笔数", "maxRecord")).display(2);
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // The resolved tab is written into the form row after readAll, so the report methods
            // always receive a tab value even when the request had none.
            form.dataRow().setValue("tabs", Utils.isEmpty(jspPage.getValue(buff, "tabs")) ? "0" : jspPage.getValue(buff, "tabs"));

            // Any tabs value other than "0", "1" or "2" renders no report list.
            switch (tabs) {
                case "0" -> getDifferentFields(jspPage, form.dataRow());
                case "1" -> getGroupAbsences(jspPage, form.dataRow());
                case "2" -> getSubAbsences(jspPage, form.dataRow());
            }

            // The check-all footer and the attachment sync button appear only when the user code
            // equals the corp number followed by "SS", or the corp number is "222024". The sync
            // button submits form2 to syncToOrderCorp.
            if (getCorpNo().concat("SS").equals(getUserCode()) || "222024".equals(getCorpNo())) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("items");
                footer.getOperation().getCheckAll().setCaption("全选");
                footer.addButton("仅同步附件到其他帐套", "javascript:submitForm('form2','','FrmCorpDriver.syncToOrderCorp')");
            }

            //弹窗
            var msg = jspPage.getValue(buff, "msg");
            // A pending message is shown once and then cleared from the buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Returns an empty string for null, so callers can format the result straight into markup.
     * Each of the five HTML-special characters becomes its entity and every other character is
     * copied unchanged, e.g. "<b>'A&B'" gives "&lt;b&gt;&#39;A&amp;B&#39;".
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

}
