package IxreNex;

/** The kinds of metadata the cache keeps. */
public enum MetadataKind {
    /**
     * The constant names are the kind names themselves; renaming one changes its name() and
     * valueOf text.
     */
    Tables,
    Views,
    Procedures,
    Functions
}
