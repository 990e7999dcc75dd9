package IxreNex;

import java.util.Hashtable;

/**
 * Static helpers over a table of object identifiers (dotted form) and their short names.
 */
class OidRegistry {
    private OidRegistry() {
    }

    /**
     * Registering an OID again replaces its name. Hashtable throws NullPointerException for a null
     * OID or name.
     */
    static void register(Hashtable<String, String> table, String oid, String name) {
        table.put(oid, name);
    }

    /** The name registered for the OID, or null. */
    static String lookup(Hashtable<String, String> table, String oid) {
        return table.get(oid);
    }
}
