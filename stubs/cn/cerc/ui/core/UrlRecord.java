// Stand-in for the framework's link record: site + parameters, with caption, href override, target and onclick.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private final Map<String, String> params = new LinkedHashMap<>();
    private String site;
    private String name;
    private String href;
    private String target;
    private String onclick;

    public static Builder builder(String site) {
        return new Builder(site);
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        this.site = String.format(format, args);
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    /** "site?k=v&k2=v2" with URL-encoded keys and values; "" when nothing is set. */
    public String getUrl() {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        boolean first = sb.indexOf("?") < 0;
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(first ? "?" : "&");
            first = false;
            sb.append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8));
            sb.append("=");
            sb.append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    /** A complete href (e.g. "javascript: ...") that replaces site + parameters when rendered. */
    public String getHref() {
        return href;
    }

    public UrlRecord setHref(String href) {
        this.href = href;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getOnclick() {
        return onclick;
    }

    public UrlRecord setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** What a link shows as its href: the href override, else getUrl(). */
    public String getLink() {
        return href != null && !href.isEmpty() ? href : getUrl();
    }

    public static class Builder {
        private final UrlRecord record = new UrlRecord();

        public Builder(String site) {
            record.setSite(site);
        }

        public Builder put(String key, String value) {
            record.putParam(key, value);
            return this;
        }

        public UrlRecord build() {
            return record;
        }
    }
}
