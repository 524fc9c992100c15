/*
 * Builds the pages for keeping fleet records: a searchable list, a form to add a fleet, an edit
 * form, a form to add a child fleet under a parent, and an Excel export of one fleet's quotation
 * details. Each page method builds a UICustomPage and keeps per-user form state in a MemoryBuffer
 * keyed by the user code and a page key. It calls local FplServices or ManufactureServices and
 * renders what they return. Result text passes between requests through the buffer's "msg" value.
 * append stores it under the "FrmDept" key and redirects to the list, which shows it once and then
 * clears it. appendChild does the same under its own key and redirects to itself.
 */
package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.MyGroupCorpNo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.DateAreaField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.FplDeptEntity;

/**
 * Registered as a prototype-scoped Spring bean, so each lookup of the form gets a new instance and
 * no request state is shared through fields.
 */
@Webform(module = "FrmCarManager", name = "车队资料维护", group = MenuGroupEnum.基本设置)
@Permission("logistics.data.car")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "王芳", date = "2024-03-15")
public class FrmDept extends CustomForm {

    /**
     * List page: reads the search conditions, downloads the matching fleets and renders them as
     * chunks on a phone or as a grid otherwise. It then adds toolbar help and per-type fleet
     * counts.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.add("actionForm", "FrmDept");
        UIFooter footer = jspPage.getFooter();
        // The add button appears only when EnableBusiCenterMode allows it, the same gate modify
        // uses for its save button.
        Boolean enableButton = EnableBusiCenterMode.enableButton(this);
        if (enableButton) {
            footer.addButton("增加", "FrmDept.append");
        }
        String formId = "FrmDept";
        // The buffer key "FrmDept" is the one append writes its "msg" into, which is how an add
        // result reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 缓存处理
            search.buffer(buff);
            // 默认带入数据
            DataRow current = new DataRow();
            // The empty row holds the search defaults. Non-strict mode lets the row carry fields
            // that no block declares.
            search.dataRow(current);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 快捷搜索
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // 高级搜索
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Seeded before readAll, so values read from the request or buffer replace these
            // defaults. The list therefore opens showing fleets that are in use.
            search.dataRow().setValue("Disable_", "false").setValue("fleet_", "true");
            // LinkedHashMap keeps insertion order, so the options show in this order. The empty
            // key means no filter on the disabled flag.
            Map<String, String> disableMap = new LinkedHashMap<>();
            disableMap.put("", "所有记录");
            disableMap.put("false", "使用中");
            disableMap.put("true", "已停用");
            search.addBlock(
                    style.getString("使用状态", "Disable_").toMap(disableMap)).display(display);
            Map<String, String> affiliatedMap = new LinkedHashMap<>();
            affiliatedMap.put("", "全部车队");
            // Each option is keyed by the enum ordinal as text, so the first type has key "0". The
            // empty key selects every type.
            for (FplDeptEntity.AffiliatedType item : FplDeptEntity.AffiliatedType.values()) {
                affiliatedMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(
                    style.getString("经营类型", "affiliated_type_")
                            .toMap(affiliatedMap)).display(display);
            // 动作栏
            String actionForm = (String) getRequest().getAttribute("actionForm");
            search.action(actionForm);
            jspPage.setSearchWaitingId(search.getId());
            // 请求业务
            search.loadConfig(this);
            // Fills the search row from the request for the "submit"/"search" button, then the
            // whole row is passed to the download service as its filter.
            search.readAll(getRequest(), "submit", "search");
            var svr = FplServices.SvrDept.download.callLocal(this, search.dataRow());
            var dataOut = svr.dataOut();
            // On service failure only the error message is shown, and no list, toolbar help or
            // counts are rendered.
            if (svr.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // 显示记录
            if (dataOut.size() == 0) {
                jspPage.setMessage("找不到符合条件的数据，请重新查询！");
            }
            // A message left in the buffer by another page is shown once and then blanked, so it
            // doesn't reappear on the next visit.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Phone layout: one chunk per record, with index, name and an action, then the
            // disabled flag, then the remark.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var style2 = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(style2.getIt());
                block1.slot1(style2.getRowString2("车队", "Name_"));
                // When a "selectTarget" attribute is present the page acts as a picker, and each
                // row links back to that target with its code. Otherwise each row opens
                // FrmDept.modify.
                var selectTarget = getRequest().getAttribute("selectTarget");
                if (selectTarget != null) {
                    // The URL supplier is called at render time, so dataOut.getString reads
                    // whichever record the chunk is positioned on at that moment.
                    block1.slot2(style2.getString2("选择", "").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.valueOf(selectTarget));
                        url.putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                } else {
                    block1.slot2(style2.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmDept.modify");
                        url.putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                }
                var block2 = new VuiBlock2101(chunk);
                block2.slot0(style2.getRowBoolean("停用否", "Disable_"));
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style2.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getDocument().getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "车队名称", "Name_", 10).setShortName("车队");
                new BooleanField(grid, "停用否", "Disable_", 10).setAlign("center");
                var col8 = new StringField(grid, "经营类型", "affiliated_type_", 10)
                        .setAlign("center");
                // The type name is printed only for rows whose fleet_ flag is true. Other rows get
                // a blank cell, so no enum lookup is done for them.
                col8.createText((ds, html) -> {
                    if (ds.getBoolean("fleet_")) {
                        html.print(ds.getEnum("affiliated_type_", FplDeptEntity.AffiliatedType.class).name());
                    } else {
                        html.print("");
                    }
                });
                new StringField(grid, "备注", "Remark_", 10);
                AbstractField opera = new OperaField(grid).setShortName("");
                var selectTarget = getRequest().getAttribute("selectTarget");
                // Same picker-or-edit choice as the phone layout. The record's Code_ is appended
                // as the code query parameter.
                opera.createText((record, html) -> {
                    var deptCode = record.getString("Code_");
                    if (selectTarget != null) {
                        html.print("<a href=\"%s?code=%s\">选择</a>", selectTarget, deptCode);
                    } else {
                        html.print("<a href=\"%s?code=%s\">内容</a>", "FrmDept.modify", deptCode);
                    }
                });
            }
            // 重新设置工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("车队资料维护和管理");

            // 统计车队数量
            var query = FplServices.SvrPCarRegistration.getFleetCarCountReport.callLocal(this, new DataRow());
            if (query.isOk() && !query.dataOut().eof()) {
                var countSection = new UISheetHelp(toolbar);
                countSection.setCaption("数据统计");
                // An AtomicInteger is used because the lambda cannot reassign a local int. For
                // example, rows with counts 3 and 5 give a total of 8. format prints it through
                // toString.
                var total = new AtomicInteger(0);
                query.dataOut().forEach(item -> {
                    countSection.addLine(String.format("%s车队数量： %s"
                            , item.getEnum("affiliated_type_", FplDeptEntity.AffiliatedType.class).name()
                            , item.getInt("fleetCount")));
                    total.getAndAdd(item.getInt("fleetCount"));
                });
                countSection.addLine(String.format("总车队数量： %s", total));
            }
        }
        return jspPage;
    }

    /**
     * Add page. A request without opera "append" just renders the empty form. A submit validates
     * the name, calls SvrDeptBase.append and redirects to the list on success.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmDept", "车队资料维护");
        header.setPageTitle("增加新车队");
        jspPage.addScriptFile("js/FrmDept.js");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("车队资料请依实际情况填写，车队名称不允许为空，请认真操作！");
        var groupToken = new GroupToken(this);
        var myGroup = Application.getBean(MyGroupCorpNo.class).getValue(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDept")) {
            // Child companies may not add fleets here. The message points to the group's business
            // center and is stored under the list page's key, so the redirect shows it.
            if (groupToken.isChildCorp()) {
                buff.setValue("msg", String.format("请前往业务中心 %s 新增车队", myGroup));
                return new RedirectPage(this, "FrmDept");
            }
            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("返回", "FrmDept");
            // The second argument to submitForm is 'append', the opera value the check below waits
            // for before saving.
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setAction("FrmDept.append");
            // 表单内容
            new StringField(form, "车队名称", "Name_").setRequired(true).setAutofocus(true);
            new OptionField(form, "经营类型", "affiliated_type_")
                    .copyValues(FplDeptEntity.AffiliatedType.values());
            var fdFleetNum2 = new CodeNameField(form, "车队长", "payee_no_");
            fdFleetNum2.setPlaceholder("请点击获取车队长");
            // The picker dialog gets an empty first argument and the ordinal of the ordinary
            // captain type, as text, as its second.
            fdFleetNum2.setDialog("showPayeeDialog", new String[]{"", String.valueOf(CarCaptainInfoEntity.CaptainType.普通车队长.ordinal())});
            new StringField(form, "车队长令牌", "captain_token_");
            new StringField(form, "备注", "Remark_");
            jspPage.addScriptCode(html -> html.println("checkaffiliatedType();")); // 更新js
            // readAll runs first, so the fixed Depute_ false and fleet_ true values below override
            // anything posted for those fields.
            form.readAll();
            var dataRow = form.current();
            dataRow.setValue("Depute_", false);
            dataRow.setValue("fleet_", true);
            // The name is taken from the raw request parameter rather than the form row, so the
            // check below works on what was posted.
            var name = getRequest().getParameter("Name_");
            var submit = getRequest().getParameter("opera");
            if (submit == null || !"append".equals(submit)) {
                return jspPage;
            }
            if (name == null || "".equals(name)) {
                jspPage.setMessage("车队名称不允许为空");
                return jspPage;
            }
            DataRow row = form.current();
            // The selected captain code from payee_no_ is copied to captain_user_code_, the field
            // modify also sends for the captain.
            row.setValue("captain_user_code_", row.getString("payee_no_"));
            var svr = FplServices.SvrDeptBase.append.callLocal(this, row);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Success text is left in the list page's buffer and shown there after the redirect.
            // On failure this page stays open with the service message.
            buff.setValue("msg", String.format("车队【%s】添加成功！", name));
            return new RedirectPage(this, "FrmDept");
        }
    }

    /**
     * Edit page. The fleet code is read through the "FrmDept.modify" buffer, and download must
     * return exactly one row for it. A submit with any opera value saves the fields through
     * SvrDeptBase.modify and stays on this page.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmDept", "车队资料维护");
        header.setPageTitle("修改车队资料");
        jspPage.addScriptFile("js/FrmDept.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDept.modify")) {
            // 读取传入代码
            String code = jspPage.getValue(buff, "code");
            // Without a code nothing is downloaded, and only a not-found message is shown.
            if (code == null || "".equals(code)) {
                jspPage.setMessage("找不到该车队的信息，请确认是否存在！");
                return jspPage;
            }
            var svr = FplServices.SvrDept.download
                    .callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                DataSet ds = svr.dataOut();
                // Zero or several matches are treated alike as a missing fleet, so the form below
                // always edits a single record.
                if (ds.size() != 1) {
                    jspPage.setMessage("该车队资料不存在！");
                    return jspPage;
                }
            }
            // Re-read after the checks. The data set holds one row, so the getString calls and
            // current() below refer to it.
            DataSet ds = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本资料");
            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>",
                    ds.getString("UpdateUser_"), ds.getString("UpdateName"));
            section.addLine("更新时间：" + ds.getString("UpdateDate_"));
            section.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>",
                    ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine("建档时间：" + ds.getString("AppDate_"));

            // 表单内容
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmDept.modify");
            form.setId("modify");
            // The stored record fills the fields first, and readAll then overlays any posted
            // values, so a failed save keeps what the user typed.
            form.setRecord(ds.current());
            var fdCode = new StringField(form, "车队代码", "Code_");
            fdCode.setReadonly(true);
            var fdName = new StringField(form, "车队名称", "Name_");
            var fdAffiliated = new OptionField(form, "经营类型", "affiliated_type_")
                    .copyValues(FplDeptEntity.AffiliatedType.values());
            var fdContacts = new StringField(form, "联系人", "contacts_");
            var fdPhoneNum = new StringField(form, "手机号", "phone_num_");
            var fdFleetNum2 = new CodeNameField(form, "车队长", "payee_no_");
            fdFleetNum2.setPlaceholder("请点击获取车队长");
            fdFleetNum2.setDialog("showPayeeDialog", new String[]{"", String.valueOf(CarCaptainInfoEntity.CaptainType.普通车队长.ordinal())});
            var captainToken = new StringField(form, "车队长令牌", "captain_token_");
            var fdRemark = new StringField(form, "备注", "Remark_");
            var fdDisable = new BooleanField(form, "停用", "Disable_");
            jspPage.addScriptCode(html -> html.println("checkaffiliatedType();")); // 更新js
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("返回", "FrmDept");
            var enableButton = EnableBusiCenterMode.enableButton(this);
            if (enableButton) {
                // Unlike append, submitForm gets only the form id here. The opera check below
                // accepts any non-null value.
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            }
            var submit = getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }
            // An empty name blocks the save. The other fields may be blank.
            if ("".equals(fdName.getString())) {
                jspPage.setMessage("车队名称不能为空！");
                return jspPage;
            }
            // A fresh row is built from the field values rather than sending the form row, so only
            // these keys reach the service. fleet_ is always true.
            DataRow head = new DataRow();
            head.setValue("Code_", code);
            head.setValue("Name_", fdName.getString());
            head.setValue("Disable_", fdDisable.getBoolean());
            head.setValue("fleet_", true);
            head.setValue("Remark_", fdRemark.getString());
            head.setValue("contacts_", fdContacts.getString());
            head.setValue("phone_num_", fdPhoneNum.getString());
            head.setValue("affiliated_type_", fdAffiliated.getString());
            head.setValue("captain_user_code_", fdFleetNum2.getString());
            head.setValue("captain_token_", captainToken.getString());
            var svr1 = FplServices.SvrDeptBase.modify
                    .callLocal(this, head);
            // The page is rendered again rather than redirected, and it shows either a success
            // line or the service's error.
            if (!svr1.isFail()) {
                jspPage.setMessage(String.format("【%s】资料修改成功！", fdName.getString()));
            } else {
                jspPage.setMessage(svr1.dataOut().message());
            }

        }
        return jspPage;
    }

    /**
     * Child-fleet page. The parent code comes through the "FrmDept.appendChild" buffer, and the
     * parent must download as exactly one row. A save calls SvrDept.append with PCode_ set and
     * redirects back here with the result.
     */
    public IPage appendChild() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmDept", "车队资料维护");
        header.setPageTitle("增加子车队");
        jspPage.addScriptFile("js/FrmDept.js");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("车队资料请依实际情况填写，车队名称不允许为空，请认真操作！");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDept.appendChild")) {
            // PCode is not checked before the download. An empty code is caught by the one-row
            // check or, on submit, by the empty check further down.
            String PCode = jspPage.getValue(buff, "code");
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            var svr = FplServices.SvrDept.download
                    .callLocal(this, DataRow.of("Code_", PCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                DataSet ds = svr.dataOut();
                if (ds.size() != 1) {
                    jspPage.setMessage("该车队资料不存在！");
                    return jspPage;
                }
            }
            DataSet ds = svr.dataOut();
            // 表单内容
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmDept.appendChild");
            form.setId("appendChild");
            form.current().setValue("fleet_", 1);
            var fdPCode = new StringField(form, "上级车队", "PCode");
            // The read-only "PCode" field shows the parent's name. The code actually saved is the
            // PCode variable from the buffer, not this field.
            form.current().setValue(fdPCode.getField(), ds.getString("Name_"));
            fdPCode.setReadonly(true);
            var fdName = new StringField(form, "车队名称", "Name_");
            var fdRemark = new StringField(form, "备注", "Remark_");
            var fdField = new OptionField(form, "经营类型", "affiliated_type_")
                    .copyValues(FplDeptEntity.AffiliatedType.values());
            jspPage.addScriptCode(html -> html.println("checkaffiliatedType();")); // 更新js
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            var submit = getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }
            if ("".equals(PCode)) {
                jspPage.setMessage("上级车队代码不能为空");
                return jspPage;
            }
            // Validation runs only on submit, so a first visit with a valid parent just renders
            // the form.
            if ("".equals(fdName.getString())) {
                jspPage.setMessage("车队名称不能为空！");
                return jspPage;
            }
            DataRow dataIn = new DataRow();
            dataIn.setValue("PCode_", PCode);
            dataIn.setValue("Name_", fdName.getString());
            dataIn.setValue("Depute_", false);
            dataIn.setValue("fleet_", true);
            dataIn.setValue("affiliated_type_", fdField.getString());
            // Remark_ is sent only when something was entered, so a blank remark leaves the field
            // out of the request.
            if (!"".equals(fdRemark.getString())) {
                dataIn.setValue("Remark_", fdRemark.getString());
            }
            var svr1 = FplServices.SvrDept.append
                    .callLocal(this, dataIn);
            if (svr1.isOk()) {
                // Success and failure both go into the buffer, and the redirect shows them through
                // the msg block at the top of this method.
                buff.setValue("msg", String.format("子车队【%s】增加成功！", fdName.getString()));
            } else {
                buff.setValue("msg", svr1.dataOut().message());
            }
            // Name and remark are blanked in the form row before redirecting back to this page.
            form.current().setValue(fdName.getField(), "");
            form.current().setValue(fdRemark.getField(), "");
            return new RedirectPage(this, "FrmDept.appendChild");
        }
    }

    /**
     * Export page for one fleet's quotation details: it asks for a date range and a duplicate
     * filter, then queues the export once the search is submitted.
     */
    public IPage exportProcUP() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmDept.exportProcUP")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            // A missing deptCode throws a WorkingException instead of rendering the page, because
            // the breadcrumb link and the export both need it.
            if (Utils.isEmpty(deptCode)) {
                throw new WorkingException("deptCode 不允许为空");
            }
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmDept", "车队资料维护");
            header.addLeftMenu(String.format("FrmDept.modify?code=%s", deptCode), "修改车队资料");
            header.setPageTitle("导出车队报价");
            UIFormHorizontal search = jspPage.createSearch(buff);
            DateAreaField dateArea = new DateAreaField(search, "导出日期", "TBDate_From", "TBDate_To");
            // The date inputs must match four, two and two digits separated by hyphens, such as
            // 2020-01-05.
            dateArea.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Default range is the first day of the current month up to today. Opened on the 20th,
            // it covers the 1st to the 20th.
            search.current().setValue(dateArea.getStartField(), new FastDate().toMonthBof().getDate());
            search.current().setValue(dateArea.getEndField(), new FastDate());
            new BooleanField(search, "过滤重复数据", "deleteRepeatData");
            new ButtonField(search.getButtons(), "导出到Excel", "submit", "search");
            // A non-null result from readAll means the export button was submitted, so the export
            // runs instead of rendering the form again.
            if (search.readAll() != null) {
                ExportExcelQueue export = new ExportExcelQueue(this, ManufactureServices.TAppProcDepute.Search_ProcDeputeBDetail);
                DataRow headIn = export.getDataIn().head();
                headIn.setValue("DeptCode_", deptCode);
                // DeptCode_ is set first and the search row is copied after it. The service
                // therefore gets the dates and the duplicate filter together with the fleet code.
                headIn.copyValues(search.current());
                // The buffer is closed explicitly because this branch returns the export response
                // directly from inside the try block.
                buff.close();
                return export.exportDirect("FrmDept.exportProcUP", "FrmDept.ExportProcUP");
            }

            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Dispatches the requested function id through the base class's default routing.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
