// Stand-in for the fleet platform's driver-authentication settings: only the check-level enum is used.
package site.obvoro.common.fpl;

public class DriverAuthConfig {

    public enum CheckLevel {
        一级认证, 二级认证
    }
}
