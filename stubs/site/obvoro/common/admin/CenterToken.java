// Stand-in for the platform's token "call the admin centre": runs as the centre's corp (setting corp.center).
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.CorpConfigImpl;

public class CenterToken implements CorpConfigImpl {
    private final ISession session;

    public CenterToken(IHandle handle) {
        this.session = handle.getSession();
    }

    @Override
    public String getCorpNo() {
        return ServerConfig.getProperty("corp.center", "000000");
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /** True when the caller already is the centre's corp. */
    @Override
    public boolean isLocal() {
        return session != null && getCorpNo().equals(session.getCorpNo());
    }
}
