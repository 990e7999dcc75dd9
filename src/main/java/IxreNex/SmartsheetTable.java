/*
 * Writes the column metadata rows of a Smartsheet table through the inherited context, choosing a
 * path by table name. Info_Home and other tables accepted by isInfoType get columns parsed from an
 * RSD file, plus RootFolderId and folder time columns unless useLegacyApi is set. Those columns
 * are written by writeColumnMetadata. For any other table, the table is looked up and its sheet or
 * report is requested over HTTP, and each returned JSON element arrives at processColumnElement.
 * Column and cell callbacks share columnsByKey, columnIndex, sheetEmpty and the first-row
 * trackers. writeAllColumns runs after the request call returns, followed by the ToTop pseudo
 * column.
 */
package IxreNex;

import IxreNex.TypeDetection.DetectionScheme;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Builds the column metadata of a Smartsheet table. The Info_ tables take their
 * columns from RSD files; sheets and reports are queried for their columns.
 */
public class SmartsheetTable extends RequestBuilder implements MetadataQueryHandler, ConnectionAware {
    /**
     * Table information for sheets and reports. It is set before the columns request, because
     * processColumnElement reads its name for every column.
     */
    private ObjectContext sourceTable = null;
    /**
     * Sheet and report columns keyed by lowercased name after any duplicate suffix; hyperlink
     * columns are keyed with StringUtil.normalizeKey instead. A header rename changes a column's
     * name but not its key.
     */
    private Hashtable<String, ColumnInfo> columnsByKey = new Hashtable<String, ColumnInfo>();
    /**
     * Column definitions for Info_ tables, taken from the RSD file plus the columns added in
     * loadMetadata.
     */
    private ArrayList<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    /**
     * Chooses between the id and virtualId attributes of columns and cells. It is REPORT when the
     * table's object type is "reports" and SHEET otherwise.
     */
    private SheetKind objectType = SheetKind.UNKNOWN;
    private boolean useSimpleNames = false;
    /**
     * Stays true until an element that is not a column, that is a row cell, arrives; while true,
     * each written column is flagged as coming from an empty sheet.
     */
    private boolean sheetEmpty = true;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private boolean header;
    /**
     * Id of the first cell seen; a later cell with the same id marks the start of the second row.
     */
    private String firstColumnId = "";
    /**
     * True while cells of the first row are read; with header on, that row names the columns
     * instead of typing them.
     */
    private boolean firstRow = true;
    /**
     * Index of the column processed last; each hyperlink column takes the next value.
     */
    private int columnIndex = 0;

    /**
     * Collects the column metadata of the current table and writes a record for each column.
     */
    @Override
    public void loadMetadata(CommandContext command) throws SqlException {
        // initialize runs before any connection or settings field is read below.
        initialize(command);

        catalogName = connection.getCatalog();
        schemaName = connection.getSchema();
        tableName = settings.get("tablename");
        this.useSimpleNames = StringUtil.toBoolean(settings.get("UseSimpleNames"), false);
        // hideformattingcharacters decides whether row scanning reads raw cell values or display
        // values.
        this.hideFormatting = StringUtil.toBoolean(this.connection.getProperty("hideformattingcharacters"), false);
        this.header = StringUtil.toBoolean(this.connection.getProperty("header"), false);

        // Info_Home gets only its RSD columns; other Info_ tables may also get the extra columns
        // below.
        if (StringUtil.equalsIgnoreCase(tableName, "Info_Home")) {
            loadColumnsFromRsd();
            writeColumnMetadata();
        } else if (isInfoType(tableName)) {
            loadColumnsFromRsd();

            if (!useLegacyApi) {

                // An input column that supports only the = operator.
                ColumnDefinition rootFolderId = new ColumnDefinition("RootFolderId", "string", "", true, "", "The id of the root folder in which the object resides. Can be used to query the data from only a specific folder (and its subfolders) in the Smartsheet hierarchy.");
                rootFolderId.input = true;
                rootFolderId.putExtra("other:supportedoperators", "=");
                columns.add(rootFolderId);

                if (StringUtil.equalsIgnoreCase(tableName, "Info_Folders")) {
                    ColumnDefinition cd = new ColumnDefinition("CreatedAt", "datetime", "", false, "", "The time when the folder was created.");
                    cd.readOnly = true;
                    columns.add(cd);

                    cd = new ColumnDefinition("ModifiedAt", "datetime", "", false, "", "The time when the folder was last modified.");
                    cd.readOnly = true;
                    columns.add(cd);
                }
            }
            writeColumnMetadata();
        } else {
            try {
                // A lookup failure is wrapped as a non-fatal metadata error naming the table.
                sourceTable = getTableInfo(connection, tableName, useIdAsTableName);
            } catch (SqlException ex) {
                throw ErrorHandler.wrap(ex, ErrorFactory2.create("Failed to retrieve the required table/view information for '{0}' during columns metadata retrieval.", tableName).setCategory(ErrorCode.METADATA).build()).setFatal(false);
            }

            // Views are treated as reports, and every column of a report is written read-only.
            boolean report = StringUtil.equalsIgnoreCase(sourceTable.getType(), "VIEW");
            objectType = StringUtil.equalsIgnoreCase(sourceTable.getAttribute("OTHER:OBJECTTYPE"), "reports") ? SheetKind.REPORT : SheetKind.SHEET;
            // RowId takes index 0, because sheet columns start at index 1. It is registered as a
            // string so that writeColumn finds its type in the detector.
            columnsByKey.put("rowid", new ColumnInfo("RowId", "string", "", 0, sourceTable.getName(), true, ""));
            typeDetector.register("rowid", "string");

            // For example, an object type of "reports" and a view id of 42 give baseUrl +
            // "reports/42".
            String url = baseUrl + sourceTable.getAttribute("OTHER:OBJECTTYPE") + "/" + sourceTable.getAttribute("OTHER:VIEWID");
            sendColumnsRequest(command, url);

            // RowId and the sheet columns are written first, then ToTop as a pseudo column; ToTop
            // is not held in columnsByKey.
            writeAllColumns(report);
            writeColumn(new ColumnInfo("ToTop", "boolean", null, 1, sourceTable.getName(), false, ""), true, report);
        }
    }

