/*
 * Computes the last day of a month offset from a start date. Both arguments are read as text
 * through the inherited converter, then parsed as a date and an integer month count. The code
 * steps to the first of the following month and back one day. A null start date returns null; an
 * empty or unparseable date, or a non-integer count, raises a function error.
 */
package IxreNex;

public class EomonthFunction extends DateFunction {

    public EomonthFunction() {
        super("EOMONTH", java.sql.Types.DATE, 1, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        validateArguments(args);

        if (isNull(args[0])) {
            return null;
        }

        // Both arguments go through text first, so the date and the month count are parsed from
        // their string forms, not from their original types.
        String dateString = converter.toText(args[0], null);
        String monthsString = "";
        if (args.length > 1) {
            monthsString = converter.toText(args[1], null);
        }

        DateTime dateTime;
        // A missing or empty second argument leaves the offset at 0, which gives the end of the
        // start date's own month.
        int months = 0;

        if (dateString != null && dateString.length() > 0) {
            // get start date
            try {
                dateTime = converter.toDateTime(dateString, new DateTime(0L));
            } catch (Exception e) {
                throw FunctionErrors.create("Function", FunctionErrors.format("The value for start_date is not a valid date."));
            }

            // get month to add
            if (monthsString != null && monthsString.length() > 0) {
                try {
                    months = converter.toInt(monthsString, 0);
                } catch (Exception e) {
                    throw FunctionErrors.create("Function", FunctionErrors.format("The value for month_to_add must be an integer."));
                }
            }
        } else {
            throw FunctionErrors.create("Function", FunctionErrors.format("The value for start_date is not a valid date."));
        }

        // Moving one month past the target and then back a day avoids needing month lengths. For
        // example, 2023-01-15 with offset 1 moves to 2023-03-15; the first of that month is
        // 2023-03-01, and one day earlier is 2023-02-28. Offset -1 from 2023-01-15 adds 0 months
        // and gives 2022-12-31.
        dateTime.addMonths(months + 1);
        DateTime endDate = new DateTime(dateTime.getYear(), dateTime.getMonth(), 1);
        endDate.addDays(-1);
        return endDate;
    }
}
