package IxreNex;

import java.util.Properties;

/**
 * A connection kept by a ConnectionPool: its settings (the pool's default options plus host, at
 * first the pool's key URL, user and password), when it expires while idle, and whether it was
 * closed.
 */
class PooledConnection {
    private final Properties defaults;
    private Properties settings;
    private long expiry;
    private boolean closed;

    PooledConnection(String key, Properties defaults) {
        this.defaults = defaults;
        // resetTimeouts must run before setHost because it replaces the settings object; the other
        // order would drop the host.
        resetTimeouts();
        setHost(key);
    }

    public boolean isValid() {
        return !closed;
    }

    public void close() {
        // This only marks the connection; isValid is false from then on.
        closed = true;
    }

    /** The time (ms since the epoch) after which the idle connection is dropped. */
    public long getExpiry() {
        return expiry;
    }

    /** A negative time keeps the expiry as it is. */
    public void setExpiry(long expiry) {
        // Zero is accepted as a time; only negative values are ignored.
        if (expiry >= 0) {
            this.expiry = expiry;
        }
    }

    /** Puts every setting back to the default options; host, user and password are dropped too. */
    public void resetTimeouts() {
        settings = new Properties();
        // The defaults are copied into a new object, so changing this connection's settings leaves
        // the pool's defaults as they are.
        settings.putAll(defaults);
    }

    public String getHost() {
        return settings.getProperty("host");
    }

    public void setHost(String host) {
        set("host", host);
    }

    public String getUser() {
        return settings.getProperty("user");
    }

    public void setUser(String user) {
        set("user", user);
    }

    public String getPassword() {
        return settings.getProperty("password");
    }

    public void setPassword(String password) {
        set("password", password);
    }

    private void set(String name, String value) {
        // A null removes the key, so the getter then returns null.
        if (value == null) {
            settings.remove(name);
        } else {
            settings.setProperty(name, value);
        }
    }
}
