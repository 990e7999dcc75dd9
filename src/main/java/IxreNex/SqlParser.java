/*
 * Turns SQL text into the driver's statement model in two passes: the constructor splits the whole
 * string into tokens ending with one END token, then recursive-descent methods read them from
 * statement() down through clauses, conditions (or, and, not, predicate) and expressions
 * (concatenation, sum, product, unary, primary). All methods share one cursor, pos, into the token
 * list; lookahead uses peek and isSymAt, and predicate rewinds the cursor when a parenthesis turns
 * out to open an expression. Each ? or @name becomes a LiteralValue recorded in parameters and
 * parameterOf, and comparisons and assignments then tell that parameter the column it meets. The
 * clause field records which clause is being read so window functions can be built for it. The two
 * parse methods are the entry points: they read one statement, allow one trailing semicolon,
 * refuse anything after it and wrap the result in a Query.
 */
package IxreNex;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses the SQL of the driver into the statement model: SELECT, INSERT, UPSERT, UPDATE, DELETE,
 * CREATE TABLE, ALTER TABLE, DROP TABLE and the procedure calls EXEC, EXECUTE, CALL and
 * {call ...}. Identifiers are plain, "quoted", [bracketed] or `backticked`. The ? markers are the
 * parameters p0, p1, ... in order and @name the parameter name; with a parameter list their
 * values are bound into the parsed statement (never into SQL text).
 */
public final class SqlParser {
    /** The functions statements may call. */
    static final ParserContext FUNCTIONS = new ParserContext();

    /**
     * Words that isName refuses as plain names, so that an alias without AS stops at a keyword: in
     * "SELECT a FROM t" the FROM ends the select item instead of becoming its alias. The check is
     * case-insensitive, and a quoted identifier is a name even if its text is in this set.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE",
            "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "AND", "OR", "NOT", "AS", "IS", "NULL", "IN", "LIKE",
            "BETWEEN", "ASC", "DESC", "UNION", "JOIN", "ON", "INNER", "OUTER", "SET", "VALUES", "INTO", "DISTINCT",
            "TRUE", "FALSE"));
    /**
     * Calls with these names are built as SqlExpression.Aggregate rather than looked up in the
     * function registry; call() compares them upper-cased.
     */
    private static final List<String> AGGREGATES = Arrays.asList("COUNT", "SUM", "MIN", "MAX", "AVG");

    /**
     * Token kinds; tokenize appends exactly one END token, and next() never moves the cursor past
     * it.
     */
    private static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, PARAM = 4, SYMBOL = 5, END = 6;

    /** A token: its kind, text (unquoted) and 0-based offset in the SQL. */
    private static final class Token {
        final int kind;
        final String text;
        final int pos;