    /**
     * Requests the columns of the sheet or report and, unless type detection is off,
     * the cells of its rows.
     *
     * @param command
     * @param url The URL of the sheet or report.
     */
    private void sendColumnsRequest(CommandContext command, String url) throws SqlException {
        // For example, without type detection the URL ends in
        // "?pageSize=1&level=2&include=objectValue,format".
        settings.set("url", url + "?pageSize=" + this.getPageSize() + "&level=2&include=objectValue,format");
        // Without type detection only the columns path is read; otherwise row cells are also read
        // and feed processRowCell.
        settings.set("jsonpath", "/json/columns" + (this.typeDetectionScheme == DetectionScheme.NONE ? "" : ";/json/rows/cells"));
        settings.set("requesttype", "GET");
        // totalRowCount from the response is mapped as well; processColumnElement reads a
        // totalrowcount attribute for the primary column.
        settings.add("elementmap:path", "/json/totalRowCount");
        settings.add("elementmap:name", "totalRowCount");
        ((RequestRunner) command).execute(new HttpRequestExecutor(), settings, this);
    }

    /**
     * Returns the number of rows requested for column type detection.
     *
     * @return The page size as String.
     */
    private String getPageSize() throws SqlException {
        // Row scanning asks for RowScanDepth rows and column-format detection asks for PageSize
        // rows. Any other scheme asks for a single row, since only the columns are used then.
        if (this.typeDetectionScheme == DetectionScheme.ROW_SCAN) {
            return this.settings.get("RowScanDepth");
        } else if (this.typeDetectionScheme == DetectionScheme.COLUMN_FORMAT) {
            return this.settings.get("PageSize");
        } else {
            return "1";
        }
    }

    /**
     * Maps the current table name to its corresponding RSD file that
     * will be used for populating the columns metadata.
     *
     * @return Returns a Hashtable of two String instances, which represent the table name
     * and RSD file name.
     */
    public Hashtable<String, String> getRsdFileMap() {
        // The map holds only the current table, for example Info_Folders mapped to
        // Info_Folders.rsd.
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put(tableName, tableName + ".rsd");
        return map;
    }

