/*
 * Checks SqlParser on statement text alone: the tree it builds for SELECT, INSERT, UPSERT, UPDATE,
 * DELETE, table and procedure statements, how parameters are named and bound, and the messages of
 * syntax errors. parse gives the statement of the parsed query, error gives the message of the
 * SqlException the parse must throw, and params builds a bound list from name and value pairs.
 * Error positions count characters from 1.
 */
package IxreNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlParserTest {

    private static Session parse(String sql) throws SqlException {
        return SqlParser.parse(sql).getStatement();
    }

    private static String error(String sql) {
        return assertThrows(SqlException.class, () -> SqlParser.parse(sql)).getMessage();
    }

    private static ParamList params(Object... values) {
        ParamList list = new ParamList();
        for (int i = 0; i < values.length; i += 2) {
            // Pairs are read as name then value; the SQL type comes from the value, so a Long
            // gives BIGINT.
            list.add(new QueryParameter((String) values[i], values[i + 1], QueryParameter.typeOf(values[i + 1])));
        }
        return list;
    }

    @Test
    void selectListTableAndClauses() throws Exception {
        // Brackets, backticks and double quotes all give plain names with spaces kept inside, and
        // the trailing semicolon is accepted.
        SelectStatement s = (SelectStatement) parse("SELECT DISTINCT t.Name AS n, [Due Date] d, `x`, \"Task Name\", t.*, 1 + 2, "
                + "COUNT(*) FROM \"Sheet_Project Plan\" t WHERE Id = 1 GROUP BY Name HAVING COUNT(*) > 1 "
                + "ORDER BY n DESC, 2, Id ASC LIMIT 10 OFFSET 5;");
        assertTrue(s.isDistinct());
        assertEquals("Sheet_Project Plan", s.getTableName());
        assertEquals("t", s.getTable().getAlias());
        List<ColumnEntry> items = s.getColumnEntries();
        assertEquals(7, items.size());
        assertTrue(items.get(0) instanceof ColumnRef);
        assertEquals("Name", items.get(0).getName());
        assertEquals("t", items.get(0).getTable().getName());
        assertEquals("n", items.get(0).getAlias());
        assertEquals("Due Date", items.get(1).getName());
        assertEquals("d", items.get(1).getAlias());
        assertEquals("x", items.get(2).getName());
        assertEquals("Task Name", items.get(3).getName());
        assertTrue(items.get(4) instanceof StarColumn);
        assertEquals("t", items.get(4).getTable().getName());
        // An expression item with no alias has no name.
        assertNull(items.get(5).getName());
        assertTrue(items.get(5).getValue() instanceof SqlExpression.Arith);
        assertTrue(items.get(6).getValue() instanceof SqlExpression.Aggregate);
        // The number 1 prints as quoted text in the condition's string form.
        assertEquals("Id = '1'", s.getWhere().toString());
        assertEquals("Name", s.getGroupBy().get(0).getName());
        assertTrue(s.getHaving() instanceof Comparison);
        assertEquals(3, s.getOrderBy().size());
        assertTrue(s.getOrderBy().get(0).isDescending());
        // An ORDER BY position is kept as the long literal 2.
        assertEquals(2L, ((LiteralValue) s.getOrderBy().get(1).getOperand()).getValue());
        assertFalse(s.getOrderBy().get(2).isDescending());
        assertEquals(10, s.getLimit());
        assertEquals(5, s.getOffset());

        SelectStatement plain = (SelectStatement) parse("select * from Info_Users");
        assertTrue(plain.hasStarColumn());
        // No LIMIT gives -1.
        assertEquals(-1, plain.getLimit());
        assertNull(plain.getWhere());
        // A select list of constants needs no FROM, and the table is then null.
        assertNull(parse("SELECT CURRENT_DATE").getTable());
        // Of a dotted name only the last part becomes the table name.
        assertEquals("Sheets", parse("SELECT a FROM cat.sch.Sheets").getTableName());
    }

    @Test
    void whereOperatorsAndPrecedence() throws Exception {
        // NOT binds tighter than AND, and AND tighter than OR, so the tree is a = 1 OR ((NOT b <>
        // 'x') AND (c > 2 OR d IS NULL)).
        Condition w = parse("SELECT a FROM t WHERE a = 1 OR NOT b <> 'x' AND (c > 2 OR d IS NULL)").getWhere();
        assertEquals(LogicalOp.Or, w.getOperator());
        BinaryCondition and = (BinaryCondition) ((BinaryCondition) w).getRight();
        assertEquals(LogicalOp.And, and.getOperator());
        assertTrue(and.getLeft() instanceof UnaryCondition);
        assertEquals(LogicalOp.Or, and.getRight().getOperator());

        assertEquals(FilterOperator.NOT_EQUAL, parse("SELECT a FROM t WHERE a != 1").getWhere().getOperator());
        Comparison in = (Comparison) parse("SELECT a FROM t WHERE a IN (1, 'b', ?)").getWhere();
        assertEquals(FilterOperator.IN, in.getOperator());
        // The IN list keeps all three items, the ? among them.
        assertEquals(3, ((List<?>) in.getRight()).size());
        // Each negated form is a unary condition rather than a comparison.
        assertTrue(parse("SELECT a FROM t WHERE a NOT IN (1)").getWhere() instanceof UnaryCondition);
        assertTrue(parse("SELECT a FROM t WHERE a IS NOT NULL").getWhere() instanceof UnaryCondition);
        assertTrue(parse("SELECT a FROM t WHERE a NOT LIKE 'x%'").getWhere() instanceof UnaryCondition);
        assertEquals(FilterOperator.LIKE, parse("SELECT a FROM t WHERE a LIKE 'x%'").getWhere().getOperator());
        Comparison arith = (Comparison) parse("SELECT a FROM t WHERE (a + 1) * 2 >= -3").getWhere();
        assertTrue(arith.getLeft() instanceof SqlExpression.Arith);
        // The leading minus folds into the literal, giving -3 as a long.
        assertEquals(-3L, ((LiteralValue) arith.getRight()).getValue());
        Comparison fn = (Comparison) parse("SELECT a FROM t WHERE DATE(Due) < '2024-01-01'").getWhere();
        assertTrue(fn.getLeft() instanceof SqlExpression.Call);
        // BETWEEN becomes a binary condition, not a single comparison.
        assertTrue(parse("SELECT a FROM t WHERE a BETWEEN 1 AND 5").getWhere() instanceof BinaryCondition);

        assertTrue(error("SELECT a FROM t WHERE a NOT = 1").contains("Expected IN, LIKE or BETWEEN after NOT"));
        // The "1" is the 25th character of the text.
        assertTrue(error("SELECT a FROM t WHERE a 1").contains("Expected a comparison operator but found \"1\" at position 25"));
        assertTrue(error("SELECT a FROM t WHERE (a = 1").contains("Expected ')'"));
    }

    @Test
    void parametersAreNamedInOrderAndBound() throws Exception {
        // Each ? is numbered from p0 in order; @name keeps its own name and takes no number, so
        // the third is p1. Each parameter records the column it is compared with.
        Session unbound = parse("SELECT a FROM t WHERE Id = ? AND Name = @name AND x IN (?)");
        List<QueryParameter> ps = unbound.getParameters();
        assertEquals(3, ps.size());
        assertEquals("p0", ps.get(0).getName());
        assertEquals("Id", ps.get(0).getColumnName());
        assertEquals("name", ps.get(1).getName());
        assertEquals("Name", ps.get(1).getColumnName());
        assertEquals("p1", ps.get(2).getName());
        Comparison first = (Comparison) ((BinaryCondition) ((BinaryCondition) unbound.getWhere()).getLeft()).getLeft();
        assertEquals(ValueType.PARAMETER, ((LiteralValue) first.getRight()).getType());

        // Bound values replace the question marks in the tree, while getSql still gives the text
        // as written.
        Query bound = SqlParser.parse("UPDATE Sheet_X SET Name = ?, Done = ? WHERE RowId = ?", params("p0", "O'Neil", "p1", true, "p2", 42L));
        UpdateStatement u = bound.getUpdate();
        assertEquals("O'Neil", ((LiteralValue) u.getColumnEntries().get(0).getValue()).getValue());
        assertEquals(ValueType.BOOLEAN, ((LiteralValue) u.getColumnEntries().get(1).getValue()).getType());
        // The bound Long 42 reads back as the text "42" from the WHERE clause.
        assertEquals("42", u.getWhere().getValue("RowId"));
        assertEquals("Done", u.getParameters().get(1).getColumnName());
        assertEquals(Types.BIGINT, u.getParameters().get(2).getSqlType());
        assertEquals("UPDATE Sheet_X SET Name = ?, Done = ? WHERE RowId = ?", bound.getSql());

        // Only p0 is given, so the parse fails on the second ?.
        assertTrue(assertThrows(SqlException.class, () -> SqlParser.parse("SELECT a FROM t WHERE a = ? AND b = ?", params("p0", 1)))
                .getMessage().contains("No value was given for the parameter p1"));
    }

    @Test
    void writeStatements() throws Exception {
        // A doubled quote inside a string gives one quote, -2.5 becomes a BigDecimal, and NULL
        // gives a null value.
        InsertStatement i = (InsertStatement) parse("INSERT INTO Sheet_X (Name, [Due Date], Qty, Flag) VALUES ('a''b', '2024-01-15', -2.5, NULL)");
        assertEquals(StatementType.INSERT, i.getType());
        assertEquals("Sheet_X", i.getTable().getName());
        assertEquals("Due Date", i.getColumnEntries().get(1).getName());
        assertEquals("a'b", ((LiteralValue) i.getColumnEntries().get(0).getValue()).getValue());
        assertEquals(new java.math.BigDecimal("-2.5"), ((LiteralValue) i.getColumnEntries().get(2).getValue()).getValue());
        assertNull(((LiteralValue) i.getColumnEntries().get(3).getValue()).getValue());
        assertEquals(StatementType.UPSERT, parse("UPSERT INTO t (a) VALUES (1)").getType());
        assertTrue(parse("INSERT INTO t (a) SELECT b FROM u").getSubQuery() instanceof SelectStatement);
        assertTrue(error("INSERT INTO t (a, b) VALUES (1)").contains("names 2 columns but gives 1 values"));
        // A value must be a constant or a parameter; a column name is rejected.
        assertTrue(error("INSERT INTO t (a) VALUES (b)").contains("must be a constant or a parameter"));

        UpdateStatement u = (UpdateStatement) parse("UPDATE Info_Users SET Admin = TRUE WHERE Id = '5'");
        assertEquals(Boolean.TRUE, ((LiteralValue) u.getColumnEntries().get(0).getValue()).getValue());
        assertEquals("5", u.getWhere().getValue("Id"));
        // Both conditions are kept, and each column's value can be looked up by name.
        DeleteStatement d = (DeleteStatement) parse("DELETE FROM Info_Columns WHERE SheetId = '1' AND Id = '2'");
        assertEquals("Info_Columns", d.getTableName());
        assertEquals("2", d.getWhere().getValue("Id"));
        // FROM may be left out after DELETE.
        assertEquals(StatementType.DELETE, parse("DELETE Sheet_X WHERE RowId = 3").getType());
    }

    @Test
    void tableStatements() throws Exception {
        // Name is marked primary key by the table-level clause, besides NOT NULL and its default;
        // length and scale are kept as text.
        AlterTableQuery create = SqlParser.parse("CREATE TABLE Sheet_New (Id int PRIMARY KEY, Name varchar(255) NOT NULL DEFAULT 'x', "
                + "Amount decimal(10, 2), PRIMARY KEY (Name))").getTableStatement();
        assertEquals("Sheet_New", create.getTableName());
        ColumnDefinitionList<ColumnDefinition> cols = ((CreateTableAction) create.getAction()).getColumns();
        assertEquals(3, cols.size());
        assertTrue(cols.get(0).primaryKey);
        assertEquals("varchar", cols.get(1).dataType);
        assertEquals("255", cols.get(1).length);
        assertFalse(cols.get(1).nullable);
        assertTrue(cols.get(1).primaryKey);
        assertEquals("x", cols.get(1).defaultValue);
        assertEquals("10", cols.get(2).length);
        assertEquals("2", cols.get(2).scale);

        Query rename = SqlParser.parse("ALTER TABLE Sheet_A RENAME TO Sheet_B");
        assertEquals(StatementType.ALTERTABLE, rename.getStatementType());
        assertEquals("Sheet_B", ((RenameTableAction) rename.getTableStatement().getAction()).getNewName().getValue());
        // Several ADD clauses, with or without COLUMN, collect into one action.
        AddColumnAction add = (AddColumnAction) SqlParser.parse("ALTER TABLE Sheet_A ADD COLUMN c1 date, ADD c2 bool").getTableStatement().getAction();
        assertEquals(2, add.getColumns().size());
        assertEquals("bool", add.getColumns().get(1).dataType);
        AlterColumnAction alter = (AlterColumnAction) SqlParser.parse("ALTER TABLE Sheet_A ALTER COLUMN c1 varchar").getTableStatement().getAction();
        assertEquals("c1", alter.getColumns().get(0).name);
        // DROP COLUMN takes a comma list.
        DropColumnAction drop = (DropColumnAction) SqlParser.parse("ALTER TABLE Sheet_A DROP COLUMN c1, c2").getTableStatement().getAction();
        assertEquals("c2", drop.getColumns().get(1).name);
        RenameColumnAction rc = (RenameColumnAction) SqlParser.parse("ALTER TABLE Sheet_A RENAME COLUMN [Old Name] TO New").getTableStatement().getAction();
        assertEquals("Old Name", rc.getOldColumn().getName());
        assertEquals("New", rc.getNewColumn().getName());
        AlterTableQuery dropTable = SqlParser.parse("DROP TABLE [Sheet_A]").getTableStatement();
        assertEquals(AlterActionType.DROP_TABLE, dropTable.getAction().getActionType());
        assertEquals("Sheet_A", dropTable.getTableName());
        assertTrue(error("ALTER TABLE Sheet_A MODIFY c1").contains("Expected RENAME, ADD, ALTER or DROP"));
    }

    @Test
    void procedureCalls() throws Exception {
        // Arguments may be written name = value with or without spaces, and a leading @ is dropped
        // from the name.
        ExecStatement exec = (ExecStatement) parse("EXEC CopySheet SheetId='12', DestinationType = 'home', @NewName = 'n'");
        assertEquals(StatementType.EXEC, exec.getType());
        assertEquals("CopySheet", exec.getProcedureName());
        assertEquals("DestinationType", exec.getColumnEntries().get(1).getName());
        assertEquals("home", ((LiteralValue) exec.getColumnEntries().get(1).getValue()).getValue());
        assertEquals("NewName", exec.getColumnEntries().get(2).getName());
        // EXECUTE works like EXEC, and no arguments give an empty list.
        assertEquals(0, parse("EXECUTE SYS_CLEARMETADATACACHE").getColumnEntries().size());

        // The JDBC escape form takes positional arguments with no name, and its ? is bound to "7".
        Query call = SqlParser.parse("{call DeleteSheet(?, 'x')}", params("p0", "7"));
        ExecStatement c = (ExecStatement) call.getStatement();
        assertEquals("DeleteSheet", c.getProcedureName());
        assertNull(c.getColumnEntries().get(0).getName());
        assertEquals("7", ((LiteralValue) c.getColumnEntries().get(0).getValue()).getValue());
        assertEquals(2, parse("CALL DeleteSheet('1', 'x')").getColumnEntries().size());
        assertEquals(0, parse("CALL Foo()").getColumnEntries().size());
    }

    @Test
    void syntaxErrorsNameTheTokenAndPosition() {
        // "SELEC" is at position 1, the opening quote of 'x at 27, "junk" at 23 after "extra" is
        // accepted, and '^' at 10.
        assertTrue(error("").contains("must not be empty"));
        assertTrue(error("SELEC a FROM t").contains("Expected a statement but found \"SELEC\" at position 1"));
        assertTrue(error("SELECT FROM t").contains("Expected an expression but found \"FROM\""));
        assertTrue(error("SELECT a FROM t WHERE a = 'x").contains("Unclosed string at position 27"));
        assertTrue(error("SELECT a FROM [t").contains("Unclosed identifier"));
        assertTrue(error("SELECT a FROM t extra junk").contains("Unexpected \"junk\" at position 23"));
        assertTrue(error("SELECT a FROM t LIMIT x").contains("Expected a whole number"));
        assertTrue(error("SELECT a ^ b FROM t").contains("Unexpected character '^' at position 10"));
        // A second table after a comma is rejected.
        assertTrue(error("SELECT a FROM t, u").contains("Unexpected \",\""));
    }
}
