package IxreNex;

/** A parameter of a function call: a column of the query's rows or an expression, and its type. */
public class FunctionParam {
    private final int column;
    private final Expression expression;
    private final ExprInfo info;

    /** The value of the column (0-based) of the current row. */
    public FunctionParam(int column, ExprInfo info) {
        this.column = column;
        this.expression = null;
        this.info = info;
    }

    /** The value of the expression. */
    public FunctionParam(Expression expression, ExprInfo info) {
        this.column = -1;
        this.expression = expression;
        this.info = info;
    }

    public ExprInfo getExpr(QueryContext ctx) {
        return info;
    }

    /** The parameter's value for the cursor's current row. */
    public Object evaluate(QueryContext ctx, ResultCursor row) throws Exception {
        return expression == null ? row.getValueAt(column) : expression.evaluate(row);
    }
}
