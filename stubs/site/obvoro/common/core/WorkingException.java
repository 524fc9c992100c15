// Stand-in for the platform's checked business exception.
package site.obvoro.common.core;

import cn.cerc.db.core.ServiceException;

public class WorkingException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

    public WorkingException(String format, Object... args) {
        super(String.format(format, args));
    }
}
