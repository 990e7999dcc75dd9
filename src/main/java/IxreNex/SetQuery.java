/*
 * Holds two parsed operand statements, fixed at construction and only read back, under one
 * statement of SELECT type that passes no table of its own.
 */
package IxreNex;

/** A set operation (UNION) of two queries. */
public class SetQuery extends QueryStatement {
    private final Session left;
    private final Session right;

    public SetQuery(String sql, Session left, Session right) {
        super(StatementType.SELECT, sql, null);
        this.left = left;
        this.right = right;
    }

    public Session getLeft() {
        return left;
    }

    public Session getRight() {
        return right;
    }
}
