// Stand-in for the platform's Excel import contract, implemented by forms that offer an ImportExcelPage.
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

public interface IimportExcel {

    /** The form method showing the ImportExcelPage (GET) and taking its upload (POST). */
    IPage importExcel() throws Exception;

    /** Runs once before the first row. */
    void importBefore(IHandle handle) throws Exception;

    /** Imports one row; its keys are the column codes given to ImportExcelPage.addColumn. */
    ImportResult importExecute(IHandle handle, DataRow row);

    /** Runs once after the last row with every row and its result. */
    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage result)
            throws Exception;
}
