package IxreNex;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The settings of one HTTP request: the URL from the command's request settings ("url"), content
 * type, authorization, body and the error statuses that do not fail it. The JDK client behind it
 * is shared by every request of one connection.
 */
public class HttpConfig {
    /**
     * Weak keys let a connection's client be dropped once nothing else holds the connection.
     * WeakHashMap is not thread-safe, so every access synchronizes on the map.
     */
    private static final Map<Object, HttpClient> clients = new WeakHashMap<Object, HttpClient>();

    private final Object connection;
    private final PropertyBag request;
    private int[] allowedErrorCodes = new int[0];
    private String contentType;
    private String authorization;
    private byte[] body;

    /**
     * @param connection the connection the request runs for
     * @param request    the request settings of the command; "url" names the target
     */
    public HttpConfig(Object connection, PropertyBag request) {
        this.connection = connection;
        this.request = request;
    }

    HttpClient getClient() {
        // Requests without a connection share one client keyed by this class, which is never
        // collected.
        Object key = connection == null ? HttpConfig.class : connection;
        synchronized (clients) {
            HttpClient client = clients.get(key);
            if (client == null) {
                // NORMAL follows redirects except from HTTPS to HTTP.
                client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                        .followRedirects(HttpClient.Redirect.NORMAL).build();
                clients.put(key, client);
            }
            return client;
        }
    }

    public String getUrl() {
        return request.get("url");
    }

    public void setAllowedErrorCodes(int[] codes) {
        this.allowedErrorCodes = codes;
    }

    /**
     * An empty list, the default, allows no error status.
     */
    public boolean isAllowedError(int statusCode) {
        for (int code : allowedErrorCodes) {
            if (code == statusCode) {
                return true;
            }
        }
        return false;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
