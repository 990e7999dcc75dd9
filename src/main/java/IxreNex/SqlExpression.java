package IxreNex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An expression of a parsed SQL statement, evaluated for a SqlRow: a column, a call of a
 * registered function, an aggregate over the row's group, an arithmetic operator or a window
 * function. Literals and parameters are LiteralValue.
 */
public abstract class SqlExpression extends Expression {
    /**
     * Subclasses pass an empty list and add their operands after construction, so this list must
     * be mutable.
     */
    private final List<Expression> args;

    protected SqlExpression(List<Expression> args) {
        this.args = args;
    }

    /** The operands of the node. */
    public List<Expression> getArgs() {
        return args;
    }

    @Override
    public boolean isConstant() {
        // A node with no operands counts as constant. Column, Aggregate and Window read the row
        // and override this.
        for (Expression arg : args) {
            if (!arg.isConstant()) {
                return false;
            }
        }
        return true;
    }

    /** The value for the row, a SqlRow. */
    @Override
    public Object evaluate(Object row) throws Exception {
        // A row that is not a SqlRow fails the cast.
        return evaluate((SqlRow) row);
    }

    protected abstract Object evaluate(SqlRow row) throws Exception;

    /** The java.sql.Types code of the value, or Types.OTHER when only the values tell. */
    public int getSqlType() {
        return java.sql.Types.OTHER;
    }

