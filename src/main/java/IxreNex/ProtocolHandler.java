package IxreNex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The request side of a ClientConnection: sends each request as one text line to its host and
 * port over TCP and, when blocking, reads one reply line.
 */
class ProtocolHandler extends ServerInfo {
    private boolean blocking = true;
    private StoreArgs callback;
    private int logLevel;
    /** Seconds; 0 waits without limit. */
    private int timeout;
    private Socket socket;
    private BufferedReader reader;

    ProtocolHandler(String host, int port) {
        super(host + ":" + port, host, port);
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setCallback(StoreArgs callback) {
        this.callback = callback;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    /** Sends the request; when blocking, returns the reply line (empty at end of stream), else "". */
    public String execute(ControlRequest request) throws Asn1Exception {
        try {
            // One link serves many requests. A new one opens only after a close or reset.
            if (socket == null || socket.isClosed()) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(getHost(), getPort()), timeout * 1000);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            }
            // Set on every call, so a changed timeout also applies to an open link. Seconds become
            // milliseconds, and 0 waits without limit.
            socket.setSoTimeout(timeout * 1000);
            socket.getOutputStream().write((request.getCommand() + "\r\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            if (!blocking) {
                return "";
            }
            String reply = reader.readLine();
            // End of stream gives "", the same as an empty reply line.
            return reply == null ? "" : reply;
        } catch (IOException e) {
            // Closing here makes the next request reconnect. The callback and log level stay.
            reset(false);
            throw new Asn1Exception(302, "Request to " + getId() + " failed: " + e.getMessage());
        }
    }

    /** Closes the link; with all, the callback and log level are dropped as well. */
    public void reset(boolean all) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // A failed close is only reported. The fields are still cleared, so the next request
            // reconnects.
            ExceptionHandler.handle(e);
        }
        socket = null;
        reader = null;
        if (all) {
            callback = null;
            logLevel = 0;
        }
    }
}
