// Stand-in for the framework's usage status enum.
package cn.cerc.mis.ado;

public enum UsedEnum {
    使用中, 未使用, 已停用;
}
