package IxreNex;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The local address a ClientConnection listens on, its request timeout, and the messages it
 * received.
 */
class ConnectionSettings {
    /**
     * Empty by default, so an unset host reads as the empty string rather than null.
     */
    private String localHost = "";
    /**
     * 0 until setLocalPort is called.
     */
    private int localPort;
    /** Seconds. */
    private int timeout = 60;
    /** The received messages as "host:port message", oldest first. */
    private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<String>();

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public int getTimeout() {
        // In seconds; no setter is shown, so the value stays at 60.
        return timeout;
    }

    public void handleLine(String line, String server, int port) {
        // For example, the line OK from server a on port 80 is stored as "a:80 OK".
        // ConcurrentLinkedQueue lets several threads add without a lock.
        messages.add(server + ":" + port + " " + line);
    }
}
