package site.obvoro.npl.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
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

import jxl.write.WriteException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.fpl.sync.entity.BaseCarInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.entity.ImportLogEntity;

@Description("车辆管理基本信息")
@Scope("prototype")
@Component
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Permission("logistics.data.car")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {

    @Override
    public IPage importExcel() throws Exception {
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

        // The ids "exportTemplate" and "importFile" must match the head keys tested below. Each
        // button's data "true" is what those checks compare against.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField button = new ButtonField(null, null, null);
        button.setOwner(form);
        button.setData("true").setName("导入").setId("importFile");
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
            // Returns null once the template has been exported, so no page is built over the
            // download.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Only the first record's file name decides the format check. The suffix test
                    // is case-sensitive, so ".XLS" and ".xlsx" both take the unsupported branch.
                    String fileName = dset.records().get(0).getString("_FileName");
                    if (fileName.endsWith(".xls")) {
                        // Each uploaded file record is read and imported in its own excelAppend
                        // call. That call clears the shared buffer, so only the last file's
                        // results stay stored there.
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
            // Row and column are shifted by one for display. The message is escaped because it is
            // written into the page as HTML.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, escapeHtml(err.getMessage()))));
        } catch (Exception e) {
            // A null exception message still renders, as "null失败", through string concatenation.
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
        // This buffer key is shared with resultExport, which reads back the values stored at the
        // end of this method. It is cleared first so results from an earlier import do not carry
        // over.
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
            // The LinkedHashMap keeps the first-seen order of car numbers and serves as the
            // duplicate filter.
            Map<String, DataRow> filterMap = new LinkedHashMap<>();
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("file_name_", fileName);
            data.first();
            while (data.fetch()) {
                DataRow current = data.current();
                // A row is skipped only when both the car number and the fleet name are blank. A
                // row with just one of them filled is still imported.
                if (Utils.isEmpty(current.getString("car_num_")) && Utils.isEmpty(current.getString("fleet_name_"))) {
                    continue;
                }
                String carNum = current.getString("car_num_");
                // 同一车牌只导入第一条
                if (!filterMap.containsKey(carNum)) {
                    filterMap.put(carNum, current);
                    dataSet.createDataRow().copyValues(current);

                    // Success messages are collected before the service call. They are shown only
                    // when the service returns no rows.
                    String msg = String.format("车辆：【%s】，导入成功！", carNum);
                    msgMap.get("success").add(msg);
                }
            }

            // The service is called once per file with all distinct rows. The head carries the
            // file name as file_name_.
            ServiceSign importSvr = FplServices.SvrPCarRegistration.importExcelCar.callLocal(this, dataSet);
            if (importSvr.isFail()) {
                msgMap.get("fail").add(importSvr.dataOut().message());
            } else {
                // An empty result means no row was rejected. Otherwise each returned row's "msg"
                // is added to the failure list.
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
            new UIText(form).setText("<p>导入失败</p>");
            new UIText(form).setText(
                    "<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>"
                            + escapeHtml(getListString(msgMap.get("fail"))) + "</textarea>");

            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    // 将文本转为 HTML 实体形式输出
    private String escapeHtml(String text) {
        // String.valueOf turns a null input into the text "null" rather than throwing.
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
            // '&' is escaped too, so text that already holds entities is escaped a second time.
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
        // Items are joined with "\n" and no trailing newline. An empty list gives an empty string.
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
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmPCarRegistration.importExcel")) {
            // The "type" parameter picks which stored JSON to export: "success", "fail" or
            // "ignore", the keys written by excelAppend.
            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmCarRegistration.import");
            imp.init();
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
        // Null is returned because the export is written straight to the response.
        return null;
    }

    public IPage statisticsCar() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("统计车辆数据");
        UIForm form = new UIForm(page.getContent());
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

    public IPage groupCarCheck() {
        // A plugin, when present, takes over this action completely.
        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);
        if (plugins.isPresent()) {
            return plugins.get().groupCarCheck(this);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration")) {
            // The message is left in the buffer keyed "FrmPCarRegistration" so the page reached by
            // the redirect can show it.
            buff.setValue("msg", "功能还在开发中！");
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    public IPage syncToOrderCorp() {
        Optional<IFrmPCarRegistration_executeImpl> plugins = PluginsFactory.getPluginsOne(this,
                IFrmPCarRegistration_executeImpl.class);
        if (plugins.isPresent()) {
            return plugins.get().syncToOrderCorp(this);
        }

        // Same fallback as groupCarCheck: store a message for the redirect target, then redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPCarRegistration")) {
            buff.setValue("msg", "功能还在开发中！");
        }
        return new RedirectPage(this, "FrmPCarRegistration");
    }

    public IPage carHeadBodyBinding() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("车头挂车绑定管理");

        // 按当前绑定状态切换操作链接文字
        page.addScriptCode((html) -> {
            html.print("$(function() {");
            // This relies on grid rows having ids "tr1" upward. The link text is set to 解绑 when
            // the current-binding cell reads 是, and to 绑定 otherwise.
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
            // carNum and returnUrl are read through this page's own buffer, the same one whose
            // "msg" is shown and cleared below.
            String carNum = page.getValue(buff, "carNum");
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The history link is added before the empty check, so it appears even when the page
            // only shows the error.
            section1.addUrl().setName("车头挂车绑定历史")
                    .setSite("FrmPCarRegistration.carHeadBodyBindingHistory").putParam("carNum", carNum);
            if (Utils.isEmpty(carNum))
                return page.setMessage("车辆 不允许为空");
            String returnUrl = page.getValue(buff, "returnUrl");
            UIFooter footer = page.getFooter();
            UIHeader header = page.getHeader();
            // Without a return URL, the back link falls back to the car modify page.
            header.addLeftMenu(Utils.isEmpty(returnUrl) ? "FrmPCarRegistration.modify" : returnUrl, "车辆内容");
            header.setPageTitle("车头挂车绑定管理");

            ServiceSign svr = FplServices.SvrPCarRegistration.downloadCarNo.callLocal(this,
                    DataRow.of("car_num_", carNum));
            if (svr.isFail())
                return page.setMessage(svr.message());
            // An empty result means the car number is unknown, and no binding grid is built.
            if (svr.dataOut().eof())
                return page.setMessage(String.format("未查询到车辆 %s 的信息", carNum));

            DataRow current = svr.dataOut().current();
            section.addLine(
                    String.format("当前选择车辆：<span style='font-weight: bold'>%s</span>",
                            escapeHtml(current.getString("car_num_"))));
            // Only a 货车头 car may edit bindings. Other vehicle structures get a read-only grid with
            // no operation column and no Add button.
            boolean carHead = current.getEnum("vehicle_fabric_", BaseCarInfoEntity.VehicleFabric.class)
                    == BaseCarInfoEntity.VehicleFabric.货车头;

            // The whole car row found above is passed as the search criteria.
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
                // Each row's link carries its own car, trailer and binding flag. The update page
                // can therefore decide whether to bind or unbind.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmPCarRegistration.carHeadBodyBindingUpdate")
                            .putParam("carNum", ds.getString("car_num_"))
                            .putParam("bindingNum", ds.getString("binding_num_"))
                            .putParam("currentBinding", ds.getString("current_binding_"));
                });
                footer.addButton("增加", String.format("FrmPCarRegistration.carHeadBodyBindingAppend?carNum=%s", carNum));

                // Phone layouts are arranged explicitly. Other clients keep the columns in the
                // order they were created.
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
            // The message is shown once and then cleared, so a refresh does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }
}
