/*
 * Serves metadata and runs statements for one connection. Table listings come from the
 * SmartsheetTables command plus the schema's bundled table info and are kept in a MetadataCache;
 * each table's column list is filled on first request, from its script's elements or from
 * SmartsheetTable. Procedures and their parameters are read from the .RSB scripts of the schema.
 * run parses the SQL and dispatches to UpdateRunner for table statements and writes, to
 * ProcedureRunner for EXEC, and to select for reads, where fetched rows are filtered, ordered and
 * projected in memory by SelectProcessor.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The engine behind a connection: it lists the tables and their columns (kept in the metadata
 * cache), parses each statement and runs it through the command that the table's script names:
 * smartsheetadoSelect for reads, smartsheetadoTestConnection for Sys_Connect, and so on.
 */
public class SmartsheetProvider {
    private final Connection2 connection;
    /**
     * Column lists live inside the cached table objects, and each relisting builds new table
     * objects with empty lists, so columns are loaded again after a refresh.
     */
    private final MetadataCache cache;

    public SmartsheetProvider(Connection2 connection) {
        this.connection = connection;
        this.cache = new MetadataCache(connection, new ConnectionOptions(new MetadataNames(new String[] {"TABLE", "VIEW"}, new String[0])));
    }

    /** A command context holding the connection and, when given, the statement. */
    CommandContext newContext(Query query) {
        // Each command gets a fresh property bag, so properties set for one run do not carry into
        // the next.
        CommandContext ctx = new CommandContext(new PropertyBag());
        ctx.setObject("connection", connection);
        if (query != null) {
            ctx.setObject("query", query);
        }
        return ctx;
    }

    // ---- metadata

    /** The tables and views: sheets and reports of the home listing, then the Info_ tables. */
    public ConnectionMetadata.TableList getTables(String table, boolean refresh) throws SqlException {
        // refresh skips the lookup; a null result from the cache is treated as not loaded and
        // forces a fresh listing.
        List<Object> found = refresh ? null : cache.lookup(MetadataKind.Tables, null, null);
        if (found == null) {
            // Both kinds are dropped before relisting, although every entry below is put under
            // Tables only.
            cache.invalidate(MetadataKind.Tables, null);
            cache.invalidate(MetadataKind.Views, null);
            CommandContext ctx = newContext(null);
            // The code reads TableName, TableType and Description from each output row and keeps
            // the whole row as the table's attributes.
            ctx.run(new SmartsheetTables(), new PropertyBag());
            // Names from the live listing, checked below so a bundled entry of the same name does
            // not replace the live table.
            List<String> listed = new ArrayList<String>();
            for (PropertyBag row : ctx.getRows()) {
                listed.add(row.get("TableName"));
                cache.putEntry(MetadataKind.Tables, row.get("TableName"), toTable(row.get("TableName"), row.get("TableType"), row.get("Description"),
                        copy(row, new LinkedHashMap<String, Object>())));
            }
            for (String[] info : SmartsheetSchemas.getSmartsheetSchema().getTableInfo()) {
                Map<String, String> attributes = new HashMap<String, String>();
                // Index 0 is the type and pairs start at 1; the bound i + 1 < length drops a
                // trailing key without a value, so a length-6 array yields pairs at 1-2 and 3-4
                // and leaves index 5 unused.
                for (int i = 1; i + 1 < info.length; i += 2) {
                    attributes.put(info[i], info[i + 1]);
                }
                String name = attributes.get("title");
                // The bundled entry is added only when the live listing does not already name it.
                if (!StringUtil.contains(listed.toArray(new String[0]), name, true)) {
                    cache.putEntry(MetadataKind.Tables, name, toTable(name, info[0], attributes.get("description"), attributes));
                }
            }
            // Marks the listing fully loaded, then reads it back so the filter below runs on the
            // same list as a cache hit would.
            cache.setState(MetadataKind.Tables, LoadState.Full, null);
            found = cache.lookup(MetadataKind.Tables, null, null);
        }
        List<ObjectContext> tables = new ArrayList<ObjectContext>();
        for (Object t : found) {
            // A null table returns every entry; otherwise only names equal ignoring case are kept,
            // which can leave the list empty.
            if (table == null || ((ObjectContext) t).getName().equalsIgnoreCase(table)) {
                tables.add((ObjectContext) t);
            }
        }
        return new ConnectionMetadata.TableList(tables);
    }

