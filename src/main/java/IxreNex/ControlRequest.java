package IxreNex;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TreeSet;

/**
 * A command line for the remote side, with the host it is meant for and named options.
 */
class ControlRequest {
    private final String command;
    private final String host;
    /**
     * Option names match regardless of case, and options that differ only in case are kept once.
     */
    private final TreeSet<String> options = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    ControlRequest(String command, String host, String... options) {
        this.command = command;
        this.host = host;
        for (String o : options) {
            this.options.add(o);
        }
    }

    public String getCommand() {
        return command;
    }

    public boolean hasOption(String name) {
        return options.contains(name);
    }

    /** Whether the host is empty or an address of this machine. */
    public boolean isLocal() {
        // A null or empty host means this machine, and no lookup is done.
        if (host == null || host.length() == 0) {
            return true;
        }
        try {
            // This may query DNS and block. A name that does not resolve counts as not local.
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || a.isAnyLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
