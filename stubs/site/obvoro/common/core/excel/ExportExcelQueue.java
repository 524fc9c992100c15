// Stand-in for the platform's Excel export queue: builds the .xls at once from the service call and answers it as a download.
package site.obvoro.common.core.excel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import site.obvoro.common.ui.UICustomPage;

/**
 * The columns of an export come from the template resource /excel/&lt;templateId&gt;.txt ("code=caption" per
 * line, as for imports) when there is one, else every field of the service's result.
 */
public class ExportExcelQueue {
    private final IForm form;
    private final ServiceSign sign;
    private final DataSet dataIn = new DataSet();

    public ExportExcelQueue(IForm form) {
        this(form, null);
    }

    public ExportExcelQueue(IForm form, ServiceSign sign) {
        this.form = form;
        this.sign = sign;
    }

    /** The input of the service given to the constructor (used by exportDirect). */
    public DataSet getDataIn() {
        return dataIn;
    }

    /**
     * Runs again the search identified by the request parameters "exportKey" (see ServiceSign.getExportKey)
     * and answers its result as formId's .xls download.
     */
    public IPage export(String formId, String templateId) {
        String exportKey = form.getRequest().getParameter("exportKey");
        ServiceSign result = ServiceSign.callExport(form, exportKey);
        return answer(result, formId, templateId);
    }

    /** Runs the service given to the constructor with getDataIn() now and answers its result as download. */
    public IPage exportDirect(String formId, String templateId) {
        if (sign == null)
            return failPage(formId, "没有指定导出的服务");
        return answer(sign.callLocal(form, dataIn), formId, templateId);
    }

    private IPage answer(ServiceSign result, String formId, String templateId) {
        if (result.isFail())
            return failPage(formId, result.message());
        DataSet dataOut = result.dataOut();
        return () -> {
            write(dataOut, templateId);
            return null;
        };
    }

    private IPage failPage(String formId, String message) {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu(formId, "返回");
        page.getHeader().setPageTitle("导出Excel");
        return page.setMessage(message);
    }

    private void write(DataSet dataOut, String templateId) throws Exception {
        ExcelTemplate template = new ExcelTemplate();
        template.setColumns(columns(dataOut, templateId));
        template.setDataSet(dataOut);
        String fileName = templateId + ".xls";
        template.setFileName(fileName);
        HttpServletResponse response = form.getResponse();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        OutputStream output = response.getOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(output);
        WritableSheet sheet = workbook.createSheet("Sheet1", 0);
        template.output(sheet);
        workbook.write();
        workbook.close();
        output.flush();
    }

    private static List<Column> columns(DataSet dataOut, String templateId) throws IOException {
        List<Column> result = new ArrayList<>();
        try (InputStream input = ExportExcelQueue.class.getResourceAsStream("/excel/" + templateId + ".txt")) {
            if (input != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equal = line.indexOf('=');
                    if (line.isEmpty() || line.startsWith("#") || equal < 1)
                        continue;
                    result.add(column(line.substring(0, equal).trim(), line.substring(equal + 1).trim()));
                }
                return result;
            }
        }
        for (FieldMeta meta : dataOut.fields())
            result.add(column(meta.code(), meta.code()));
        return result;
    }

    private static Column column(String code, String name) {
        StringColumn column = new StringColumn();
        column.setCode(code);
        column.setName(name);
        return column;
    }
}