    private ObjectContext toTable(String name, String type, String description, Map<?, ?> attributes) {
        // Passes true for that flag for any type other than TABLE, case ignored; each table starts
        // with an empty mutable column list that getColumns fills later.
        return ObjectContext.withAttributes(new ObjectContext(connection.getCatalog(), connection.getSchema(), name, type,
                description, null, !"TABLE".equalsIgnoreCase(type), new ArrayList<ColumnInfo>()), attributes);
    }

    /** Copies the values of a command's output row into the map, and returns the map. */
    private static <M extends Map<String, ? super String>> M copy(PropertyBag row, M map) {
        // The map type decides key order and lookup: LinkedHashMap keeps the bag's order, the
        // case-insensitive TreeMap in select sorts and matches keys ignoring case.
        for (String key : row.keys()) {
            map.put(key, row.get(key));
        }
        return map;
    }

    /** Drops the listing, or one table of it, so that the next call lists again. */
    public void invalidate(String table) {
        // Tables and Views are invalidated together, matching how getTables clears both before
        // reloading.
        cache.invalidate(MetadataKind.Tables, table);
        cache.invalidate(MetadataKind.Views, table);
    }

    /**
     * The columns of a table: sheets, reports and the Info_ tables that SmartsheetTable knows are
     * described by it; the other Info_ and Sys_ tables by their script. They are kept with the
     * table in the cache.
     */
    public ColumnInfo[] getColumns(String table) throws SqlException {
        // Going through getTables loads the listing on first use; an unknown name gives an empty
        // list rather than an error.
        List<ObjectContext> tables = getTables(table, false).getItems();
        String script = table + ".rsd";
        // A table is accepted when it is listed or a script exists for it; only when neither holds
        // is it an error.
        boolean scripted = SmartsheetSchemas.getSmartsheetSchema().hasRsdFile(script);
        if (tables.isEmpty() && !scripted) {
            throw ErrorFactory2.tableNameError("Table '{0}' not found.", table);
        }
        // An unlisted scripted table gets a throwaway list, so its script is parsed again on every
        // call instead of being cached.
        List<ColumnInfo> columns = tables.isEmpty() ? new ArrayList<ColumnInfo>() : tables.get(0).getColumns();
        // Locks the shared cached list so two callers cannot both find it empty and fill it twice.
        synchronized (columns) {
            if (columns.isEmpty()) {
                // Tables for which RequestBuilder.isInfoType holds go to SmartsheetTable even when
                // a script exists for them.
                if (scripted && !RequestBuilder.isInfoType(table)) {
                    columns.addAll(scriptColumns(script, table));
                } else {
                    CommandContext ctx = newContext(null);
                    ctx.getProperties().set("tablename", tables.get(0).getName());
                    new SmartsheetTable().loadMetadata(ctx);
                    for (PropertyBag row : ctx.getRows()) {
                        // Each output row becomes a column whose ordinal is its position in the
                        // list.
                        columns.add(new ColumnInfo(columns.size(), copy(row, new LinkedHashMap<String, String>())));
                    }
                }
            }
            // Returns an array copy, so callers cannot change the cached list through it.
            return columns.toArray(new ColumnInfo[0]);
        }
    }

