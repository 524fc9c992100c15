// Stand-in for the framework's service signature: a service id ("SvrX.method" or "SvrX"), and the result of a call (a handle of the caller's session).
package cn.cerc.mis.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Session;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.CustomEntityService;
import redis.clients.jedis.Jedis;

public class ServiceSign implements IHandle {
    private static final String EXPORT_PREFIX = "export:";
    private static final int EXPORT_TTL = 24 * 3600;
    private final String id;
    private Set<String> properties;
    // the result of a call (set on the sign returned by callLocal/callRemote)
    private boolean called;
    private boolean ok;
    private String message = "";
    private DataSet dataIn;
    private DataSet dataOut;
    private String corpNo;
    private String userCode;
    private String exportKey;
    private ISession session;

    public ServiceSign(String id) {
        this.id = id;
    }

    /** Service id as written, e.g. "SvrDept.download". */
    public String id() {
        return id;
    }

    /** The caller's session (a result can be passed on as the handle of a further call). */
    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /** Declares the input field names of the call; returns this. */
    public ServiceSign setProperties(Set<String> properties) {
        this.properties = properties;
        return this;
    }

    /** A new, empty sign of the same id that will hold a result (ChainsLauncherSign makes its own type). */
    protected ServiceSign newResult() {
        ServiceSign result = new ServiceSign(id);
        result.properties = properties;
        return result;
    }

    public ServiceSign callLocal(IHandle handle) {
        return run(handle, new DataSet(), false);
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        return run(handle, toDataSet(headIn), false);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return run(handle, copyOf(dataIn), true);
    }

    public ServiceSign callRemote(CorpConfigImpl token) {
        return runAs(token, new DataSet(), false);
    }

    public ServiceSign callRemote(CorpConfigImpl token, DataRow headIn) {
        return runAs(token, toDataSet(headIn), false);
    }

    public ServiceSign callRemote(CorpConfigImpl token, DataSet dataIn) {
        return runAs(token, copyOf(dataIn), true);
    }

    /** Runs in-process with the caller's session. */
    private ServiceSign run(IHandle handle, DataSet dataIn, boolean preferDataSet) {
        ServiceRunner.Outcome outcome = ServiceRunner.run(id, handle, dataIn, preferDataSet);
        ServiceSign result = newResult();
        result.called = true;
        result.ok = outcome.ok;
        result.message = outcome.message == null ? "" : outcome.message;
        result.dataIn = dataIn;
        result.dataOut = outcome.dataOut;
        // the caller reads the answer from its first record, as after a transfer
        result.dataOut.first();
        result.corpNo = handle.getCorpNo();
        result.userCode = handle.getUserCode();
        result.session = handle.getSession();
        return result;
    }

    /** No network: runs here under a new session of the token's corp and the caller's user. */
    private ServiceSign runAs(CorpConfigImpl token, DataSet dataIn, boolean preferDataSet) {
        ISession caller = token.getSession();
        String userCode = caller == null ? "" : caller.getUserCode();
        String userName = caller == null ? "" : caller.getUserName();
        ServiceSign result;
        try (Session session = new Session(token.getCorpNo(), userCode, userName)) {
            result = run(new Handle(session), dataIn, preferDataSet);
        }
        // the result keeps running as the caller
        result.session = caller;
        return result;
    }

    private static DataSet toDataSet(DataRow headIn) {
        DataSet dataIn = new DataSet();
        if (headIn != null)
            dataIn.head().copyValues(headIn);
        return dataIn;
    }

    /** The callee works on its own copy, as it would on another server. */
    private static DataSet copyOf(DataSet dataIn) {
        DataSet copy = new DataSet();
        if (dataIn == null)
            return copy;
        copy.head().copyValues(dataIn.head());
        for (DataRow row : dataIn.records())
            copy.createDataRow().copyValues(row);
        copy.first();
        return copy;
    }

    public boolean isOk() {
        return called && ok;
    }

    public boolean isFail() {
        return !isOk();
    }

    /** When the call failed, hands message() to onFail and answers true. */
    public boolean isFail(Consumer<String> onFail) {
        if (isOk())
            return false;
        onFail.accept(message());
        return true;
    }

