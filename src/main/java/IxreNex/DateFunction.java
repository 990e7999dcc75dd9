package IxreNex;

/** A SQL function that reads dates from its arguments. */
public abstract class DateFunction extends BaseFunction {
    public DateFunction(String name, int sqlType, int minArgs, int maxArgs) {
        super(name, sqlType, minArgs, maxArgs);
    }

    /** The argument as a date (a DateTime argument is returned as it is); null gives defaultValue. */
    protected DateTime toDateTime(EvalContext context, Object value, DateTime defaultValue) throws SqlException {
        // The context is not used here; the conversion comes from the inherited converter.
        return converter.toDateTime(value, defaultValue);
    }

    /** The argument as a new date that the caller may change; null gives defaultValue. */
    protected DateTime getDate(EvalContext context, Object value, DateTime defaultValue) throws SqlException {
        DateTime date = toDateTime(context, value, defaultValue);
        // The date is cloned so that addDays or addMonths on the result leave the argument and
        // defaultValue unchanged.
        return date == null ? null : (DateTime) date.clone();
    }
}
