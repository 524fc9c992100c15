// Stand-in for the framework's session: the signed-in corp and user of a request or a service call.
package cn.cerc.db.core;

public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    /** Per-session values (the open database connection, the servlet request ...). */
    Object getProperty(String key);

    void setProperty(String key, Object value);

    /** Releases what the session holds (its database connection). */
    @Override
    void close();
}
