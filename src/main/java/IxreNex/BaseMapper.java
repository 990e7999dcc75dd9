package IxreNex;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the mappers that turn one SQL statement into a REST request. It holds the table's
 * columns, the WHERE conditions found and the filters the data source takes, and gives the
 * request the callers read.
 */
public abstract class BaseMapper {
    protected ColumnMapper columnMapper;
    /** Filters the data source takes, keyed by normalized column name. */
    protected Hashtable<String, FilterEntry> filters = new Hashtable<String, FilterEntry>();
    protected ArrayList<ClauseEntry> conditions = new ArrayList<ClauseEntry>();
    protected String objectType;
    protected StatementType statementType;

    public ColumnMapper getColumnMapper() {
        return columnMapper;
    }

    public void setColumns(ColumnMapper columns) {
        this.columnMapper = columns;
    }

    public abstract ObjectContext getContext();

    public abstract void setContext(ObjectContext value);

    /** Records the leaf conditions under an AND/OR node as WHERE entries (in conditions). */
    public abstract void collectConditions(BinaryCondition condition);

    /** Whether the data source takes the comparison of the two sides as a filter. */
    public abstract boolean matchFilter(FilterOperator operator, ParamHolder left, ParamHolder right, boolean flip) throws SqlException;

    /**
     * The filters the data source takes: those matched through matchFilter, and the WHERE
     * equalities the endpoint path was resolved with (path parameters address the items they
     * filter on).
     */
    public Hashtable<String, FilterEntry> getFilters() {
        for (SqlStatementRestMapper.ColumnValue param : getPathParams()) {
            String key = StringUtil.normalizeKey(param.column.getName());
            if (!filters.containsKey(key)) {
                filters.put(key, new FilterEntry(param.column.getName(), param.value, FilterOperator.EQUAL, param.column));
            }
        }
        return filters;
    }

    public abstract ArrayList<SqlStatementRestMapper.ColumnValue> getPathParams();

    public abstract String getRequestPath();

    public abstract String buildPath(String id);

    public abstract String getDataPath();

    public abstract boolean isFolderLookup();

    public abstract int getRowLimit();

    public abstract boolean isSpecificItem();

    public abstract boolean isUnwrapData();

    public abstract boolean isLoadAll();

    public abstract ArrayList<SqlStatementRestMapper.ColumnValue> getBodyValues();

    /**
     * The JSON path of the rows, from the table's relative path (see buildPath). A workspace
     * answers with its contents, so the rows of a listing table without a relative path are its
     * array of the table's kind (Info_Sheets: "sheets", Info_Dashboards: "sights").
     */
    public String resolvePath(String relativePath) {
        if (relativePath == null && StringUtil.startsWith(getRequestPath(), "workspaces/", true)) {
            String kind = getContext().getName().substring("Info_".length()).toLowerCase();
            relativePath = StringUtil.valueOrDefault(RequestBuilder.tableResourceNames.get(kind.substring(0, kind.length() - 1)), kind);
        }
        return buildPath(relativePath);
    }

    /**
     * The "home" endpoint answers with the folder tree that the JSON home parser reads, for the
     * folder lookups; Info_Home reads it as one record.
     */
    public boolean isJsonHome() {
        return isFolderLookup() && StringUtil.equalsIgnoreCase(getRequestPath(), "home");
    }

    /**
     * True when the endpoint gives the items themselves (no sub path of child items rolled up
     * under a parent, as the comments under a discussion).
     */
    public boolean isMultiRow() {
        return getDataPath() == null;
    }

    /** A list endpoint (its items wrapped in "data") is read page by page; one item is not. */
    public boolean isPaged() {
        return isUnwrapData() && !isSpecificItem() && !isLoadAll();
    }

    public boolean isPrefetchDisabled() {
        return !isPaged();
    }

    /**
     * Names the response parser gives aggregate columns (their tag names, see
     * TypeDetection.addAggregateMapping) mapped to the column names, for the columns whose two
     * names differ.
     */
    public Hashtable<String, String> getAggregateAliases() {
        Hashtable<String, String> aliases = new Hashtable<String, String>();
        for (ColumnInfo column : columnMapper.getColumns()) {
            if (column != null && !StringUtil.isEmpty(column.getAttribute("other:aggregatexpath"))
                    && !StringUtil.toTagName(column.getName()).equals(column.getName())) {
                aliases.put(StringUtil.toTagName(column.getName()), column.getName());
            }
        }
        return aliases;
    }
}
