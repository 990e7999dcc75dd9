package IxreNex;

/** The clause of a statement that a condition comes from. */
public enum ClauseType {
    /**
     * The only clause conditions are taken from.
     */
    Where
}
