/*
 * Two binding states, 已绑定 and 未绑定, with no extra data.
 */
package site.obvoro.npl.enums;

public enum BindingStatus {
    已绑定,
    未绑定,
}
