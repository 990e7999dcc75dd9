package IxreNex;

import java.util.HashMap;
import java.util.Map;

/** What the SQL parser knows while building a statement: the functions registered by name. */
public class ParserContext {
    /**
     * Keys are upper-cased names, so lookups ignore case.
     */
    private final Map<String, BaseFunction> functions = new HashMap<String, BaseFunction>();

    /** A context with the built-in functions. */
    public ParserContext() {
        register(new CurrentDateFunction());
        register(new DateFunction2());
        register(new DateTruncFunction());
        register(new EomonthFunction());
        register(new FiscalQuarterFunction());
        register(new PositionFunction());
        register(new JsonExtractFunction());
        register(new JsonSumFunction());
        register(new ExpressionFunction(true));
        register(new BaseFunction("POWER", java.sql.Types.DOUBLE, 2, 2) {
            @Override
            public Object evaluate(EvalContext context, Object[] args) throws Exception {
                validateArguments(args);
                // A NULL argument gives NULL. Text is trimmed and parsed as a double, so POWER(2,
                // 3) gives 8.0, and non-numeric text throws NumberFormatException.
                if (isNull(args[0]) || isNull(args[1])) {
                    return null;
                }
                return Math.pow(Double.parseDouble(converter.toText(args[0], null).trim()),
                        Double.parseDouble(converter.toText(args[1], null).trim()));
            }
        });
    }

    public void register(BaseFunction function) {
        // A later function with the same name, in any case, replaces the earlier one, including a
        // built-in.
        functions.put(function.getName().toUpperCase(), function);
    }

    /** The function of that name (any case), or null. */
    public BaseFunction getFunction(String name) {
        return functions.get(name.toUpperCase());
    }
}
