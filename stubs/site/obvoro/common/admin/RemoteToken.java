// Stand-in for the platform's token "call this application's services as another corp".
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.CorpConfigImpl;

public class RemoteToken implements CorpConfigImpl {
    private final ISession session;
    private final String corpNo;

    public RemoteToken(IHandle handle, String corpNo) {
        this.session = handle.getSession();
        this.corpNo = corpNo;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    /** True when the target corp is the caller's own. */
    @Override
    public boolean isLocal() {
        return session != null && corpNo != null && corpNo.equals(session.getCorpNo());
    }
}