    /**
     * Parses the RSD file for the current table and populates the columns
     * metadata.
     */
    public void loadColumnsFromRsd() {
        String filePath = this.getRsdFileMap().get(tableName);

        if (StringUtil.isEmpty(filePath)) {
            return;
        }
        // Any failure while loading or parsing ends the loop quietly and keeps the columns added
        // before it.
        try {
            // Parsing the RSD file
            RsdParser parser = new RsdParser(connection, null);
            List<JsonNode> children = parser.parse(parser.load(filePath));
            String type = null;
            boolean readOnly = false;
            // readOnly carries over from a summary element to the data and input elements after
            // it; elements before the summary use false.
            for (JsonNode child : children) {

                if (StringUtil.equalsIgnoreCase(child.getAttribute("info:type"), "summary")) {
                    // The methods of the table are listed in the summary element.
                    readOnly = hasOnlyReadMethods(child);
                }

                type = child.getAttribute("info:type");

                // Only data and input elements become columns; summary and other element types are
                // skipped.
                if (type != null && (type.equalsIgnoreCase("data") || type.equalsIgnoreCase("input"))) {
                    ColumnDefinition cd = new ColumnDefinition(child.getAttribute("info:name"), this.tableName,
                            this.schemaName, this.catalogName);
                    populateColumn(child, cd, readOnly);
                    columns.add(cd);
                }
            }
        } catch (Exception ex) { /* ignore */ }
    }

    /**
     * Determines whether the summary lists only get, getdeleted or delete methods.
     *
     * @param summary
     * @return True if one to three methods are listed and all of them are
     * get, getdeleted or delete. False otherwise.
     */
    private boolean hasOnlyReadMethods(JsonNode summary) throws SqlException {
        // For example, "get,delete" gives true and "get,update" gives false; an empty list or more
        // than three methods also gives false.
        String[] methods = StringUtil.isEmpty(summary.getAttribute("info:methods")) ?
                new String[0] : StringUtil.split(summary.getAttribute("info:methods"), ",");
        if (methods.length < 1 || methods.length > 3) {
            return false;
        } else {
            boolean rw = false;
            for (String method : methods) {
                if (!StringUtil.contains(new String[]{"get", "getdeleted", "delete"}, method)) {
                    rw = true;
                    break;
                }
            }
            return !rw;
        }
    }

    /**
     * Copies the attributes of an RSD element into the column definition.
     *
     * @param element   The source of the data.
     * @param column    The column to populate.
     * @param readOnly  Marks the column as read-only.
     */
    public void populateColumn(JsonNode element, ColumnDefinition column, boolean readOnly) throws SqlException {
        // Missing attributes fall back to defaults: string type, empty text, false flags, and
        // column size -1, which writeColumnMetadata treats as having no size.
        column.key = StringUtil.toBoolean(element.getAttribute("info:iskey"), false);
        column.dataType = StringUtil.defaultIfEmpty(element.getAttribute("info:datatype"), "string");
        column.description = StringUtil.defaultIfEmpty(element.getAttribute("info:description"), "");
        column.filterable = StringUtil.toBoolean(element.getAttribute("info:filterable"), false);
        column.internalName = StringUtil.defaultIfEmpty(element.getAttribute("other:internalname"), "");
        column.filterName = StringUtil.defaultIfEmpty(element.getAttribute("other:filtername"), "");
        column.columnSize = StringUtil.toInt(element.getAttribute("info:columnsize"), -1);
        // The table-level read-only flag overrides the column's own setting.
        column.readOnly = readOnly || StringUtil.toBoolean(element.getAttribute("info:isreadonly"), false);
        column.required = StringUtil.toBoolean(element.getAttribute("info:required"), false);
        column.references = StringUtil.defaultIfEmpty(element.getAttribute("info:references"), "");
        column.values = StringUtil.defaultIfEmpty(element.getAttribute("info:values"), "");
        column.input = StringUtil.equalsIgnoreCase(element.getAttribute("info:type"), "input");
        column.precision = StringUtil.defaultIfEmpty(element.getAttribute("info:precision"), "");
        column.scale = StringUtil.defaultIfEmpty(element.getAttribute("info:scale"), "");

        // Each other:* attribute is kept as an extra property, and writeColumnMetadata writes it
        // unchanged with the column.
        for (String customAttr : element.getAttributeNames("other:*")) {
            column.putExtra(customAttr, element.getAttribute(customAttr));
        }
    }

