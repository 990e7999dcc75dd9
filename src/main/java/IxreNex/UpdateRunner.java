package IxreNex;

import java.util.List;

/**
 * Runs INSERT, UPDATE and DELETE, and CREATE, ALTER and DROP TABLE, through the operation that the
 * table's script names for the method (POST, MERGE, DELETE): smartsheetadoInsert, Update and
 * Delete of an Info_ table's own script, or of Sys_Data for the sheets, run SheetRequestBuilder;
 * smartsheetadoCreateTable, AlterTable and DropTable of Sys_Tables create a sheet, run
 * AlterTableStatement and delete a sheet.
 */
final class UpdateRunner {
    private UpdateRunner() {
    }

    /**
     * Writes rows; the count is the number of rows that a subquery gave, else the sum of the
     * "@affectedrows" rows the command emits.
     */
    static int write(SmartsheetProvider provider, Query query) throws SqlException {
        Session statement = query.getStatement();
        String table = statement.getTableName();
        // A table with its own .rsd script uses that script; any other table shares Sys_Data.rsd.
        boolean scripted = SmartsheetSchemas.getSmartsheetSchema().hasRsdFile(table + ".rsd");
        StatementType type = statement.getType();
        // DELETE maps to delete and UPDATE to merge; every other type, INSERT and UPSERT included,
        // maps to post.
        String method = type == StatementType.DELETE ? "delete" : type == StatementType.UPDATE ? "merge" : "post";
        RsdParser parser = new RsdParser(null, null);
        // Only the first node of the parsed script is read, for its info attributes.
        JsonNode summary = parser.parse(parser.load(scripted ? table + ".rsd" : "Sys_Data.rsd")).get(0);
        // A script with GET alone is a view, which the statement mapper refuses.
        if (summary.getAttribute("info:op:" + method) == null && !"get".equals(summary.getAttribute("info:methods"))) {
            throw ErrorFactory2.create("The '{0}' table does not support {1} statements.", table, type);
        }
        // An UPDATE or DELETE of sheet rows whose WHERE does not name one RowId writes the rows
        // that a SELECT with that WHERE matches; without a WHERE the mapper asks for a RowId.
        if (!scripted && (type == StatementType.UPDATE || type == StatementType.DELETE) && statement.getWhere() != null
                && !byRowId(statement.getWhere())) {
            statement.setSubQuery(matchingRows(statement));
        }
        // -1 means there is no subquery; otherwise the subquery's rows are fed into the statement
        // before the request is built.
        int fed = statement.getSubQuery() == null ? -1 : feed(provider, statement);
        if (fed == 0) {
            // A subquery that matched no rows sends no request at all.
            return 0;
        }
        CommandContext ctx = provider.newContext(query);
        new SheetRequestBuilder().execute(ctx);
        if (scripted) {
            // Columns, folders and workspaces written here change the listed tables and columns.
            provider.invalidate(table);
        }
        if (fed > 0) {
            // With a subquery the count is its row count, not the emitted "@affectedrows".
            return fed;
        }
        int count = 0;
        for (PropertyBag row : ctx.getRows()) {
            // A row without "@affectedrows" adds 0.
            count += StringUtil.toInt(row.get("@affectedrows"), 0);
        }
        return count;
    }

    /** Whether the WHERE is the one comparison RowId = value. */
    private static boolean byRowId(Condition where) {
        // RowId matches in any case; a reversed comparison or an AND with other terms does not
        // count as by RowId.
        return where instanceof Comparison && ((Comparison) where).getOperator() == FilterOperator.EQUAL
                && ((Comparison) where).getLeft() instanceof ColumnRef && "RowId".equalsIgnoreCase(((ColumnRef) ((Comparison) where).getLeft()).getName());
    }

    /**
     * The SELECT of the rows that an UPDATE or DELETE writes: their RowId and the SET values by
     * column name, from the table with the statement's WHERE. The statement lists RowId first
     * among its columns, where the row bodies take the row's id from, and keeps no WHERE of its
     * own: the rows are those of the SELECT.
     */
    private static SelectStatement matchingRows(Session statement) {
        SelectStatement select = new SelectStatement(statement.getText(), new DateParser(statement.getTableName()));
        select.setWhere(statement.getWhere());
        // RowId is inserted before the columns are copied below, so it is also the first column of
        // the SELECT.
        statement.getColumnEntries().add(0, new ColumnRef("RowId"));
        select.getColumnEntries().addAll(statement.getColumnEntries());
        // The WHERE is cleared only after it is handed to the SELECT, which now decides the rows.
        statement.setWhere(null);
        return select;
    }