    /** The columns (attr elements) and inputs of a script; inputs are marked IsInput. */
    private List<ColumnInfo> scriptColumns(String script, String table) throws SqlException {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        RsdParser parser = new RsdParser(connection, null);
        for (JsonNode element : parser.parse(parser.load(script))) {
            String type = element.getAttribute("info:type");
            // The && binds tighter than ||, so only data and input elements are kept and the *
            // check drops a wildcard element of either type.
            if (!"data".equals(type) && !"input".equals(type) || "*".equals(element.getAttribute("info:name"))) {
                continue;
            }
            Map<String, String> properties = new LinkedHashMap<String, String>();
            // All raw attributes are copied first; the normalized keys below are then added and
            // overwrite any raw attribute of the same name.
            for (String name : element.getAttributeNames("*")) {
                properties.put(name, element.getAttribute(name));
            }
            properties.put("ColumnName", element.getAttribute("info:name"));
            // A missing datatype becomes string, and iskey and isreadonly default to false when
            // absent.
            properties.put("DataTypeName", StringUtil.defaultIfEmpty(element.getAttribute("info:datatype"), "string"));
            properties.put("IsKey", StringUtil.fromBoolean(StringUtil.toBoolean(element.getAttribute("info:iskey"), false)));
            properties.put("IsReadOnly", StringUtil.fromBoolean(StringUtil.toBoolean(element.getAttribute("info:isreadonly"), false)));
            properties.put("IsInput", StringUtil.fromBoolean("input".equals(type)));
            properties.put("Description", StringUtil.defaultIfEmpty(element.getAttribute("info:description"), ""));
            properties.put("TableName", table);
            columns.add(new ColumnInfo(columns.size(), properties));
        }
        return columns;
    }

    /** The procedures: the operation scripts (.rsb), less the hidden ones. A pattern (% or _) lists them all. */
    public ConnectionMetadata.TableList getProcedures(String procedure) throws SqlException {
        // A null name, or any name containing % or _, lists every procedure, so a plain name with
        // an underscore also lists them all.
        String name = isPattern(procedure) ? null : procedure;
        List<ObjectContext> procedures = new ArrayList<ObjectContext>();
        RsdParser parser = new RsdParser(connection, null);
        for (String file : SmartsheetSchemas.getSmartsheetSchema().getFileNames()) {
            // The suffix check is case-sensitive, so only file names ending in upper-case .RSB
            // count as procedures.
            if (!file.endsWith(".RSB")) {
                continue;
            }
            // The first parsed element is taken as the script's summary, carrying its title,
            // description and hidden flag.
            JsonNode summary = parser.parse(parser.load(file)).get(0);
            String title = summary.getAttribute("info:title");
            if (!StringUtil.toBoolean(summary.getAttribute("other:ishidden"), false)
                    && (name == null || name.equalsIgnoreCase(title))) {
                // The script file name is kept on the object so getProcedureColumns can load the
                // script again.
                procedures.add(new ObjectContext(connection.getCatalog(), connection.getSchema(), title, "PROCEDURE",
                        summary.getAttribute("info:description"), file, false, null));
            }
        }
        // Sorted by name ignoring case, independent of the order the schema returns file names in.
        procedures.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return new ConnectionMetadata.TableList(procedures);
    }

    private static boolean isPattern(String name) {
        return name == null || name.contains("%") || name.contains("_");
    }

