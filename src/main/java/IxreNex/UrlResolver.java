package IxreNex;

import java.util.Properties;

/**
 * Builds connection URLs and gives the default connection options.
 */
final class UrlResolver {
    private UrlResolver() {
    }

    /**
     * The URL of a host (kept as it is when it already has a scheme; otherwise http or https
     * before it) with an optional port, path and query.
     */
    public static String resolve(String host, String port, String path, String query, boolean secure) {
        StringBuilder url = new StringBuilder();
        if (host.indexOf("://") < 0) {
            url.append(secure ? "https://" : "http://");
        }
        url.append(host);
        if (port != null && port.length() > 0) {
            url.append(':').append(port);
        }
        if (path != null && path.length() > 0) {
            // A slash is added only when missing, so "api" and "/api" both give "/api".
            url.append(path.startsWith("/") ? "" : "/").append(path);
        }
        if (query != null && query.length() > 0) {
            // One "?" is added, so query must not start with its own.
            url.append('?').append(query);
        }
        return url.toString();
    }

    /** The JDK's default connect and read timeouts (milliseconds, 0 for none). */
    public static Properties defaultOptions() {
        Properties p = new Properties();
        // These are JVM system properties; unset or non-numeric values give 0.
        p.setProperty("connecttimeout", String.valueOf(Integer.getInteger("sun.net.client.defaultConnectTimeout", 0)));
        p.setProperty("readtimeout", String.valueOf(Integer.getInteger("sun.net.client.defaultReadTimeout", 0)));
        return p;
    }
}
