// Stand-in for the platform's exception for a user code that has no user record.
package site.obvoro.common.core.other;

import cn.cerc.db.core.ServiceException;

public class UserNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format("用户 %s 不存在", userCode));
    }
}
