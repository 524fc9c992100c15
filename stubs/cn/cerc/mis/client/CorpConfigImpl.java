// Stand-in for the framework's remote-call token: which corp a callRemote runs as.
package cn.cerc.mis.client;

import cn.cerc.db.core.ISession;

public interface CorpConfigImpl {

    /** The corp the called service runs as. */
    String getCorpNo();

    /** The caller's session (its user is kept for the call). */
    ISession getSession();

    boolean isLocal();
}
