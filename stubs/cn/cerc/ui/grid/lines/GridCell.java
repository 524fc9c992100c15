// Stand-in for the framework's grid cell settings: the column span of one field's cell in a line.
package cn.cerc.ui.grid.lines;

public class GridCell {
    private int colSpan = 1;

    public int getColSpan() {
        return colSpan;
    }

    public GridCell setColSpan(int colSpan) {
        this.colSpan = colSpan;
        return this;
    }
}
