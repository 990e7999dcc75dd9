package IxreNex;

/**
 * A function node: the function's name, the expression it is applied to (its column) and the
 * column spec of the output column it defines.
 */
public abstract class ExpressionNode extends FunctionNode {
    private final String function;
    private final Expression column;
    /**
     * Not final: it is set after construction through applyColumnSpec and is null until then.
     */
    private ColumnSpec columnSpec;

    protected ExpressionNode(String function, Expression column) {
        this.function = function;
        this.column = column;
    }

    /** The name of the output column: the column spec's name, else the function's. */
    public String getName() {
        // Before applyColumnSpec, or with a null spec, the function name is used as the column
        // name.
        return columnSpec != null ? columnSpec.getName() : function;
    }

    public Expression getColumn() {
        return column;
    }

    /** Sets the output column the node defines. */
    protected void applyColumnSpec(ColumnSpec cs) {
        this.columnSpec = cs;
    }

    public ColumnSpec getColumnSpec() {
        return columnSpec;
    }

    /** The state buffer of the given size for the column at colIdx. */
    protected abstract ValueBuffer resolveState(int size, int colIdx);

    /** A new, empty state buffer. */
    protected ValueBuffer allocateState(int size) {
        // Each call makes a new buffer; nothing here shares or caches it.
        return new ValueBuffer(size);
    }

    /** The number of values the node keeps; one until it has state. */
    public int getSize() {
        return 1;
    }
}
