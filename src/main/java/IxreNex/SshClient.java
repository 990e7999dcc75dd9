package IxreNex;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds the settings of an SSH session by name (debug, readtimeout, protocolversion, compression,
 * ciphers, username, password, port, host, connecttimeout) and reads them back.
 */
class SshClient implements SshConnection {
    /** Set by the owner while it applies its defaults. */
    boolean failsafeDisconnect;
    /** Where session events go. */
    private final SshEventSink events;
    /** The object on whose behalf the session runs. */
    private final Object owner;
    /**
     * Keys are only the fixed lowercase names the setters use; values are kept as text.
     */
    private final HashMap<String, String> settings = new HashMap<String, String>();

    SshClient(SshEventSink events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    private void set(String name, Object value) {
        // String.valueOf stores a null value as the text "null", so such a setting reads back as
        // "null" rather than being refused.
        settings.put(name, String.valueOf(value));
    }

    public void setDebug(boolean debug) {
        set("debug", debug);
    }

    /** Seconds; 0 waits without limit. */
    public void setReadTimeout(int seconds) {
        set("readtimeout", seconds);
    }

    public void setProtocolVersion(int version) {
        set("protocolversion", version);
    }

    @Override
    public void setCompression(String algorithms) {
        set("compression", algorithms);
    }

    @Override
    public void setCiphers(String algorithms) {
        set("ciphers", algorithms);
    }

    @Override
    public void setUserName(String user) {
        set("username", user);
    }

    public void setPassword(String password) {
        set("password", password);
    }

    @Override
    public void setPort(int port) {
        set("port", port);
    }

    public void setHost(String host) {
        set("host", host);
    }

    /** Seconds. */
    public void setConnectTimeout(int seconds) {
        set("connecttimeout", seconds);
    }

    /** The setting of that name (case-insensitive); a name never set is refused with Asn1Exception. */
    public String getProperty(String name) throws Asn1Exception {
        // Locale.ROOT keeps lowercasing independent of the default locale, so "ReadTimeout" finds
        // "readtimeout"; a null name becomes "", which is never a key and so is refused.
        String key = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (!settings.containsKey(key)) {
            throw new Asn1Exception(201, "Unknown property: " + name + ".");
        }
        return settings.get(key);
    }
}
