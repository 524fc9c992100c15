// Stand-in for the platform's history categories (stored as ordinal in s_history.Type_).
package site.obvoro.mis.other;

public enum HistoryType {
    司机管理, 车辆管理, 车队长管理, 导出日志
}
