// Stand-in: a session for one corp and user; holds its database connection until closed.
package cn.cerc.db.core;

import java.util.HashMap;
import java.util.Map;

public class Session implements ISession {
    /** Property under which the session keeps its open java.sql.Connection. */
    public static final String CONNECTION = "sqlConnection";
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private final Map<String, Object> properties = new HashMap<>();

    public Session(String corpNo, String userCode, String userName) {
        this.corpNo = corpNo == null ? "" : corpNo;
        this.userCode = userCode == null ? "" : userCode;
        this.userName = userName == null ? "" : userName;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    @Override
    public void close() {
        Object conn = properties.remove(CONNECTION);
        if (conn instanceof java.sql.Connection c) {
            try {
                if (!c.getAutoCommit())
                    c.rollback();
                c.close();
            } catch (java.sql.SQLException e) {
                // the connection is dropped either way
            }
        }
    }
}
