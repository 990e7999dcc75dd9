/*
 * Implements the DATE_TRUNC SQL function. evaluate converts its first argument to a DateTime, maps
 * an optional format string to a DatePart through a static table, and passes both to truncateDate.
 * truncateDate builds a new DateTime with every field below that part reset. A null first argument
 * yields null, and the format defaults to "DD" when only one argument is given. truncateDate is
 * static, so other code can truncate with a DatePart directly.
 */
package IxreNex;

import java.util.Hashtable;

public class DateTruncFunction extends DateFunction {

    /**
     * Format keys match only as written, so "yyyy" finds nothing. SECOND, MILLISECOND and WEEK
     * have no key here and are reached only by calling truncateDate directly.
     */
    private static final Hashtable<String, DatePart> datePartMap = new Hashtable<String, DatePart>();

    static {
        datePartMap.put("CC", DatePart.FIRST_YEAR_OF_THE_CENTURY);
        datePartMap.put("SCC", DatePart.FIRST_YEAR_OF_THE_CENTURY);
        datePartMap.put("SYYYY", DatePart.YEAR);
        datePartMap.put("YYYY", DatePart.YEAR);
        datePartMap.put("YEAR", DatePart.YEAR);
        datePartMap.put("SYEAR", DatePart.YEAR);
        datePartMap.put("YYY", DatePart.YEAR);
        datePartMap.put("YY", DatePart.YEAR);
        datePartMap.put("Y", DatePart.YEAR);
        datePartMap.put("Q", DatePart.QUARTER);
        datePartMap.put("MONTH", DatePart.MONTH);
        datePartMap.put("MON", DatePart.MONTH);
        datePartMap.put("MM", DatePart.MONTH);
        datePartMap.put("RM", DatePart.MONTH);
        datePartMap.put("WW", DatePart.WEEKDAY_OF_THE_YEAR);
        datePartMap.put("W", DatePart.WEEKDAY_OF_THE_MONTH);
        datePartMap.put("DDD", DatePart.DAY);
        datePartMap.put("DD", DatePart.DAY);
        datePartMap.put("J", DatePart.DAY);
        datePartMap.put("DAY", DatePart.FIRST_DAY_OF_WEEK);
        datePartMap.put("DY", DatePart.FIRST_DAY_OF_WEEK);
        datePartMap.put("D", DatePart.FIRST_DAY_OF_WEEK);
        datePartMap.put("HH", DatePart.HOUR);
        datePartMap.put("HH12", DatePart.HOUR);
        datePartMap.put("HH24", DatePart.HOUR);
        datePartMap.put("MI", DatePart.MINUTE);
    }

    public DateTruncFunction() {
        super("DATE_TRUNC", java.sql.Types.TIMESTAMP, 1, 2);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        this.validateArguments(args);
        Object value = args[0];
        // check for null
        if (this.isNull(value)) {
            return null;
        }

        DateTime td = this.toDateTime(context, value, null);
        String datePartString = null;
        if (args.length > 1) {
            datePartString = TypeConverter.toStringValue(args[1], null);
        } else {
            // With only a date given, the result is midnight of that day.
            datePartString = "DD";
        }

        DatePart datePart = DatePart.NONE;
        // The lookup is case-sensitive, and an unknown or null part maps to NONE, which the switch
        // rejects.
        if (datePartString != null && datePartMap.containsKey(datePartString)) {
            datePart = datePartMap.get(datePartString);
        }

        return DateTruncFunction.truncateDate(td, datePart);
    }

    /**
     * Each case builds a fresh DateTime, so time fields of the argument never carry into the
     * result. Any DatePart without a case, such as NONE, raises the "Invalid date-part string."
     * error.
     */
    public static DateTime truncateDate(DateTime td, DatePart datePart) throws Exception {
        switch (datePart) {
            case FIRST_YEAR_OF_THE_CENTURY: {
                int y = td.getYear();

                // Years above 99 go to the year after the last multiple of 100: 2024 gives 2000 +
                // 1 = 2001. Years 0 to 99 are kept as they are.
                if (y > 99) {
                    y = (y / 100) * 100;
                    y++;
                }

                return new DateTime(y, 1, 1, 0, 0, 0);
            }
            case YEAR:
                return new DateTime(td.getYear(), 1, 1, 0, 0, 0);
            case QUARTER:
                int m = td.getMonth();
                // Steps back to the first month of the quarter: August (8) gives 8 - (7 % 3) = 7,
                // July, and March gives 3 - 2 = 1.
                m = m - ((m - 1) % 3);
                return new DateTime(td.getYear(), m, 1, 0, 0, 0);
            case MONTH:
                return new DateTime(td.getYear(), td.getMonth(), 1, 0, 0, 0);
            case WEEKDAY_OF_THE_YEAR: {
                // The result of addDays is not used, so it changes weekStart itself; the clone
                // keeps td unchanged.
                DateTime weekStart = (DateTime) td.clone();
                DateTime jan1 = new DateTime(weekStart.getYear(), 1, 1, 0, 0, 0);
                // Moves back to the latest date, on or before this one, that shares January 1's
                // weekday.
                weekStart.addDays(-((weekStart.getDayOfWeek() - jan1.getDayOfWeek() + 7) % 7));
                return new DateTime(weekStart.getYear(), weekStart.getMonth(), weekStart.getDay(), 0, 0, 0);
            }
            case WEEKDAY_OF_THE_MONTH: {
                DateTime weekStart = (DateTime) td.clone();
                DateTime monthStart = new DateTime(weekStart.getYear(), weekStart.getMonth(), 1, 0, 0, 0);
                // Same as the case above, but anchored to the 1st of the month: if the 1st falls
                // two weekdays before this date's weekday, the date moves back two days.
                weekStart.addDays(-((weekStart.getDayOfWeek() - monthStart.getDayOfWeek() + 7) % 7));
                return new DateTime(weekStart.getYear(), weekStart.getMonth(), weekStart.getDay(), 0, 0, 0);
            }
            case DAY:
                return new DateTime(td.getYear(), td.getMonth(), td.getDay(), 0, 0, 0);
            case WEEK:
            case FIRST_DAY_OF_WEEK: {
                DateTime weekStart = (DateTime) td.clone();
                // Steps back by the getDayOfWeek value, so a date whose weekday value is 0 keeps
                // its own day; the time is then cleared.
                weekStart.addDays(-weekStart.getDayOfWeek());
                return new DateTime(weekStart.getYear(), weekStart.getMonth(), weekStart.getDay(), 0, 0, 0);
            }
            case HOUR:
                return new DateTime(td.getYear(), td.getMonth(), td.getDay(), td.getHour(), 0, 0);
            case MINUTE:
                return new DateTime(td.getYear(), td.getMonth(), td.getDay(), td.getHour(), td.getMinute(), 0);
            case SECOND:
                return new DateTime(td.getYear(), td.getMonth(), td.getDay(), td.getHour(), td.getMinute(), td.getSecond());
            case MILLISECOND:
                // Only this case keeps milliseconds; SECOND rebuilds without them.
                return new DateTime(td.getYear(), td.getMonth(), td.getDay(), td.getHour(), td.getMinute(), td.getSecond(), td.getMillisecond());
            default:
                throw FunctionErrors.create("Function", FunctionErrors.message("Invalid date-part string."), new Object[0]);
        }
    }
}
