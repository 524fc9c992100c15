// Stand-in for the framework's error of a failed service call (thrown by ServiceSign.getDataOutElseThrow).
package cn.cerc.mis.client;

public class ServiceExecuteException extends cn.cerc.db.core.ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
