// Stand-in for the platform's document types (the prefix of a document number).
package site.obvoro.common.core;

public enum TBType {
    /** 导入日志 */
    IM
}
