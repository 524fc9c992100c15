// Stand-in for the platform's role passport: the current user's role (s_userinfo.RoleCode_).
package site.obvoro.common.core.other.passport;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;

public class RolePassport {

    public enum RoleEnum {
        /** 普通员工 (RoleCode_ empty) */
        业务员,
        /** 货主 (customer user) */
        货主,
        /** 车队长 */
        车队长
    }

    /** The role named in the user's RoleCode_; 业务员 when empty, unknown or the user is missing. */
    public static RoleEnum getRole(IHandle handle) {
        String roleCode = UserList.build().get(handle.getUserCode()).map(UserInfoEntity::getRoleCode_).orElse("");
        for (RoleEnum role : RoleEnum.values()) {
            if (role.name().equals(roleCode))
                return role;
        }
        return RoleEnum.业务员;
    }

    /** The user is a cargo owner (customer) user. */
    public static boolean isCusUser(IHandle handle) {
        return getRole(handle) == RoleEnum.货主;
    }
}
