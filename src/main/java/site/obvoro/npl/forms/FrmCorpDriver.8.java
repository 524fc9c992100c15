package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.enums.DriverStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.DriverInfoEntity;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorp;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorpData;

@Webform(module = "FrmCarManager", name = "司机资料管理", group = MenuGroupEnum.基本设置)
@Description("维护司机基本信息")
@Component
@Permission("logistics.data.basics.driver")
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-23")
public class FrmCorpDriver extends CustomForm implements IimportExcel {

    /**
     * Receives the rows ticked in either grid built below. Each "items" value has the form
     * "corp_no_`driver_user_code_". Every outcome, success or failure, is reported through the
     * "msg" entry of the shared buffer, followed by a redirect.
     */
    public IPage syncToOrderCorp() {
        // This buffer key must match the one used in getDifferentFields and getSubAbsences,
        // because all three share one per-user buffer slot.
        String key = "FrmCorpDriver.groupDriverCheck";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择需要同步的记录！");
                return new RedirectPage(this, key);
            }
            List<Map<String, String>> list = new ArrayList<>();
            Map<String, Long> map = new HashMap<>();
            for (String item : items) {
                // String.split drops trailing empty parts, so a value such as "C01`" gives one
                // part and is rejected. Any parts after the second are ignored.
                String[] split = item.split("`");
                if (split.length < 2) {
                    buff.setValue("msg", "表单传值有误！");
                    return new RedirectPage(this, key);
                }
                list.add(Map.of("corp_no_", split[0], "driver_user_code_", split[1]));
                // Counts selections per driver user code. For example, ticking "C01`D9" and
                // "C02`D9" gives D9 a count of 2.
                map.put(split[1], map.get(split[1]) == null ? 1L : map.get(split[1]) + 1L);
            }
            // One repeated driver code rejects the whole request, even when the two rows belong to
            // different corps. Nothing is queued unless every code is unique.
            for (Map.Entry<String, Long> item : map.entrySet()) {
                if (item.getValue() > 1L) {
                    buff.setValue("msg", String.format("不可重复勾选 %s ！", item.getKey()));
                    return new RedirectPage(this, key);
                }
            }
            QueueDriverSyncOrderCorp queue = Application.getBean(QueueDriverSyncOrderCorp.class);
            if (queue == null) {
                buff.setValue("msg", "发送同步队列失败！");
            } else {
                // The work is only queued here, not done, which is why the message asks the user
                // to refresh later.
                queue.appendToLocal(this, new QueueDriverSyncOrderCorpData(list));
                buff.setValue("msg", "发送同步队列成功，请3秒后刷新页面！");
            }
            return new RedirectPage(this, key);
        }
    }

    /**
     * Builds a grid of per-corp driver records and marks in red every field listed in
     * "diff_fields_". It then stores the column captions and the row data in the shared buffer.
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
            // The checkbox value must keep the "corp`driver" layout that syncToOrderCorp splits on
            // the backtick.
            html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>", escapeHtml(record2.getString("corp_no_")), escapeHtml(record2.getString("driver_user_code_")));
        });
        // 序号
        new ItField(grid);
        // columnRow serves two purposes. The loop below turns it into the plain string columns,
        // and afterwards the full map is saved to the buffer as the column captions.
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
                if (diffFields.contains(entry.getKey())) {
                    // An empty value for a field listed as different is shown as "(检测)缺少该值" rather
                    // than as a blank red cell.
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
        // These keys are added only after the loop has run. The loop therefore does not create a
        // second, plain-text column for them, but they are still included in the buffered
        // captions.
        columnRow.setValue("status_", "认证状态");
        columnRow.setValue("type_", "员工类型");
        columnRow.setValue("driver_status_", "司机状态");
        // 展示各个附件对象是否存在
        for (PAccessorysEntity.ObjType item : QueueDriverSyncOrderCorpData.objTypeList) {
            String field = item.getobjTypeName();
            new StringField(grid, item.name().concat("附件"), field, 5).createText((record2, html) -> {
                // A row with no value for this attachment prints nothing. This is different from
                // false, which prints "不存在".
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
        // Overwrites any columnRow and columnValue left in this slot by getSubAbsences.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

    /**
     * A null input returns null. "&" must be replaced first, otherwise the "&" inside entities
     * produced by the later replacements would be escaped again. For example, "<" becomes "&lt;"
     * and not "&amp;lt;".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Builds the same kind of grid for drivers reported by searchSubAbsences. It writes the raw
     * result under "dataOut" and also under "columnValue".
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
            // Any row whose corp_no_ is not "222018" shows "缺少该司机" in place of the name.
            if (!"222018".equals(record2.getString("corp_no_"))) {
                html.print("<span class='redColor'>%s</span>", "缺少该司机");
            } else {
                html.print("<span>%s</span>", escapeHtml(record2.getString("name_")));
            }
        });
        // Unlike getDifferentFields, corp_name_ comes first here, so the captions stored in the
        // buffer list it ahead of name_.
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
            // These two keys already have their own columns above, so they are skipped here. They
            // stay in columnRow so that the buffered captions still include them.
            if ("corp_name_".equals(entry.getKey()) || "name_".equals(entry.getKey())) {
                continue;
            }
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
        // As in getDifferentFields, these keys are added after the loop so they are not turned
        // into duplicate plain columns.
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
        // Overwrites the columnRow and columnValue written by getDifferentFields, since both
        // methods use the same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCorpDriver.groupDriverCheck")) {
            buff.setValue("columnRow", columnRow.json());
            buff.setValue("columnValue", dataOut.json());
        }
        jspPage.addScriptCode((html) -> html.println("initScrollBarHistory('content');"));
    }

}