    /**
     * Writes a metadata record for each collected column definition.
     */
    public void writeColumnMetadata() throws SqlException {
        // Each column becomes one row, ended by endRow. Missing table, schema or catalog names are
        // first filled from the current table and connection.
        for (ColumnDefinition column : columns) {
            if (StringUtil.isEmpty(column.getTableName())) {
                column.setTableName(tableName);
            }

            if (StringUtil.isEmpty(column.getSchemaName())) {
                column.setSchemaName(connection.getSchema());
            }

            if (StringUtil.isEmpty(column.getCatalogName())) {
                column.setCatalogName(connection.getCatalog());
            }

            // Write the info.
            context.writeProperty("TableName", column.getTableName());
            context.writeProperty("BaseSchemaName", column.getSchemaName());
            context.writeProperty("BaseCatalogName", column.getCatalogName());
            context.writeProperty("IsKey", column.getKey() + "");
            context.writeProperty("IsReadOnly", column.isReadOnly() + "");
            context.writeProperty("IsRequired", column.isRequired() + "");
            context.writeProperty("IsHidden", column.isHidden() + "");
            context.writeProperty("ColumnName", column.getColumnName());
            context.writeProperty("DataTypeName", column.getDataTypeName());
            context.writeProperty("IsPseudoColumn", column.isPseudoColumn() + "");
            context.writeProperty("other:internalname", column.getInternalName());
            context.writeProperty("other:filterable", column.isFilterable() + "");
            context.writeProperty("other:filtername", column.getFilterName());
            context.writeProperty("Description", column.getDescription());
            context.writeProperty("Values", column.getValues());
            context.writeProperty("References", column.getReferences());
            context.writeProperty("NumericPrecision", column.getPrecision());
            context.writeProperty("NumericScale", column.getScale());

            // Omitted when the column size is the -1 default set in populateColumn.
            if (column.getColumnSize() > -1) {
                context.writeProperty("ColumnSize", column.getColumnSize() + "");
            }

            for (Enumeration keys = column.getExtraProperties().keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                context.writeProperty(key, (String) column.getExtraProperties().get(key));
            }
            context.endRow();
        }
    }

    /**
     * Adds at most one string column per source column, named with a _hyperlink suffix and linking
     * to the source column's normalized name. For example, after columns at indexes 1 to 5, the
     * first hyperlink column gets index 6.
     */
    private void addHyperlinkColumn(ColumnInfo column) {
        if (!columnsByKey.containsKey(StringUtil.normalizeKey(column.name + "_hyperlink"))) {
            ColumnInfo col = new ColumnInfo();
            col.name = column.name + "_hyperlink";
            col.type = "string";
            col.multiValue = column.multiValue;
            col.columnId = column.columnId + "_hyper";
            col.index = ++columnIndex;
            col.tableName = column.tableName;
            col.format = this.defaultFormat("TEXT_NUMBER", null);
            col.setHyperlink(column.name);
            columnsByKey.put(StringUtil.normalizeKey(col.name), col);
        }
    }

    @Override
    public void processColumnElement(JsonNode element) throws SqlException {
        // Elements from the columns array define columns; every other element is a row cell.
        if (StringUtil.equalsIgnoreCase(element.getAttribute("json:repeatelementname"), "columns")) {
            String id = objectType == SheetKind.SHEET ? element.getAttribute("id") : element.getAttribute("virtualId");
            String name = useSimpleNames ? StringUtil.toSimpleName(element.getAttribute("title")) : element.getAttribute("title");
            String type = element.getAttribute("type");
            // The zero-based JSON index is shifted by one, leaving index 0 for RowId; for example,
            // index "0" becomes 1.
            this.columnIndex = StringUtil.toInt(element.getAttribute("index"), 0) + 1;
            // Under row scanning the type starts empty and is filled from cell values in
            // processRowCell.
            ColumnInfo column = new ColumnInfo(name,
                    typeDetectionScheme == DetectionScheme.ROW_SCAN ? "" : toJsonType(type),
                    id,
                    this.columnIndex,
                    sourceTable.getName(),
                    false,
                    this.defaultFormat(type, element.getAttribute("format")));

            // A column with a non-empty primary attribute is marked primary and takes
            // totalrowcount as its maximum row count.
            if (!StringUtil.isEmpty(element.getAttribute("primary"))) {
                column.setPrimary("true");
                column.setMaxRows(element.getAttribute("totalrowcount"));
            }
            // Accounting for multi-valued columns.
            if (StringUtil.equalsIgnoreCase(type, "MULTI_PICKLIST") || StringUtil.equalsIgnoreCase(type, "MULTI_CONTACT_LIST")) {
                column.multiValue = StringUtil.equalsIgnoreCase(type, "MULTI_PICKLIST") ? "MULTI_PICKLIST" : "MULTI_CONTACT";
            }
            String lowercasedName = column.name.toLowerCase();
            // Duplicate titles get the first free numeric suffix. A second "Status" becomes
            // "Status_1"; a third finds status_1 taken and becomes "Status_2".
            if (columnsByKey.containsKey(lowercasedName)) {
                // deduplicate column name
                for (int counter = 1; ; counter++) {
                    if (!columnsByKey.containsKey(lowercasedName + "_" + counter)) {
                        column.name += "_" + counter; // append the first free suffix
                        columnsByKey.put(column.name.toLowerCase(), column);
                        break;
                    }
                }
            } else {
                columnsByKey.put(lowercasedName, column);
            }
            // Maps the column id to its name after any duplicate suffix; row cells look their
            // column up through this name.
            this.columnNamesById.put(id, column.name);

            // Column-format detection registers the type here; row scanning registers through the
            // detector for each cell instead.
            if (typeDetectionScheme == DetectionScheme.COLUMN_FORMAT) {
                typeDetector.register(column.name.toLowerCase(), column.type);
            }
        } else {
            // The sheet is not empty
            sheetEmpty = false;

            // Cells feed detection only under row scanning with a positive rowScanDepth.
            if (typeDetectionScheme == DetectionScheme.ROW_SCAN && rowScanDepth > 0) {
                processRowCell(element, objectType);
            }
        }
    }

