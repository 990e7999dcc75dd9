package IxreNex;

import java.sql.Types;

/**
 * Base of the in-memory metadata tables: keeps the column list and builds the SQL that stores
 * and reads their rows; the subclass names the columns. The table is named after the subclass.
 */
abstract class MetadataTable {
    /** Values of an INSERT that leave a column null, or to its default. */
    protected static final Object nullValue = "NULL";
    protected static final Object defaultValue = "DEFAULT";

    /**
     * getClass() gives the runtime subclass, so each subclass gets its own table name, and
     * renaming a subclass renames its table.
     */
    protected final String tableName = getClass().getSimpleName();
    protected ColumnList columns;
    protected DateParser dateParser;
    /** When the stored metadata was made, read with the first row. */
    protected java.sql.Timestamp createTime;

    /**
     * columns stays null until this runs; a second call starts a new, empty list.
     */
    protected void init(DateParser parser, int columnCount) {
        this.dateParser = parser;
        this.columns = new ColumnList(tableName);
        this.columns.ensureCapacity(columnCount);
    }

    protected ColumnList.Column newColumn(String name, String typeName, String size) {
        return new ColumnList.Column(name, typeName, size, null);
    }

    /** SELECT of the given columns, filtered on column = value pairs and ordered. */
    protected SelectBuilder buildQuery(String[] select, String[] filterColumns, Object[] filterValues, String[] orderBy) {
        SelectBuilder query = new SelectBuilder(tableName);
        fill(query, select, filterColumns, filterValues);
        query.apply(orderBy);
        return query;
    }

    /** SELECT DISTINCT CatalogName, SchemaName, filtered on column = value pairs. */
    protected CatalogQueryBuilder buildLookupQuery(String[] filterColumns, Object[] filterValues) {
        CatalogQueryBuilder query = new CatalogQueryBuilder(tableName);
        fill(query, new String[] {"CatalogName", "SchemaName"}, filterColumns, filterValues);
        return query;
    }

    private static void fill(SelectBuilder query, String[] select, String[] filterColumns, Object[] filterValues) {
        query.setSelectList(String.join(", ", select));
        if (filterColumns != null) {
            StringBuilder where = new StringBuilder();
            // Pairs are joined with AND as column = value, each value written as its text as
            // given: {"Name","Id"} with {"@n",5} gives Name = @n AND Id = 5. filterValues must be
            // at least as long as filterColumns; a null filterColumns adds no filter.
            for (int i = 0; i < filterColumns.length; i++) {
                where.append(i > 0 ? " AND " : "").append(filterColumns[i]).append(" = ").append(filterValues[i]);
            }
            // The cast makes the call resolve to apply(Object) at compile time rather than to the
            // String[] overload used for the order.
            query.apply((Object) where.toString());
        }
    }

    /** The INSERT of one row: each column with its value. */
    protected ColumnList buildInsertQuery(String[] names, Object[] values) {
        ColumnList insert = new ColumnList(tableName);
        for (int i = 0; i < names.length; i++) {
            // Only name and value are set; type and size stay null. values must be at least as
            // long as names.
            insert.add(new ColumnList.Column(names[i], null, null, values[i]));
        }
        return insert;
    }

    /** The parameters of the list that the query refers to. */
    protected ParamList buildResult(SelectBuilder query, ParamList params) {
        String sql = query.toString();
        ParamList used = new ParamList();
        for (QueryParameter p : params) {
            // This is a case-sensitive substring test of "@" plus the name; the list keeps its
            // original order.
            if (sql.contains("@" + p.getName())) {
                used.add(p);
            }
        }
        return used;
    }

    protected void readMetaValues(Object created) {
        // created must be a Timestamp or null; any other type throws ClassCastException.
        createTime = (java.sql.Timestamp) created;
    }

    protected static int readInt(ResultSetReader reader, int column, int defaultValue) throws Exception {
        Object v = reader.readSection(column, Types.INTEGER);
        // A NULL column gives the default; a value that is not a Number throws ClassCastException.
        return v == null ? defaultValue : ((Number) v).intValue();
    }

    protected static String readString(ResultSetReader reader, int column, String defaultValue) throws Exception {
        Object v = reader.readSection(column, Types.VARCHAR);
        return v == null ? defaultValue : v.toString();
    }

    protected static boolean readBoolean(ResultSetReader reader, int column, boolean defaultValue) throws Exception {
        Object v = reader.readSection(column, Types.BIT);
        // A non-Boolean value throws ClassCastException on the cast.
        return v == null ? defaultValue : (Boolean) v;
    }
}
