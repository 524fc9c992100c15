// Stand-in for the framework's display modes of search inputs and grid columns (used by ordinal).
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认显示, 选择显示, 默认隐藏;
}
