// Stand-in for the framework's service base: a handle with the dataIn/dataOut of the current call.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class CustomService implements IHandle, IService {
    private ISession session;
    private DataSet dataIn;
    private DataSet dataOut;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /** Input of the current call (head = parameters, records = rows). */
    public DataSet dataIn() {
        if (dataIn == null)
            dataIn = new DataSet();
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    /** Output of the current call, filled by the service method. */
    public DataSet dataOut() {
        if (dataOut == null)
            dataOut = new DataSet();
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    /** The ok status returned by IStatus m(DataSet dataIn, DataSet dataOut) methods. */
    public IStatus success() {
        return new Status(1, "");
    }

    private static class Status implements IStatus {
        private final int state;
        private final String message;

        Status(int state, String message) {
            this.state = state;
            this.message = message;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
