package IxreNex;

import java.util.List;

/** A function call in a statement: the function's name and its parameters, evaluated per row. */
public class SqlFunction {
    private final ParserContext parser;
    private final String name;
    private final List<FunctionParam> params;

    public SqlFunction(ParserContext ctx, String name, List<FunctionParam> params) {
        this.parser = ctx;
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public int getParamCount() {
        return params.size();
    }

    public FunctionParam getParam(int index) {
        return params.get(index);
    }

    /** Evaluates the parameters for the current row and calls the registered function on them. */
    public Object evaluate(QueryContext ctx, ResultCursor cursor) throws Exception {
        Object[] args = new Object[params.size()];
        for (int i = 0; i < args.length; i++) {
            // Parameters are evaluated in order, all before the function is called.
            args[i] = params.get(i).evaluate(ctx, cursor);
        }
        return invoke(ctx, args);
    }

    /** Calls the registered function on argument values already evaluated. */
    public Object invoke(QueryContext ctx, Object[] args) throws Exception {
        // The function is looked up in the registry on every call, so one disabled after parsing
        // fails at evaluation.
        return function().evaluate(new EvalContext(ctx, null), args);
    }

    /** The type of the result: the registered function's type. */
    public ExprInfo getExpr(QueryContext ctx) throws Exception {
        // Only the registered SQL type is taken; ctx is not used.
        return new ExprInfo(function().getSqlType(), 0);
    }

    private BaseFunction function() throws SqlException {
        BaseFunction function = parser.getFunction(name);
        if (function == null || !function.isEnabled()) {
            // A disabled function reports the same error as an unknown one.
            throw SqlErrors.create(ErrorCode.SQL, "Unknown function {0}.", new Object[]{name});
        }
        return function;
    }
}
