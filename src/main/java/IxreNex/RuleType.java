package IxreNex;

/** The kinds of catalog rules. */
public enum RuleType {
    /**
     * The only constant, so a switch over RuleType meets no other value.
     */
    EmptyGroupBy
}