        Token(int kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    private final String sql;
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * The parameter list given to parse, or null, in which case markers stay unbound PARAMETER
     * literals.
     */
    private final ParamList values;
    /**
     * One QueryParameter per marker in the order read; parse adds them to the Session.
     */
    private final List<QueryParameter> parameters = new ArrayList<QueryParameter>();
    /**
     * Keyed by object identity, so each marker's LiteralValue finds its own parameter even when
     * another literal has equal contents.
     */
    private final Map<LiteralValue, QueryParameter> parameterOf = new IdentityHashMap<LiteralValue, QueryParameter>();
    /**
     * Index in tokens of the next token to read.
     */
    private int pos;
    /**
     * Number of ? markers read so far; the next one is named "p" plus this count, and predicate
     * restores it when it backtracks.
     */
    private int markers;
    /**
     * Set by select, where, update and exec as they enter a clause; window() reads it to decide
     * how to scope a window function.
     */
    private String clause = "SELECT";

    private SqlParser(String sql, ParamList values) throws SqlException {
        this.sql = sql;
        this.values = values;
        // Tokenizing happens here, before any parsing, so an unclosed string or a stray character
        // is reported even when the statement would also fail later.
        tokenize();
    }

    /** Parses one statement; its parameters stay unbound (LiteralValue of type PARAMETER). */
    public static Query parse(String sql) throws SqlException {
        return parse(sql, null);
    }

    /**
     * Parses one statement and binds its parameters to the values of the list (by name: p0, p1,
     * ... for the ? markers); a null list leaves them unbound.
     */
    public static Query parse(String sql, ParamList params) throws SqlException {
        // Blank or whitespace-only text is refused before tokenizing.
        if (sql == null || sql.trim().isEmpty()) {
            throw new SqlException("The SQL statement must not be empty.");
        }
        SqlParser p = new SqlParser(sql, params);
        Object statement = p.statement();
        // One trailing semicolon is allowed; in "SELECT 1; SELECT 2" the second SELECT is left and
        // reported as unexpected.
        p.acceptSym(";");
        if (p.peek().kind != END) {
            throw p.error("Unexpected " + p.describe(p.peek()));
        }
        // CREATE, ALTER and DROP TABLE come back as AlterTableQuery and take no parameters; every
        // other statement is taken as a Session and receives the parameters collected while
        // parsing.
        if (statement instanceof AlterTableQuery) {
            return new Query(sql, (AlterTableQuery) statement);
        }
        Session session = (Session) statement;
        session.getParameters().addAll(p.parameters);
        return new Query(session);
    }

    // ---- tokens

    private void tokenize() throws SqlException {
        // Each branch advances i past one token, or past whitespace or a comment, which produce no
        // token.
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("--", i)) {
                // A -- comment runs up to the newline, which the next pass skips as whitespace;
                // with no newline it runs to the end.
                i = sql.indexOf('\n', i);
                i = i < 0 ? n : i;
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i + 2);
                if (i < 0) {
                    throw syntax("Unclosed comment", start);
                }
                i += 2;
            } else if (Character.isLetter(c) || c == '_') {
                // After a leading letter or underscore, digits, underscores, $ and # continue the
                // word, so "a$1#" is one WORD.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add(new Token(WORD, sql.substring(start, i), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                // Digits and dots are taken together without counting dots; number() later decides
                // whether the text is a valid number, so "1.2.3" fails there.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                // An optional exponent with sign, as in "1.5e-3", belongs to the same NUMBER
                // token.
                if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    i++;
                    if (i < n && (sql.charAt(i) == '+' || sql.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < n && Character.isDigit(sql.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(NUMBER, sql.substring(start, i), start));
            } else if (c == '\'' || c == '"' || c == '[' || c == '`') {
                // A bracket closes with ']', the other quote characters with themselves.
                char close = c == '[' ? ']' : c;
                StringBuilder b = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) {
                        throw syntax(c == '\'' ? "Unclosed string" : "Unclosed identifier", start);
                    }
                    if (sql.charAt(i) == close) {
                        // A doubled closing character stands for one: 'it''s' gives it's and
                        // "a""b" gives a"b; i moves to the second one, which is appended.
                        if (i + 1 < n && sql.charAt(i + 1) == close) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    b.append(sql.charAt(i));
                }
                // Steps past the closing character.
                i++;
                // Single quotes give a STRING; the other quotes give a QUOTED identifier, in both
                // cases with the quotes removed.
                tokens.add(new Token(c == '\'' ? STRING : QUOTED, b.toString(), start));
            } else if (c == '?') {
                i++;
                tokens.add(new Token(PARAM, "?", start));
            } else if (c == '@') {
                // A named parameter takes letters, digits and underscores after @; the token text
                // keeps the @.
                for (i++; i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'); i++) {
                }
                if (i == start + 1) {
                    throw syntax("A parameter name is missing after @", start);
                }
                tokens.add(new Token(PARAM, sql.substring(start, i), start));
            } else {
                // Two-character operators are tried first so that "<=" is not read as "<" followed
                // by "=".
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (Arrays.asList("<=", ">=", "<>", "!=", "||").contains(two)) {
                    i += 2;
                } else if ("=<>+-*/%(),.;{}".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw syntax("Unexpected character '" + c + "'", start);
                }
                tokens.add(new Token(SYMBOL, sql.substring(start, i), start));
            }
        }
        // END sits at offset n, so an error at the end of the text reports position n + 1.
        tokens.add(new Token(END, "", n));
    }

    private SqlException syntax(String what, int offset) {
        // Offsets are 0-based and messages 1-based: an error at offset 0 reads "position 1"; the
        // SQLState is 42000.
        return new SqlException("42000", "Syntax error: " + what + " at position " + (offset + 1) + ".", null);
    }

    private SqlException error(String what) {
        return syntax(what, peek().pos);
    }

