// Stand-in for the framework's client info of a request: phone or pc (or the "device" parameter when given).
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;

public class AppClient {
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    /** The request parameter "device" when given, else "phone" for a mobile User-Agent, else "pc". */
    public String getDevice() {
        if (request == null)
            return "pc";
        String device = request.getParameter("device");
        if (device != null && !device.isEmpty())
            return device;
        String agent = request.getHeader("User-Agent");
        if (agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPhone")))
            return "phone";
        return "pc";
    }

    public boolean isPhone() {
        return "phone".equals(getDevice());
    }
}
