/*
 * Points service calls at a base site chosen by server role with "/services/" appended, and
 * supplies the fixed token "JT808".
 */
package site.obvoro.npl;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServerOptionImpl;

import java.util.Optional;

public class JT808ConsumerProxy implements ServerOptionImpl {

    @Override
    public Optional<String> getEndpoint(IHandle handle, String serviceCode) {
        return Optional.of(String.format("%s/services/", website()));
    }

    public String website() {
        // Master is tested before beta, so it wins if both report true; any other role falls
        // through to the last site.
        if (ServerConfig.isServerMaster())
            return "http://192.168.0.13";

        if (ServerConfig.isServerBeta())
            return "http://203.0.113.10";
        else
            return "http://10.10.0.135";
    }

    @Override
    public Optional<String> getToken() {
        return Optional.of("JT808");
    }

}