    /**
     * Runs the statement's subquery and hands its rows to the statement's target as JSON text: an
     * array of objects whose members are the statement's columns, in the subquery's column
     * order. Returns the number of rows.
     */
    private static int feed(SmartsheetProvider provider, Session statement) throws SqlException {
        List<ColumnEntry> columns = statement.getColumnEntries();
        JsonWriter rows = new JsonWriter();
        int count = 0;
        try {
            ResultCursor cursor = provider.select(new Query(statement.getSubQuery()));
            // Columns are matched by position, so the counts must agree: UPDATE ... SET a = 1 has
            // two columns, RowId and a.
            if (cursor.getSize() != columns.size()) {
                throw new SqlException("The " + statement.getType() + " names " + columns.size() + " columns but its SELECT gives " + cursor.getSize() + ".");
            }
            while (cursor.advance()) {
                for (int i = 0; i < columns.size(); i++) {
                    // A null is written too, so that every row has the members in the same order.
                    rows.putTyped("/json[" + count + "]/" + columns.get(i).getName(), TypeConverter.toStringValue(cursor.getValueAt(i), null),
                            CellFormat.STRING);
                }
                count++;
            }
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure from the cursor is wrapped with its message.
            throw new SqlException(ExceptionUtil.getMessage(e), e);
        }
        // Table 0 is replaced by a source over the JSON rows under the same table name.
        statement.getTables().set(0, new DateParser(statement.getTableName(), new SyntaxNode(rows.toString())));
        return count;
    }

    /** Runs a CREATE, ALTER or DROP TABLE, then drops the listing so the next one shows it. */
    static int alter(SmartsheetProvider provider, Query query) throws SqlException {
        AlterTableQuery statement = query.getTableStatement();
        AlterAction action = statement.getAction();
        CommandContext ctx = provider.newContext(query);
        if (action instanceof CreateTableAction) {
            createTable(ctx, statement.getTableName(), ((CreateTableAction) action).getColumns());
        } else if (action instanceof DropTableAction) {
            dropTable(ctx, statement.getTableName());
        } else {
            new AlterTableStatement().execute(ctx);
        }
        // This is reached only when the action did not throw.
        provider.invalidate(statement.getTableName());
        // The result is always 1, whatever the action.
        return 1;
    }

    /**
     * smartsheetadoCreateTable: a sheet in Home named as the table less its "Sheet_" prefix, with
     * the columns in order, the first one primary.
     */
    private static void createTable(CommandContext ctx, String table, ColumnDefinitionList<ColumnDefinition> columns) throws SqlException {
        JsonWriter body = new JsonWriter();
        // "Sheet_Budget" gives "Budget"; a name without the prefix is kept as it is.
        body.putTyped("/json/name", StringUtil.startsWith(table, "Sheet_", true) ? table.substring("Sheet_".length()) : table, CellFormat.STRING);
        int i = 0;
        for (ColumnDefinition column : columns) {
            // Each column is validated before it is written, so an invalid column stops everything
            // before the request is sent.
            RequestBuilder.validateColumnDefinition(column, new RuleSet());
            body.putTyped("/json/columns[" + i + "]/title", column.name, CellFormat.STRING);
            body.putTyped("/json/columns[" + i + "]/type", RequestBuilder.toSmartsheetType(column.dataType), CellFormat.STRING);
            // i++ tests the old value, so only the first column is marked primary.
            if (i++ == 0) {
                body.putTyped("/json/columns[0]/primary", "true", CellFormat.BOOLEAN);
            }
        }
        send(ctx, "sheets", "POST", body.toString());
    }

    /** smartsheetadoDropTable: deletes the sheet of the table; reports and Info_ tables are refused. */
    private static void dropTable(CommandContext ctx, String table) throws SqlException {
        Connection2 connection = ctx.getConnection();
        ObjectContext info = RequestBuilder.getTableInfo(connection, table, connection.getBoolean("UseIdAsTableName", false));
        // Compared ignoring case; a missing OBJECTTYPE attribute also fails here.
        if (!"sheets".equalsIgnoreCase(info.getAttribute("OTHER:OBJECTTYPE"))) {
            throw ErrorFactory2.create("Only Tables can be used as DDL targets.");
        }
        // The sheet is addressed by its VIEWID attribute, and the DELETE carries no body.
        send(ctx, "sheets/" + info.getAttribute("OTHER:VIEWID"), "DELETE", null);
    }

    private static void send(CommandContext ctx, String path, String method, String body) throws SqlException {
        // initialize fills the settings first; the url, method and path set below then override
        // its values.
        new RequestBuilder().initialize(ctx);
        PropertyBag settings = ctx.getSettings();
        // baseurl is joined without a separator, so it has to end in "/".
        settings.set("url", settings.get("baseurl") + path);
        settings.set("requesttype", method);
        settings.set("jsonpath", "/json");
        // Without a body, as for DELETE, no postdata is set.
        if (body != null) {
            settings.set("postdata", body);
        }
        ctx.execute(new HttpRequestExecutor(), settings);
    }
}
