package IxreNex;

/**
 * A table as a statement names it: a base table (catalog, schema, name and alias), a derived
 * table (a subquery with an alias), or a table of rows given as JSON text (parse), whose
 * parsed document is its root.
 */
public class DateParser {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String alias;
    private final Session query;
    private final SyntaxNode source;
    /**
     * Not final, because parse sets it after construction. Tables built any other way keep null.
     */
    private JsonElement root;

    private DateParser(String catalog, String schema, String name, String alias, Session query, SyntaxNode source) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
        this.query = query;
        this.source = source;
    }

    /** A base table; catalog, schema and alias may be null. */
    public DateParser(String catalog, String schema, String name, String alias) {
        this(catalog, schema, name, alias, null, null);
    }

    /** A table named by its name alone. */
    public DateParser(String name) {
        this(null, null, name, null);
    }

    /** A derived table: the subquery and its alias. */
    public DateParser(Session query, String alias) {
        this(null, null, null, alias, query, null);
    }

    /** A table named by the statement whose rows come from the given source text. */
    public DateParser(String name, SyntaxNode source) {
        this(null, null, name, null, null, source);
    }

    /** Parses JSON text into a table of rows; the parsed document is its root. */
    public static DateParser parse(String json) throws SqlException {
        // Such a table has a null name and no alias, so getAlias returns null for it.
        DateParser table = new DateParser(null, new SyntaxNode(json));
        table.root = JsonElement.parse(json);
        return table;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** The alias, or the name when the table has none. */
    public String getAlias() {
        // For example, a table named Sheet1 with no alias answers Sheet1.
        return alias != null ? alias : name;
    }

    public boolean isDerived() {
        // A derived table has no name, so it is told apart by its query alone.
        return query != null;
    }

    /** A table stored in a catalog (neither derived nor given by text). */
    public boolean isTable() {
        // A table made by parse has a source, so it is neither derived nor a catalog table.
        return query == null && source == null;
    }

    /** The subquery of a derived table, or null. */
    public Session getQuery() {
        return query;
    }

    /** The text the rows of the table come from, or null. */
    public SyntaxNode getSource() {
        return source;
    }

    /** The parsed JSON document of a table made by parse, or null. */
    public JsonElement getRoot() {
        return root;
    }

    @Override
    public String toString() {
        // For example, a derived table with alias t prints "(<query text>) t", and a base table
        // Sheet1 with alias s prints "Sheet1 s".
        return isDerived() ? "(" + query.getText() + ") " + alias : (alias != null ? name + " " + alias : name);
    }
}
