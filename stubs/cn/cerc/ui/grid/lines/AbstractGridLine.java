// Stand-in for the framework's grid line: the fields one record shows on one line of a grid.
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.HtmlText;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.grid.DataGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractGridLine extends UIComponent implements IFieldOwner {
    private final DataGrid grid;
    private final List<AbstractField> fields = new ArrayList<>();
    private final List<GridCell> cells = new ArrayList<>();
    private boolean table;

    public AbstractGridLine(DataGrid grid) {
        super(grid);
        this.grid = grid;
    }

    public DataGrid getGrid() {
        return grid;
    }

    /** Fields created with this line as owner belong to it. */
    @Override
    public UIComponent addComponent(UIComponent child) {
        super.addComponent(child);
        if (child instanceof AbstractField field && !fields.contains(field))
            fields.add(field);
        return child;
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    /** Shows existing fields (of the master line) on this line. */
    public AbstractGridLine addItem(AbstractField... items) {
        fields.addAll(Arrays.asList(items));
        return this;
    }

    public boolean isTable() {
        return table;
    }

    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    /** The cell settings of the field at index. */
    public GridCell getCell(int index) {
        while (cells.size() <= index)
            cells.add(new GridCell());
        return cells.get(index);
    }

    /** The grid's data set, its cursor on the record being written. */
    public DataSet dataSet() {
        return grid.getDataSet();
    }

    @Override
    public DataRow current() {
        return grid.current();
    }

    /** Writes this line for the current record. */
    public abstract void output(HtmlWriter html, DataRow row, int recNo, String pageAttr);

    /** One {@code <td role=field>} per field, with align, colspan and hidden columns. */
    protected void outputCells(HtmlWriter html, DataRow row, boolean withTitle) {
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            html.print("<td role=\"%s\"", HtmlText.escape(field.getField()));
            if (field.getAlign() != null)
                html.print(" align=\"%s\"", HtmlText.escape(field.getAlign()));
            if (i < cells.size() && cells.get(i).getColSpan() > 1)
                html.print(" colspan=\"%d\"", cells.get(i).getColSpan());
            if (field.isHidden())
                html.print(" style=\"display:none\"");
            html.print(">");
            if (withTitle && field.getName() != null && !field.getName().isEmpty())
                html.print("<em>%s：</em>", field.getName());
            html.print("<span>");
            field.outputCell(html, row);
            html.print("</span></td>");
        }
    }
}
