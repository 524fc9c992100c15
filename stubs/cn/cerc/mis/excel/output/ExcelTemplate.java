// Stand-in for the framework's Excel export template (jxl): a caption row, then one row per record.
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class ExcelTemplate {
    private List<Column> columns = new ArrayList<>();
    private DataSet dataSet;
    private String fileName;

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Writes the column captions in row 0 and each record of the data set below. */
    public void output(WritableSheet sheet) throws WriteException {
        for (int col = 0; col < columns.size(); col++)
            sheet.addCell(new Label(col, 0, columns.get(col).getName()));
        if (dataSet == null)
            return;
        int row = 1;
        for (DataRow record : dataSet.records()) {
            for (int col = 0; col < columns.size(); col++)
                sheet.addCell(new Label(col, row, columns.get(col).getText(record)));
            row++;
        }
    }
}
