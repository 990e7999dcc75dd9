package IxreNex;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A TCP listener on a local host and port. Each accepted connection is a ServerInfo with the id
 * "host:port" of the remote side; its data comes out through onDataReceived, its opening and
 * closing through onTrace and its failures through onConnectionError.
 */
abstract class BaseHandler {
    private String localHost = "";
    private int localPort;
    private boolean blocking = true;
    private boolean transportBlocking = true;
    private ServerSocket server;
    private final Map<String, Link> links = new ConcurrentHashMap<String, Link>();

    /** An accepted connection. */
    private static final class Link extends ServerInfo {
        final Socket socket;

        Link(Socket socket) {
            super(socket.getInetAddress().getHostAddress() + ":" + socket.getPort(),
                    socket.getInetAddress().getHostAddress(), socket.getPort());
            this.socket = socket;
        }
    }

    /** A trace message for a connection. */
    protected abstract void onTrace(String id, int port, String text);

    protected abstract void onFlagsReceived(String id, int port, boolean[] flags);

    /** Data received on a connection; pending tells that more is already waiting. */
    protected abstract void onDataReceived(String id, byte[] data, boolean pending);

    protected abstract void onError(String id, int port, String message);

    /** A connection failed. */
    protected abstract void onConnectionError(String id, int port, String message);

    public abstract void onStatus(String status);

    public abstract void onObjectPacket(Object handle, byte[] data, String requestId, String resultId,
                                        String partId, boolean[] flags);

    public abstract void onObjectWarning(Object handle, String text);

    public abstract void onResultSet(Object handle, String name, String requestId, int[] typeCodes,
                                     String[] typeNames, String[] columnNames, String[] values);

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setTransportBlocking(boolean blocking) {
        this.transportBlocking = blocking;
    }

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String host) {
        this.localHost = host;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int port) {
        this.localPort = port;
    }

    /**
     * Starts listening (an empty host means every address, port 0 a free port; both are then set
     * to what was bound) or stops and closes every connection.
     */
    public synchronized void setListening(boolean listen) {
        try {
            if (listen && server == null) {
                server = new ServerSocket();
                server.bind(localHost == null || localHost.length() == 0
                        ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort));
                localPort = server.getLocalPort();
                localHost = server.getInetAddress().getHostAddress();
                final ServerSocket s = server;
                start(() -> accept(s));
            } else if (!listen && server != null) {
                server.close();
                server = null;
                for (Link l : links.values()) {
                    l.socket.close();
                }
            }
        } catch (IOException e) {
            throw new Asn1Exception(303, "Cannot listen on " + localHost + ":" + localPort + ": " + e.getMessage());
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "BaseHandler");
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Link link = new Link(s.accept());
                links.put(link.getId(), link);
                onTrace(link.getId(), link.getPort(), "Connected");
                start(() -> read(link));
            } catch (IOException e) {
                if (!s.isClosed()) {
                    onConnectionError("", localPort, e.getMessage());
                }
            }
        }
    }

    private void read(Link link) {
        byte[] buf = new byte[8192];
        try (InputStream in = link.socket.getInputStream()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                onDataReceived(link.getId(), Arrays.copyOf(buf, n), in.available() > 0);
            }
        } catch (IOException e) {
            if (!link.socket.isClosed()) {
                onConnectionError(link.getId(), link.getPort(), e.getMessage());
            }
        }
        links.remove(link.getId());
        onTrace(link.getId(), link.getPort(), "Disconnected");
    }

    /**
     * Sends the request's command line to every connection; when not blocking, on a thread of its
     * own so the caller does not wait for the writes.
     */
    public void send(ControlRequest request) {
        byte[] line = (request.getCommand() + "\r\n").getBytes(StandardCharsets.UTF_8);
        for (Link l : links.values()) {
            Runnable write = () -> {
                try {
                    l.socket.getOutputStream().write(line);
                } catch (IOException e) {
                    onConnectionError(l.getId(), l.getPort(), e.getMessage());
                }
            };
            if (blocking) {
                write.run();
            } else {
                start(write);
            }
        }
    }

    /** The connection with that id, or whose socket is the key; null when there is none. */
    public ServerInfo findServer(Object key) {
        for (Link l : links.values()) {
            if (l.getId().equals(key) || l.socket == key) {
                return l;
            }
        }
        return null;
    }
}
