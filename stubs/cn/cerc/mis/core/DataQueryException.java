// Stand-in for the framework's "not found / query failed" error.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    /** With args the message is String.format(format, args); without, format is the message as is. */
    public DataQueryException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }
}
