/*
 * Drives SelectProcessor.process over four fixed rows and six column descriptions, parsing each
 * statement with SqlParser and checking result rows, column names and types, and error messages.
 * The helpers parse anew and build new columns and rows on each call; the other test classes in
 * the package reuse run and ids. The cases cover WHERE logic with type coercion and NULL, LIKE and
 * IN, ordering and paging, grouping and aggregates, statement rewrites, window functions in GROUP
 * BY, and the statement built for fetching from the data layer.
 */
package IxreNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SelectProcessorTest {
    /**
     * Names in the order of the values in each row below; the row maps use their lowercase forms
     * as keys.
     */
    private static final String[] NAMES = {"Id", "Name", "Qty", "Due", "Done"};

    static ColumnInfo[] columns() {
        // RowId is marked as a pseudo column; SELECT * expands only to the other five, as the star
        // checks show.
        ColumnInfo rowId = new ColumnInfo(5, "RowId", "string");
        rowId.setProperty("IsPseudoColumn", "true");
        return new ColumnInfo[]{new ColumnInfo(0, "Id", "int"), new ColumnInfo(1, "Name", "string"),
                new ColumnInfo(2, "Qty", "double"), new ColumnInfo(3, "Due", "datetime"),
                new ColumnInfo(4, "Done", "boolean"), rowId};
    }

    /** Rows as the data layer gives them: text (read in the column types) or typed values. */
    static List<Map<String, Object>> rows() {
        // Row 1 holds text for Qty, Due and Done, rows 2 and 4 hold typed values, and row 3 has
        // only nulls beside its Id. The Timestamp constructor counts years from 1900 and months
        // from 0, so row 4's Due is 2024-02-01 00:00.
        Object[][] data = {
                {1, "apple", "2.5", "2024-01-15", "true"},
                {2, "Banana", "10", "2024-03-01 10:00", false},
                {3, null, null, null, null},
                {4, "apple pie", 7L, new java.sql.Timestamp(124, 1, 1, 0, 0, 0, 0), false}};
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Object[] values : data) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < NAMES.length; i++) {
                // Keys are lowercase while queries name the columns in mixed case.
                row.put(NAMES[i].toLowerCase(), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    static SelectProcessor.Result run(String sql) throws SqlException {
        // Parses without parameters and runs over new copies of the columns and rows.
        return SelectProcessor.process((SelectStatement) SqlParser.parse(sql).getStatement(), columns(), rows(), null);
    }

    /** The values of the first result column. */
    static List<Object> first(String sql) throws SqlException {
        List<Object> values = new ArrayList<Object>();
        for (Object[] row : run(sql).rows) {
            values.add(row[0]);
        }
        return values;
    }

    /**
     * Ids come back in stored row order, since no ORDER BY is added.
     */
    static List<Object> ids(String where) throws SqlException {
        return first("SELECT Id FROM Sheet_X WHERE " + where);
    }

    @Test
    void whereComparesWithCoercionAndNullLogic() throws Exception {
        // Row 1's Qty is the text "2.5" and compares as a number; row 3's null Qty never passes,
        // so only 10 and 7 remain.
        assertEquals(List.of(2, 4), ids("Qty > 5"));
        assertEquals(List.of(2), ids("Qty = 10.0"));
        // The quoted '1' is read in the int column's type, so it equals Id 1.
        assertEquals(List.of(1), ids("Id = '1'"));
        // Row 1's Done is the text "true" and still equals TRUE; 'false' likewise matches the
        // typed false of rows 2 and 4.
        assertEquals(List.of(1), ids("Done = TRUE"));
        assertEquals(List.of(2, 4), ids("Done = 'false'"));
        // Date text and row 4's timestamp compare as datetimes: 2024-02-01 00:00 equals
        // '2024-02-01', and it and 2024-03-01 10:00 both come after January 31.
        assertEquals(List.of(2, 4), ids("Due > '2024-01-31'"));
        assertEquals(List.of(4), ids("Due = '2024-02-01'"));
        assertEquals(List.of(2), ids("Name = 'Banana'"));
        // Equality on text is case-sensitive, unlike LIKE below.
        assertEquals(List.of(), ids("Name = 'banana'"));
        assertEquals(List.of(2, 4), ids("Name <> 'apple'"));
        assertEquals(List.of(3), ids("Name IS NULL"));
        assertEquals(List.of(1, 2, 4), ids("Name IS NOT NULL"));
        // A comparison with NULL is never true; only IS NULL finds row 3.
        assertEquals(List.of(), ids("Name = NULL"));
        // Row 3's null Qty makes Qty > 100 unknown, and NOT keeps it unknown, so row 3 is left
        // out.
        assertEquals(List.of(1, 2, 4), ids("NOT (Qty > 100)"));
        assertEquals(List.of(1, 2, 4), ids("Qty > 100 OR Name IS NOT NULL"));
        assertEquals(List.of(1, 2), ids("Id < 3 AND (Qty IS NULL OR Qty < 20)"));
        assertEquals(List.of(2, 3), ids("Id BETWEEN 2 AND 3"));
        // Arithmetic is done before IN: Id 1 gives 1 and Id 3 gives 5.
        assertEquals(List.of(1, 3), ids("Id * 2 - 1 IN (1, 5)"));
        assertEquals(List.of(2, 3), ids("Id + 1 >= 3 AND Id <= 3"));
    }

    @Test
    void likeAndInFollowSqlRules() throws Exception {
        assertEquals(List.of(1, 4), ids("Name LIKE 'apple%'"));
        // LIKE ignores case: 'APP%' matches "apple" and "apple pie".
        assertEquals(List.of(1, 4), ids("Name LIKE 'APP%'"));
        assertEquals(List.of(2), ids("Name LIKE '_anana'"));
        assertEquals(List.of(4), ids("Name LIKE '%e p%'"));
        // A dot in the pattern is a plain character, not a wildcard.
        assertEquals(List.of(), ids("Name LIKE 'a.p%'"));
        // Row 3's null Name fails NOT LIKE as well.
        assertEquals(List.of(2), ids("Name NOT LIKE 'a%'"));
        assertEquals(List.of(1, 2), ids("Id IN (1, '2', 9)"));
        assertEquals(List.of(3, 4), ids("Id NOT IN (1, 2)"));
        // NOT IN with a NULL in the list is never true, while IN with a NULL still matches the
        // listed 1.
        assertEquals(List.of(), ids("Id NOT IN (1, NULL)"));
        assertEquals(List.of(1), ids("Id IN (1, NULL)"));
        ParamList params = new ParamList();
        params.add(new QueryParameter("p0", "Banana", java.sql.Types.VARCHAR));
        // The ? is named p0 and bound from the list during the parse.
        Session bound = SqlParser.parse("SELECT Id FROM Sheet_X WHERE Name = ?", params).getStatement();
        assertEquals(2, SelectProcessor.process((SelectStatement) bound, columns(), rows(), null).rows.get(0)[0]);
        Session unbound = SqlParser.parse("SELECT Id FROM Sheet_X WHERE Name = ?").getStatement();
        // Without a value the parse succeeds; the error comes from process and names the parameter
        // with an @ prefix.
        assertTrue(assertThrows(SqlException.class, () -> SelectProcessor.process((SelectStatement) unbound, columns(), rows(), null))
                .getMessage().contains("No value was given for the parameter @p0"));
    }

    @Test
    void orderLimitOffsetAndDistinct() throws Exception {
        // Nulls sort lowest, so row 3 is last descending and first ascending; the text "2.5"
        // orders as a number below 7 and 10.
        assertEquals(List.of(2, 4, 1, 3), first("SELECT Id FROM Sheet_X ORDER BY Qty DESC"));
        assertEquals(List.of(3, 1, 4, 2), first("SELECT Id FROM Sheet_X ORDER BY Qty"));
        // ORDER BY can use a select-list alias; by Due the order is null, January 15, February 1,
        // March 1.
        assertEquals(List.of(3, 1, 4, 2), first("SELECT Id, Due AS d FROM Sheet_X ORDER BY d"));
        // Position 2 is Name, compared case-sensitively: descending gives "apple pie", "apple",
        // then "Banana", then row 3's null.
        assertEquals(List.of(4, 1, 2, 3), first("SELECT Id, Name FROM Sheet_X ORDER BY 2 DESC, 1"));
        assertEquals(List.of(2, 3), first("SELECT Id FROM Sheet_X ORDER BY Id LIMIT 2 OFFSET 1"));
        assertEquals(List.of(1, 2), first("SELECT Id FROM Sheet_X LIMIT 2"));
        // An offset past the last row gives no rows, not an error.
        assertEquals(List.of(), first("SELECT Id FROM Sheet_X LIMIT 2 OFFSET 9"));
        assertEquals(List.of(false, true), first("SELECT DISTINCT Done FROM Sheet_X WHERE Done IS NOT NULL ORDER BY Done"));
        // Only one column is selected, so position 3 does not exist.
        assertTrue(assertThrows(SqlException.class, () -> run("SELECT Id FROM Sheet_X ORDER BY 3")).getMessage()
                .contains("ORDER BY position 3 is not in the select list"));
    }

    @Test
    void groupByWithAggregates() throws Exception {
        // Groups by Done: false holds Ids 2 and 4, null holds Id 3, true holds Id 1. n DESC puts
        // false first; the two one-row groups then order by Done with null before true.
        SelectProcessor.Result r = run("SELECT Done, COUNT(*) AS n, COUNT(Qty), SUM(Qty), MIN(Name), MAX(Id), AVG(Id) FROM Sheet_X "
                + "GROUP BY Done ORDER BY n DESC, Done");
        assertEquals(3, r.rows.size());
        // For false: SUM(Qty) = 10 + 7 = 17.0, MIN(Name) is "Banana" since uppercase sorts before
        // lowercase, and AVG(Id) = (2 + 4) / 2 = 3.0.
        assertArrayEquals(new Object[]{false, 2, 2, 17.0, "Banana", 4, 3.0}, r.rows.get(0));
        // The null group's Qty is null, so COUNT(Qty) is 0 and SUM is null while COUNT(*) is 1.
        assertArrayEquals(new Object[]{null, 1, 0, null, null, 3, 3.0}, r.rows.get(1));
        // Row 1's text "true" groups as the boolean true.
        assertArrayEquals(new Object[]{true, 1, 1, 2.5, "apple", 1, 1.0}, r.rows.get(2));
        assertEquals("n", r.columns[1].getName());
        assertEquals("int", r.columns[1].getDataTypeName());
        // COUNT(Qty) is the first item with neither a column name nor an alias, so it gets the
        // first generated name.
        assertEquals("Expr1", r.columns[2].getName());

        // Without GROUP BY the whole table is one group: SUM(Id) = 1 + 2 + 3 + 4 = 10 as a long,
        // and COUNT(DISTINCT Done) counts false and true but not null.
        assertArrayEquals(new Object[]{4, 10L, 2}, run("SELECT COUNT(*), SUM(Id), COUNT(DISTINCT Done) FROM Sheet_X").rows.get(0));
        // Aggregates over no rows still give one row: a count of 0 and a null MAX.
        assertArrayEquals(new Object[]{0, null}, run("SELECT COUNT(*), MAX(Id) FROM Sheet_X WHERE Id > 9").rows.get(0));
        // HAVING filters groups: only false has more than one row.
        assertEquals(List.of(false), first("SELECT Done FROM Sheet_X GROUP BY Done HAVING COUNT(*) > 1"));
        assertTrue(assertThrows(SqlException.class, () -> run("SELECT SUM(Name) FROM Sheet_X")).getMessage().contains("is not a number"));
        assertTrue(assertThrows(SqlException.class, () -> run("SELECT Id FROM Sheet_X WHERE COUNT(*) > 1")).getMessage()
                .contains("outside a grouped SELECT list"));
    }

    @Test
    void rulesOfTheEngineRewriteTheStatement() throws Exception {
        // Parsed separately so the statement can be inspected after process has run on it.
        SelectStatement star = (SelectStatement) SqlParser.parse("SELECT * FROM Sheet_X").getStatement();
        SelectProcessor.Result r = SelectProcessor.process(star, columns(), rows(), null);
        // The star gives the five regular columns; the RowId pseudo column is left out.
        assertEquals(5, r.columns.length);
        assertEquals("Done", r.columns[4].getName());
        assertEquals("boolean", r.columns[4].getDataTypeName());
        // process replaces the star entry in the statement itself with qualified columns.
        assertTrue(star.getColumnEntries().get(0) instanceof QualifiedColumn);
        assertEquals(5, run("SELECT t.* FROM Sheet_X t").columns.length);
        // One expression, five star columns and one aliased column make seven.
        assertEquals(7, run("SELECT Qty * 2, *, Id AS i FROM Sheet_X").columns.length);

        SelectStatement grouped = (SelectStatement) SqlParser.parse("SELECT Done FROM Sheet_X GROUP BY Done").getStatement();
        assertEquals(3, SelectProcessor.process(grouped, columns(), rows(), null).rows.size());
        // A GROUP BY with no aggregates is rewritten to DISTINCT with no GROUP BY, which still
        // gives the three Done values.
        assertTrue(grouped.isDistinct());
        assertNull(grouped.getGroupBy());

        // The alias Expr1 is taken, so generated names skip it: the literal 1 gets Expr2 and Id +
        // 1 gets Expr3.
        SelectProcessor.Result named = run("SELECT 1, Name || '!' AS Expr1, Id + 1 FROM Sheet_X WHERE Id = 2");
        assertEquals("Expr2", named.columns[0].getName());
        assertEquals("Expr1", named.columns[1].getName());
        assertEquals("Expr3", named.columns[2].getName());
        // Integer literals are longs, and the int Id plus 1 gives the long 3.
        assertArrayEquals(new Object[]{1L, "Banana!", 3L}, named.rows.get(0));
        assertEquals("string", named.columns[1].getDataTypeName());
        assertEquals("long", named.columns[2].getDataTypeName());

        assertTrue(assertThrows(SqlException.class, () -> run("SELECT u.Id FROM Sheet_X t")).getMessage()
                .contains("The table 'u' is not in the FROM clause"));
        assertTrue(assertThrows(SqlException.class, () -> run("SELECT Nope FROM Sheet_X")).getMessage()
                .contains("Unknown column 'Nope'"));
    }

    @Test
    void windowFunctionsGroupByWindowAndAreRefusedInWhereAndHaving() throws Exception {
        // Only rows with a Due value take part; each of the three dated rows falls in a window of
        // its own, so each count is 1.
        SelectProcessor.Result r = run("SELECT TumblingWindow(Due, 86400) AS w, COUNT(*) FROM Sheet_X WHERE Due IS NOT NULL "
                + "GROUP BY TumblingWindow(Due, 86400) ORDER BY 1");
        assertEquals(3, r.rows.size());
        assertEquals("datetime", r.columns[0].getDataTypeName());
        assertTrue(r.rows.get(0)[0] instanceof java.sql.Timestamp);
        assertEquals(1, r.rows.get(0)[1]);
        // With no WHERE, row 3's null Due forms a group beside the three dated rows, giving four.
        assertEquals(4, run("SELECT COUNT(*) FROM Sheet_X GROUP BY HoppingWindow(Due, 3600, 3600)").rows.size());

        // Windows in WHERE and HAVING are rejected by the parser before any row is read, while a
        // zero size is found only when the statement runs.
        assertTrue(assertThrows(SqlException.class, () -> SqlParser.parse("SELECT Id FROM t WHERE TumblingWindow(Due, 60) > '2024-01-01'"))
                .getMessage().contains("Window function is not allowed in WHERE clause"));
        assertTrue(assertThrows(SqlException.class, () -> SqlParser.parse("SELECT Done FROM t GROUP BY Done HAVING HoppingWindow(Due, 60, 30) IS NULL"))
                .getMessage().contains("Window function is not allowed in HAVING clause"));
        assertTrue(assertThrows(SqlException.class, () -> run("SELECT COUNT(*) FROM Sheet_X GROUP BY TumblingWindow(Due, 0)"))
                .getMessage().contains("must be positive"));
    }

    @Test
    void fetchStatementReadsTheTableColumnsAndPushesLimitOnlyWhenSafe() throws Exception {
        SelectStatement s = (SelectStatement) SqlParser.parse("SELECT COUNT(*), DATE(Due) AS d FROM Sheet_X WHERE Name = 'a' ORDER BY d").getStatement();
        // fetchStatement builds the statement that reads rows from the data layer.
        SelectStatement f = SelectProcessor.fetchStatement(s, columns());
        assertEquals("Sheet_X", f.getTableName());
        // Only the table columns the statement uses are fetched: Due from the select list, then
        // Name from the WHERE clause.
        assertEquals("Due", f.getColumnEntries().get(0).getName());
        assertEquals("Name", f.getColumnEntries().get(1).getName());
        assertEquals(2, f.getColumnEntries().size());
        assertEquals(s.getWhere(), f.getWhere());
        // This statement aggregates and orders its rows, and its fetch gets no limit (-1).
        assertEquals(-1, f.getLimit());
        // COUNT(*) names no column, so the fetch selects every column.
        assertTrue(SelectProcessor.fetchStatement((SelectStatement) SqlParser.parse("SELECT COUNT(*) FROM Sheet_X").getStatement(), columns()).hasStarColumn());
        // The offset is applied after the fetch, so limit plus offset rows are read: 10 + 5 = 15.
        assertEquals(15, SelectProcessor.fetchStatement((SelectStatement) SqlParser.parse("SELECT * FROM Sheet_X LIMIT 10 OFFSET 5").getStatement(), columns()).getLimit());
        // With a WHERE clause the limit is not pushed either.
        assertEquals(-1, SelectProcessor.fetchStatement((SelectStatement) SqlParser.parse("SELECT Id FROM Sheet_X WHERE Id = 1 LIMIT 10").getStatement(), columns()).getLimit());
    }
}
