package IxreNex;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL statement: its kind, the text it was parsed from, its tables (the first is the
 * table it reads or writes), its column list, WHERE condition and parameters.
 */
public abstract class Session extends SyntaxNode {
    private final StatementType type;
    private final SqlList<DateParser> tables = new SqlList<DateParser>();
    private final ColumnEntryList<ColumnEntry> columns = new ColumnEntryList<ColumnEntry>();
    private final List<QueryParameter> parameters = new ArrayList<QueryParameter>();
    private Condition where;
    private Session subQuery;

    /**
     * A null table leaves the table list empty, so getTable and getTableName then return null.
     */
    protected Session(StatementType type, String sql, DateParser table) {
        super(sql);
        this.type = type;
        if (table != null) {
            tables.add(table);
        }
    }

    public StatementType getType() {
        return type;
    }

    /** The tables of the statement (the FROM list of a query). */
    public SqlList<DateParser> getTables() {
        return tables;
    }

    /** The table the statement reads or writes, or null. */
    public DateParser getTable() {
        // The first table is the one read or written; any others are further FROM entries.
        return tables.isEmpty() ? null : tables.get(0);
    }

    public String getTableName() {
        DateParser table = getTable();
        return table == null ? null : table.getName();
    }

    /** The select list (or the columns written); it names its virtual source when it has one. */
    public ColumnEntryList<ColumnEntry> getColumnEntries() {
        return columns;
    }

    /** The column list as a plain list (its entries are ColumnSpec as well). */
    @SuppressWarnings("rawtypes")
    public SqlList getColumns() {
        // This is the same list object as getColumnEntries, so a change through either shows in
        // both.
        return columns;
    }

    /** Replaces the entries of the column list. */
    public void setColumns(SqlList<? extends ColumnEntry> entries) {
        // Clearing first makes this a replacement of the entries rather than an append.
        columns.clear();
        columns.addAll(entries);
    }

    public boolean hasStarColumn() {
        // The scan stops at the first star entry; its position in the list does not matter.
        for (ColumnEntry entry : columns) {
            if (entry instanceof StarColumn) {
                return true;
            }
        }
        return false;
    }

    public Condition getWhere() {
        return where;
    }

    public void setWhere(Condition where) {
        this.where = where;
    }

    public List<QueryParameter> getParameters() {
        return parameters;
    }

    /** The query whose rows a write statement takes (INSERT ... SELECT), or null. */
    public Session getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(Session subQuery) {
        this.subQuery = subQuery;
    }
}