    private String describe(Token t) {
        // Strings are shown in single quotes, other tokens in double quotes, END as words.
        return t.kind == END ? "end of statement" : t.kind == STRING ? "'" + t.text + "'" : "\"" + t.text + "\"";
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token peek(int ahead) {
        // Lookahead past the last token returns END instead of running off the list.
        return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    /**
     * At END the cursor stays put, so repeated reads at the end keep returning END.
     */
    private Token next() {
        Token t = peek();
        if (t.kind != END) {
            pos++;
        }
        return t;
    }

    private boolean isWord(String word) {
        return peek().kind == WORD && peek().text.equalsIgnoreCase(word);
    }

    private boolean acceptWord(String word) {
        if (isWord(word)) {
            // A matched word is never END, so the increment keeps pos inside the list.
            pos++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws SqlException {
        if (!acceptWord(word)) {
            throw error("Expected " + word + " but found " + describe(peek()));
        }
    }

    private boolean isSym(String symbol) {
        return isSymAt(0, symbol);
    }

    /** Whether the token that many places ahead is the symbol. */
    private boolean isSymAt(int ahead, String symbol) {
        return peek(ahead).kind == SYMBOL && peek(ahead).text.equals(symbol);
    }

    private boolean acceptSym(String symbol) {
        if (isSym(symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectSym(String symbol) throws SqlException {
        if (!acceptSym(symbol)) {
            throw error("Expected '" + symbol + "' but found " + describe(peek()));
        }
    }

    private boolean isName() {
        // QUOTED tokens are always names; plain words only when not reserved, compared
        // upper-cased.
        return peek().kind == QUOTED || (peek().kind == WORD && !RESERVED.contains(peek().text.toUpperCase()));
    }

    private String name() throws SqlException {
        if (!isName()) {
            throw error("Expected a name but found " + describe(peek()));
        }
        return next().text;
    }

    /** A name that may be qualified (schema.name); the last part. */
    private String qualifiedName() throws SqlException {
        // Only the last part is kept: "dbo.t" gives "t".
        String name = name();
        while (acceptSym(".")) {
            name = name();
        }
        return name;
    }

    private int whole() throws SqlException {
        // Only plain digits pass, so "-1" and "1.5" are refused here.
        if (peek().kind != NUMBER || !peek().text.matches("\\d+")) {
            throw error("Expected a whole number but found " + describe(peek()));
        }
        return Integer.parseInt(next().text);
    }

    // ---- statements

    private Object statement() throws SqlException {
        // The escape form {call p(...)} reads like CALL and then needs the closing brace.
        if (acceptSym("{")) {
            expectWord("CALL");
            Session call = exec(true);
            expectSym("}");
            return call;
        }
        // SELECT is only checked, not consumed, because select() expects the keyword itself, which
        // INSERT ... SELECT also relies on.
        if (isWord("SELECT")) {
            return select();
        } else if (acceptWord("INSERT")) {
            return insert(false);
        } else if (acceptWord("UPSERT")) {
            return insert(true);
        } else if (acceptWord("UPDATE")) {
            return update();
        } else if (acceptWord("DELETE")) {
            // FROM is optional after DELETE.
            acceptWord("FROM");
            DeleteStatement delete = new DeleteStatement(sql, table());
            delete.setWhere(where());
            return delete;
        } else if (acceptWord("CREATE")) {
            expectWord("TABLE");
            return createTable();
        } else if (acceptWord("ALTER")) {
            expectWord("TABLE");
            return alterTable();
        } else if (acceptWord("DROP")) {
            expectWord("TABLE");
            // DROP TABLE keeps only the last part of the name.
            return new AlterTableQuery(qualifiedName(), new DropTableAction());
        } else if (acceptWord("EXEC") || acceptWord("EXECUTE")) {
            return exec(false);
        } else if (acceptWord("CALL")) {
            return exec(true);
        }
        throw error("Expected a statement but found " + describe(peek()));
    }

    private SelectStatement select() throws SqlException {
        expectWord("SELECT");
        SelectStatement select = new SelectStatement(sql, null);
        select.setDistinct(acceptWord("DISTINCT"));
        // Reset for every SELECT, including the subquery of INSERT ... SELECT.
        clause = "SELECT";
        do {
            select.getColumnEntries().add(selectItem());
        } while (acceptSym(","));
        if (acceptWord("FROM")) {
            // Only one table is read after FROM; a following comma is left and refused by parse as
            // unexpected.
            select.getTables().add(table());
        }
        select.setWhere(where());
        if (acceptWord("GROUP")) {
            expectWord("BY");
            clause = "GROUP BY";
            SqlList<ColumnEntry> groupBy = new SqlList<ColumnEntry>();
            do {
                Object item = operand(expression());
                // A plain column stays a ColumnRef; any other expression is wrapped in a
                // ColumnEntry with no table or name.
                groupBy.add(item instanceof ColumnRef ? (ColumnRef) item : new ColumnEntry(null, null, (Expression) item));
            } while (acceptSym(","));
            select.setGroupBy(groupBy);
        }
        if (acceptWord("HAVING")) {
            clause = "HAVING";
            select.setHaving(or());
        }
        if (acceptWord("ORDER")) {
            expectWord("BY");
            clause = "ORDER BY";
            do {
                Object key = operand(expression());
                // DESC marks the key descending; ASC, the default, is accepted and ignored.
                boolean descending = acceptWord("DESC");
                if (!descending) {
                    acceptWord("ASC");
                }
                select.getOrderBy().add(new SelectStatement.SortKey(key, descending));
            } while (acceptSym(","));
        }
        // LIMIT must come before OFFSET: in "OFFSET 5 LIMIT 10" the LIMIT is left over and refused
        // by parse.
        if (acceptWord("LIMIT")) {
            select.setLimit(whole());
        }
        if (acceptWord("OFFSET")) {
            select.setOffset(whole());
        }
        return select;
    }

    private ColumnEntry selectItem() throws SqlException {
        if (acceptSym("*")) {
            return new StarColumn();
        }
        // Three-token lookahead for t.*: a name, ".", then "*"; next() takes the name and pos += 2
        // skips the dot and star.
        if ((peek().kind == WORD || peek().kind == QUOTED) && isSymAt(1, ".") && isSymAt(2, "*")) {
            String table = next().text;
            pos += 2;
            return new StarColumn(new DateParser(table));
        }
        Object item = operand(expression());
        ColumnEntry entry = item instanceof ColumnRef ? (ColumnRef) item : new ColumnEntry(null, null, (Expression) item);
        entry.setAlias(alias());
        return entry;
    }

    private String alias() throws SqlException {
        if (acceptWord("AS")) {
            return name();
        }
        // Without AS, the next token is an alias only if it is a name, so keywords and symbols end
        // the item.
        return isName() ? next().text : null;
    }

    private DateParser table() throws SqlException {
        List<String> parts = new ArrayList<String>();
        do {
            parts.add(name());
        } while (acceptSym("."));
        int n = parts.size();
        String alias = alias();
        // The last part is the table; up to two parts before it are passed as the first two
        // arguments. "db.dbo.t x" gives db, dbo, t, x; "t" gives null, null, t, null; with four
        // parts the first is dropped.
        return new DateParser(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1), alias);
    }

    private Condition where() throws SqlException {
        if (!acceptWord("WHERE")) {
            return null;
        }
        clause = "WHERE";
        return or();
    }

    private InsertStatement insert(boolean upsert) throws SqlException {
        // INTO is optional, the column list is required.
        acceptWord("INTO");
        DateParser table = table();
        InsertStatement insert = upsert ? new UpsertStatement(sql, table) : new InsertStatement(sql, table);
        List<String> columns = new ArrayList<String>();
        expectSym("(");
        do {
            columns.add(name());
        } while (acceptSym(","));
        expectSym(")");
        // INSERT ... SELECT keeps the subquery and lists the target columns as ColumnRefs, without
        // values.
        if (isWord("SELECT")) {
            insert.setSubQuery(select());
            for (String column : columns) {
                insert.getColumnEntries().add(new ColumnRef(column));
            }
            return insert;
        }
        expectWord("VALUES");
        expectSym("(");
        // The offset of the first value, used to point at the value list when the counts differ.
        int at = peek().pos;
        List<LiteralValue> row = new ArrayList<LiteralValue>();
        do {
            row.add(literal());
        } while (acceptSym(","));
        expectSym(")");
        // "(a, b) VALUES (1)" names two columns but gives one value and is refused; only one
        // VALUES row is read.
        if (row.size() != columns.size()) {
            throw syntax("The INSERT names " + columns.size() + " columns but gives " + row.size() + " values", at);
        }
        for (int i = 0; i < row.size(); i++) {
            insert.getColumnEntries().add(assign(columns.get(i), row.get(i)));
        }
        return insert;
    }

    private UpdateStatement update() throws SqlException {
        UpdateStatement update = new UpdateStatement(sql, table());
        expectWord("SET");
        clause = "SET";
        do {
            // A qualified target such as t.col keeps only col.
            String column = qualifiedName();
            expectSym("=");
            update.getColumnEntries().add(assign(column, literal()));
        } while (acceptSym(","));
        update.setWhere(where());
        return update;
    }

    /** A column of INSERT or UPDATE with its value; a parameter learns its column. */
    private ColumnEntry assign(String column, LiteralValue value) {
        // Lets a parameter value learn its column name, as comparisons do.
        bindColumn(new ColumnRef(column), value);
        return new ColumnEntry(null, column, value);
    }

    /** The next expression as a literal: written values must be constants or parameters. */
    private LiteralValue literal() throws SqlException {
        // The offset of the value, kept for the error message.
        int at = peek().pos;
        Expression value = expression();
        // A literal or a parameter is returned as it is.
        if (value instanceof LiteralValue) {
            return (LiteralValue) value;
        }
        // Anything depending on a row, such as a column, is refused.
        if (!value.isConstant()) {
            throw syntax("The value " + value + " must be a constant or a parameter", at);
        }
        try {
            // A constant expression such as 1 + 2 is evaluated once against an empty SqlRow and
            // stored as the resulting value.
            return constant(value.evaluate(new SqlRow(null, null)));
        } catch (SqlException e) {
            // A SqlException passes through unchanged; any other exception is wrapped with its
            // message.
            throw e;
        } catch (Exception e) {
            throw new SqlException(ExceptionUtil.getMessage(e), e);
        }
    }

    private static LiteralValue constant(Object v) {
        // Number gives NUMBER, Boolean gives BOOLEAN, Date or DateTime gives DATETIME; anything
        // else, null included, gives STRING.
        ValueType type = v instanceof Number ? ValueType.NUMBER : v instanceof Boolean ? ValueType.BOOLEAN
                : v instanceof java.util.Date || v instanceof DateTime ? ValueType.DATETIME : ValueType.STRING;
        return new LiteralValue(type, v);
    }

    private AlterTableQuery createTable() throws SqlException {
        String table = qualifiedName();
        ColumnDefinitionList<ColumnDefinition> columns = new ColumnDefinitionList<ColumnDefinition>();
        expectSym("(");
        do {
            // A table-level PRIMARY KEY (a, b) marks the columns defined so far whose names match
            // case-insensitively; a name matching none of them marks nothing.
            if (acceptWord("PRIMARY")) {
                expectWord("KEY");
                expectSym("(");
                do {
                    String key = name();
                    for (ColumnDefinition column : columns) {
                        column.primaryKey |= column.name.equalsIgnoreCase(key);
                    }
                } while (acceptSym(","));
                expectSym(")");
            } else {
                columns.add(columnDefinition());
            }
        } while (acceptSym(","));
        expectSym(")");
        return new AlterTableQuery(table, new CreateTableAction(columns));
    }

    /** name type[(length[, scale])] [NOT NULL | NULL | PRIMARY KEY | UNIQUE | DEFAULT v | CONSTRAINT c]... */
    private ColumnDefinition columnDefinition() throws SqlException {
        String name = name();
        // The type is the next token only when it is a plain word; otherwise it is null.
        String type = peek().kind == WORD ? next().text : null;
        String length = "";
        String scale = "";
        // Length and scale are kept as the text of whole numbers, empty when absent: DECIMAL(10,
        // 2) gives "10" and "2".
        if (type != null && acceptSym("(")) {
            length = String.valueOf(whole());
            if (acceptSym(",")) {
                scale = String.valueOf(whole());
            }
            expectSym(")");
        }
        ColumnDefinition column = new ColumnDefinition(name, type, length, false, "", "");
        column.scale = scale;
        // Column options may come in any order and repeat; the first token that starts none of
        // them ends the definition.
        while (true) {
            if (acceptWord("NOT")) {
                expectWord("NULL");
                column.nullable = false;
            } else if (acceptWord("NULL")) {
                column.nullable = true;
            } else if (acceptWord("PRIMARY")) {
                expectWord("KEY");
                column.primaryKey = true;
            } else if (acceptWord("UNIQUE")) {
                column.unique = true;
            } else if (acceptWord("DEFAULT")) {
                Object v = literal().getValue();
                // The default goes through literal(), so constant expressions are evaluated; a
                // null value is stored as the text "NULL".
                column.defaultValue = v == null ? "NULL" : String.valueOf(v);
            } else if (acceptWord("CONSTRAINT")) {
                // Only the constraint name is taken here; a following PRIMARY KEY or UNIQUE is
                // read by the next turn of the loop.
                column.constraint = name();
            } else {
                return column;
            }
        }
    }

    private AlterTableQuery alterTable() throws SqlException {
        String table = qualifiedName();
        // "RENAME TO x" renames the table; "RENAME [COLUMN] a TO b" renames a column.
        if (acceptWord("RENAME")) {
            if (acceptWord("TO")) {
                return new AlterTableQuery(table, new RenameTableAction(qualifiedName()));
            }
            acceptWord("COLUMN");
            String from = name();
            expectWord("TO");
            return new AlterTableQuery(table, new RenameColumnAction(new ColumnRef(from), new ColumnRef(name())));
        }
        ColumnDefinitionList<ColumnDefinition> columns = new ColumnDefinitionList<ColumnDefinition>();
        // The first verb decides the action for the whole list; later items may repeat it or leave
        // it out, as in "ADD a INT, b INT".
        String verb = isWord("ADD") ? "ADD" : isWord("ALTER") ? "ALTER" : isWord("DROP") ? "DROP" : null;
        if (verb == null) {
            throw error("Expected RENAME, ADD, ALTER or DROP but found " + describe(peek()));
        }
        do {
            acceptWord(verb);
            acceptWord("COLUMN");
            // DROP needs only the column name; the definition gets a null type.
            columns.add(verb.equals("DROP") ? new ColumnDefinition(name(), null, "", false, "", "") : columnDefinition());
        } while (acceptSym(","));
        return new AlterTableQuery(table, verb.equals("ADD") ? new AddColumnAction(columns)
                : verb.equals("ALTER") ? new AlterColumnAction(columns) : new DropColumnAction(columns));
    }

    /** EXEC name [input = value | value], ... or CALL name(value, ...); inputs by name or by position. */
    private ExecStatement exec(boolean call) throws SqlException {
        // The procedure name keeps only its last part.
        ExecStatement exec = new ExecStatement(sql, new DateParser(qualifiedName()));
        clause = "EXEC";
        // Parentheses are read only for CALL; EXEC lists its values bare.
        boolean parens = call && acceptSym("(");
        // An empty argument list: "CALL p()" with parentheses, or, without them, end of text, ";"
        // or the "}" of an escape.
        if (parens && acceptSym(")") || !parens && (peek().kind == END || isSym(";") || isSym("}"))) {
            return exec;
        }
        do {
            String input = null;
            // A named input is seen two tokens ahead: a name or @param followed by "=". "EXEC p @x
            // = 5" gives input x, "EXEC p 5" gives none; pos++ skips the "=".
            if (isSymAt(1, "=") && (isName() || peek().kind == PARAM && peek().text.startsWith("@"))) {
                input = peek().kind == PARAM ? next().text.substring(1) : next().text;
                pos++;
            }
            LiteralValue value = literal();
            if (input != null) {
                // A parameter given for a named input learns that input's name as its column.
                bindColumn(new ColumnRef(input), value);
            }
            // A positional value gets a null name.
            exec.getColumnEntries().add(new ColumnEntry(null, input, value));
        } while (acceptSym(","));
        if (parens) {
            expectSym(")");
        }
        return exec;
    }

    // ---- conditions

    private Condition or() throws SqlException {
        // OR binds weakest, then AND, then NOT; chains group to the left, so a OR b OR c is (a OR
        // b) OR c.
        Condition c = and();
        while (acceptWord("OR")) {
            c = new BinaryCondition(c, LogicalOp.Or, and());
        }
        return c;
    }

    private Condition and() throws SqlException {
        Condition c = not();
        while (acceptWord("AND")) {
            c = new BinaryCondition(c, LogicalOp.And, not());
        }
        return c;
    }

    private Condition not() throws SqlException {
        // NOT recurses, so NOT NOT x gives two nested UnaryConditions.
        return acceptWord("NOT") ? new UnaryCondition(not()) : predicate();
    }

    private Condition predicate() throws SqlException {
        // A "(" may open a condition, as in (a = 1 OR b = 2), or an expression, as in (a + b) > 1.
        // The condition is tried first; for (a + b) > 1 it reads a + b, finds ")" where an
        // operator should be and fails, so pos, markers and the parameters added during the
        // attempt are restored before the text is read again as an expression.
        if (isSym("(")) {
            int start = pos;
            int count = markers;
            int bound = parameters.size();
            pos++;
            try {
                Condition c = or();
                expectSym(")");
                return c;
            } catch (SqlException e) {
                // Not a parenthesized condition: read it again as an expression, e.g. (a + b) > 1.
                pos = start;
                markers = count;
                parameters.subList(bound, parameters.size()).clear();
            }
        }
        Object left = operand(expression());
        // IS NULL and IS NOT NULL; the NOT wraps the comparison in a UnaryCondition.
        if (acceptWord("IS")) {
            boolean negated = acceptWord("NOT");
            expectWord("NULL");
            Condition c = new Comparison(left, FilterOperator.IS_NULL, null);
            return negated ? new UnaryCondition(c) : c;
        }
        // NOT here may only precede IN, LIKE or BETWEEN.
        boolean negated = acceptWord("NOT");
        Condition c;
        if (acceptWord("IN")) {
            expectSym("(");
            List<Object> items = new ArrayList<Object>();
            do {
                Object item = operand(expression());
                // Each IN item that is a parameter learns the column on the left.
                bindColumn(left, item);
                items.add(item);
            } while (acceptSym(","));
            expectSym(")");
            c = new Comparison(left, FilterOperator.IN, items);
        } else if (acceptWord("LIKE")) {
            c = comparison(left, FilterOperator.LIKE);
        } else if (acceptWord("BETWEEN")) {
            // left BETWEEN lo AND hi becomes (left >= lo) AND (left <= hi); the expression for lo
            // stops at the word AND, which is consumed here and not by and().
            Condition low = comparison(left, FilterOperator.GREATER_OR_EQUAL);
            expectWord("AND");
            c = new BinaryCondition(low, LogicalOp.And, comparison(left, FilterOperator.LESS_OR_EQUAL));
        } else if (negated) {
            throw error("Expected IN, LIKE or BETWEEN after NOT but found " + describe(peek()));
        } else {
            // The operator is the FilterOperator whose text equals the symbol; a non-symbol token
            // matches none.
            String symbol = peek().kind == SYMBOL ? peek().text : "";
            FilterOperator op = null;
            for (FilterOperator candidate : FilterOperator.values()) {
                if (candidate.getText().equals(symbol)) {
                    op = candidate;
                }
            }
            // != always maps to NOT_EQUAL.
            if (symbol.equals("!=")) {
                op = FilterOperator.NOT_EQUAL;
            }
            if (op == null) {
                throw error("Expected a comparison operator but found " + describe(peek()));
            }
            // The operator token is consumed only once it has been recognised.
            pos++;
            c = comparison(left, op);
        }
        return negated ? new UnaryCondition(c) : c;
    }

    private Comparison comparison(Object left, FilterOperator op) throws SqlException {
        Object right = operand(expression());
        // Bound both ways so that "col = ?" and "? = col" both tell the parameter its column.
        bindColumn(left, right);
        bindColumn(right, left);
        return new Comparison(left, op, right);
    }

    /** Tells a parameter the column it is compared with or assigned to. */
    private void bindColumn(Object column, Object value) {
        // Acts only when one side is a ColumnRef and the other is the exact LiteralValue made for
        // a marker; any other pair is left alone.
        if (column instanceof ColumnRef && parameterOf.containsKey(value)) {
            parameterOf.get(value).setColumnName(((ColumnRef) column).getName());
        }
    }

    /** A column expression as the ColumnRef the model holds in conditions and lists. */
    private static Object operand(Expression e) {
        if (e instanceof SqlExpression.Column) {
            SqlExpression.Column c = (SqlExpression.Column) e;
            // The qualifier, when present, is wrapped in a DateParser; an unqualified column gets
            // null.
            return new ColumnRef(c.getQualifier() == null ? null : new DateParser(c.getQualifier()), c.getName());
        }
        return e;
    }

    // ---- expressions: || (lowest), + -, * / %, unary -, primary

    private Expression expression() throws SqlException {
        // || binds weakest: a || b + c is a || (b + c).
        Expression e = sum();
        while (acceptSym("||")) {
            e = new SqlExpression.Arith(Operator.CONCAT, e, sum());
        }
        return e;
    }

    private Expression sum() throws SqlException {
        Expression e = product();
        while (isSym("+") || isSym("-")) {
            // Operators of one level group to the left: 1 - 2 - 3 is (1 - 2) - 3.
            Operator op = next().text.equals("+") ? Operator.PLUS : Operator.MINUS;
            e = new SqlExpression.Arith(op, e, product());
        }
        return e;
    }

    private Expression product() throws SqlException {
        Expression e = unary();
        while (isSym("*") || isSym("/") || isSym("%")) {
            String s = next().text;
            e = new SqlExpression.Arith(s.equals("*") ? Operator.MULTIPLY : s.equals("/") ? Operator.DIVIDE : Operator.MODULUS, e, unary());
        }
        return e;
    }

    private Expression unary() throws SqlException {
        if (acceptSym("-")) {
            // A minus before a number is folded into the literal, so -5 is the number -5; before
            // anything else it becomes 0 - x.
            if (peek().kind == NUMBER) {
                return number("-" + next().text);
            }
            return new SqlExpression.Arith(Operator.MINUS, new LiteralValue(ValueType.NUMBER, 0L), unary());
        }
        // A unary plus is skipped.
        acceptSym("+");
        return primary();
    }

    private LiteralValue number(String text) throws SqlException {
        try {
            // Up to 18 digits, with an optional minus, always fit in a long: "42" gives 42L, while
            // "1.50" or "1e3" give a BigDecimal; text neither can read, such as "1.2.3", is
            // reported as an invalid number.
            if (text.matches("-?\\d{1,18}")) {
                return new LiteralValue(ValueType.NUMBER, Long.parseLong(text));
            }
            return new LiteralValue(ValueType.NUMBER, new BigDecimal(text));
        } catch (NumberFormatException e) {
            throw error("Invalid number " + text);
        }
    }

    private Expression primary() throws SqlException {
        Token t = peek();
        if (t.kind == NUMBER) {
            pos++;
            return number(t.text);
        } else if (t.kind == STRING) {
            pos++;
            return new LiteralValue(ValueType.STRING, t.text);
        } else if (t.kind == PARAM) {
            pos++;
            // ? markers are named p0, p1, ... by order of appearance; @name keeps the name without
            // @.
            return parameter(t.text.equals("?") ? "p" + markers++ : t.text.substring(1));
        } else if (acceptSym("(")) {
            Expression e = expression();
            expectSym(")");
            return e;
        } else if (acceptWord("NULL")) {
            // NULL is a STRING-typed literal whose value is null.
            return new LiteralValue(ValueType.STRING, null);
        } else if (isWord("TRUE") || isWord("FALSE")) {
            return new LiteralValue(ValueType.BOOLEAN, Boolean.valueOf(next().text.toLowerCase()));
        } else if (t.kind == WORD && isSymAt(1, "(")) {
            pos += 2;
            return call(t.text);
        } else if (isWord("CURRENT_DATE")) {
            pos++;
            return call(t.text, new ArrayList<Expression>());
        } else if (isName()) {
            pos++;
            // One dot makes a qualified column t.c.
            if (acceptSym(".")) {
                return new SqlExpression.Column(t.text, name());
            }
            return new SqlExpression.Column(null, t.text);
        }
        throw error("Expected an expression but found " + describe(t));
    }

    private LiteralValue parameter(String name) throws SqlException {
        LiteralValue value;
        QueryParameter parameter;
        if (values == null) {
            // Unbound: the value is a PARAMETER literal with the text "@" plus the name, and the
            // parameter has a null value and type VARCHAR.
            value = new LiteralValue(ValueType.PARAMETER, "@" + name);
            parameter = new QueryParameter(name, null, Types.VARCHAR);
        } else {
            QueryParameter given = null;
            // The first given parameter whose name matches case-insensitively is used; later ones
            // with the same name are ignored.
            for (QueryParameter p : values) {
                given = given == null && p.getName().equalsIgnoreCase(name) ? p : given;
            }
            if (given == null) {
                throw error("No value was given for the parameter " + name);
            }
            // Bound: the value becomes a typed constant and the parameter takes the given value
            // and SQL type.
            value = constant(given.getValue());
            parameter = new QueryParameter(name, given.getValue(), given.getSqlType());
        }
        // Recorded in both places so bindColumn can find the parameter from its value later.
        parameters.add(parameter);
        parameterOf.put(value, parameter);
        return value;
    }

    /** A call after its "(": an aggregate, a window function or a function of the registry. */
    private Expression call(String name) throws SqlException {
        String upper = name.toUpperCase();
        if (AGGREGATES.contains(upper)) {
            boolean distinct = acceptWord("DISTINCT");
            // Only COUNT accepts *; SUM(*) fails in expression().
            Expression arg = upper.equals("COUNT") && acceptSym("*") ? null : expression();
            expectSym(")");
            return new SqlExpression.Aggregate(upper, arg, distinct);
        }
        List<Expression> args = new ArrayList<Expression>();
        // An empty list, as in f(), is allowed.
        if (!acceptSym(")")) {
            do {
                args.add(expression());
            } while (acceptSym(","));
            expectSym(")");
        }
        // Window function names are compared case-insensitively.
        if (upper.equals("TUMBLINGWINDOW") || upper.equals("HOPPINGWINDOW")) {
            return window(name, args);
        }
        return call(name, args);
    }

    private Expression call(String name, List<Expression> args) throws SqlException {
        List<FunctionParam> params = new ArrayList<FunctionParam>();
        for (int i = 0; i < args.size(); i++) {
            params.add(new FunctionParam(i, args.get(i)));
        }
        SqlFunction function = new SqlFunction(FUNCTIONS, name, params);
        try {
            // refuses an unknown function; the call's type is asked once its columns are typed
            function.getExpr(null);
            // getExpr(null) throws for a name the registry lacks or has disabled;
            // validateArguments receives an array of the call's length with null entries, since no
            // values exist yet.
            FUNCTIONS.getFunction(name).validateArguments(new Object[args.size()]);
            // POWER is evaluated through a PowerFunction over the same parameters; every other
            // name keeps the SqlFunction.
            return new SqlExpression.Call(name.equalsIgnoreCase("POWER") ? new PowerFunction(FUNCTIONS, params) : function, args);
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException(ExceptionUtil.getMessage(e), e);
        }
    }

    /**
     * A window function, checked for the clause it stands in: in the select list it stands inside
     * the SELECT; in GROUP BY and ORDER BY it stands alone; in WHERE and HAVING it is refused.
     */
    private Expression window(String name, List<Expression> args) throws SqlException {
        // In any clause but GROUP BY and ORDER BY the window is scoped twice, an outer Scope for
        // the clause holding an inner one.
        boolean nested = !clause.equals("GROUP BY") && !clause.equals("ORDER BY");
        Scope scope = new Scope(nested ? new Scope(null, clause) : null, clause);
        try {
            SqlExpression.Window window = new SqlExpression.Window(WindowFunction.createWindow(new WindowDefinition(name), scope), args);
            // The target can only be set once the window exists, and the window needs the scope to
            // be built.
            scope.setTarget(window);
            return window;
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException(ExceptionUtil.getMessage(e), e);
        }
    }

    /** The expression a window function stands in within its clause; its value is that expression's. */
    private static final class Scope extends WindowContext {
        private Expression target;

        Scope(Scope parent, String clause) {
            super(parent, clause);
        }

        void setTarget(Expression target) {
            this.target = target;
            // The parent's target becomes this scope, so evaluating the outer scope passes through
            // the inner one to the window.
            if (getParent() != null) {
                ((Scope) getParent()).setTarget(this);
            }
        }

        @Override
        public boolean isConstant() {
            // Both methods delegate to the target, so setTarget must have been called before
            // either is used.
            return target.isConstant();
        }

        @Override
        public Object evaluate(Object row) throws Exception {
            return target.evaluate(row);
        }
    }
}
