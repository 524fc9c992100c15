// Stand-in for the framework's menu groups used by @Webform.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    基本设置,
    日常操作
}
