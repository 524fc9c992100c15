// Stand-in for the platform's user cache: reads table s_userinfo on each call.
package site.obvoro.common.cache;

import java.util.List;
import java.util.Optional;

import site.obvoro.common.admin.entity.UserInfoEntity;

public class UserList {

    public static UserList build() {
        return new UserList();
    }

    public Optional<UserInfoEntity> get(String userCode) {
        return find(userCode);
    }

    /** The user's name; the user code itself when the user is unknown. */
    public static String getName(String userCode) {
        return find(userCode).map(UserInfoEntity::getName_).orElse(userCode == null ? "" : userCode);
    }

    private static Optional<UserInfoEntity> find(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return Optional.empty();
        List<UserInfoEntity> items = PlatformDb.query("select * from s_userinfo where Code_=?", rs -> {
            UserInfoEntity item = new UserInfoEntity();
            item.setUID_(rs.getInt("UID_"));
            item.setCorpNo_(rs.getString("CorpNo_"));
            item.setCode_(rs.getString("Code_"));
            item.setName_(rs.getString("Name_"));
            item.setMobile_(rs.getString("Mobile_"));
            item.setDeptCode_(rs.getString("DeptCode_"));
            item.setRoleCode_(rs.getString("RoleCode_"));
            item.setPermissions_(rs.getString("Permissions_"));
            item.setEnabled_(rs.getBoolean("Enabled_"));
            return item;
        }, userCode);
        return items.stream().findFirst();
    }
}
