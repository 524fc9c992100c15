// Stand-in for the framework's placeholder entity (an entity type argument meaning "none").
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
