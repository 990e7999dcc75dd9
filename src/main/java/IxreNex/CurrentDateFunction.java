/*
 * Implements the CURRENT_DATE function, which returns a DateTime built from only the year, month
 * and day of the current moment.
 */
package IxreNex;

public class CurrentDateFunction extends DateFunction {
    public CurrentDateFunction() {
        super("CURRENT_DATE", java.sql.Types.DATE, 0, 0);
    }
    
    public Object evaluate(EvalContext eval, Object[] args) throws Exception {
        validateArguments(args);
        DateTime now = DateTime.now();
        return new DateTime(now.getYear(), now.getMonth(), now.getDay());
    }
}
