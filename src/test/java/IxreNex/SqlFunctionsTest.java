/*
 * Runs each SQL function through the engine by way of SelectProcessorTest.run, reading the select
 * list evaluated on the row with Id 1 or catching the SqlException it raises. Each test checks
 * ordinary, NULL and bad arguments along with the exact error texts; one case calls a function
 * object directly.
 */
package IxreNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The registered functions as the SELECT engine calls them: by name, with their argument checks and errors. */
class SqlFunctionsTest {
    /**
     * A quoted SQL literal that can be pasted into a select list: a nests b = 5, n is the array 1,
     * 2, 3, and s mixes a number with the text "x".
     */
    private static final String JSON = "'{\"a\":{\"b\":5},\"n\":[1,2,3],\"s\":[1,\"x\"]}'";

    /** The values of the select list for the row with Id 1 (Name 'apple', Due '2024-01-15'). */
    private static Object[] values(String selectList) throws SqlException {
        return SelectProcessorTest.run("SELECT " + selectList + " FROM Sheet_X WHERE Id = 1").rows.get(0);
    }

    private static String error(String selectList) {
        // Gives the message of the SqlException and fails the test if none is thrown.
        return assertThrows(SqlException.class, () -> values(selectList)).getMessage();
    }

    private static Date date(String text) {
        return Date.valueOf(text);
    }

