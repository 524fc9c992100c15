package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.CaptainDriverBindHistoryEntity;
import site.obvoro.npl.entity.CarCaptainInfoEntity;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.enums.BindingStatus;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorpData;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {
    // 司机差异报表：显示列表并缓存列名与数据供导出使用
    public void getGroupAbsences(UICustomPage jspPage, DataRow headIn) {
        // On failure this returns before the buffer writes below, so an earlier report's cached
        // data stays in place for export.
        ServiceSign svr = FplServices.SvrDriverDetalis.searchGroupAbsences.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        // The "dataOut" value written here is kept under the same buffer key as the export data
        // written at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.groupDriverCheck"})) {
            buff.setValue("dataOut", dataOut.json());
        }

        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form2");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
        // The checkbox value joins corp_no_ and driver_user_code_ with a backtick. Both parts are
        // escaped before being placed in the attribute.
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
        // The export header is built from columnRow's keys and names. A column added here without
        // a matching key in the data exports empty cells.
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
        // These three keys are added after the header loop above, so they get no plain text column
        // there; the grid shows them through the enum fields instead. They are still added to
        // columnRow so that the export gets their headers.
        columnRow.setValue("status_", "认证状态");
        columnRow.setValue("type_", "员工类型");
        columnRow.setValue("driver_status_", "司机状态");

        // 附件列，存在差异的标红显示
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String fieldCode = item.getobjTypeName();
            new StringField(grid, item.name().concat("附件"), fieldCode, 5).createText((record, html) -> {
                // The cell stays blank when the record has no value for this attachment type.
                if (record.hasValue(fieldCode)) {
                    String diffFields = record.getString("diff_fields_");
                    if (diffFields.contains(fieldCode)) {
                        html.print("<span class='redColor'>%s</span>", record.getBoolean(fieldCode) ? "存在" : "不存在");
                    } else {
                        html.print("<span>%s</span>", record.getBoolean(fieldCode) ? "存在" : "不存在");
                    }
                }
            });
            // Records the attachment column's header for the export, using the same code as the
            // grid field.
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
        // Reads what getGroupAbsences cached under the same key for this user. The export
        // therefore reflects the last report shown, not a fresh query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.groupDriverCheck"})) {
            DataRow columnRow = new DataRow().setJson(buff.getString("columnRow"));
            DataSet columnValue = new DataSet().setJson(buff.getString("columnValue"));
            List<PAccessorysEntity.ObjType> list = QueueDriverSyncOrderCorpData.objTypeList;
            // The export turns enum codes into their names and attachment flags into 存在/不存在 in
            // place, matching what the grid shows. The data is stored raw in the buffer, so this
            // conversion runs again on every export.
            while (columnValue.fetch()) {
                columnValue.setValue("status_", columnValue.getEnum("status_", DriverStatus.class).name());
                columnValue.setValue("type_", columnValue.getEnum("type_", DriverInfoEntity.Type.class).name());
                columnValue.setValue("driver_status_", columnValue.getEnum("driver_status_", DriverInfoEntity.DriverStatusType.class).name());

                for (PAccessorysEntity.ObjType item : list) {
                    columnValue.setValue(item.getobjTypeName(), columnValue.getBoolean(item.getobjTypeName()) ? "存在" : "不存在");
                }
            }
            // Rewinds the cursor after the conversion pass so the template sees the records from
            // the first one.
            columnValue.first();

            String fileName = new Datetime().format("yyyy年MM月dd日HH点mm分ss秒").toString() + "_司机差异报表导出.xls";
            // The file name contains Chinese text and goes into the Content-Disposition header, so
            // it is URL-encoded as UTF-8.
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
            // The column list was just set empty, so this branch always runs and the columns
            // always come from the cached columnRow.
            if (template.getColumns().size() == 0) {
                for (Map.Entry<String, Object> entry : columnRow.items().entrySet()) {
                    StringColumn column = new StringColumn();
                    column.setCode(entry.getKey());
                    column.setName((String) entry.getValue());
                    template.addColumn(column);
                }
            }

            WritableWorkbook workbook = Workbook.createWorkbook(os);
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            template.output(sheet);

            // The workbook must be written before it is closed; closing the stream first would
            // send an incomplete file.
            workbook.write();
            workbook.close();
            os.close();

            HistoryLevel.Forever.append(this, HistoryType.导出日志, String.format("%s %s 对司机差异报表进行了导出 ", this.getUserCode(), this.getSession().getUserName()));
        }
        // The response body has already been written directly, so no page is returned.
        return null;
    }

    // 司机绑定车队长页面
    public IPage addBindCaptain() {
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
            // Captain status is preset to 生效 on the search row before readAll.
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

            // On phones each record is laid out over three lines instead of one table row.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, operaField);
                grid.addLine().addItem(nameField, phoneField).setTable(true);
                grid.addLine().addItem(typeField).setTable(true);
            }

            // bindCaptainMiddle leaves its failure message under this buffer key. It is cleared
            // once shown, so it appears only on the next render.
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
        DataRow row = new DataRow();
        String driverUserCode = this.getRequest().getParameter("driverUserCode");
        String driverNo = this.getRequest().getParameter("driverNo");
        String captainUserCode = this.getRequest().getParameter("captainUserCode");
        String bindStatus = this.getRequest().getParameter("bindingStatus");
        String phoneNum = this.getRequest().getParameter("phoneNum");

        // buff is shared with addBindCaptain for failure messages, and buff2 with otherInformation
        // for the success message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.addBindCaptain"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmCorpDriver.otherInformation"})) {

            String msg = "";
            // Each failed check overwrites msg, so only the last failing check is reported. An
            // empty phoneNum takes precedence over every other message.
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

            // Any validation failure redirects back to the binding page with the phone number so
            // the driver lookup can run again.
            if (!Utils.isEmpty(msg)) {
                buff.setValue("msg", msg);
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }

            // binding_status_ is passed on as the raw string from the request.
            row.setValue("driver_user_code_", driverUserCode)
                    .setValue("captain_user_code_", captainUserCode)
                    .setValue("driver_no_", driverNo)
                    .setValue("opera_type_", CaptainDriverBindHistoryEntity.OperateType.客服手动操作)
                    .setValue("binding_status_", bindStatus);

            ServiceSign callLocal = FplServices.SvrCaptainDriver.updateDriverCaptainBindStatus.callLocal(this, row);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "FrmCorpDriver.addBindCaptain").put("phoneNum", phoneNum);
            }

            // bindStatus is the ordinal string sent by addBindCaptain. Only "0" is reported as a
            // binding; any other value is reported as an unbinding.
            if ("0".equals(bindStatus)) {
                buff2.setValue("msg", "绑定成功");
            } else {
                buff2.setValue("msg", "解绑成功");
            }
            return new RedirectPage(this, "FrmCorpDriver.otherInformation").put("phoneNum", phoneNum);
        }
    }

    /**
     * Replaces &, <, >, double and single quotes and % with HTML entities. A null input returns
     * null, not an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                case '%' -> sb.append("&#37;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
