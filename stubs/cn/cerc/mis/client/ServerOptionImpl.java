// Stand-in for the framework's remote-server option: where the services of another server answer.
package cn.cerc.mis.client;

import java.util.Optional;

import cn.cerc.db.core.IHandle;

public interface ServerOptionImpl {

    Optional<String> getEndpoint(IHandle handle, String serviceCode);

    Optional<String> getToken();
}