    @Test
    void currentDateAndDate() throws Exception {
        // Both spellings, with and without parentheses, give today's date.
        assertArrayEquals(new Object[]{Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now())},
                values("CURRENT_DATE(), CURRENT_DATE"));
        // DATE drops the time part, and unreadable text gives null rather than an error.
        assertArrayEquals(new Object[]{date("2024-03-05"), date("2024-01-15"), null},
                values("DATE('2024-03-05 10:11:12'), DATE(Due), DATE('junk')"));
        assertEquals("date", SelectProcessorTest.run("SELECT DATE(Due) FROM Sheet_X").columns[0].getDataTypeName());
        // The argument count is checked against a range, here 0 to 0.
        assertTrue(error("CURRENT_DATE(1)").contains("Invalid number of arguments for CURRENT_DATE: 1 given, 0 to 0 expected"));
    }

    @Test
    void eomonthGivesTheLastDayOfTheMonthMonthsAway() throws Exception {
        // One month after 2024-01-15 ends on 2024-02-29, a leap year; with no month argument Due's
        // month ends 2024-01-31, and -1 goes back to 2023-12-31. A NULL start gives null.
        assertArrayEquals(new Object[]{date("2024-02-29"), date("2024-01-31"), date("2023-12-31"), null},
                values("EOMONTH('2024-01-15', 1), EOMONTH(Due), EOMONTH(Due, -1), EOMONTH(NULL)"));
        assertEquals(List.of(1), SelectProcessorTest.ids("EOMONTH(Due) = '2024-01-31'"));
        // Unlike DATE, bad or empty text raises an error here.
        assertTrue(error("EOMONTH('x')").contains("The value for start_date is not a valid date."));
        assertTrue(error("EOMONTH('')").contains("The value for start_date is not a valid date."));
        assertTrue(error("EOMONTH(Due, 'a')").contains("The value for month_to_add must be an integer."));
    }

    @Test
    void dateTruncByPart() throws Exception {
        Object[] v = values("DATE_TRUNC('2024-08-15 10:11:12', 'YEAR'), DATE_TRUNC('2024-08-15 10:11:12', 'Q'), "
                + "DATE_TRUNC('2024-08-15 10:11:12', 'MM'), DATE_TRUNC('2024-08-15 10:11:12'), "
                + "DATE_TRUNC('2024-08-15 10:11:12', 'HH'), DATE_TRUNC('2024-08-15 10:11:12', 'MI'), DATE_TRUNC('2024-08-15', 'CC')");
        // August's quarter starts on July 1, no part truncates to the day, and 'CC' goes to the
        // first year of the century, 2001.
        assertArrayEquals(new Object[]{Timestamp.valueOf("2024-01-01 00:00:00"), Timestamp.valueOf("2024-07-01 00:00:00"),
                Timestamp.valueOf("2024-08-01 00:00:00"), Timestamp.valueOf("2024-08-15 00:00:00"),
                Timestamp.valueOf("2024-08-15 10:00:00"), Timestamp.valueOf("2024-08-15 10:11:00"),
                Timestamp.valueOf("2001-01-01 00:00:00")}, v);
        // Back to the weekday of January 1 (a Monday) and of August 1 (a Thursday), never forward.
        assertArrayEquals(new Object[]{Timestamp.valueOf("2024-08-12 00:00:00"), Timestamp.valueOf("2024-08-08 00:00:00")},
                values("DATE_TRUNC('2024-08-18', 'WW'), DATE_TRUNC('2024-08-13', 'W')"));
        // Parts match case-sensitively, so 'year' is rejected while 'YEAR' works.
        assertTrue(error("DATE_TRUNC(Due, 'zz')").contains("Invalid date-part string."));
        assertTrue(error("DATE_TRUNC(Due, 'year')").contains("Invalid date-part string."));
    }

    @Test
    void fiscalQuarterAndPosition() throws Exception {
        // An August date gives 2024-07-01, a second argument of 1 gives 2024-10-01, and Due in
        // January gives 2024-01-01.
        assertArrayEquals(new Object[]{date("2024-07-01"), date("2024-10-01"), date("2024-01-01")},
                values("FDQUARTER('2024-08-15'), FDQUARTER('2024-08-15', 1), FDQUARTER(Due)"));
        // POSITION counts from 1: the first 'p' in "apple" is at 2; no match gives 0, and a NULL
        // argument gives null.
        assertArrayEquals(new Object[]{2, 0, null}, values("POSITION('p', Name), POSITION('z', Name), POSITION(NULL, Name)"));
        assertTrue(error("POSITION('a')").contains("Invalid number of arguments for POSITION"));
    }

    @Test
    void jsonExtractAndJsonSum() throws Exception {
        // The extracted value comes back as text, and text that is not JSON gives null.
        assertArrayEquals(new Object[]{"5", null}, values("JSON_EXTRACT(" + JSON + ", '$.a.b'), JSON_EXTRACT('not json', '$.a')"));
        // Over n = [1, 2, 3]: [x] sums all to 6, [1..2] sums 2 and 3 to 5, /n[1] gives 1, no path
        // sums the whole array to 6, and a[x].v sums 1 and 2.5 to 3.5.
        assertArrayEquals(new Object[]{6.0, 5.0, 1.0, 6.0, 3.5},
                values("JSON_SUM(" + JSON + ", 'n[x]'), JSON_SUM(" + JSON + ", 'n[1..2]'), JSON_SUM(" + JSON + ", '/n[1]'), "
                        + "JSON_SUM('[1,2,3]'), JSON_SUM('{\"a\":[{\"v\":1},{\"v\":2.5}]}', 'a[x].v')"));
        // Every value picked must be numeric; the text "x" in s stops the sum.
        assertTrue(error("JSON_SUM(" + JSON + ", 's[x]')").contains("The value x is not a numeric."));
        LineWriter doc = new LineWriter();
        doc.put("/json", "4.5");
        // Called directly, the function takes the value under /json in a LineWriter, here 4.5,
        // with null as the first argument.
        assertEquals(4.5, new JsonSumFunction().evaluate(null, new Object[]{doc}));
    }

    @Test
    void exprAndPower() throws Exception {
        // EXPR keeps precedence, 1 + 2 * 3 = 7, and also takes an operator followed by operands;
        // integer results are longs. POWER gives a double and passes NULL through.
        assertArrayEquals(new Object[]{7L, 5L, "ab", 1024.0, null}, values("EXPR('1 + 2 * 3'), EXPR('+', 2, 3), EXPR('||', 'a', 'b'), POWER(2, 10), POWER(NULL, 2)"));
        assertTrue(error("EXPR('1 +')").contains("Invalid expression syntax"));
        // An unknown operator is named in the message.
        assertTrue(error("EXPR('%%', 1, 2)").contains("Invalid expression syntax %%."));
        assertTrue(error("EXPR('1 / 0')").contains("Division by zero."));
        assertTrue(error("NOPE(1)").contains("Unknown function NOPE."));
        assertTrue(error("POWER(1)").contains("Invalid number of arguments for POWER: 1 given, 2 to 2 expected."));
    }
}
