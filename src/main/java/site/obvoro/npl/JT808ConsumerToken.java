/*
 * Exposes a handle's session as a non-local corp config, reading the corp number from it on each
 * call.
 */
package site.obvoro.npl;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.CorpConfigImpl;

public class JT808ConsumerToken implements CorpConfigImpl {

    private ISession session;

    public JT808ConsumerToken(IHandle handle) {
        // The session is captured once, so later session changes on the handle aren't seen.
        this.session = handle.getSession();
    }

    @Override
    public String getCorpNo() {
        return session.getCorpNo();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

}
