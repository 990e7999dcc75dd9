/*
 * Implements DATE with exactly one argument: a DateTime is used as is, anything else goes through
 * the converter, and the result is a new value holding only year, month and day.
 */
package IxreNex;

public class DateFunction2 extends DateFunction
{
    public DateFunction2()
    {
        super("DATE", java.sql.Types.DATE, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] params) throws Exception
    {
        validateArguments(params);

        DateTime dt = null;

        if(params[0] instanceof DateTime)
        {
            dt = (DateTime) params[0];
        }
        else
        {
            // A failed conversion is swallowed, so input that cannot be converted returns null,
            // just as a null conversion result does.
            try
            {
                dt = converter.toDateTime(params[0], null);
            }
            catch (Exception ex){}
        }

        if(dt == null)
        {
            return null;
        }
        
        // set the time portion to 0;
        DateTime date = new DateTime(dt.getYear(), dt.getMonth(), dt.getDay());
        // Mode 1 keeps the value at date-only precision.
        date.setMode(1);

        return date;
    }
}
