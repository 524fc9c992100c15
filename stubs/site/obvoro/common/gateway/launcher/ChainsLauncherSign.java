// Stand-in for the platform's sign of the driver platform's services; calls behave as ServiceSign and return this type.
package site.obvoro.common.gateway.launcher;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.CorpConfigImpl;
import cn.cerc.mis.client.ServiceSign;

public class ChainsLauncherSign extends ServiceSign {

    public ChainsLauncherSign(String id) {
        super(id);
    }

    @Override
    protected ServiceSign newResult() {
        return new ChainsLauncherSign(id());
    }

    @Override
    public ChainsLauncherSign callLocal(IHandle handle) {
        return (ChainsLauncherSign) super.callLocal(handle);
    }

    @Override
    public ChainsLauncherSign callLocal(IHandle handle, DataRow headIn) {
        return (ChainsLauncherSign) super.callLocal(handle, headIn);
    }

    @Override
    public ChainsLauncherSign callLocal(IHandle handle, DataSet dataIn) {
        return (ChainsLauncherSign) super.callLocal(handle, dataIn);
    }

    @Override
    public ChainsLauncherSign callRemote(CorpConfigImpl token) {
        return (ChainsLauncherSign) super.callRemote(token);
    }

    @Override
    public ChainsLauncherSign callRemote(CorpConfigImpl token, DataRow headIn) {
        return (ChainsLauncherSign) super.callRemote(token, headIn);
    }

    @Override
    public ChainsLauncherSign callRemote(CorpConfigImpl token, DataSet dataIn) {
        return (ChainsLauncherSign) super.callRemote(token, dataIn);
    }
}
