/*
 * Turns expression text into a tree of nodes and evaluates that tree. parse drives a
 * recursive-descent Parser in which each method handles one precedence level and calls the next
 * tighter level for its operands, so tighter operators end up deeper in the tree. Each level loops
 * to build left-associative Binary nodes. The leaves are Constant nodes for numbers, quoted text,
 * booleans and NULL. A Binary node converts both child values to cells and hands them to
 * OperatorEvaluator.
 */
package IxreNex;

/**
 * An expression of a query: a constant, an operator over other expressions, or a node of a
 * function tree (SubExpression). parse reads the arithmetic expressions of EXPR: numbers,
 * 'text', TRUE, FALSE, NULL, parentheses, unary - and +, and the operators || (lowest), &,
 * + -, * / % (highest).
 */
public abstract class Expression {
    /** Whether the value is the same for every row. */
    public abstract boolean isConstant();

    /** The value for the row (null when no row is needed). */
    public abstract Object evaluate(Object row) throws Exception;

    /** The value of a constant expression as a cell. */
    public CellData getConstant() throws SqlException {
        try {
            return CellDataFactory.fromObject(evaluate(null));
        } catch (SqlException e) {
            // SqlException and its subclasses pass through with their own type and message; only
            // other failures from evaluate are wrapped.
            throw e;
        } catch (Exception e) {
            throw new SqlException(ExceptionUtil.getMessage(e), e);
        }
    }

    public static Expression parse(String text) throws ExpressionSyntaxException {
        Parser p = new Parser(text);
        Expression e = p.concat();
        // Any text left over after the lowest level returns means the input was not fully read.
        // For example, "1 2" reads 1, the failed take calls skip to index 2, and parse throws
        // "Unexpected text at position 3."
        p.skipBlanks();
        if (p.pos < text.length()) {
            throw p.error("Unexpected text");
        }
        return e;
    }

    /** A constant value. */
    private static final class Constant extends Expression {
        private final Object value;

        Constant(Object value) {
            this.value = value;
        }

        @Override
        public boolean isConstant() {
            return true;
        }

        @Override
        public Object evaluate(Object row) {
            return value;
        }
    }

    /** An operator over two expressions. */
    private static final class Binary extends Expression {
        private final Operator op;
        private final Expression left;
        private final Expression right;

        Binary(Operator op, Expression left, Expression right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean isConstant() {
            // A node is constant only when both sides are; parse builds trees from Constant leaves
            // alone.
            return left.isConstant() && right.isConstant();
        }

        @Override
        public Object evaluate(Object row) throws Exception {
            // Both sides are evaluated, left first, before the operator is applied, even when one
            // side is null.
            return OperatorEvaluator.apply(op, CellDataFactory.fromObject(left.evaluate(row)),
                    CellDataFactory.fromObject(right.evaluate(row))).getValue();
        }
    }

    /** A recursive-descent parser, one method per precedence level. */
    private static final class Parser {
        private final String s;
        /**
         * The index of the next unread character; error reports it plus one as a 1-based position.
         */
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        ExpressionSyntaxException error(String what) {
            return new ExpressionSyntaxException(what + " at position " + (pos + 1) + ".", pos + 1);
        }

        void skipBlanks() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Blanks are skipped even when the symbol does not match, so pos can move forward on a
         * false result.
         */
        boolean take(String symbol) {
            skipBlanks();
            if (s.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        Expression concat() throws ExpressionSyntaxException {
            Expression e = and();
            // The loop makes chains left-associative: "a || b || c" becomes (a || b) || c.
            while (take("||")) {
                e = new Binary(Operator.CONCAT, e, and());
            }
            return e;
        }

        Expression and() throws ExpressionSyntaxException {
            Expression e = sum();
            while (take("&")) {
                e = new Binary(Operator.BitwiseAND, e, sum());
            }
            return e;
        }

        Expression sum() throws ExpressionSyntaxException {
            Expression e = product();
            while (true) {
                if (take("+")) {
                    e = new Binary(Operator.PLUS, e, product());
                } else if (take("-")) {
                    e = new Binary(Operator.MINUS, e, product());
                } else {
                    return e;
                }
            }
        }

        Expression product() throws ExpressionSyntaxException {
            Expression e = unary();
            while (true) {
                if (take("*")) {
                    e = new Binary(Operator.MULTIPLY, e, unary());
                } else if (take("/")) {
                    e = new Binary(Operator.DIVIDE, e, unary());
                } else if (take("%")) {
                    e = new Binary(Operator.MODULUS, e, unary());
                } else {
                    return e;
                }
            }
        }

        Expression unary() throws ExpressionSyntaxException {
            // A unary sign becomes 0 minus (or plus) the operand, so "-3" is MINUS(0, 3). Because
            // unary sits below product, "-2*3" reads as (0-2)*3, and "--3" nests as 0-(0-3).
            if (take("-")) {
                return new Binary(Operator.MINUS, new Constant(0L), unary());
            }
            if (take("+")) {
                return new Binary(Operator.PLUS, new Constant(0L), unary());
            }
            return primary();
        }

        Expression primary() throws ExpressionSyntaxException {
            skipBlanks();
            if (pos >= s.length()) {
                // This is raised when input ends where an operand is due, as in "1 +".
                throw error("Missing operand");
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                // Inside parentheses parsing restarts at the lowest level, so "(1 || 2) & 3"
                // groups as written.
                Expression e = concat();
                if (!take(")")) {
                    throw error("Missing )");
                }
                return e;
            }
            if (c == '\'') {
                StringBuilder b = new StringBuilder();
                for (pos++; pos < s.length(); pos++) {
                    if (s.charAt(pos) == '\'') {
                        // A doubled quote inside text stands for one quote: 'it''s' yields it's.
                        // If no closing quote is found, the loop runs to the end and fails with
                        // "Unclosed text".
                        if (pos + 1 < s.length() && s.charAt(pos + 1) == '\'') {
                            b.append('\'');
                            pos++;
                        } else {
                            pos++;
                            return new Constant(b.toString());
                        }
                    } else {
                        b.append(s.charAt(pos));
                    }
                }
                throw error("Unclosed text");
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                String number = s.substring(start, pos);
                try {
                    // A run with no dot becomes a Long, and any dot makes it a Double, so "1." is
                    // 1.0. Input such as "1.2.3", "." or digits beyond the long range throws
                    // NumberFormatException, and pos is reset so the error points at the start of
                    // the number.
                    return new Constant(number.indexOf('.') < 0 ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number));
                } catch (NumberFormatException e) {
                    pos = start;
                    throw error("Invalid number");
                }
            }
            // Only letters are read, then upper-cased, so true, True and TRUE all match. Any other
            // word, or a non-letter character that yields an empty word, fails at its start.
            while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
                pos++;
            }
            String word = s.substring(start, pos).toUpperCase();
            if (word.equals("TRUE") || word.equals("FALSE")) {
                return new Constant(Boolean.valueOf(word));
            }
            if (word.equals("NULL")) {
                return new Constant(null);
            }
            pos = start;
            throw error("Unexpected text");
        }
    }
}
