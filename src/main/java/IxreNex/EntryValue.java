package IxreNex;

/**
 * A value that a NamedEntryRegistry keeps under a name.
 */
interface EntryValue {
}
