// Stand-in for the framework's grid pager: the page size; records beyond the first page are paged in the browser.
package cn.cerc.ui.grid;

public class GridPages {
    private int pageSize = 100;

    public GridPages setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : 1;
        return this;
    }

    /** The page (1-based) of a record number. */
    public int pageOf(int recNo) {
        return (recNo - 1) / pageSize + 1;
    }

    public int pageCount(int records) {
        return records == 0 ? 1 : pageOf(records);
    }
}
