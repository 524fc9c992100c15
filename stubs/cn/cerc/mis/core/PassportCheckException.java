// Stand-in for the framework's permission failure of a service call.
package cn.cerc.mis.core;

public class PassportCheckException extends Exception {
    private static final long serialVersionUID = 1L;

    public PassportCheckException(String message) {
        super(message);
    }
}
