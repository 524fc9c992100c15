// Stand-in for the framework's field-owner contract: the record that the fields of a form read and write.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;

public interface IFieldOwner {

    /** The record whose values the owned fields show and receive. */
    DataRow current();

    /** When true every owned field renders read-only. */
    default boolean readonly() {
        return false;
    }
}
