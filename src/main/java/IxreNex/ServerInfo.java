/*
 * An immutable value: the three final fields are set once by the package-private constructor and
 * are only read back through getters.
 */
package IxreNex;

/**
 * A remote peer: its id, host and port.
 */
class ServerInfo {
    private final String id;
    private final String host;
    private final int port;

    ServerInfo(String id, String host, int port) {
        this.id = id;
        this.host = host;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
