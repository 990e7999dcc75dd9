package IxreNex;

import java.sql.Types;

/**
 * A parameter of a function call: the value at its position among the call's operands, read
 * from the cursor's current row, and the type of the operand's expression (a table column's
 * type once the SELECT has resolved its columns).
 */
public class FunctionParam {
    private final int column;
    private final Expression expression;

    /** The operand at that (0-based) position, and its expression. */
    public FunctionParam(int column, Expression expression) {
        this.column = column;
        this.expression = expression;
    }

    public ExprInfo getExpr(QueryContext ctx) {
        // Only a SqlExpression carries a SQL type; any other expression reports Types.OTHER. The
        // scale is always 0.
        return new ExprInfo(expression instanceof SqlExpression ? ((SqlExpression) expression).getSqlType() : Types.OTHER, 0);
    }

    /** The parameter's value for the cursor's current row. */
    public Object evaluate(QueryContext ctx, ResultCursor row) throws Exception {
        // Only the position is used; neither the expression nor ctx affects the value.
        return row.getValueAt(column);
    }
}