    private void processRowCell(JsonNode rowCell, SheetKind objectType) throws SqlException {
        String id = objectType == SheetKind.SHEET ? rowCell.getAttribute("columnId") : rowCell.getAttribute("virtualColumnId");
        // With formatting hidden the raw value is read. Otherwise the display value is read,
        // falling back to the raw value when it is empty.
        String val = hideFormatting ? rowCell.getAttribute("value") : rowCell.getAttribute("displayValue");
        if (StringUtil.isEmpty(val))
            val = rowCell.getAttribute("value");

        // Cells find their column through the names recorded in columnNamesById when the columns
        // were processed.
        String colName = columnNamesById.get(id);

        // For example, with columns A and B, cells arrive as A, B, A: the first A is recorded, and
        // the second A ends the first row.
        if (StringUtil.equalsIgnoreCase(firstColumnId, "")) {
            firstColumnId = id;
        } else {
            if (StringUtil.equalsIgnoreCase(firstColumnId, id) && firstRow) {
                firstRow = false;
            }
        }

        // With header on, the first row's values rename the columns (an empty cell keeps the title);
        // the lookup keys stay the old lowercased names.
        if (header && firstRow && !StringUtil.isEmpty(rowCell.getAttribute("value"))) {
            ColumnInfo column = columnsByKey.get(colName.toLowerCase());
            column.name = useSimpleNames ? StringUtil.toSimpleName(rowCell.getAttribute("value")) : rowCell.getAttribute("value");
        }

        // Detecting if the sheet contains existing hyperlinks, else -- ignoring it.
        if (rowCell.countValues("hyperlink_url") > 0) {
            ColumnInfo column = columnsByKey.get(colName.toLowerCase());
            addHyperlinkColumn(column);
        }
        // Registering the column type from the cell value; the header row holds titles, not values
        if (!StringUtil.isEmpty(val) && !(header && firstRow)) {
            ColumnInfo column = columnsByKey.get(colName.toLowerCase());
            // The detector's result for this name and value becomes the column type.
            column.type = typeDetector.convert(colName.toLowerCase(), val);
        }
    }

    /**
     * Defines the default format for each column type.
     *
     * @param type   The column type.
     * @param format Formats specific to each provider and type.
     * @return The adjusted format.
     */
    private String defaultFormat(String type, String format) {
        // An empty format is replaced by a default chosen by type: MULTI_PICKLIST and CHECKBOX get
        // one string, and every other type gets the other.
        if (StringUtil.isEmpty(format)) {
            if (StringUtil.equalsIgnoreCase(type, "TEXT_NUMBER")) {
                format = ",,,,,,1,,,,,,,,,,";
            } else if (StringUtil.equalsIgnoreCase(type, "DATE")) {
                format = ",,,,,,1,,,,,,,,,,";
            } else if (StringUtil.equalsIgnoreCase(type, "CONTACT_LIST")) {
                format = ",,,,,,1,,,,,,,,,,";
            } else if (StringUtil.equalsIgnoreCase(type, "MULTI_CONTACT_LIST")) {
                format = ",,,,,,1,,,,,,,,,,";
            } else if (StringUtil.equalsIgnoreCase(type, "PICKLIST")) {
                format = ",,,,,,1,,,,,,,,,,";
            } else if (StringUtil.equalsIgnoreCase(type, "MULTI_PICKLIST")) {
                format = ",,,,,,2,,,,,,,,,,";
            } else if (StringUtil.equalsIgnoreCase(type, "CHECKBOX")) {
                format = ",,,,,,2,,,,,,,,,,";
            } else {
                format = ",,,,,,1,,,,,,,,,,";
            }
        }
        return format;
    }

