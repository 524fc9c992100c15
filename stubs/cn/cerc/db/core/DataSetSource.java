// Stand-in for the framework's interface of a component that carries a data set (fields read their values from it).
package cn.cerc.db.core;

import java.util.Optional;

public interface DataSetSource {

    Optional<DataSet> getDataSet();

    boolean readonly();
}
