package IxreNex;

/** Another name for the LogicalOp constants. */
final class LogicalOperator {
    static final LogicalOp And = LogicalOp.And;

    private LogicalOperator() {
    }
}
