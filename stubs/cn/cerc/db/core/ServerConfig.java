// Stand-in for the framework's server settings: application.properties, overridden by -D system properties.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ServerConfig {
    private static Properties props;

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
                if (in != null)
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            props = p;
        }
        return props;
    }

    public static String getProperty(String key, String def) {
        String value = System.getProperty(key);
        if (value != null)
            return value;
        return props().getProperty(key, def);
    }

    public static String getProperty(String key) {
        return getProperty(key, "");
    }

    /** server.type: develop, beta or master. */
    public static boolean isServerDevelop() {
        return "develop".equals(getProperty("server.type", "master"));
    }

    public static boolean isServerBeta() {
        return "beta".equals(getProperty("server.type", "master"));
    }

    public static boolean isServerMaster() {
        return "master".equals(getProperty("server.type", "master"));
    }
}
