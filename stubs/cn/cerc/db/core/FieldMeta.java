// Stand-in for the framework's field definition of a data set (a column, optionally computed per record).
package cn.cerc.db.core;

import java.util.function.Function;

public class FieldMeta {
    private final String code;
    private Function<DataCell, String> onGetText;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** Makes the field computed: its value in every record is the result of fn (unless the record holds its own value). */
    public FieldMeta onGetText(Function<DataCell, String> fn) {
        this.onGetText = fn;
        return this;
    }

    Function<DataCell, String> getTextFunction() {
        return onGetText;
    }
}
