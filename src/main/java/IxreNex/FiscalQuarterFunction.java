/*
 * Implements FDQUARTER: returns the first day of the quarter that holds the date, after first
 * shifting the date by the optional second argument times three months.
 */
package IxreNex;

public class FiscalQuarterFunction
    extends DateFunction
{
    public FiscalQuarterFunction()
    {
        super("FDQUARTER", java.sql.Types.DATE, 1, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] params) throws Exception
    {
        validateArguments(params);

        DateTime result = getDate(context, params[0], DateTime.now());

        if(params.length >= 2)
        {
            result.addMonths(3 * converter.toInt(params[1], 0));
        }

        // For month 5, -1*4 is -4 and -4 % 3 is -1 in Java, so the date moves back to month 4.
        result.addMonths(-1 * (result.getMonth() - 1) % 3);

        return new DateTime(result.getYear(), result.getMonth(), 1);
    }
}
