/*
 * Wraps a StoreHandle: the constructor configures it, and the setters, entry methods and getters
 * forward to it. Every public operation except the constructor rethrows an Asn1Exception from the
 * store as a StoreException; in the constructor the exception is caught and the remaining setup
 * steps are skipped. Events reach this object through the onEvent overloads and are passed on to
 * the current listener, if one is set.
 */
package IxreNex;

public class KeyStoreHandle implements EventListener {
    private StoreHandle store = null;
    private Listener listener = null;

    public KeyStoreHandle() {
        this(null);
    }

    public KeyStoreHandle(Listener listener) {
        this(listener, null);
    }

    public KeyStoreHandle(Listener listener, Object owner) {
        this.listener = listener;
        try {
            // The store receives this handle and the owner, with this handle used in place of a
            // null owner.
            store = new StoreHandle(this, owner == null ? this : owner);
            // The initializing flag is raised around the default setup and cleared afterward, even
            // when a setup step throws.
            store.initializing = true;
            store.setAutoSave(false);
            store.setKey("MY".getBytes());
            store.setLabel("");
            store.setMode(0);
            store.setFormat("PFX");
            store.setStrict(true);
        } catch(Asn1Exception e) {
        }
        store.initializing = false;
    }

    /**
     * The listener can be replaced at any time; each event goes to whichever listener is set when
     * the event fires.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPayload(byte[] value) {
        try {
            // The array is cloned, so later changes by the caller do not reach the store; a null
            // value is passed on as null.
            store.apply(new StoreArgs(value != null ? value.clone() : null));
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public void addEntry(int keySize, String algorithm, String label, String description) {
        try {
            store.apply(new StoreArgs(keySize, algorithm, label, description));
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public void addEntryExt(int keySize, String algorithm, String label, String description, String provider) {
        try {
            store.apply(new StoreArgs(keySize, algorithm, label, description, provider));
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public String getStoreName() {
        // Each getter here reads one field of the entry that the store currently returns from
        // getEntry.
        return store.getEntry().getStoreName();
    }

    public String getProviderName() {
        return store.getEntry().getProviderName();
    }

    public String getContainerName() {
        return store.getEntry().getContainerName();
    }

    public String getAlgorithm() {
        return store.getEntry().getAlgorithm();
    }

    public String getAuthority() {
        return store.getEntry().getAuthority();
    }

    public String getDescription() {
        return store.getEntry().getDescription();
    }

    public String getPath() {
        return store.getEntry().getPath();
    }

    public void setSecret(byte[] value) {
        try {
            store.setKey(value != null ? value.clone() : null);
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public void setPassphrase(String value) {
        try {
            // The passphrase is turned into key bytes with the store's salt and then set in the
            // same way as setSecret.
            store.setKey(ByteUtils.encode(value, store.getSalt()));
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public void setMode(int value) {
        try {
            store.setMode(value);
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public String lookupString(String format) {
        try {
            return store.fetch(format);
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public String getToken() {
        try {
            return store.getToken();
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public void reset() {
        try {
            store.reset();
        } catch(Asn1Exception e) {
            throw new StoreException(e);
        }
    }

    public void onEvent(byte[] buf, String label, String algorithm, String description, int index, int count) {
        // With no listener set, events are dropped.
        if (listener != null)
            listener.onEvent(buf, label, algorithm, description, index, count);
    }

    public void onEvent(byte[] buf, String label, String algorithm, String description, boolean succeeded) {
        if (listener != null)
            listener.onEvent(buf, label, algorithm, description, succeeded);
    }

    public void onEvent(int code, String status, String detail) {
        if (listener != null)
            listener.onEvent(code, status, detail);
    }
}
