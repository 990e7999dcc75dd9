/*
 * Sends one HTTP request described by an HttpConfig through the client it supplies and reports
 * each step to the listener. send builds the request from the config's URL, headers and body,
 * sends it, and keeps the status and response stream in fields. It then raises events in order:
 * connected, the request body as one outgoing transfer, the status line, each header value, then
 * the response body read in 8192-byte chunks. The listener must be set before send, which calls it
 * without a null check. The response stream stays in its field until close releases it.
 */
package IxreNex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends one HTTP request with the JDK client and streams the response body to the listener in
 * chunks. A status of 400 or above fails the request unless the configuration allows it.
 */
public class HttpClientRequest {
    private final HttpConfig config;
    private HttpEventListener listener;
    private int statusCode;
    private InputStream response;

    public HttpClientRequest(HttpConfig config) {
        this.config = config;
    }

    public void setListener(HttpEventListener listener) {
        this.listener = listener;
    }

    public void setPostData(String data) {
        // The text is stored as UTF-8 on the config, so every later send of that config carries
        // it; null means a request with no body.
        config.setBody(data == null ? null : data.getBytes(StandardCharsets.UTF_8));
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void get() throws SqlException {
        send("GET");
    }

    public void post() throws SqlException {
        send("POST");
    }

    public void put() throws SqlException {
        send("PUT");
    }

    public void delete() throws SqlException {
        send("DELETE");
    }

    /** Sends the request with the given method name (any case). */
    public void send(String method) throws SqlException {
        String url = config.getUrl();
        if (StringUtil.isEmpty(url)) {
            // The URL is checked first, so an empty or null URL fails before any listener event.
            throw ErrorFactory2.create("No URL is set for the {0} request.", method);
        }
        byte[] body = config.getBody();
        HttpRequest.Builder builder;
        try {
            // URI.create rejects malformed text, and newBuilder rejects schemes the JDK client
            // does not support; both raise IllegalArgumentException.
            builder = HttpRequest.newBuilder(URI.create(url));
        } catch (IllegalArgumentException e) {
            throw ErrorFactory2.wrap(e, "The URL [{0}] is not valid.", url);
        }
        if (config.getContentType() != null) {
            builder.header("Content-Type", config.getContentType());
        }
        if (config.getAuthorization() != null) {
            builder.header("Authorization", config.getAuthorization());
        }
        builder.method(method.toUpperCase(), body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        listener.onLog(2, method.toUpperCase() + " " + url, "Info");
        try {
            HttpResponse<InputStream> r = config.getClient().send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            statusCode = r.statusCode();
            response = r.body();
            listener.onConnected(0, "Connected to " + r.uri().getHost());
            // The request body is reported after the response has arrived, as one direction-0
            // transfer of the whole array.
            if (body != null) {
                listener.onStartTransfer(0);
                listener.onTransfer(0, 0, body.length, body);
                listener.onEndTransfer(0);
            }
            // Any version other than HTTP/2 is reported as HTTP/1.1; the config's client is built
            // for HTTP/1.1.
            listener.onStatus(r.version() == java.net.http.HttpClient.Version.HTTP_2 ? "HTTP/2" : "HTTP/1.1", statusCode, "");
            for (Map.Entry<String, List<String>> h : r.headers().map().entrySet()) {
                for (String value : h.getValue()) {
                    listener.onHeader(h.getKey(), value);
                }
            }
            ResponseBuffer errorText = new ResponseBuffer();
            // This is decided before the body is read. A status listed as allowed, such as 404, is
            // streamed as a normal response.
            boolean failed = statusCode >= 400 && !config.isAllowedError(statusCode);
            listener.onStartTransfer(1);
            byte[] buffer = new byte[8192];
            long offset = 0;
            int n;
            while ((n = response.read(buffer)) > 0) {
                // Each chunk is a copy because buffer is reused on the next read. offset is the
                // running byte count, so the third chunk starts at 16384.
                byte[] chunk = Arrays.copyOf(buffer, n);
                listener.onTransfer(1, offset, n, chunk);
                offset += n;
                // Whole chunks are appended until the text reaches 1024 bytes, so it can run past
                // that limit by up to one chunk.
                if (failed && errorText.getLength() < 1024) {
                    errorText.append(chunk);
                }
            }
            listener.onEndTransfer(1);
            listener.onDisconnected(statusCode, "");
            // The whole body has been streamed before the failure is raised, so the listener sees
            // the full error response.
            if (failed) {
                listener.onError(statusCode, errorText.getText());
                throw ErrorFactory2.create("HTTP error {0} from [{1}]: {2}", String.valueOf(statusCode), url, errorText.getText());
            }
        } catch (IOException e) {
            listener.onError(-1, e.getMessage());
            throw ErrorFactory2.wrap(e, "The {0} request to [{1}] failed: {2}", method, url, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared.
            Thread.currentThread().interrupt();
            throw ErrorFactory2.wrap(e, "The {0} request to [{1}] was interrupted.", method, url);
        }
    }

    /** Releases the response stream. */
    public void close() {
        // A second call, or a call before any response, does nothing. A close failure is reported
        // to the listener rather than thrown.
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                listener.onError(-1, e.getMessage());
            }
            response = null;
        }
    }
}
