/*
 * Turns parsed SQL INSERT and UPDATE statements into JSON request bodies for a remote sheet
 * service. Calls must follow this order: initialize, then initSheetRequest, then buildJson.
 * initialize reads connection settings and creates the type detector. initSheetRequest loads the
 * query, its columns and table info into fields. buildJson then picks one of three bodies: a
 * per-row array built from source text (buildResultJson), a metadata body for static tables
 * (buildColumnJson), or a single row body (buildRowsBody). When the target sheet is empty and the
 * command is INSERT, the inserted values are sampled first, and cell formats come from detected
 * types instead of declared column types. The static helpers serialize small maps, resolve table
 * info and check column definitions.
 */
package IxreNex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class RequestBuilder {

    // Key=object type, Value=API resource
    public static final Hashtable<String, String> tableResourceNames = new Hashtable<String, String>();

    // Key=object type, Value=identifier property
    public static final Hashtable<String, String> idFieldNames = new Hashtable<String, String>();

    /**
     * These paths and codes are handed to StringUtil.configureErrors in initialize, with "EQUALS"
     * as the match mode for the ignored codes.
     */
    public static final String[] errorPaths = {"/json/error", "/json/message"};
    public static final String[] errorCodePath = {"/json/errorCode"};
    public static final String[] errorCodePaths = {"/json/errorCode"};
    public static final String[] ignoredErrorCodes = {"4003"};
    public static final String[] ignoredPathsA = null;
    public static final String[] ignoredPathsB = null;

    static {
        // Both maps use the same four object-type keys.
        tableResourceNames.put("sheet", "sheets");
        tableResourceNames.put("report", "reports");
        tableResourceNames.put("dashboard", "sights");
        tableResourceNames.put("workspace", "workspaces");

        idFieldNames.put("sheet", "SheetId");
        idFieldNames.put("report", "ReportId");
        idFieldNames.put("dashboard", "DashboardId");
        idFieldNames.put("workspace", "WorkspaceId");
    }

    public HashMap<String, String> columnNamesById = new HashMap<String, String>();
    protected PropertyBag settings = null;
    protected Connection2 connection = null;
    protected CommandContext context = null;
    protected SqlStatementRestMapper rowRequest = null;
    /**
     * Created in initialize. It collects value samples keyed by lower-cased column name, and its
     * detectType results replace declared types while isEmptySheet is true.
     */
    protected DateTypeDetector typeDetector;
    protected Query query = null;
    protected HashMap cache = null;
    protected String baseUrl = "";
    protected boolean hideFormatting = false;
    protected CellMode valueMode;
    protected String affectedRowsKey = null;
    protected String affectedRowsValue = null;
    /**
     * Holds the statement's table name, which is also compared against the Info_ names and
     * "info_columns".
     */
    protected String infoType;
    protected int rowScanDepth;
    protected boolean useIdAsTableName;
    protected boolean useLegacyApi;
    /**
     * Replaced in initialize from the TypeDetectionScheme setting. Only ROW_SCAN lets
     * scanRowValues and scanRows collect samples.
     */
    protected TypeDetection.DetectionScheme typeDetectionScheme = TypeDetection.DetectionScheme.ROW_SCAN;
    /**
     * When true, buildJson writes the column-path body from buildColumnJson instead of a row body.
     */
    protected boolean isStaticTable;
    protected SheetReader reader;
    /**
     * Set in initSheetRequest and read in every cell format decision, so it must be set before any
     * body is built.
     */
    private boolean isEmptySheet;

    /**
     * Builds one row body. A key column becomes /json/id except on INSERT, and a "ToTop" column
     * only sets the position flag. Every other column becomes the next entry of /json/cells.
     * Example: on INSERT, values Id (key), ToTop "true" and Name give cells[0] for Name plus toTop
     * true.
     */
    public JsonWriter buildRowsBody(String commandType, ArrayList<SqlStatementRestMapper.ColumnValue> values) throws SqlException {
        JsonWriter request = new JsonWriter();
        int totalCellcount = 0;
        boolean addToTop = false;
        // Samples are added here, before the loop below asks detectType for any column.
        if (isEmptySheet && StringUtil.equalsIgnoreCase(commandType, "INSERT")) {
            scanRowValues();
        }

        for (int i = 0; i < values.size() ; i++) {
            SqlStatementRestMapper.ColumnValue columnValue = values.get(i);
            // Dates and booleans are rewritten once here, and the same text feeds the id, the
            // ToTop flag and the cell value.
            String displayValue = formatValue(columnValue.value, columnValue.column.getType());
            String columnName = columnValue.column.getName();
            String columnId = columnValue.column.getAttribute("OTHER:COLUMNID");
            if (columnValue.column.isKey()) {
                if (!StringUtil.equalsIgnoreCase(commandType, "INSERT")) {
                    request.put("/json/id", displayValue);
                }
            } else if (StringUtil.equalsIgnoreCase(columnName, "ToTop")) {
                addToTop = StringUtil.toBoolean(displayValue, false);
            } else {
                // totalCellcount grows only for real cells, so skipping key and ToTop leaves no
                // gaps in the cells array.
                request.put("/json/cells[" + totalCellcount + "]/columnId", columnId);

                if (!StringUtil.isEmpty(columnValue.linkedValue)) {
                    request.putTyped("/json/cells[" + totalCellcount + "]/hyperlink/url", columnValue.linkedValue, CellFormat.STRING);
                }
                request.putTyped("/json/cells[" + totalCellcount + "]/format", columnValue.column.getAttribute("OTHER:FORMAT"), CellFormat.STRING);

                String memberType = StringUtil.valueOrDefault(columnValue.column.getAttribute("OTHER:ISMULTI"), "");
                // A non-empty OTHER:ISMULTI attribute names the member type, and the cell gets an
                // objectValue list instead of a single value.
                if (!StringUtil.isEmpty(memberType)) {
                    addMultiValues("/json/cells[" + totalCellcount + "]", request, displayValue, memberType);
                } else {
                    // resolveFormat also checks that numeric text parses for the chosen type.
                    int type = isEmptySheet ? NumberFormats.toSqlType(typeDetector.detectType(columnValue.column.getName().toLowerCase())) : columnValue.column.getType();
                    int format = resolveFormat(type, displayValue);
                    request.putTyped("/json/cells[" + totalCellcount + "]/value", displayValue, format);
                }
                totalCellcount++;
            }
        }
        if (StringUtil.equalsIgnoreCase(commandType, "INSERT")) {
            // On INSERT, exactly one of toTop or toBottom is written, and toBottom is used unless
            // a ToTop column read as true.
            request.putTyped("/json/" + (addToTop ? "toTop" : "toBottom"), "true", CellFormat.BOOLEAN);
        }
        return request;
    }

    /**
     * Compares case-insensitively. DATE gives "date", DATETIME and ABSTRACT_DATETIME give
     * "datetime", and CHECKBOX gives "boolean". Anything else, including null, gives "string".
     */
    protected static String toJsonType(String dataType) {
        if (StringUtil.equalsIgnoreCase(dataType, "DATE")) {
            return "date";
        } else if (StringUtil.equalsIgnoreCase(dataType, "ABSTRACT_DATETIME") || StringUtil.equalsIgnoreCase(dataType, "DATETIME")) {
            return "datetime";
        } else if (StringUtil.equalsIgnoreCase(dataType, "CHECKBOX")) {
            return "boolean";
        }
        return "string";
    }

    /**
     * "date" maps to DATE and "boolean" to CHECKBOX; every other type name, numeric ones included,
     * maps to TEXT_NUMBER.
     */
    protected static String toSmartsheetType(String sqlType) {
        if (StringUtil.equalsIgnoreCase(sqlType, "date")) {
            return "DATE";
        } else if (StringUtil.equalsIgnoreCase(sqlType, "boolean")) {
            return "CHECKBOX";
        }
        return "TEXT_NUMBER";
    }

    /**
     * Picks BOOLEAN, DECIMAL, INTEGER or STRING from the SQL type. Numeric text is normalized and
     * test-parsed on the way. With preserveExisting true, integers go through validateInt's strict
     * Integer.parseInt check; otherwise they go through validateNumber like decimals.
     */
    protected int resolveFormat(int type, String value, boolean preserveExisting) throws SqlException {
        int format;

        if (type == Types.BOOLEAN) {
            format = CellFormat.BOOLEAN;
        } else {
            if (NumberFormats.isDecimal(type)) {
                format = CellFormat.DECIMAL;
                validateNumber(value, format);
            } else if (NumberFormats.isInteger(type)) {
                format = CellFormat.INTEGER;
                if (preserveExisting) {
                    validateInt(value, format);
                } else {
                    validateNumber(value, format);
                }
            } else {
                format = CellFormat.STRING;
            }
        }
        return format;
    }

    protected int resolveFormat(int type, String value) throws SqlException {
        return this.resolveFormat(type, value, false);
    }

    private void validateNumber(String value, int format) throws SqlException {
        String prepared = this.normalizeNumber(value, format);
        StringUtil.toDouble(prepared, Double.MIN_VALUE);
    }

    /**
     * Integer.parseInt rejects decimals, blanks and anything past int range. For example,
     * "3,000,000,000" normalizes to "3000000000", overflows, and surfaces as a statementError
     * quoting the cleaned text.
     */
    private void validateInt(String value, int format) throws SqlException {
        String prepared = this.normalizeNumber(value, format);
        try {
            Integer.parseInt(prepared);
        } catch (Throwable t) {
            throw ErrorFactory2.statementError("Error parsing int value [" + prepared + "].");
        }
    }

    /**
     * INTEGER drops every comma: "1,234" becomes "1234". For DECIMAL, a comma before the first dot
     * marks grouping: "1,234.5" becomes "1234.5". Otherwise dots are dropped and the comma becomes
     * the point: "1.234,5" becomes "1234.5". Since indexOf returns -1 without a dot, "1,5" becomes
     * "1.5" and "1,234" becomes "1.234". Text without a comma is only trimmed.
     */
    private String normalizeNumber(String value, int format) {
        if (!StringUtil.isEmpty(value)) {
            if (format == CellFormat.INTEGER && value.contains(",")) {
                value = value.replace(",", "");
            } else if (format == CellFormat.DECIMAL && value.contains(",")) {
                if (value.indexOf(",") < value.indexOf(".")) {
                    value = value.replace(",", "");
                } else {
                    value = value.replace(".", "").replace(",", ".");
                }
            }
            value = value.trim();
        }
        return value;
    }

    /**
     * Sets connection, settings, baseUrl and the type detector, which initSheetRequest and the
     * body builders read later. Missing settings fall back to UseIdAsTableName false, UseLegacyAPI
     * true and RowScanDepth 0.
     */
    protected void initialize(CommandContext ctx) throws SqlException {
        context = ctx;
        settings = context.getSettings();
        StringUtil.copyProperties(context.getProperties(), settings, false );
        this.connection = (Connection2) this.context.getObject("connection");
        ConnectionHelper.configure(this.context, settings, connection);
        this.useIdAsTableName = this.connection.getBoolean("UseIdAsTableName", false);
        this.useLegacyApi = this.connection.getBoolean("UseLegacyAPI", true);
        this.baseUrl = settings.get("baseurl");
        StringUtil.configureErrors(settings, errorPaths, errorCodePath, errorCodePaths, ignoredErrorCodes, "EQUALS", ignoredPathsA, ignoredPathsB, "json");

        this.rowScanDepth = StringUtil.toInt(settings.get("RowScanDepth"), 0);
        this.typeDetectionScheme = TypeDetection.parseScheme(settings.get("TypeDetectionScheme"));

        DetectorOptions options = new DetectorOptions();
        if (!StringUtil.isEmpty(settings.get("PreferredDateFormats"))) {
            // A value such as "yyyy-MM-dd;dd/MM/yyyy" yields two preferred formats.
            options.preferredDateFormats = StringUtil.split(settings.get("PreferredDateFormats"), ";");
        }
        this.typeDetector = new DateTypeDetector(options);
    }

    /**
     * Needs initialize to have run, since it reads this.connection and this.settings.
     */
    protected void initSheetRequest(CommandContext ctx) throws SqlException {
        this.loadQuery(ctx);
        this.infoType = this.query.getStatement().getTableName();
        this.rowRequest = new SqlStatementRestMapper(this.connection);

        ColumnMapper cm = TypeDetection.loadColumns(this.connection, this.infoType);
        // The empty-sheet flag is read only from the first column, and a null first entry counts
        // as not empty.
        isEmptySheet = cm.getColumns()[0] != null && StringUtil.toBoolean(cm.getColumns()[0].getAttribute("other:isSheetEmpty"), false);
        this.rowRequest.setColumns(cm);
        ObjectContext info = RequestBuilder.getTableInfo(this.connection, this.infoType, this.useIdAsTableName);
        this.rowRequest.setContext(info);
        this.rowRequest.parseStatement(this.query.getStatement());
        this.isStaticTable = StringUtil.toBoolean(info.getAttribute("OTHER:ISSTATICTABLE"), false);

        // For these three Info_ tables, a location attribute from the table info is copied into
        // settings for later steps to read.
        if (StringUtil.equalsIgnoreCase("Info_Folders", this.infoType)) {
            this.settings.set("other:foldersandworkspaces", info.getAttribute("other:foldersandworkspaces"));
        }
        if (StringUtil.equalsIgnoreCase("Info_Templates", this.infoType)) {
            this.settings.set("other:templatelocations", info.getAttribute("other:templatelocations"));
        }

        if (StringUtil.equalsIgnoreCase("Info_Dashboards", this.infoType)) {
            this.settings.set("other:dashboardlocations", info.getAttribute("other:dashboardlocations"));
        }
    }

    /**
     * Fails with a statement error when the context holds no "query" object.
     */
    protected void loadQuery(CommandContext ctx) throws SqlException {
        this.query = (Query) ctx.getObject("query");
        if (this.query == null) {
            throw ErrorFactory2.statementError("The SQL statement must not be empty.");
        }
    }

    /**
     * Chooses the service base address from the Region connection property, compared
     * case-insensitively against GLOBAL, EU and GOV. Any other value raises a connection error.
     */
    public static String getApiBaseUrl(CommandContext ctx) throws SqlException {
        Connection2 connection = (Connection2) ctx.getObject("connection");
        String region = connection.getProperty("Region");
        String apiBase;
        if (StringUtil.equalsIgnoreCase(region, "GLOBAL")) {
            apiBase = "https://api.smartsheet.com/2.0/";
        } else if (StringUtil.equalsIgnoreCase(region, "EU")) {
            apiBase = "https://api.smartsheet.eu/2.0/";
        } else if (StringUtil.equalsIgnoreCase(region, "GOV")) {
            apiBase = "https://api.smartsheetgov.com/2.0/";
        } else {
            throw ErrorFactory2.connectionError("The region specified is not correct.");
        }

        return apiBase;
    }
    /**
     * Only constant values from the INSERT column list are sampled; a column given by a parameter
     * or expression adds no sample.
     */
    private void scanRowValues() throws SqlException {
        if (typeDetectionScheme == TypeDetection.DetectionScheme.ROW_SCAN) {
            ArrayList<ColumnSpec> columns = this.query.getInsert().getColumns();
            for (ColumnSpec columnSpec: columns) {
                if (columnSpec.getValue() != null && columnSpec.getValue().isConstant()) {
                    CellData data = columnSpec.getValue().getConstant();
                    typeDetector.addSample(columnSpec.getName().toLowerCase(), data.asString(null));
                }
            }
        }
    }

    /**
     * Splits the value on commas, and an empty value still yields one empty entry. For
     * MULTI_CONTACT, "p,q" gives values[0] and values[1], each a CONTACT object with that email.
     * Other member types write the parts as plain strings.
     */
    private void addMultiValues(String basePath, JsonWriter request, String value, String memberType) throws SqlException {
        String[] parts = !StringUtil.isEmpty(value) ? StringUtil.split(value, ",") : new String[]{""};
        request.putTyped(basePath + "/objectValue/objectType", memberType, CellFormat.STRING);
        for (int i = 0; i < parts.length; i++) {
            if (StringUtil.equalsIgnoreCase(memberType, "MULTI_CONTACT")) {
                request.putTyped(basePath + "/objectValue/values[" + i + "]/objectType", "CONTACT", CellFormat.STRING);
                request.putTyped(basePath + "/objectValue/values[" + i + "]/email", parts[i], CellFormat.STRING);
            } else {
                request.putTyped(basePath + "/objectValue/values[" + i + "]", parts[i], CellFormat.STRING);
            }
        }
    }

    /**
     * With isQuery set, the body comes from the source text of the INSERT or UPDATE table, and
     * failures are wrapped by ErrorHandler. Otherwise the static-table flag picks the builder.
     * Empty output becomes "{}".
     */
    protected String buildJson(boolean isQuery, String commandType) throws SqlException {
        if (isQuery) {
            // Any command type other than INSERT reads the UPDATE statement.
            String sheetData = (StringUtil.equalsIgnoreCase(commandType, "INSERT") ? this.query.getInsert().getTable() : this.query.getUpdate().getTable()).getSource().getText();
            try {
                return emptyToBraces(this.buildResultJson(sheetData, commandType));
            } catch (Exception ex) {
                throw ErrorHandler.wrap(ex);
            }
        }
        JsonWriter request = isStaticTable ? this.buildColumnJson(this.rowRequest.getBodyValues(), commandType) : this.buildRowsBody(commandType, this.rowRequest.getBodyValues());

        return emptyToBraces(request.toString());
    }

    private static String emptyToBraces(String json) {
        return StringUtil.isEmpty(json) ? "{}" : json;
    }

    /**
     * Produces a JSON array with one element per source row, each carrying a position or id plus
     * its cells. reader is created here, so scanRows and the main pass both use it.
     */
    public String buildResultJson(String sheetData, String commandType) throws Exception {
        JsonWriter writer = new JsonWriter();

        this.reader = this.connection.createReader();

        // For an empty sheet, all rows are sampled in a separate parse before any cell format is
        // chosen, so the first rows see the same detected types as the last.
        if(isEmptySheet && StringUtil.equalsIgnoreCase(commandType, "INSERT")) {
            scanRows(sheetData);
        }
        RowReader rowReader = this.reader.readRows(DateParser.parse(sheetData).getRoot());
        RowMetadata rowMetadata;
        if (StringUtil.equalsIgnoreCase(commandType, "INSERT")) {
            rowMetadata = new RowMetadata(rowReader, this.query.getInsert().getTable().getName(), this.query.getInsert().getColumns(), this.query.getInsert().getParameters(), connection);
        } else {
            rowMetadata = new RowMetadata(rowReader, this.query.getUpdate().getTable().getName(), this.query.getUpdate().getColumns(), this.query.getUpdate().getParameters(), connection);
        }

        int rowCount = 0;
        while(rowReader.next()) {
            addRowPosition(commandType, writer, rowReader, rowMetadata, rowCount);
            addCells(writer, rowReader, rowMetadata, rowCount);
            rowCount++;
        }

        return writer.toString();
    }

    /**
     * Samples every mapped column of every row under its lower-cased name, matching the lookup in
     * addCells.
     */
    private void scanRows(String json) throws Exception {
        if (typeDetectionScheme == TypeDetection.DetectionScheme.ROW_SCAN) {
            RowReader rowReader = this.reader.readRows(DateParser.parse(json).getRoot());
            RowMetadata rowMetadata = new RowMetadata(rowReader, this.query.getInsert().getTable().getName(), this.query.getInsert().getColumns(), this.query.getInsert().getParameters(), connection);
            while (rowReader.next()) {
                for (int i = 0; i < rowMetadata.columns.length; i++) {
                    ColumnInfo colinfo = rowMetadata.columns[i];
                    String value = rowReader.getString(rowMetadata.indexes[i]);
                    typeDetector.addSample(colinfo.getName().toLowerCase(), value);
                }
            }
        }
    }

    /**
     * For non-INSERT, a rowId column writes /json[n]/id and suppresses any position flag. On
     * INSERT, a totop column decides the flag: "true" gives toTop. Otherwise toBottom is written,
     * which also happens for non-INSERT rows without a rowId column.
     */
    protected void addRowPosition(String commandType, JsonWriter writer, RowReader rowReader, RowMetadata rowMetadata, int rowCount) throws SqlException {
        String[] names = rowMetadata.names;
        boolean isInsert = StringUtil.equalsIgnoreCase(commandType, "INSERT");
        boolean success = false;
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            if (!isInsert && StringUtil.equalsIgnoreCase(names[i], "rowId")) {
                writer.putTyped("/json[" + rowCount + "]/id", rowReader.getString(rowMetadata.indexes[i]), CellFormat.STRING);
                success = true;
            } else if (isInsert && StringUtil.equalsIgnoreCase(names[i], "totop")) {
                index = rowMetadata.indexes[i];
            }
        }
        if (!success) {
            if (index != -1) {
                boolean toTop = StringUtil.toBoolean(rowReader.getString(index), false);
                writer.putTyped("/json[" + rowCount + "]/" + (toTop ? "toTop" : "toBottom"), "true", CellFormat.BOOLEAN);
            } else {
                writer.putTyped("/json[" + rowCount + "]/toBottom", "true", CellFormat.BOOLEAN);
            }
        }
    }

    /**
     * Skips columns that are null, have no OTHER:COLUMNID, or are unset in this row, and cellCount
     * advances only for written cells. The format is resolved from the raw text, while the written
     * value passes through formatValue first.
     */
    protected void addCells(JsonWriter writer, RowReader rowReader, RowMetadata rowMetadata, int rowCount) throws SqlException {
        int cellCount = 0;
        for (int i = 0; i < rowMetadata.columns.length; i++) {
            ColumnInfo colinfo = rowMetadata.columns[i];
            if (colinfo != null && !StringUtil.isEmpty(colinfo.getAttribute("OTHER:COLUMNID")) && rowReader.isSet(rowMetadata.indexes[i])) {
                String memberType = StringUtil.valueOrDefault(colinfo.getAttribute("OTHER:ISMULTI"), "");
                writer.put("/json[" + rowCount + "]/cells[" + cellCount + "]/columnId", colinfo.getAttribute("OTHER:COLUMNID"));
                writer.putTyped("/json[" + rowCount + "]/cells[" + cellCount + "]/format", colinfo.getAttribute("OTHER:FORMAT"), CellFormat.STRING);

                String value = rowReader.getString(rowMetadata.indexes[i]);
                if (!StringUtil.isEmpty(memberType)) {
                    addMultiValues("/json[" + rowCount + "]/cells[" + cellCount + "]", writer, formatValue(value, colinfo.getType()), memberType);
                } else {
                    int type = isEmptySheet ? NumberFormats.toSqlType(typeDetector.detectType(colinfo.getName().toLowerCase())) : colinfo.getType();
                    int format = resolveFormat(type, value);
                    writer.putTyped("/json[" + rowCount + "]/cells[" + cellCount + "]/value", formatValue(value, colinfo.getType()), format);
                }
                cellCount++;
            }
        }
    }

    /**
     * Writes each column that has an OTHER:INSERTXPATH at /json plus that path. The
     * forbidden-statement check runs first, so even a column without a path fails when its
     * other:forbiddenStatementType equals the command type.
     */
    public JsonWriter buildColumnJson(ArrayList<SqlStatementRestMapper.ColumnValue> values, String commandType) throws SqlException {
        JsonWriter request = new JsonWriter();
        for (int i = 0; i < values.size(); i++) {
            SqlStatementRestMapper.ColumnValue columnValue = values.get(i);
            ColumnInfo colinfo = columnValue.column;
            String name = colinfo.getName();
            String jsonPath = colinfo.getAttribute("OTHER:INSERTXPATH");
            String forbiddenStatements = colinfo.getAttribute("other:forbiddenStatementType");
            if (StringUtil.equalsIgnoreCase(commandType, forbiddenStatements)) {
                throw ErrorFactory2.statementError("The '{0}' column is not allowed in '{1}' statements.", name, commandType);
            }
            if (!StringUtil.isEmpty(jsonPath)) {
                // resolveFormat only checks the number here; the value is formatted by its SQL type.
                this.resolveFormat(colinfo.getType(), columnValue.value, true);
                // Validation above runs on the raw text, and this formatted text is what gets
                // written and width-checked.
                String value = this.formatValue(columnValue.value, colinfo.getType());
                boolean customAggIntroduced = !StringUtil.isEmpty(colinfo.getAttribute("other:aggregateXPath"));
                checkColumnWidth(this.infoType, name, value);
                if (StringUtil.equalsIgnoreCase(this.infoType, "Info_Groups") && StringUtil.equalsIgnoreCase(name, "MemberEmails")) {
                    // Each comma-separated entry becomes members[j].email instead of a single
                    // value at the column path.
                    String[] emails = StringUtil.split(value, ",");
                    for (int j = 0; j < emails.length; j++) {
                        request.putTyped("/json/members[" + j + "]/email", emails[j], CellFormat.STRING);
                    }
                } else if (customAggIntroduced) {
                    request.putTyped("/json" + jsonPath, value, CellFormat.AGGREGATE);
                } else {
                    int format = TypeDetection.jsonTypeFor(colinfo.getType(), CellFormat.STRING);
                    request.putTyped("/json" + jsonPath, value, format);
                }
            }
        }
        return request;
    }

    /**
     * Applies only to the width column of info_columns. Text that is not a number counts as 0, so
     * "abc" and "30" both fail, while "40" passes.
     */
    private void checkColumnWidth(String infoType, String column, String value) throws SqlException  {
        if (StringUtil.equalsIgnoreCase(infoType, "info_columns")
            && StringUtil.equalsIgnoreCase(column, "width")
            && StringUtil.toInt(value, 0) < 40) {
            throw ErrorFactory2.statementError("Minimum value for column [Width] is 40.");
        }
    }

    /**
     * Non-empty DATE text becomes yyyy-MM-dd, and non-empty TIMESTAMP text becomes ISO date-time
     * with offset. Any BOOLEAN value, including empty text, becomes "true" or "false", with
     * unreadable input falling back to "false". Other types pass through unchanged.
     */
    private String formatValue(String value, int type) throws SqlException {
        if (!StringUtil.isEmpty(value) && type == Types.DATE) {
            value = DateTime.parse(value, false, true).format("yyyy-MM-dd");
        } else if (!StringUtil.isEmpty(value) && type == Types.TIMESTAMP) {
            value = DateTime.parse(value, false, true).format("yyyy-MM-dd'T'HH:mm:ssZ");
        } else if (type == Types.BOOLEAN) {
            value = StringUtil.toBoolean(value, false) ? "true" : "false";
        }
        return value;
    }

    protected void writeAffectedRows() throws SqlException {
        if (!StringUtil.isEmpty(this.affectedRowsKey)) {
            this.context.put("@affectedrows", "1");
            this.context.endRow();
            this.context.put(this.affectedRowsKey, this.affectedRowsValue);
            this.context.endRow();
        }
    }

    /**
     * "a:1,b:2" gives a to 1 and b to 2. A repeated key keeps its last value, and empty input
     * gives an empty map.
     */
    public static Hashtable<String, String> parseStringMap(String paramMap) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        if (StringUtil.isEmpty(paramMap)) {
            return map;
        }

        String[] params = StringUtil.split(paramMap, ",");
        for (String param: params) {
            String[] pair = StringUtil.split(param, ":");
            map.put(pair[0], pair[1]);
        }
        return map;
    }

    /**
     * Joins entries as key:value with commas in StringUtil.sortedKeys order, the same layout
     * parseStringMap reads.
     */
    public static String serializeStringMap(Hashtable stringMap) {
        StringBuilder sb = new StringBuilder();
        for (String key: StringUtil.sortedKeys(stringMap)) {
            String value = (String) stringMap.get(key);
            sb.append(sb.length() == 0 ? "" : ",")
                    .append(key).append(":").append(value);
        }
        return sb.toString();
    }

    /**
     * Each entry holds three colon-separated fields: "k:x:y" maps k to {x, y}.
     */
    public static Hashtable<String, String[]> parseArrayMap(String paramMap) {
        Hashtable<String, String[]> map = new Hashtable<String, String[]>();
        if (StringUtil.isEmpty(paramMap)) {
            return map;
        }

        String[] params = StringUtil.split(paramMap, ",");
        for (String param : params) {
            String[] pair = StringUtil.split(param, ":");
            map.put(pair[0], new String[]{pair[1], pair[2]});
        }
        return map;
    }

    /**
     * Writes key:first:second per entry, and a null array element is written as an empty field.
     */
    public static String serializeArrayMap(Hashtable arrayMap) {
        StringBuilder sb = new StringBuilder();
        for (String key: StringUtil.sortedKeys(arrayMap)) {
            String[] value = (String[]) arrayMap.get(key);
            sb.append(sb.length() == 0 ? "" : ",")
                .append(key).append(":")
                .append(StringUtil.valueOrDefault(value[0], ""))
                .append(":")
                .append(StringUtil.valueOrDefault(value[1], ""));
        }
        return sb.toString();
    }

    /**
     * With useIdAsTableName, the name must split on "_" into exactly two parts, the first being
     * Sheet or Report in any case. "Sheet_123" gives a TABLE with OTHER:VIEWID 123, and Report
     * gives a VIEW. Other forms raise a table-name error. Without the flag, table info is loaded
     * through TypeDetection.
     */
    public static ObjectContext getTableInfo(ConnectionMetadata connection, String tableName, boolean useIdAsTableName) throws SqlException {
        if (useIdAsTableName) {
            String[] parts = StringUtil.split(tableName, "_");
            if (parts.length != 2) {
                throw ErrorFactory2.tableNameError("Invalid table name.");
            }

            String catalog = connection.getCatalog();
            String schema = connection.getSchema();
            String tableType;
            String id = parts[1];
            String kind = parts[0];
            if (StringUtil.equalsIgnoreCase(kind, "Sheet") || StringUtil.equalsIgnoreCase(kind, "Report")) {
                tableType = (StringUtil.equalsIgnoreCase(kind, "sheet") ? "TABLE" : "VIEW");
            } else {
                throw ErrorFactory2.tableNameError("Invalid table name.");
            }

            ObjectContext info = new ObjectContext(catalog, schema, tableName, tableType, null, null, false, new ArrayList<ColumnInfo>());
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("TableName", tableName);
            params.put("OTHER:VIEWID", id);
            params.put("OTHER:OBJECTTYPE", StringUtil.capitalize(kind) + "s");
            params.put("TableType", tableType);
            info = ObjectContext.withAttributes(info, params);
            return info;
        }

        return TypeDetection.loadTableInfo(connection, tableName, true);
    }

    public static void validateColumnDefinition(ColumnDefinition column, ColumnTypeRules rules) throws SqlException {
        String violation = "";

        // A null type set lets any data type through.
        HashSet<String> types = rules.supportedTypes();
        if (types != null && !types.contains(column.dataType)) {
            throw ErrorFactory2.statementError("The '{0}' data type is not supported for the '{1}' column definition.", column.dataType, column.name);
        }

        if (!StringUtil.isEmpty(column.length) && !rules.supportsLength()) {
            throw ErrorFactory2.statementError("Column length is not supported for the '{0}' column definition.", column.name);
        }

        if (!StringUtil.isEmpty(column.scale) && !rules.supportsScale()) {
            throw ErrorFactory2.statementError("Column scale is not supported for the '{0}' column definition.", column.name);
        }

        // Only the first unsupported constraint in this order is reported: NOT NULL, PRIMARY KEY,
        // named constraint, DEFAULT, UNIQUE.
        if (!column.nullable && !rules.supportsNullable()) {
            violation = "NOT NULL";
        } else if (column.primaryKey && !rules.supportsPrimaryKey()) {
            violation = "PRIMARY KEY";
        } else if (!StringUtil.isEmpty(column.constraint) && !rules.supportsConstraint()) {
            violation = column.constraint;
        } else if (!StringUtil.isEmpty(column.defaultValue) && !rules.supportsDefault()) {
            violation = "DEFAULT";
        } else if (column.unique && !rules.supportsUnique()) {
            violation = "UNIQUE";
        }

        if (!StringUtil.isEmpty(violation)) {
            throw ErrorFactory2.statementError("The '{0}' constraint is not supported for the '{1}' column definition.", violation, column.name);
        }
    }

    public static boolean isInfoType(String type) {
        return StringUtil.contains(new String[]{"Info_Folders", "Info_Sheets", "Info_Reports", "Info_Templates", "Info_Dashboards"}, type, true);
    }

    /**
     * Only "TABLE", in any case, gives "true"; VIEW and null give "false".
     */
    public String tableTypeFlag(String tableType) {
        return StringUtil.equalsIgnoreCase(tableType, "TABLE") ? "true" : "false";
    }

    /**
     * CellValue is an inner class, so each instance needs an enclosing RequestBuilder. The
     * two-argument constructor sets view to false.
     */
    public class CellValue {

        public final String name;
        public final String description;
        public final boolean view;

        public CellValue(String name, String description, boolean view) {
            this.name = name;
            this.description = description;
            this.view = view;
        }
        public CellValue(String name, String description) {
            this(name, description, false);
        }
    }

    public enum SheetKind { REPORT, SHEET, UNKNOWN }

    public enum CellMode { Auto, Value, DisplayValue, Hyperlink }
}