    /** Evaluates every operand for the row. */
    protected Object[] values(SqlRow row) throws Exception {
        // Operands are evaluated left to right for the same row.
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.get(i).evaluate(row);
        }
        return values;
    }

    protected String argText() {
        StringBuilder b = new StringBuilder();
        for (Expression arg : args) {
            // A separator goes before every operand except when nothing has been written yet.
            b.append(b.length() == 0 ? "" : ", ").append(arg);
        }
        return b.toString();
    }

    /** A column of the row, possibly qualified by a table name or alias. */
    public static final class Column extends SqlExpression {
        private final String qualifier;
        private final String name;
        /**
         * Stays OTHER until setSqlType is called.
         */
        private int sqlType = java.sql.Types.OTHER;

        public Column(String qualifier, String name) {
            super(new ArrayList<Expression>());
            this.qualifier = qualifier;
            this.name = name;
        }

        public String getQualifier() {
            return qualifier;
        }

        public String getName() {
            return name;
        }

        /** The table column's type, set once the SELECT has found the column. */
        public void setSqlType(int sqlType) {
            this.sqlType = sqlType;
        }

        @Override
        public int getSqlType() {
            return sqlType;
        }

        @Override
        public boolean isConstant() {
            return false;
        }

        @Override
        protected Object evaluate(SqlRow row) {
            return row.get(qualifier, name);
        }

        @Override
        public String toString() {
            return qualifier == null ? name : qualifier + "." + name;
        }
    }

    /** A call of a function of the ParserContext registry. */
    public static final class Call extends SqlExpression {
        private final SqlFunction function;

        public Call(SqlFunction function, List<Expression> args) {
            super(args);
            this.function = function;
        }

        /** The function reads its parameters from a cursor whose one row holds the operands' values. */
        @Override
        protected Object evaluate(SqlRow row) throws Exception {
            // A new one-row cursor is built for each evaluation, so no operand values carry over
            // between rows.
            List<Object[]> rows = new ArrayList<Object[]>();
            rows.add(values(row));
            ResultCursor operands = QueryResult.of(null, rows).getCursor();
            // The cursor is moved onto its single row before the function reads its parameters.
            operands.advance();
            return function.evaluate(row.getContext(), operands);
        }

        /** The function's type: the registered one, or for POWER its first operand's. */
        @Override
        public int getSqlType() {
            try {
                // getExpr throws for an unknown or disabled function, and then the type falls back
                // to OTHER.
                return function.getExpr(null).type;
            } catch (Exception e) {
                return java.sql.Types.OTHER;
            }
        }

        @Override
        public String toString() {
            return function.getName() + "(" + argText() + ")";
        }
    }

    /** COUNT, SUM, MIN, MAX or AVG over the rows of the row's group; COUNT(*) has no operand. */
    public static final class Aggregate extends SqlExpression {
        private final String name;
        private final boolean distinct;

        public Aggregate(String name, Expression arg, boolean distinct) {
            super(new ArrayList<Expression>());
            // Upper-cased once, so every later name check can use equals.
            this.name = name.toUpperCase();
            this.distinct = distinct;
            if (arg != null) {
                getArgs().add(arg);
            }
        }

        @Override
        public boolean isConstant() {
            return false;
        }

        @Override
        public int getSqlType() {
            // SUM is OTHER because it gives a Long or a Double depending on its values. MIN and
            // MAX are OTHER as well; keepsType tells their type.
            return name.equals("COUNT") ? java.sql.Types.INTEGER : name.equals("AVG") ? java.sql.Types.DOUBLE : java.sql.Types.OTHER;
        }

        /** MIN and MAX give a value of their operand's type. */
        public boolean keepsType() {
            return name.equals("MIN") || name.equals("MAX");
        }

        @Override
        protected Object evaluate(SqlRow row) throws Exception {
            List<SqlRow> rows = row.getGroup();
            if (rows == null) {
                // The row has no group outside a grouped SELECT list.
                throw new SqlException("The aggregate " + this + " is used outside a grouped SELECT list.");
            }
            if (getArgs().isEmpty()) {
                // COUNT(*) counts every row of the group, including rows whose columns are NULL.
                return rows.size();
            }
            List<Object> values = new ArrayList<Object>();
            Set<Object> seen = new HashSet<Object>();
            for (SqlRow r : rows) {
                Object v = getArgs().get(0).evaluate(r);
                // NULLs are skipped. With DISTINCT, a value is kept only the first time its key is
                // seen, so 1 and 1.0 count once.
                if (v != null && (!distinct || seen.add(SqlEvaluator.key(v)))) {
                    values.add(v);
                }
            }
            if (name.equals("COUNT")) {
                // COUNT of a column counts non-null values, giving 0 rather than null for an
                // all-NULL group.
                return values.size();
            }
            if (values.isEmpty()) {
                // SUM, MIN, MAX and AVG over no non-null value give NULL.
                return null;
            }
            if (name.equals("MIN") || name.equals("MAX")) {
                Object best = values.get(0);
                for (Object v : values) {
                    // Mixed types order by SqlEvaluator's coercion. Ties keep the earlier value.
                    int c = SqlEvaluator.compare(v, best);
                    if (name.equals("MIN") ? c < 0 : c > 0) {
                        best = v;
                    }
                }
                return best;
            }
            BigDecimal sum = BigDecimal.ZERO;
            boolean whole = true;
            for (Object v : values) {
                BigDecimal d = SqlEvaluator.decimal(v);
                if (d == null) {
                    throw new SqlException("The value " + v + " of " + this + " is not a number.");
                }
                // whole stays true only while no value has fractional digits and none is a Double
                // or Float. The value 2.0 (scale 1) makes it false.
                whole &= d.scale() <= 0 && !(v instanceof Double || v instanceof Float);
                sum = sum.add(d);
            }
            if (name.equals("AVG")) {
                // AVG is always a double: values 1 and 2 give 3 / 2 = 1.5.
                return sum.doubleValue() / values.size();
            }
            // SUM of 1 and 2 gives the Long 3; SUM of 1 and 2.5 gives the Double 3.5.
            return whole ? (Object) sum.longValue() : (Object) sum.doubleValue();
        }

        @Override
        public String toString() {
            return name + "(" + (distinct ? "DISTINCT " : "") + (getArgs().isEmpty() ? "*" : argText()) + ")";
        }
    }

    /** An arithmetic or concatenation operator, applied by OperatorEvaluator. */
    public static final class Arith extends SqlExpression {
        private final Operator op;

        public Arith(Operator op, Expression left, Expression right) {
            super(new ArrayList<Expression>());
            this.op = op;
            getArgs().add(left);
            getArgs().add(right);
        }

        @Override
        protected Object evaluate(SqlRow row) throws Exception {
            Object[] v = values(row);
            // Both operands are evaluated before the operator is applied, including when either is
            // null.
            return OperatorEvaluator.apply(op, CellDataFactory.fromObject(v[0]), CellDataFactory.fromObject(v[1])).getValue();
        }

        @Override
        public int getSqlType() {
            // CONCAT always gives text; the type of any other operator follows the values.
            return op == Operator.CONCAT ? java.sql.Types.VARCHAR : java.sql.Types.OTHER;
        }

        @Override
        public String toString() {
            return "(" + getArgs().get(0) + " " + op + " " + getArgs().get(1) + ")";
        }
    }

    /** A window function (TumblingWindow, HoppingWindow): the start of the row's window. */
    public static final class Window extends SqlExpression {
        private final FunctionNode node;

        public Window(FunctionNode node, List<Expression> args) {
            super(args);
            this.node = node;
            for (Expression arg : args) {
                // Each operand is handed to the window node as a new child, with no old child to
                // replace.
                node.replaceChild(null, new Arg(arg));
            }
        }

        @Override
        public boolean isConstant() {
            return false;
        }

        @Override
        public int getSqlType() {
            return java.sql.Types.TIMESTAMP;
        }

        @Override
        protected Object evaluate(SqlRow row) throws Exception {
            // The node reads the SqlRow back through the EvalInput; Arg takes it as value 0.
            return node.evaluate((Object) new EvalInput(row));
        }

        @Override
        public String toString() {
            return ((ExpressionNode) node).getName() + "(" + argText() + ")";
        }
    }

    /** A parameter of a window function: an expression evaluated for the row of the EvalInput. */
    static final class Arg extends FunctionNode {
        private final Expression expression;

        Arg(Expression expression) {
            this.expression = expression;
        }

        @Override
        public boolean isConstant() {
            return expression.isConstant();
        }

        @Override
        protected Value evaluate(EvalInput row) throws Exception {
            // Value 0 of the input is the SqlRow that Window.evaluate wrapped.
            return new Value(expression.evaluate(row.getValue(0)));
        }

        /** An operand is its own range. */
        @Override
        public Value evaluateRange(EvalInput row) throws Exception {
            return evaluate(row);
        }

        /** An operand keeps no state, so binding leaves it as it is. */
        @Override
        public void bindContext(EvaluationContext ctx) {
            return;
        }

        @Override
        public List<SubExpression> getChildren() {
            return new ArrayList<SubExpression>();
        }

        @Override
        public void replaceChild(SubExpression oldChild, SubExpression newChild) {
            // Arg is a leaf: getChildren is empty, and it takes no children.
            throw new UnsupportedOperationException("A window function operand has no children.");
        }
    }
}