    private void writeAllColumns(boolean report) throws SqlException {
        // Sort column info into final metadata columns.
        ColumnInfo columnInfo;
        // Each index from 0 to size-1 must belong to exactly one column. For example, RowId at 0
        // and three sheet columns at 1 to 3 fill an array of four.
        ColumnInfo[] orderedColumns = new ColumnInfo[columnsByKey.size()];

        // Organize columns in index order.
        for (Enumeration<String> keys = columnsByKey.keys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            columnInfo = columnsByKey.get(key);
            orderedColumns[columnInfo.index] = columnInfo;
        }
        // Write the info.
        for (ColumnInfo column : orderedColumns) {
            writeColumn(column, false, report);
        }
    }

    /**
     * Writes one metadata row per call; the optional properties appear only when set.
     */
    private void writeColumn(ColumnInfo column, boolean pseudo, boolean report) throws SqlException {
        context.writeProperty("ColumnName", column.name);
        context.writeProperty("BaseSchemaName", schemaName);
        context.writeProperty("BaseCatalogName", catalogName);
        // The type is read from the detector under the name the column was registered by (its title
        // after any duplicate suffix, before a header rename), not taken from ColumnInfo.type.
        context.writeProperty("DataTypeName", this.typeDetectionScheme == DetectionScheme.NONE ? "string" : typeDetector.detectType(StringUtil.defaultIfEmpty(columnNamesById.get(column.columnId), column.name).toLowerCase()));
        context.writeProperty("TableName", column.tableName);
        context.writeProperty("OTHER:COLUMNID", column.columnId);
        context.writeProperty("IsKey", column.key + "");
        context.writeProperty("OTHER:FORMAT", column.format);

        // The hyperlink property names the source column in normalized form.
        if (column.hasHyperlink()) {
            context.writeProperty("OTHER:HYPERLINK", column.getHyperlink());
        }

        // Report columns are always written read-only.
        if (report) {
            context.writeProperty("IsReadOnly", "true");
        }

        if (!StringUtil.isEmpty(column.multiValue)) {
            context.writeProperty("OTHER:ISMULTI", column.multiValue);
        }

        if (pseudo) {
            context.writeProperty("IsPseudoColumn", "true");
        }

        // Set on every column when no row cell arrived.
        if (sheetEmpty) {
            context.writeProperty("other:isSheetEmpty", "true");
        }

        if (column.getPrimary() != null) {
            context.writeProperty("other:primary", column.getPrimary());
        }

        if (column.getMaxRows() != null) {
            context.writeProperty("other:maxrows", column.getMaxRows());
        }
        context.endRow();
    }

    @Override
    public String scanRowValues() {
        return null;
    }

    /**
     * Metadata of one sheet or report column. Its name can change through a duplicate suffix or a
     * header rename, and index sets its output position.
     */
    class ColumnInfo {
        public String name;
        public String type;
        public String columnId;
        public int index;
        public String tableName;
        public String format;
        public boolean key = false;
        public String multiValue;
        private String hyperlink = null;
        private String primary = null;
        private String maxRows = null;

        public String getMaxRows() {
            return maxRows;
        }

        public void setMaxRows(String maxRows) {
            this.maxRows = maxRows;
        }

        public String getPrimary() {
            return primary;
        }

        public void setPrimary(String primary) {
            this.primary = primary;
        }

        public ColumnInfo() {
        }

        public boolean hasHyperlink() {
            return !StringUtil.isEmpty(this.hyperlink);
        }

        public String getHyperlink() {
            return this.hyperlink;
        }

        /**
         * Stores the normalized key of the linked column's name.
         */
        public void setHyperlink(String columnName) {
            this.hyperlink = StringUtil.normalizeKey(columnName);
        }

        public ColumnInfo(String colName, String type, String columnId, int index,
                          String tableName, boolean key, String format) {
            this.name = colName;
            this.type = type;
            this.columnId = columnId;
            this.index = index;
            this.tableName = tableName;
            this.key = key;
            this.format = format;
        }
    }
}
