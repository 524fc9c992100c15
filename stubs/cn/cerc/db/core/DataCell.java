// Stand-in for the framework's argument of a computed field: the record being read and the field.
package cn.cerc.db.core;

public class DataCell {
    private final DataRow source;
    private final String field;

    public DataCell(DataRow source, String field) {
        this.source = source;
        this.field = field;
    }

    /** The record whose value is computed. */
    public DataRow source() {
        return source;
    }
}
