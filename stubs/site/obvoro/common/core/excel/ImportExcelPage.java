// Stand-in for the platform's Excel import page: upload form and template download (GET), row-by-row import of a .xls (POST).
package site.obvoro.common.core.excel;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.util.ClassUtils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

public class ImportExcelPage {
    private final IForm form;
    /** code -> column title, in sheet order */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private String menuCode;
    private String funcCode;

    public ImportExcelPage(IForm form) {
        this.form = form;
    }

    /** The form id (e.g. "FrmCorpDriver"): the page returns to it. */
    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    /** The form method showing this page; the upload posts back to it. */
    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    /** A sheet column: the cell under the title becomes the row's value of code. */
    public void addColumn(String code, String title) {
        columns.put(code, title);
    }

    /** GET: the upload form, or the template (parameter "template"); multipart POST: the import and its results. */
    public IPage show() throws Exception {
        HttpServletRequest request = form.getRequest();
        if (ServletFileUpload.isMultipartContent(request))
            return importFile(request);
        if (request.getParameter("template") != null)
            return this::exportTemplate;
        return buildPage();
    }

    private String getAction() {
        return menuCode + "." + funcCode;
    }

    private UICustomPage buildPage() {
        UICustomPage page = new UICustomPage(form);
        String menuName = menuCode;
        Webform webform = ClassUtils.getUserClass(form.getClass()).getAnnotation(Webform.class);
        if (webform != null)
            menuName = webform.name();
        page.getHeader().addLeftMenu(menuCode, menuName);
        page.getHeader().setPageTitle("Excel导入");
        UISheetHelp help = new UISheetHelp(page.getToolBar());
        help.addLine("请先下载导入模板，按模板的列填写后上传 .xls 文件");
        help.addLine("第一行是列标题，从第二行起每行导入一条记录");
        UISheetUrl urls = new UISheetUrl(page.getToolBar());
        urls.addUrl().setName("下载导入模板").setSite(getAction()).putParam("template", "1");
        new UploadBox(page.getContent(), getAction());
        return page;
    }

    /** Sends an empty workbook whose first row holds the column titles. */
    private String exportTemplate() throws Exception {
        HttpServletResponse response = form.getResponse();
        String fileName = menuCode + "-" + funcCode + ".xls";
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        OutputStream output = response.getOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(output);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        int col = 0;
        for (String title : columns.values())
            sheet.addCell(new Label(col++, 0, title));
        workbook.write();
        workbook.close();
        output.flush();
        return null;
    }

    private IPage importFile(HttpServletRequest request) throws Exception {
        UICustomPage page = buildPage();
        FileItem file = null;
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        for (FileItem item : upload.parseRequest(request)) {
            if (!item.isFormField() && item.getName() != null && !item.getName().isEmpty() && item.getSize() > 0) {
                file = item;
                break;
            }
        }
        if (file == null)
            return page.setMessage("请先选择需要导入的文件！");
        String fileName = file.getName();
        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        if (!fileName.toLowerCase().endsWith(".xls"))
            return page.setMessage("不支持该格式文件导入，请使用 .xls 格式的Excel文件");
        if (!(form instanceof IimportExcel target))
            return page.setMessage("该页面不支持Excel导入");

        List<DataRow> rows = new ArrayList<>();
        List<Integer> lineNos = new ArrayList<>();
        String error = readRows(file, rows, lineNos);
        if (error != null)
            return page.setMessage(error);

        target.importBefore(form);
        DataSet result = new DataSet();
        int okCount = 0;
        for (int i = 0; i < rows.size(); i++) {
            DataRow row = rows.get(i);
            ImportResult item;
            try {
                item = target.importExecute(form, row);
            } catch (RuntimeException e) {
                item = new ImportResult(false, 0, e.getMessage()).fail();
            }
            if (item == null)
                item = new ImportResult(false, 0, "").fail();
            if (item.isOk())
                okCount++;
            DataRow record = result.createDataRow();
            record.copyValues(row);
            record.setValue("_row_", lineNos.get(i));
            record.setValue("_ok_", item.isOk());
            record.setValue("_uid_", item.getUid());
            record.setValue("_status_", item.getStatus() == null ? "" : item.getStatus().name());
            record.setValue("_msg_", item.getMessage());
        }
        result.first();

        ImportFileEntity importFile = new ImportFileEntity();
        importFile.setFile_name_(fileName);
        importFile.setImport_total_row_(rows.size());
        String message = String.format("文件【%s】导入完成：共 %d 行，成功 %d 行，失败 %d 行", fileName, rows.size(), okCount,
                rows.size() - okCount);
        try {
            target.importAfter(form, result, importFile, new ResultMessage());
        } catch (Exception e) {
            message = message + "；" + e.getMessage();
        }
        page.setMessage(message);

        DataGrid grid = page.createGrid(page.getContent(), result);
        grid.setId("importResult");
        grid.getPages().setPageSize(Math.max(result.size(), 1));
        new StringField(grid, "行号", "_row_", 2);
        new StringField(grid, "结果", "_status_", 2);
        new StringField(grid, "说明", "_msg_", 8);
        for (Map.Entry<String, String> column : columns.entrySet())
            new StringField(grid, HtmlText.escape(column.getValue()), column.getKey(), 4);
        return page;
    }

