// Stand-in for the framework's redirect page: answers 302 to a (usually relative) url with parameters.
package cn.cerc.mis.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedirectPage implements IPage {
    private final IForm form;
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    /** Adds a query parameter; returns this. */
    public RedirectPage put(String param, String value) {
        params.put(param, value);
        return this;
    }

    /** The target with its parameters, e.g. "FrmDept.modify?code=01". */
    public String getUrl() {
        StringBuilder target = new StringBuilder(url);
        for (Map.Entry<String, String> item : params.entrySet()) {
            target.append(target.indexOf("?") < 0 ? '?' : '&');
            target.append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8));
            target.append('=');
            target.append(URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), StandardCharsets.UTF_8));
        }
        return target.toString();
    }

    @Override
    public String execute() throws Exception {
        form.getResponse().sendRedirect(getUrl());
        return null;
    }
}
