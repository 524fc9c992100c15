// Stand-in for the platform's token "call the driver platform": runs as the driver platform's corp (setting corp.driver).
package site.obvoro.common.driver;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.CorpConfigImpl;

public class DriverToken implements CorpConfigImpl {
    private final ISession session;

    public DriverToken(IHandle handle) {
        this.session = handle.getSession();
    }

    @Override
    public String getCorpNo() {
        return ServerConfig.getProperty("corp.driver", "220701");
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /** True when the caller already is the driver platform's corp. */
    @Override
    public boolean isLocal() {
        return session != null && getCorpNo().equals(session.getCorpNo());
    }
}
