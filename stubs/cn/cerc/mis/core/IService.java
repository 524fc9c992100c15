// Stand-in for the framework's service marker: a Spring bean whose public methods are called through ServiceSign.
package cn.cerc.mis.core;

public interface IService {
}
