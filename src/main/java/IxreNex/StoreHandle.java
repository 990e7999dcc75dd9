package IxreNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PKCS12Attribute;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A key store (java.security.KeyStore; format "PFX" is PKCS#12) protected by a key, with one
 * selected entry: chosen by alias (the label) or, with an empty label, by index (the mode). While
 * {@link #initializing} is set, settings do not select. With strict on, a missing entry throws;
 * otherwise it is reported to the listener. With auto-save on, each added entry sends the encoded
 * store (as {@link #getToken()}) to the listener.
 */
class StoreHandle {
    /** X.500 "description" attribute type, kept with each added entry. */
    private static final String DESCRIPTION = "2.5.4.13";

    boolean initializing;
    private final EventListener events;
    private final Object lock;
    private boolean autoSave;
    private boolean strict;
    private byte[] key;
    private String label = "";
    private int mode;
    private String format = "PFX";
    private KeyStore store;
    private String alias;

    /** @param owner the object the store's work is synchronized on */
    StoreHandle(EventListener events, Object owner) {
        this.events = events;
        this.lock = owner;
    }

    void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** Sets the key the store and its entries are protected with. */
    void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * The salt a passphrase is derived with: the store type's name, so that a passphrase gives the
     * same key in every handle and a saved store can be opened again.
     */
    byte[] getSalt() {
        // Both "PFX" and "PKCS12" give the salt "PKCS12", so the two spellings open each other's
        // stores.
        return type().getBytes(StandardCharsets.US_ASCII);
    }

    void setLabel(String label) {
        this.label = label;
        select();
    }

    void setMode(int mode) {
        this.mode = mode;
        select();
    }

    /** Sets the store format; the store starts anew, empty. */
    void setFormat(String format) {
        synchronized (lock) {
            this.format = format;
            // Dropping the store makes the next store() build an empty one of the new type.
            store = null;
            alias = null;
        }
    }

    void reset() {
        // Starts an empty store of the same format.
        setFormat(format);
    }

    /** Loads the encoded store given, or adds the secret-key entry described. */
    void apply(StoreArgs args) {
        synchronized (lock) {
            if (args.payload != null) {
                load(args.payload);
            } else {
                add(args);
            }
        }
    }

    private void load(byte[] payload) {
        try {
            KeyStore loaded = KeyStore.getInstance(type());
            // The store is replaced only once loading succeeds, so a failed load keeps the
            // previous store.
            loaded.load(new ByteArrayInputStream(payload), password());
            store = loaded;
        } catch (Exception e) {
            throw new Asn1Exception(601, "Cannot load the store: " + e.getMessage());
        }
        List<String> aliases = aliases();
        for (int i = 0; i < aliases.size(); i++) {
            Entry entry = new Entry(aliases.get(i));
            // Each entry is reported with its place among the sorted aliases and the entry count.
            events.onEvent(entry.encoded, entry.containerName, entry.algorithm, entry.description, i, aliases.size());
        }
        // The old alias may be absent from the loaded store, so selection starts over.
        alias = null;
        select();
    }

    private void add(StoreArgs args) {
        try {
            KeyGenerator generator = args.provider == null ? KeyGenerator.getInstance(args.algorithm)
                : KeyGenerator.getInstance(args.algorithm, args.provider);
            generator.init(args.keySize);
            SecretKey secret = generator.generateKey();
            store().setEntry(args.label,
                new KeyStore.SecretKeyEntry(secret, Set.of(new PKCS12Attribute(DESCRIPTION, args.description))),
                new KeyStore.PasswordProtection(password()));
            alias = args.label;
            events.onEvent(secret.getEncoded(), args.label, args.algorithm, args.description, true);
        } catch (Exception e) {
            // The listener hears of the failure before it is thrown.
            events.onEvent(null, args.label, args.algorithm, args.description, false);
            throw new Asn1Exception(602, "Cannot add the entry " + args.label + ": " + e.getMessage());
        }
        // This stays outside the try, so a failed save throws 605 rather than being reported as a
        // failed add.
        if (autoSave) {
            events.onEvent(0, "Saved", getToken());
        }
    }

    /** The selected entry (all but the store's names empty when none is selected). */
    Entry getEntry() {
        synchronized (lock) {
            return new Entry(alias);
        }
    }

    /** The selected entry's encoding (certificate, else key) as "HEX" or "BASE64" text. */
    String fetch(String textFormat) {
        // Null when no entry is selected, or when the entry holds neither a certificate nor a
        // secret key.
        byte[] encoded = getEntry().encoded;
        if (encoded == null) {
            throw new Asn1Exception(603, "No entry is selected.");
        }
        if ("HEX".equalsIgnoreCase(textFormat)) {
            return HexFormat.of().formatHex(encoded);
        }
        if ("BASE64".equalsIgnoreCase(textFormat)) {
            return Base64.getEncoder().encodeToString(encoded);
        }
        throw new Asn1Exception(604, "Unknown format: " + textFormat);
    }

    /** The whole store, encoded and protected by the key, in Base64; {@link StoreArgs} loads it back. */
    String getToken() {
        synchronized (lock) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                store().store(out, password());
                return Base64.getEncoder().encodeToString(out.toByteArray());
            } catch (Exception e) {
                throw new Asn1Exception(605, "Cannot save the store: " + e.getMessage());
            }
        }
    }

    private void select() {
        // While initializing, label and mode may be set in any order without failing midway.
        if (initializing) {
            return;
        }
        synchronized (lock) {
            List<String> aliases = aliases();
            // A non-empty label wins over the mode; a mode outside the sorted aliases wants
            // nothing. Example: aliases "b" and "a" sort to "a", "b", so mode 1 selects "b".
            String wanted = !label.isEmpty() ? label : mode >= 0 && mode < aliases.size() ? aliases.get(mode) : null;
            // A wanted null is never among the aliases, so it leaves nothing selected.
            alias = aliases.contains(wanted) ? wanted : null;
            if (alias == null) {
                String message = "No entry " + (label.isEmpty() ? "number " + mode : label) + " in the store.";
                if (strict) {
                    throw new Asn1Exception(606, message);
                }
                events.onEvent(606, "NotFound", message);
            }
        }
    }

    private List<String> aliases() {
        try {
            List<String> aliases = new ArrayList<>(Collections.list(store().aliases()));
            // Sorted, so a mode picks the same entry however the store lists its aliases.
            Collections.sort(aliases);
            return aliases;
        } catch (Exception e) {
            throw new Asn1Exception(607, "Cannot read the store: " + e.getMessage());
        }
    }

    private KeyStore store() throws Exception {
        if (store == null) {
            store = KeyStore.getInstance(type());
            // Loading from null makes a new empty store.
            store.load(null, password());
        }
        return store;
    }

    private String type() {
        return "PFX".equalsIgnoreCase(format) ? "PKCS12" : format;
    }

    /** The key's bytes when they are ASCII (as PKCS#12 asks), else, as for a derived key, its hex. */
    private char[] password() {
        if (key == null) {
            return null;
        }
        // ISO-8859-1 turns each byte into exactly one char, so the ASCII test checks each byte.
        // Example: bytes 0x61 0x62 give "ab", bytes 0xFF 0x01 give "ff01".
        String text = new String(key, StandardCharsets.ISO_8859_1);
        return (StandardCharsets.US_ASCII.newEncoder().canEncode(text) ? text : HexFormat.of().formatHex(key)).toCharArray();
    }

    /** What the store tells of one entry. */
    class Entry {
        private final String storeName;
        private final String providerName;
        private final String containerName;
        private String algorithm = "";
        private String authority = "";
        private String description = "";
        private byte[] encoded;

        Entry(String alias) {
            try {
                KeyStore ks = store();
                storeName = ks.getType();
                providerName = ks.getProvider().getName();
                containerName = alias == null ? "" : alias;
                if (alias == null) {
                    return;
                }
                KeyStore.Entry entry = ks.getEntry(alias,
                    ks.isCertificateEntry(alias) ? null : new KeyStore.PasswordProtection(password()));
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                // A certificate wins over a secret key; for a key entry with a chain this is its
                // first certificate.
                if (cert != null) {
                    algorithm = cert.getPublicKey().getAlgorithm();
                    authority = cert.getIssuerX500Principal().getName();
                    description = cert.getSubjectX500Principal().getName();
                    encoded = cert.getEncoded();
                } else if (entry instanceof KeyStore.SecretKeyEntry) {
                    SecretKey secret = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                    algorithm = secret.getAlgorithm();
                    encoded = secret.getEncoded();
                }
                for (KeyStore.Entry.Attribute attribute : entry.getAttributes()) {
                    if (DESCRIPTION.equals(attribute.getName())) {
                        // A stored description attribute replaces the certificate's subject name.
                        description = attribute.getValue();
                    }
                }
            } catch (Exception e) {
                throw new Asn1Exception(608, "Cannot read the entry " + alias + ": " + e.getMessage());
            }
        }

        String getStoreName() {
            return storeName;
        }

        String getProviderName() {
            return providerName;
        }

        String getContainerName() {
            return containerName;
        }

        String getAlgorithm() {
            return algorithm;
        }

        String getAuthority() {
            return authority;
        }

        String getDescription() {
            return description;
        }

        /** The store type and alias, as "type/alias". */
        String getPath() {
            return storeName + "/" + containerName;
        }
    }
}
