package IxreNex;

/**
 * Events of one HTTP exchange, raised by {@link HttpClientRequest}. Transfer direction 0 is the
 * request body going out, 1 the response body coming in.
 */
public interface HttpEventListener {
    String getName();

    void onConnected(int statusCode, String description);

    void onStatus(String version, int statusCode, String description);

    void onDisconnected(int statusCode, String description);

    void onEndTransfer(int direction);

    void onError(int errorCode, String description);

    void onHeader(String field, String value);

    void onLog(int level, String message, String logType);

    /**
     * The array lets the listener hand its answer back to the caller.
     */
    void onRedirect(String location, boolean[] accept);

    void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

    /**
     * As in onRedirect, the array carries the listener's answer back.
     */
    void onServerAuthentication(byte[] rawData, String subject, String issuer, String status, boolean[] accept);

    void onSecureStatus(String message);

    void onStartTransfer(int direction);

    void onConnectionStatus(String event, int statusCode, String description);

    void onTransfer(int direction, long offset, int chunkSize, byte[] chunk);
}