    /**
     * The inputs (IN) and outputs (result columns) of the procedures' scripts: rows of the
     * ProcedureColumnsTable, filtered and projected as its procedure query says, read by its parseRows.
     */
    public ProcedureColumn[] getProcedureColumns(String procedure) throws SqlException {
        ProcedureColumnsTable table = new ProcedureColumnsTable(null);
        // The table builds the query its procedure-columns lookup would run; its SELECT list fixes
        // the output columns and its parameters become the row filters below.
        QueryResult select = table.buildProcedureQuery(null, null, isPattern(procedure) ? null : procedure);
        String sql = select.getQuery().getSql();
        // The text between SELECT and FROM is split on comma-space: SELECT A, B FROM T gives the
        // names A and B in that order.
        String[] selected = sql.substring("SELECT ".length(), sql.indexOf(" FROM ")).split(", ");
        ColumnInfo[] columns = new ColumnInfo[selected.length];
        for (ColumnList.Column c : table.columns) {
            // Each known column lands at its position in the SELECT list; a selected name the
            // table does not declare leaves a null slot.
            int i = java.util.Arrays.asList(selected).indexOf(c.name);
            if (i >= 0) {
                columns[i] = new ColumnInfo(i, c.name, c.typeName);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        RsdParser parser = new RsdParser(connection, null);
        // Every visible procedure is read whatever name was asked for; the name is filtered per
        // row through the query's parameters.
        for (ObjectContext p : getProcedures(null).getItems()) {
            // The ordinal counts only the kept input and output elements, restarting at 1 for each
            // procedure.
            int ordinal = 0;
            for (JsonNode element : parser.parse(parser.load(p.getScript()))) {
                String type = element.getAttribute("info:type");
                String name = element.getAttribute("info:name");
                if (!"input".equals(type) && !"output".equals(type) || "*".equals(name)) {
                    continue;
                }
                String dataType = StringUtil.defaultIfEmpty(element.getAttribute("info:datatype"), "string");
                boolean required = StringUtil.toBoolean(element.getAttribute("info:required"), false);
                // A missing columnsize falls back to 2000, which is also reported as the
                // precision.
                int size = StringUtil.toInt(element.getAttribute("info:columnsize"), 2000);
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("Ordinal", ++ordinal);
                row.put("Id", p.getName() + "." + name);
                row.put("CatalogName", p.getCatalog());
                row.put("SchemaName", p.getSchema());
                row.put("ProcedureName", p.getName());
                row.put("ParameterName", name);
                // Inputs are reported as IN parameters, outputs as result columns.
                row.put("ParamType", "input".equals(type) ? java.sql.DatabaseMetaData.procedureColumnIn : java.sql.DatabaseMetaData.procedureColumnResult);
                row.put("DataType", ColumnInfo.toSqlType(dataType));
                row.put("ColumnSize", size);
                row.put("Precision", size);
                row.put("Scale", 0);
                row.put("IsNullable", !required);
                row.put("IsRequired", required);
                row.put("DataTypeName", dataType);
                row.put("Description", element.getAttribute("info:description"));
                // ExtraInfo joins whichever of default and values exist, such as
                // default=5;values=a,b, and is empty when neither does.
                row.put("ExtraInfo", (element.getAttribute("info:default") == null ? "" : "default=" + element.getAttribute("info:default") + ";")
                        + (element.getAttribute("info:values") == null ? "" : "values=" + element.getAttribute("info:values")));
                boolean match = true;
                for (QueryParameter filter : select.getParams()) {
                    // Every parameter must equal the row value under its name, compared as text
                    // ignoring case; with no parameters every row matches.
                    match &= String.valueOf(filter.getValue()).equalsIgnoreCase(String.valueOf(row.get(filter.getName())));
                }
                // Values are projected in SELECT order so they line up with the columns array
                // built above.
                Object[] values = new Object[selected.length];
                for (int i = 0; i < selected.length; i++) {
                    values[i] = row.get(selected[i]);
                }
                if (match) {
                    rows.add(values);
                }
            }
        }
        try {
            // The rows are wrapped as an in-memory result set so the table's own parseRows turns
            // them into ProcedureColumn objects.
            return table.parseRows(new ResultSetReader(new BaseResultSet(QueryResult.of(columns, rows), (BaseConnection) connection)));
        } catch (SqlException e) {
            // A SqlException passes through unchanged; any other exception is wrapped with its
            // message.
            throw e;
        } catch (Exception e) {
            throw ErrorFactory2.wrap(e, "The procedure parameters could not be read: {0}", e.getMessage());
        }
    }

    // ---- statements

    /** Parses and runs one statement with its parameters. */
    public QueryResult run(String sql, ParamList params) throws SqlException {
        Query query = SqlParser.parse(sql, params);
        QueryResult result = new QueryResult(query, params);
        Session statement = query.getStatement();
        // The table statement check comes before the type checks, so a statement that has one
        // never reaches the write path.
        if (query.getTableStatement() != null) {
            result.setUpdateCount(UpdateRunner.alter(this, query));
        } else if (statement.getType() == StatementType.EXEC) {
            result.setCursor(ProcedureRunner.run(this, query));
            result.setProcedure(true);
        } else if (statement.getType() == StatementType.SELECT) {
            result.setCursor(select(query));
        } else {
            // Any other statement type goes to the write path, whose returned count becomes the
            // update count.
            result.setUpdateCount(UpdateRunner.write(this, query));
        }
        return result;
    }

    /** Reads the rows through the table's command, then filters, orders and projects them. */
    ResultCursor select(Query query) throws SqlException {
        Session statement = query.getStatement();
        String table = statement.getTableName();
        // Sys_Connect only checks the connection: it returns no columns and no rows, and a failure
        // surfaces as the exception testConnection throws.
        if (StringUtil.equalsIgnoreCase(table, "Sys_Connect")) {
            testConnection();
            return QueryResult.of(new ColumnInfo[0], new ArrayList<Object[]>()).getCursor();
        }
        ColumnInfo[] columns = getColumns(table);
        // The request asks only for the table columns used; the rest runs on the rows here.
        CommandContext ctx = newContext(new Query(SelectProcessor.fetchStatement((SelectStatement) statement, columns)));
        // PageProvider runs the JSON rows builder, and the rows it collects are read back from
        // ctx.getRows().
        new PageProvider().run(ctx, new JsonRowsRequestBuilder());
        // Mirrored columns (path parameters) and inputs (pseudo columns) that the response lacks
        // echo the value that the WHERE gave them.
        Map<String, String> echoes = new LinkedHashMap<String, String>();
        for (ColumnInfo column : columns) {
            // Only columns whose value the WHERE pins down get an echo: with WHERE C = '7' on a
            // mirrored column C, each fetched row lacking C gets '7'.
            String value = TypeDetection.getCriteriaValue(statement.getWhere(), column.getName());
            if (value != null && (StringUtil.toBoolean(column.getProperty("other:mirror"), false)
                    || StringUtil.toBoolean(column.getProperty("IsPseudoColumn"), false))) {
                echoes.put(column.getName(), value);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (PropertyBag bag : ctx.getRows()) {
            // Case-insensitive keys let the echo check and SelectProcessor find a column whatever
            // case the response used.
            Map<String, Object> row = copy(bag, new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
            for (Map.Entry<String, String> echo : echoes.entrySet()) {
                // An echo never overwrites a value the response already supplied.
                if (!row.containsKey(echo.getKey())) {
                    row.put(echo.getKey(), echo.getValue());
                }
            }
            rows.add(row);
        }
        // SelectProcessor applies the whole statement to the fetched rows and returns the final
        // columns and rows.
        SelectProcessor.Result selected = SelectProcessor.process((SelectStatement) statement, columns, rows, connection);
        return QueryResult.of(selected.columns, selected.rows).getCursor();
    }

    /** Asks the API for the current user: a wrong token or URL fails with the API's message. */
    void testConnection() throws SqlException {
        CommandContext ctx = newContext(null);
        new RequestBuilder().initialize(ctx);
        PropertyBag settings = ctx.getSettings();
        // The URL is built from the baseurl setting present after initialize, with users/me
        // appended.
        settings.set("url", settings.get("baseurl") + "users/me");
        settings.set("requesttype", "GET");
        settings.set("jsonPath", "/json");
        // No row handler is passed: only whether the request succeeds or throws matters here.
        ctx.execute(new HttpRequestExecutor(), settings);
    }
}