    /**
     * Reads the first sheet: row 0 holds the titles (matched with the columns' titles), every further
     * non-empty row becomes a row of column codes. Returns an error text, or null.
     */
    private String readRows(FileItem file, List<DataRow> rows, List<Integer> lineNos) throws Exception {
        WorkbookSettings settings = new WorkbookSettings();
        settings.setSuppressWarnings(true);
        Workbook workbook;
        try (InputStream input = file.getInputStream()) {
            workbook = Workbook.getWorkbook(input, settings);
        } catch (BiffException e) {
            return "不是有效的 .xls 文件：" + e.getMessage();
        }
        try {
            if (workbook.getNumberOfSheets() == 0)
                return "文件中没有工作表";
            Sheet sheet = workbook.getSheet(0);
            Map<Integer, String> codes = new LinkedHashMap<>();
            for (int col = 0; col < sheet.getColumns(); col++) {
                String code = codeOf(sheet.getCell(col, 0).getContents().trim());
                if (code != null && !codes.containsValue(code))
                    codes.put(col, code);
            }
            if (codes.isEmpty())
                return "文件第一行的列标题与导入模板不符，请使用下载的模板";
            for (int line = 1; line < sheet.getRows(); line++) {
                DataRow row = new DataRow();
                boolean empty = true;
                for (Map.Entry<Integer, String> item : codes.entrySet()) {
                    String text = cellText(sheet.getCell(item.getKey(), line));
                    if (!text.isEmpty())
                        empty = false;
                    row.setValue(item.getValue(), text);
                }
                if (!empty) {
                    rows.add(row);
                    lineNos.add(line + 1);
                }
            }
        } finally {
            workbook.close();
        }
        return null;
    }

    /** The column code of a sheet title (a trailing "*" is not significant), or null. */
    private String codeOf(String title) {
        if (title.isEmpty())
            return null;
        String plain = title.replace("*", "").trim();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (column.getValue().equals(title))
                return column.getKey();
        }
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (column.getValue().replace("*", "").trim().equals(plain))
                return column.getKey();
        }
        return null;
    }

    private static String cellText(Cell cell) {
        if (cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA)
            return BigDecimal.valueOf(((NumberCell) cell).getValue()).stripTrailingZeros().toPlainString();
        if (cell.getType() == CellType.DATE || cell.getType() == CellType.DATE_FORMULA) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // jxl gives dates in GMT
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(((DateCell) cell).getDate());
        }
        return cell.getContents();
    }

    /** The upload form: a .xls file input posting to the import method. */
    private static class UploadBox extends UIComponent {
        private final String action;

        UploadBox(UIComponent owner, String action) {
            super(owner);
            this.action = action;
        }

        @Override
        public void output(HtmlWriter html) {
            html.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\"%s\" class=\"importExcelForm\">",
                    HtmlText.escape(action));
            html.println("<p>请选择要上传的Excel文件（.xls）：</p>");
            html.println("<input type=\"file\" name=\"file\" accept=\".xls\"/>");
            html.println("<button type=\"submit\">导入</button>");
            html.println("</form>");
        }
    }
}
