/*
 * Three side values, NONE, 正面 and 反面, with no extra data.
 */
package site.obvoro.npl.enums;

public enum Side {
    NONE,
    正面,
    反面,
}
