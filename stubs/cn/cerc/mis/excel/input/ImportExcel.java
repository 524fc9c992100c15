// Stand-in for the framework's Excel import helper: multipart upload (commons-fileupload), .xls reading and template download (jxl).
package cn.cerc.mis.excel.input;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import jxl.write.WriteException;

/**
 * A template (setTemplateId) lists the sheet's columns: classpath resource /excel/&lt;templateId&gt;.txt, UTF-8,
 * one "code=caption" line per column in sheet order ('#' lines are comments).
 */
public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final List<FileItem> files = new ArrayList<>();
    private String templateId;
    private DataSet dataSet;
    private boolean filled;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Reads the request: form fields go to the head of dataSet() (e.g. exportTemplate=true, importFile=true),
     * each uploaded file becomes one record with _FileName (and _FieldName, _FileSize).
     */
    public void init() throws IOException {
        dataSet = new DataSet();
        filled = false;
        files.clear();
        if (ServletFileUpload.isMultipartContent(request)) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setHeaderEncoding("UTF-8");
            List<FileItem> items;
            try {
                items = upload.parseRequest(request);
            } catch (FileUploadException e) {
                throw new IOException(e.getMessage(), e);
            }
            for (FileItem item : items) {
                if (item.isFormField()) {
                    dataSet.head().setValue(item.getFieldName(), item.getString("UTF-8"));
                } else if (item.getName() != null && !item.getName().isEmpty() && item.getSize() > 0) {
                    String name = item.getName();
                    // some browsers send the full client path
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    DataRow record = dataSet.createDataRow();
                    record.setValue("_FieldName", item.getFieldName());
                    record.setValue("_FileName", name);
                    record.setValue("_FileSize", item.getSize());
                    record.setValue("_FileIndex", files.size());
                    files.add(item);
                }
            }
        } else {
            Enumeration<String> names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                dataSet.head().setValue(name, request.getParameter(name));
            }
        }
        dataSet.first();
    }

    /** What init() read, or the data given by setDataSet. */
    public DataSet dataSet() {
        if (dataSet == null)
            dataSet = new DataSet();
        return dataSet;
    }

    /** Data written below the captions by exportTemplate. */
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        this.filled = true;
    }

    /**
     * Reads the uploaded .xls of a file record: row 0 must hold the template's captions in order, every
     * further row becomes a record whose fields are the template's codes (text values).
     */
    public DataSet readFileData(DataRow fileRecord) throws ColumnValidateException, IOException {
        Map<String, String> columns = loadTemplate();
        FileItem file = files.get(fileRecord.getInt("_FileIndex"));
        WorkbookSettings settings = new WorkbookSettings();
        settings.setSuppressWarnings(true);
        settings.setEncoding("UTF-8");
        DataSet result = new DataSet();
        Workbook workbook;
        try (InputStream input = file.getInputStream()) {
            workbook = Workbook.getWorkbook(input, settings);
        } catch (BiffException e) {
            throw new IOException("不是有效的 .xls 文件：" + e.getMessage(), e);
        }
        try {
            Sheet sheet = workbook.getSheet(0);
            List<String> codes = new ArrayList<>(columns.keySet());
            List<String> captions = new ArrayList<>(columns.values());
            for (int col = 0; col < codes.size(); col++) {
                String caption = col < sheet.getColumns() ? sheet.getCell(col, 0).getContents().trim() : "";
                if (!caption.equals(captions.get(col)))
                    throw new ColumnValidateException(0, col,
                            String.format("标题应为【%s】，而不是【%s】，请使用下载的模版", captions.get(col), caption));
            }
            for (int row = 1; row < sheet.getRows(); row++) {
                DataRow record = result.createDataRow();
                for (int col = 0; col < codes.size(); col++) {
                    String text = col < sheet.getColumns() ? cellText(sheet.getCell(col, row)) : "";
                    record.setValue(codes.get(col), text);
                }
            }
        } finally {
            workbook.close();
        }
        result.first();
        return result;
    }

    private static String cellText(Cell cell) {
        if (cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA) {
            double value = ((NumberCell) cell).getValue();
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }
        if (cell.getType() == CellType.DATE || cell.getType() == CellType.DATE_FORMULA) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // jxl gives dates in GMT
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(((DateCell) cell).getDate());
        }
        return cell.getContents().trim();
    }

    /** Sends the template as <templateId>.xls: the captions, then the records given by setDataSet. */
    public void exportTemplate() throws IOException, WriteException {
        Map<String, String> columns = loadTemplate();
        String fileName = URLEncoder.encode(templateId + ".xls", StandardCharsets.UTF_8);
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
        OutputStream output = response.getOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(output);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        List<String> codes = new ArrayList<>(columns.keySet());
        int col = 0;
        for (String caption : columns.values())
            sheet.addCell(new Label(col++, 0, caption));
        if (filled && dataSet != null) {
            int row = 1;
            for (DataRow record : dataSet.records()) {
                for (col = 0; col < codes.size(); col++)
                    sheet.addCell(new Label(col, row, record.getString(codes.get(col))));
                row++;
            }
        }
        workbook.write();
        workbook.close();
        output.flush();
    }

    /** code -> caption of the template, in sheet order. */
    private Map<String, String> loadTemplate() throws IOException {
        String path = "/excel/" + templateId + ".txt";
        Map<String, String> columns = new LinkedHashMap<>();
        try (InputStream input = ImportExcel.class.getResourceAsStream(path)) {
            if (input == null)
                throw new IOException("Excel template not found: " + path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int equal = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || equal < 1)
                    continue;
                columns.put(line.substring(0, equal).trim(), line.substring(equal + 1).trim());
            }
        }
        return columns;
    }
}
