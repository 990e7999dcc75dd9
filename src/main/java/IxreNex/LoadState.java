package IxreNex;

/** How much of a kind of metadata the cache holds: nothing, some entries, or all of them. */
public enum LoadState {
    Empty,
    Partial,
    Full
}
