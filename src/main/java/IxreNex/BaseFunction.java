package IxreNex;

/**
 * Base of the scalar SQL functions: the name, the java.sql.Types code of the result and the
 * allowed argument count, with the argument check and the converter the functions read their
 * arguments with.
 */
public abstract class BaseFunction {
    /** Reads the arguments (toText, toDateTime, toInt). */
    protected final TypeConverter converter = TypeConverter.DEFAULT;
    /** Formats results (EXPR with a format). */
    protected final TypeConverter formatter = converter;

    private final String name;
    private final int sqlType;
    private final int minArgs;
    private final int maxArgs;
    private final Object[] boundArgs;
    private int mode;

    /** A function taking minArgs to maxArgs arguments (maxArgs -1: no limit). */
    public BaseFunction(String name, int sqlType, int minArgs, int maxArgs) {
        this.name = name;
        this.sqlType = sqlType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.boundArgs = null;
    }

    /** A function over two fixed values; its mode picks the value it returns (0 the first). */
    public BaseFunction(Object arg1, Object arg2) {
        this.name = "PAIR";
        this.sqlType = java.sql.Types.JAVA_OBJECT;
        this.minArgs = 0;
        this.maxArgs = 0;
        this.boundArgs = new Object[]{arg1, arg2};
    }

    public String getName() {
        return name;
    }

    /** The java.sql.Types code of the result. */
    public int getSqlType() {
        return sqlType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Whether the function may be called; every function is unless it says otherwise. */
    public boolean isEnabled() {
        return true;
    }

    /** Computes the result from the evaluated argument values. */
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        validateArguments(args);
        return boundArgs[mode];
    }

    /** Throws when the number of arguments is outside the function's range. */
    public void validateArguments(Object[] args) throws SqlException {
        int count = args == null ? 0 : args.length;
        if (count < minArgs || (maxArgs >= 0 && count > maxArgs)) {
            throw FunctionErrors.create("Function", FunctionErrors.format(
                    "Invalid number of arguments for {0}: {1} given, {2} to {3} expected.",
                    name, count, minArgs, maxArgs < 0 ? "any" : maxArgs));
        }
    }

    /** Whether an argument value is SQL NULL. */
    protected boolean isNull(Object value) {
        return value == null;
    }
}
