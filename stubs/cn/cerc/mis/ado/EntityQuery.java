// Stand-in for the framework's entity query helpers: a batch lookup cache and a data set of matching rows.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;

import java.util.function.Consumer;

public class EntityQuery {

    /** A lookup of T by its key value; every row of the corp is loaded once, on first use. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    /** The rows of T's table matching the conditions (corp condition first when the key has corpNo = true). */
    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> where) {
        return EntityMany.open(handle, clazz, where).dataSet();
    }
}