    /** Failure text, or the message of dataOut. */
    public String message() {
        if (!message.isEmpty())
            return message;
        return dataOut == null ? "" : dataOut.message();
    }

    /** Result data of the call; on failure it carries the message too. */
    public DataSet dataOut() {
        if (dataOut == null)
            dataOut = new DataSet();
        return dataOut;
    }

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(called ? message() : String.format("service %s was not called", id));
        return dataOut();
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return getDataOutElseThrow().head();
    }

    /**
     * Stores this call (service id, dataIn, corp, user) in Redis under a new key and returns the key,
     * so that an export can run the same call again (see callExport).
     */
    public String getExportKey() {
        if (exportKey != null)
            return exportKey;
        Map<String, String> values = new HashMap<>();
        values.put("service", id);
        values.put("dataIn", dataIn == null ? new DataSet().json() : dataIn.json());
        values.put("corp", corpNo == null ? "" : corpNo);
        values.put("user", userCode == null ? "" : userCode);
        String key = UUID.randomUUID().toString().replace("-", "");
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(EXPORT_PREFIX + key, EXPORT_TTL, new Gson().toJson(values));
        }
        exportKey = key;
        return key;
    }

    /** The call stored by getExportKey: fields service, dataIn (json), corp, user; an empty row when unknown. */
    public static DataRow readExportKey(String exportKey) {
        DataRow row = new DataRow();
        if (exportKey == null || exportKey.isEmpty())
            return row;
        String json;
        try (Jedis jedis = JedisFactory.getJedis()) {
            json = jedis.get(EXPORT_PREFIX + exportKey);
        }
        if (json == null)
            return row;
        Map<String, String> values = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
        values.forEach(row::setValue);
        return row;
    }

    /**
     * Runs the call stored under exportKey again: in-process with handle when it is the same corp,
     * else as that corp. A failed sign when the key is unknown or expired.
     */
    public static ServiceSign callExport(IHandle handle, String exportKey) {
        DataRow stored = readExportKey(exportKey);
        if (!stored.hasValue("service")) {
            ServiceSign result = new ServiceSign("");
            result.called = true;
            result.message = "导出参数已失效，请重新查询后再导出";
            result.dataOut = new DataSet().setError().setMessage(result.message);
            return result;
        }
        ServiceSign sign = new ServiceSign(stored.getString("service"));
        DataSet dataIn = new DataSet().setJson(stored.getString("dataIn"));
        String corp = stored.getString("corp");
        if (corp.equals(handle.getCorpNo()))
            return sign.run(handle, dataIn, true);
        ISession caller = handle.getSession();
        ServiceSign result;
        try (Session session = new Session(corp, stored.getString("user"), caller.getUserName())) {
            result = sign.run(new Handle(session), dataIn, true);
        }
        result.session = caller;
        return result;
    }

    /** Development helper: prints the sign constants of the service methods of serviceClass. */
    public static void buildSourceCode(Class<?> serviceClass) {
        String name = serviceClass.getSimpleName();
        StringBuilder source = new StringBuilder();
        source.append("public static class ").append(name).append(" {\n");
        if (CustomEntityService.class.isAssignableFrom(serviceClass)) {
            source.append(String.format("    public static final ServiceSign process = new ServiceSign(\"%s\");%n", name));
        } else {
            for (Method method : serviceClass.getDeclaredMethods()) {
                if (!java.lang.reflect.Modifier.isPublic(method.getModifiers())
                        || java.lang.reflect.Modifier.isStatic(method.getModifiers()))
                    continue;
                Class<?>[] types = method.getParameterTypes();
                boolean handleShape = types.length == 2 && types[0] == IHandle.class
                        && (types[1] == DataRow.class || types[1] == DataSet.class);
                boolean dataSetShape = types.length == 2 && types[0] == DataSet.class && types[1] == DataSet.class;
                boolean plainShape = types.length == 0 && method.getReturnType() == boolean.class;
                if (handleShape || dataSetShape || plainShape)
                    source.append(String.format("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                            method.getName(), name, method.getName()));
            }
        }
        source.append("}\n");
        System.out.print(source);
    }
}
