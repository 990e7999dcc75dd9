package IxreNex;

/**
 * A name and its value, held by NamedEntryRegistry.
 */
final class NamedEntry {
    /**
     * Both fields are public and assigned directly; they are null until set.
     */
    public String name;
    public EntryValue value;
}
