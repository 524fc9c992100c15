// Stand-in for the framework's result status of an IStatus m(DataSet dataIn, DataSet dataOut) service method.
package cn.cerc.mis.core;

public interface IStatus {

    /** 1 = ok, 0 or less = failed. */
    int getState();

    String getMessage();
}
