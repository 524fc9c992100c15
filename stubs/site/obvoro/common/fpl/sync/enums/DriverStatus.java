// Stand-in for the fleet platform's driver status (stored as ordinal in p_driver_info.status_).
package site.obvoro.common.fpl.sync.enums;

public enum DriverStatus {
    未认证, 待审核, 已认证, 已拒绝, 已停用
}
