/*
 * Turns one parsed SQL statement into the parts of a REST request: an endpoint path, a query
 * string, path parameters and body values. parseStatement branches on the statement kind.
 * appendFilterParams walks the WHERE clause and fills pathParams, bodyValues, specificItem,
 * loadAll and mirroredParams. buildColumnValues builds the write body from the SET or VALUES list.
 * resolveEndpoint then picks the first template from findEndpoints whose placeholders can all be
 * filled, so the filters must be collected before the endpoint is resolved. The context must be
 * set before parseStatement, and callers read the results through the getters afterwards.
 */
package IxreNex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;

public class SqlStatementRestMapper extends BaseMapper {

    /**
     * Scratch value for the last timestamp parsed by appendFilterParams or buildColumnValues; it
     * is only read right after it is assigned.
     */
    private DateTime parsedDate = new DateTime();
    /**
     * For a SELECT this holds the filter and include parameters; for a DELETE it holds "?ids="
     * plus the first collected body value.
     */
    private String queryString = "";
    /**
     * Read from the "UseLegacyAPI" setting, default true; when false, collectFilter narrows which
     * info-type columns may be filtered.
     */
    private final boolean useLegacyApi;
    /**
     * Filled by appendFilterParams for equality comparisons on columns marked other:mirror, keyed
     * by the normalized column name.
     */
    private final Hashtable<String,String> mirroredParams = new Hashtable<>();

    /**
     * Values from equality comparisons on key or OTHER:PATHPARAMETER columns; resolveEndpoint
     * substitutes them into "{name}" placeholders for SELECT, UPDATE and DELETE.
     */
    private final ArrayList<ColumnValue> pathParams = new ArrayList<>();

    /**
     * Replaced as a whole by buildColumnValues for INSERT and UPDATE; appendFilterParams appends
     * to it the key columns that are not path parameters.
     */
    private ArrayList<ColumnValue> bodyValues = new ArrayList<>();

    private ObjectContext context = null;

    private String requestPath = "";
    /**
     * Becomes true once a key column marked OTHER:SPECIFICITEMID is matched, and stays true; it
     * blocks loadAll and stops buildPath from appending an id.
     */
    private boolean specificItem;
    /**
     * Copied from the chosen endpoint template; stays true when no template is chosen.
     */
    private boolean unwrapData = true;
    /**
     * Holds the chosen template's dataKey; when it is set, buildPath appends it after "/json/".
     */
    private String resourceSuffix = "";
    /**
     * Holds the chosen template's subPath, which getDataPath exposes.
     */
    private String dataKey = "";
    /**
     * Stays -1 until a SELECT is parsed, and is also -1 when resolveRowLimit drops the statement's
     * limit.
     */
    private int rowLimit = -1;
    /**
     * Recomputed by every matched equality comparison in appendFilterParams, so the last one
     * decides the value.
     */
    private boolean loadAll = false;
    /**
     * Connection settings; they are also passed to QueryRunner when buildColumnValues runs its
     * lookup SELECT.
     */
    private Connection2 settings = null;
    /**
     * Set by buildColumnValues from a SendEmail column on Info_Users; parseStatement appends it to
     * the INSERT path.
     */
    private boolean sendEmail = false;
    /**
     * Set when appendFilterParams matches a key column.
     */
    private boolean hasChildEntries = false;
    /**
     * Holds the name of every column passed to collectFilter, whether or not the filter was
     * accepted.
     */
    private final HashSet<String> seenColumns = new HashSet<>();
    private boolean folderLookup = false;
    /**
     * Read from the "Header" setting, default false; when true, resolveRowLimit ignores the
     * statement's limit.
     */
    private boolean useHeader;

    public ArrayList<ColumnValue> getPathParams() {
        return this.pathParams;
    }


    public boolean isSpecificItem() {
        return this.specificItem;
    }

    public boolean isUnwrapData() {
        return this.unwrapData;
    }

    public String getRequestPath() {
        return this.requestPath;
    }

    public String getQueryString() {
        return this.queryString;
    }

    public boolean isFolderLookup() {
        return this.folderLookup;
    }

    public boolean isLoadAll() {
        return this.loadAll;
    }

    public ArrayList<ColumnValue> getBodyValues() {
        return this.bodyValues;
    }

    @Override
    public ColumnMapper getColumnMapper() {
        return this.columnMapper;
    }

    public ObjectContext getContext() {
        return this.context;
    }

    @Override
    public void setContext(ObjectContext value) {
        this.context = value;
    }

    public int getRowLimit() {
        return this.rowLimit;
    }

    /**
     * A template dataKey takes precedence over any id. For example, resourceSuffix "data" gives
     * "/json/data". With no suffix, id "7" and specificItem false give "/json/7". With
     * specificItem true the result is "/json".
     */
    public String buildPath(String id) {
        if (!StringUtil.isEmpty(this.resourceSuffix))
            return "/json/" + this.resourceSuffix;

        if (!this.specificItem && id != null) {
            return "/json/" + id;
        }

        return "/json";
    }

    /**
     * Returns null when no subPath was chosen. For example, subPath "data/comments" gives
     * "json/data/comments".
     */
    public String getDataPath() {
        return StringUtil.isEmpty(this.dataKey) ? null: "json/" + this.dataKey;
    }


    public SqlStatementRestMapper(Connection2 settings) {
        this.settings = settings;
        this.useLegacyApi = this.settings.getBoolean("UseLegacyAPI", true);
        this.useHeader = this.settings.getBoolean("Header", false);
    }

    /**
     * Leaves its results in fields. For a SELECT these are queryString, requestPath, rowLimit and
     * folderLookup; for writes they are bodyValues, requestPath and sometimes queryString.
     */
    public void parseStatement(Session statement) throws SqlException {
        String objType;

        if (statement instanceof SelectStatement) {
            // Must run first: appendFilterParams inside it fills pathParams and loadAll, which
            // resolveEndpoint and resolveRowLimit read next.
            this.queryString = buildIncludeQuery((QueryStatement) statement);
            this.requestPath = resolveEndpoint(statement.getTableName(), StatementType.SELECT);
            this.rowLimit = resolveRowLimit((SelectStatement) statement);
            // Also stores the context name in objectType, which collectFilter checks.
            this.folderLookup = requiresFolderLookup(statement.getColumnEntries());
        } else {
            // Writes are allowed only when OTHER:OBJECTTYPE is exactly "sheets" or the context
            // type is "TABLE" (ignoring case); anything else is rejected as a view.
            objType = context.getAttribute("OTHER:OBJECTTYPE");

            if ((StringUtil.isEmpty(objType) || !objType.equals("sheets")) && !StringUtil.equalsIgnoreCase(this.context.getType(), "TABLE")) {
                throw ErrorFactory2.create("Views cannot be updated.");
            }

            if (statement instanceof InsertStatement) {
                // An insert fed by a subquery carries no literal values, so the body is left empty
                // rather than built.
                this.bodyValues = ((InsertStatement) statement).getSubQuery() != null ? new ArrayList<>() : buildColumnValues(statement.getColumnEntries(), statement);
                this.requestPath = resolveEndpoint(statement.getTableName(), StatementType.INSERT);

                // sendEmail is set by buildColumnValues on the line above, so this check must come
                // after that call.
                if (this.sendEmail)
                    this.requestPath = this.requestPath + "?sendEmail=true";
            } else if (statement instanceof UpsertStatement) {
                // No body values or filters are collected here; only brace-free templates can
                // match, because resolveEndpoint substitutes nothing for UPSERT.
                this.requestPath = resolveEndpoint(statement.getTableName(), StatementType.UPSERT);
            } else if (statement instanceof UpdateStatement) {
                // The body must be assigned before appendFilterParams, which appends key values to
                // it; in the reverse order those key values would be overwritten.
                this.bodyValues = ((UpdateStatement) statement).getSubQuery() != null ? new ArrayList<>() : buildColumnValues(statement.getColumnEntries(), statement);
                // The builder is thrown away. Only the side effects on pathParams, bodyValues,
                // specificItem and loadAll are wanted.
                appendFilterParams(statement.getWhere(), new StringBuilder());
                this.requestPath = resolveEndpoint(statement.getTableName(), StatementType.UPDATE);
            } else if (statement instanceof DeleteStatement) {
                // A DELETE fed by a subquery skips filter collection and the ids check, and goes
                // straight to endpoint resolution.
                if (((DeleteStatement) statement).getSubQuery() == null) {
                    appendFilterParams(statement.getWhere(), new StringBuilder());



                    // For these info tables, matched case-insensitively, the delete body comes
                    // from the column entries and the method returns before any "?ids=" query is
                    // built.
                    if (StringUtil.contains(
                            new String[]{"Info_Comments", "Info_Folders", "Info_Workspaces", "Info_Users", "Info_Columns", "Info_Discussions", "Info_Groups"},
                            this.context.getName(),
                            true)) {
                        this.bodyValues = buildColumnValues(statement.getColumnEntries(), statement);
                        this.requestPath = resolveEndpoint(statement.getTableName(), StatementType.DELETE);
                        return;
                    } else if (this.bodyValues.size() <= 0) {
                        throw ErrorFactory2.create("{0} should be specified in this SQL statement.", "RowId");
                    } else {
                        this.queryString = "?ids=" + this.bodyValues.get(0).value;
                    }
                }

                this.requestPath = resolveEndpoint(statement.getTableName(), StatementType.DELETE);
            } else {
                throw ErrorFactory2.create("Invalid statement type.");
            }
        }
    }

    @Override
    public void collectConditions(BinaryCondition condition) {
        Stack<Condition> stack = new Stack<>();
        stack.push(condition.getLeft());
        stack.push(condition.getRight());

        while (stack.size() > 0) {
            Condition expression = stack.pop();

            if (expression instanceof BinaryCondition) {
                stack.push(((BinaryCondition) expression).getLeft());
                stack.push(((BinaryCondition) expression).getRight());
            } else if (expression instanceof UnaryCondition) {
                stack.push(((UnaryCondition) expression).getOperand());
            } else {
                this.conditions.add(new ClauseEntry(expression, ClauseType.Where));
            }
        }
    }


    @Override
    public boolean matchFilter(FilterOperator operator, ParamHolder left, ParamHolder right, boolean flip) throws SqlException {
        if (this.statementType == StatementType.SELECT)
            return collectFilter(operator, left, right, flip);
        else
            return collectRequiredFilter(operator, left, right, flip);
    }

    /**
     * Records the column before any check. A filter is accepted only when the column is marked
     * other:filterable and supports the operator; the non-short-circuit & evaluates both sides.
     */
    private boolean collectFilter(FilterOperator operator, ParamHolder left, ParamHolder right, boolean flip) throws SqlException {
        ColumnInfo columnInfo = left.column;
        String colname = columnInfo.getName();
        this.seenColumns.add(colname);

        boolean match = StringUtil.toBoolean(columnInfo.getAttribute("other:filterable"), false)
                & XmlHelper.supportsOperator(columnInfo.getAttribute("other:supportedoperators"), operator);



        if (RequestBuilder.isInfoType(this.objectType)) {

            // without the legacy API only root/workspace ids and the template scope can be filtered
            if(!this.useLegacyApi){
                // Only RootFolderId and WorkspaceId are allowed, plus Scope on Info_Templates, and
                // still only if the basic match held.
                return match & (StringUtil.contains(new String[]{"RootFolderId", "WorkspaceId"}, colname, true)
                        || StringUtil.equalsIgnoreCase(this.objectType, "Info_Templates") && StringUtil.equalsIgnoreCase(colname, "Scope"));
            }


            // Folder and workspace filters exclude each other. Whichever reaches the filters first
            // is kept, and the later one is refused. WorkspaceId is refused here even if it had
            // matched.
            if ((match && StringUtil.contains(new String[]{"FolderId", "ParentFolderId"}, colname, true) && this.filters.containsKey("workspaceid"))
                    || (StringUtil.equalsIgnoreCase(colname, "WorkspaceId") && (this.filters.containsKey("folderid") || this.filters.containsKey("parentfolderid")))) {
                match = false;
            }
        }

        if (match)
            this.filters.put(StringUtil.normalizeKey(colname), new FilterEntry(left.value, right.value, operator, columnInfo));

        return match;
    }


    /**
     * A column qualifies for write criteria if it is either filterable or marked
     * other:requiredInCUDCriteria, and it must also support the operator. It is not added to
     * seenColumns.
     */
    private boolean collectRequiredFilter(FilterOperator operator, ParamHolder left, ParamHolder right, boolean flip) throws SqlException {
        ColumnInfo columnInfo = left.column;

        boolean match = (StringUtil.toBoolean(columnInfo.getAttribute("other:filterable"), false)
                | StringUtil.toBoolean(columnInfo.getAttribute("other:requiredInCUDCriteria"), false))
                & XmlHelper.supportsOperator(columnInfo.getAttribute("other:supportedoperators"), operator);

        if (match)
            this.filters.put(StringUtil.normalizeKey(columnInfo.getName()), new FilterEntry(left.value, right.value, operator, columnInfo));

        return match;
    }

    /**
     * The statement's own limit is used only when neither loadAll nor the header setting is on;
     * otherwise -1 is returned.
     */
    private int resolveRowLimit(SelectStatement statement) {
        if (!this.isLoadAll() && !this.isUseHeader())
            return statement.getLimit();

        return -1;
    }

    /**
     * Builds the lookup query for hyperlink targets. For example, columns [A, B] on table T with
     * WHERE Id = 5 give "SELECT [A], [B] FROM [T] WHERE Id = '5';".
     */
    private String buildSelectSql(Session statement, ArrayList<String> columnNames) {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        for (int i = 0; i < columnNames.size(); i++) {
            // Names in brackets, as they may hold blanks (e.g. "Sheet_Project Plan").
            sb.append("[").append(columnNames.get(i)).append("]");

            if (i < columnNames.size() - 1)
                sb.append(", ");
        }

        sb.append(" ");
        sb.append("FROM [").append(statement.getTableName()).append("] ");
        sb.append("WHERE ").append(buildWhereClause(statement.getWhere())).append(";");

        return sb.toString();
    }


    /**
     * Keeps only AND nodes and comparisons with a column on the left and a literal on the right.
     * Everything else yields an empty string, and an AND with one empty side collapses to the
     * other side. For example, in "A = 1 AND (B = 2 OR C = 3)" only the A comparison survives.
     */
    private String buildWhereClause(Condition condition) {
        StringBuilder sb = new StringBuilder();

        if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getOperator() == LogicalOp.And) {
            BinaryCondition binary = (BinaryCondition) condition;
            String left = buildWhereClause(binary.getLeft());
            String right = buildWhereClause(binary.getRight());

            if (!StringUtil.isEmpty(left) && !StringUtil.isEmpty(right)) {
                sb.append("(").append(left).append(" ").append(binary.getOperator()).append(" ").append(right).append(")");
            } else if (!StringUtil.isEmpty(left)) {
                sb.append(left);
            } else {
                sb.append(right);
            }
        } else if (condition instanceof Comparison) {
            Comparison comparison = (Comparison) condition;

            if (comparison.getLeft() instanceof ColumnRef && comparison.getRight() instanceof LiteralValue) {
                // The literal is always emitted in single quotes, whatever its type, with embedded
                // quotes doubled by quoteLiteral.
                sb.append(((ColumnRef) comparison.getLeft()).getName()).append(" ").append(comparison.getOperatorText()).append(" '").append(quoteLiteral(((LiteralValue) comparison.getRight()).getValue())).append("'");
            }
        }

        return sb.toString();
    }

    private static String quoteLiteral(Object value) {
        // Doubles each single quote, so O'Brien becomes O''Brien. String.valueOf turns a null into
        // the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * appendFilterParams writes any "?name=value" pairs first. The include parameter is then
     * either joined with "&" or starts the string, depending on whether a "?" is already present.
     */
    private String buildIncludeQuery(QueryStatement statement) throws SqlException {
        StringBuilder sb = new StringBuilder();

        if (statement.getWhere() != null)
            appendFilterParams(statement.getWhere(), sb);

        ArrayList<QueryParam> includeParams = new ArrayList<>();
        String includeList = buildIncludeList(statement);

        if (!StringUtil.isEmpty(includeList))
            includeParams.add(new QueryParam("include", includeList));

        if (sb.indexOf("?") >= 0)
            sb.append("&").append(XmlHelper.toQueryString(includeParams, false, false));
        else
            sb.append(XmlHelper.toQueryString(includeParams, false));

        return sb.toString();
    }

    /**
     * Starts from table defaults: comments and attachments for Info_comments with exactly one path
     * parameter, and source, ownerInfo and sheetVersion for Info_sheets. It then adds each
     * selected column's other:include value, skipping values already present.
     */
    private String buildIncludeList(QueryStatement statement) throws SqlException {
        StringBuilder includes = new StringBuilder();

        if (StringUtil.equalsIgnoreCase(statement.getTableName(), "Info_comments") && this.pathParams.size() == 1)
            includes = new StringBuilder("comments,attachments");
        else if (StringUtil.equalsIgnoreCase(statement.getTableName(), "Info_sheets"))
            includes = new StringBuilder("source,ownerInfo,sheetVersion");

        // The pathParams size test above relies on appendFilterParams having run earlier in
        // buildIncludeQuery.
        for (ColumnEntry entry : statement.getColumnEntries()) {
            if (!(entry instanceof StarColumn)) {
                String include = this.columnMapper.findColumn(entry.getName()).getAttribute("other:include");
                if (!StringUtil.isEmpty(include) && !StringUtil.contains(includes.toString(), include, true))
                    includes.append((includes.length() == 0) ? "" : ",").append(include);
            } else {
                ColumnInfo[] columns = this.columnMapper.getColumns();

                for (ColumnInfo column : columns) {
                    String include = column.getAttribute("other:include");
                    if (!StringUtil.isEmpty(include) && !StringUtil.contains(includes.toString(), include, true))
                        includes.append((includes.length() == 0) ? "" : ",").append(include);
                }

                // A star column adds the includes of every mapped column and ends the loop, so
                // entries listed after it are not examined.
                break;
            }
        }

        return includes.toString();
    }


    /**
     * Descends only through AND nodes, so OR subtrees and their comparisons are ignored. Only
     * EQUAL comparisons with a non-empty value are used. Each one becomes a path parameter, a body
     * value or a URL-encoded query parameter, depending on the column's attributes.
     */
    private void appendFilterParams(Condition where, StringBuilder sb) throws SqlException {
        if (where instanceof BinaryCondition) {
            BinaryCondition binary = (BinaryCondition) where;
            if (binary.getOperator() == LogicalOp.And) {
                appendFilterParams(binary.getLeft(), sb);
                appendFilterParams(binary.getRight(), sb);
            }
        } else if (where instanceof Comparison) {
            Comparison comparison = (Comparison) where;
            FilterOperator oper = comparison.getOperator();

            if (oper != FilterOperator.EQUAL)
                return;

            ParamHolder columnParam = new ParamHolder();
            ParamHolder valueParam = new ParamHolder();

            if (XmlHelper.matchParams(comparison, columnParam, valueParam, this.columnMapper, oper, "other:internalcolumnname")) {
                if (StringUtil.isEmpty(valueParam.value))
                    return;

                boolean pathParameter = StringUtil.toBoolean(columnParam.column.getAttribute("OTHER:PATHPARAMETER"), false);
                boolean mirror = StringUtil.toBoolean(columnParam.column.getAttribute("other:mirror"), false);

                if (mirror && !StringUtil.isEmpty(valueParam.value))
                    this.mirroredParams.put(StringUtil.normalizeKey(columnParam.column.getName()), valueParam.value);

                if (columnParam.column.isKey()) {
                    // Once specificItem is true it is not reset by later key columns.
                    if (!this.specificItem) {
                        this.specificItem = StringUtil.toBoolean(columnParam.column.getAttribute("OTHER:SPECIFICITEMID"), false);
                    }

                    ColumnValue columnValue = new ColumnValue();
                    columnValue.column = columnParam.column;
                    columnValue.value = valueParam.value;

                    // A key column goes to pathParams when it is marked as a path parameter, and
                    // otherwise to bodyValues, where a DELETE reads it as the ids value.
                    if (pathParameter) {
                        this.pathParams.add(columnValue);
                    } else {
                        this.bodyValues.add(columnValue);
                    }

                    this.hasChildEntries = true;
                } else if (pathParameter) {
                    ColumnValue columnValue = new ColumnValue();
                    columnValue.column = columnParam.column;
                    columnValue.value = valueParam.value;
                    this.pathParams.add(columnValue);
                } else {
                    // The parameter name comes from the column side filled by matchParams, which
                    // was asked for other:internalcolumnname; it may differ from the column's SQL
                    // name.
                    String paramName = columnParam.value;
                    String paramValue = valueParam.value;

                    // A timestamp filter is sent as its year-month-day form only; a value that
                    // does not parse aborts with the column named in the error.
                    if (columnParam.column.getType() == Types.TIMESTAMP) {
                        try {
                            parsedDate = DateTime.parse(paramValue, false, true);
                        } catch (SqlException ex) {
                            throw ErrorFactory2.wrap(ex, "The value [{0}] provided for [{1}] column was not recognized as a valid DateTime.", paramValue, paramName);
                        }
                        paramValue = parsedDate.format("yyyy-MM-dd");
                    }

                    // The length of sb decides between "?" and "&", so sb must hold only this
                    // query when it is passed in.
                    if (sb.length() == 0)
                        sb.append("?" + paramName + "=" + StringUtil.urlEncode(paramValue));
                    else
                        sb.append("&" + paramName + "=" + StringUtil.urlEncode(paramValue));
                }

                // Evaluated for every matched comparison, so a later column without other:loadall
                // turns the flag back off.
                this.loadAll = StringUtil.toBoolean(columnParam.column.getAttribute("other:loadall"), false) && !this.specificItem;

                if (this.loadAll) {
                    if (sb.length() == 0)
                        sb.append("?loadAll=true");
                    else
                        sb.append("&loadAll=true");
                }
            }
        }
    }

    /**
     * Returns true only for the five listed object types when the select list has a star or names
     * FolderId, ParentFolderId or WorkspaceId.
     */
    private boolean requiresFolderLookup(ColumnEntryList<ColumnEntry> properties) {
        String[] requiredProperties = {"FolderId", "ParentFolderId", "WorkspaceId"};
        String[] objectList = {"Info_Folders", "Info_Templates", "Info_Dashboards", "Info_Reports", "Info_Sheets"};
        boolean folderLookup = false;
        // Side effect: objectType is set here and is later checked by collectFilter.
        this.objectType = this.context.getName();

        if (StringUtil.contains(objectList, this.objectType)) {
            for (ColumnEntry entry : properties) {
                if (entry instanceof StarColumn) {
                    folderLookup = true;
                    break;
                } else if (entry instanceof ColumnRef && StringUtil.contains(requiredProperties, entry.getName())) {
                    folderLookup = true;
                    break;
                }
            }
        }

        return folderLookup;
    }

    /**
     * Every entry's value must be a literal, since it is cast to LiteralValue. A column marked
     * OTHER:HYPERLINK names a target column. If the target is set in the same statement, the
     * link's value becomes the target's linkedValue and the link entry is dropped. Otherwise the
     * target is read back with a SELECT and emitted with the link value attached.
     */
    private ArrayList<ColumnValue> buildColumnValues(ColumnEntryList<ColumnEntry> properties, Session statement) throws SqlException {
        ArrayList<ColumnValue> columnValues = new ArrayList<>();
        Hashtable<String, Integer> linkedColumns = new Hashtable<>();
        Hashtable<String, Integer> nonLinkedColumns = new Hashtable<>();

        for (ColumnEntry entry : properties) {
            ParamHolder valueParam = XmlHelper.evaluate((LiteralValue) entry.getValue(), new ParamHolder());

            ColumnValue newEntry = new ColumnValue();
            newEntry.columnName = entry.getName();
            newEntry.column = this.columnMapper.getColumn(entry.getName());

            if (newEntry.column.getType() == Types.TIMESTAMP) {
                try {
                    parsedDate = DateTime.parse(valueParam.value, false, true);
                } catch (SqlException ex) {
                    throw ErrorFactory2.wrap(ex, "The value [{0}] provided for [{1}] column was not recognized as a valid DateTime.", valueParam.value, newEntry.column.getName());
                }

                valueParam.value = parsedDate.format("yyyy-MM-dd");
            }

            newEntry.value = valueParam.value;

            // SendEmail on Info_Users is copied into a flag and still kept as an ordinary body
            // value.
            if (StringUtil.equalsIgnoreCase(this.context.getName(), "Info_Users") && StringUtil.equalsIgnoreCase(newEntry.columnName, "SendEmail")) {
                this.sendEmail = StringUtil.toBoolean(newEntry.value, false);
            }

            columnValues.add(newEntry);

            if (newEntry.hasHyperlink()) {
                // Indexes are recorded by position in columnValues; an entry merged or looked up
                // below is set to null, not removed, so that the positions hold until the nulls are
                // dropped at the end.
                linkedColumns.put(StringUtil.normalizeKey(entry.getName()), columnValues.size() - 1);
            } else {
                nonLinkedColumns.put(StringUtil.normalizeKey(entry.getName()), columnValues.size() - 1);
            }
        }

        ArrayList<String> columnsToLookup = new ArrayList<>();
        Enumeration<String> keys = linkedColumns.keys();

        while (keys.hasMoreElements()) {
            String columnName = keys.nextElement();
            Integer idx = linkedColumns.get(columnName);
            ColumnValue linkedEntry = columnValues.get(idx);

            // The hyperlink attribute is looked up as written against the normalized keys of the
            // non-link columns. For example, Url linking to Title, with Title also set, gives
            // Title a linkedValue equal to Url's value.
            if (nonLinkedColumns.containsKey(linkedEntry.getHyperlink())) {
                columnValues.get(nonLinkedColumns.get(linkedEntry.getHyperlink())).linkedValue = linkedEntry.value;
                columnValues.set(idx.intValue(), null);
                linkedColumns.remove(columnName);
            } else {
                columnsToLookup.add(linkedEntry.getHyperlink());
            }
        }

        if (columnsToLookup.size() > 0) {
            // The lookup reads the targets from the same table, under the same WHERE as the
            // statement, through buildWhereClause.
            String sql = buildSelectSql(statement, columnsToLookup);
            // An INSERT has no row to read the targets from: they are sent with the hyperlink alone.
            PropertyBag[] lookupRows = statement.getWhere() == null ? new PropertyBag[0] : QueryRunner.execute(sql, this.settings);

            // Each queued target consumes the first remaining link column that points at it. That
            // link's slot is set to null and a new entry for the target is appended at the end.
            for (String target : columnsToLookup) {
                keys = linkedColumns.keys();

                while (keys.hasMoreElements()) {
                    String columnName = keys.nextElement();
                    Integer idx = linkedColumns.get(columnName);

                    if (StringUtil.equalsIgnoreCase(columnValues.get(idx).getHyperlink(), target)) {
                        ColumnValue newEntry = new ColumnValue();
                        newEntry.columnName = target;
                        newEntry.column = this.columnMapper.findColumn(target);
                        // Only the first row of the lookup result is used; without a row the
                        // target has no value, and an UPDATE of a missing row fails at the API.
                        newEntry.value = lookupRows.length > 0 ? lookupRows[0].get(target) : null;
                        newEntry.linkedValue = columnValues.get(idx).value;

                        columnValues.set(idx.intValue(), null);
                        linkedColumns.remove(columnName);
                        columnValues.add(newEntry);
                        break;
                    }
                }
            }
        }

        // Drops the null placeholders left by merged or replaced link entries, so the result keeps
        // only real values.
        columnValues.removeAll(Collections.singleton(null));
        return columnValues;
    }

    /**
     * Tries the templates in order and stops at the first one whose path has no braces left,
     * copying its dataKey, subPath and unwrapData into fields. The order of templates in
     * findEndpoints therefore decides which endpoint wins. Tables without templates fall back to
     * the view's rows path built from the context attributes.
     */
    private String resolveEndpoint(String tableName, StatementType stmtType) throws SqlException {
        String path = "";
        EndpointTemplate[] endpoints = findEndpoints(tableName, stmtType);

        if (endpoints != null) {
            for (EndpointTemplate endpoint : endpoints) {
                path = endpoint.path;

                if (stmtType == StatementType.SELECT || stmtType == StatementType.UPDATE || stmtType == StatementType.DELETE) {
                    for (ColumnValue pathParam : this.pathParams) {
                        // A "user" scope on Info_Templates is left unsubstituted, so
                        // "templates/{scope}" stays unresolved and the plain "templates" template
                        // after it is chosen.
                        if (StringUtil.equalsIgnoreCase(this.context.getName(), "Info_Templates")
                                && StringUtil.equalsIgnoreCase(pathParam.column.getName(), "scope")
                                && StringUtil.equalsIgnoreCase(pathParam.value, "user"))
                            continue;

                        // Placeholders use the column name in lower case; for example, SheetId
                        // with value 5 fills "{sheetid}".
                        path = path.replace("{" + pathParam.column.getName().toLowerCase() + "}", pathParam.value);
                    }
                } else if (stmtType == StatementType.INSERT) {
                    boolean hasParentFolderId = false;
                    boolean hasWorkspaceId = false;

                    // For an INSERT the placeholders are filled from the body values, for example
                    // WorkspaceId choosing "workspaces/{workspaceid}/folders".
                    for (ColumnValue bodyValue : this.bodyValues) {
                        String column = bodyValue.column.getName();

                        if (StringUtil.equalsIgnoreCase(this.context.getName(), "Info_Folders")) {
                            if (StringUtil.equalsIgnoreCase(column, "ParentFolderId")) {
                                hasParentFolderId = true;
                            } else if (StringUtil.equalsIgnoreCase(column, "WorkspaceId")) {
                                hasWorkspaceId = true;
                            }
                        }

                        // Checked after each body value, so the error is raised as soon as both
                        // columns have been seen.
                        if (hasParentFolderId && hasWorkspaceId) {
                            throw ErrorFactory2.create("Invalid columns specified in the INSERT statement for the 'Info_Folders' table."
                                    + " The 'ParentFolderId' and 'WorkspaceId' columns can't be both specified at the same time.");
                        }

                        // A NULL value binds no placeholder.
                        if (bodyValue.value != null)
                            path = path.replace("{" + column.toLowerCase() + "}", bodyValue.value);
                    }
                }

                if (path.indexOf("{") == -1 && path.indexOf("}") == -1) { // found one
                    this.resourceSuffix = endpoint.dataKey;
                    this.dataKey = endpoint.subPath;
                    this.unwrapData = endpoint.unwrapData;
                    break;
                }
            }
        } else {
            path = context.getAttribute("OTHER:OBJECTTYPE") + "/" + context.getAttribute("OTHER:VIEWID") + "/rows";
        }

        // If no template was fully resolved, path is the last template tried, and all template
        // paths are passed to XmlHelper.checkPlaceholders.
        if (path.indexOf("{") != -1 && path.indexOf("}") != -1) {
            String[] paths = new String[endpoints.length];

            for (int i = 0; i < endpoints.length; i++) {
                paths[i] = endpoints[i].path;
            }

            XmlHelper.checkPlaceholders(paths);
        }

        return path;
    }

    /**
     * False for tables without static templates; for these resolveEndpoint uses the view rows
     * path.
     */
    public static boolean hasEndpoint(String tableName, StatementType stmtType) {
        return findEndpoints(tableName, stmtType) != null;
    }

    /**
     * Table names are matched ignoring case. Within each list the more specific templates come
     * first, because resolveEndpoint takes the first one it can fill completely. Tables with no
     * statement-type branch use the same list for every kind, and unknown tables return null.
     */
    private static EndpointTemplate[] findEndpoints(String tableName, StatementType stmtType) {
        if (StringUtil.equalsIgnoreCase(tableName, "info_cellhistory")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{sheetid}/rows/{rowid}/columns/{columnid}/history")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_comments")) {
            if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/discussions/{discussionid}/comments")
                };
            } else if (stmtType == StatementType.UPDATE || stmtType == StatementType.DELETE) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/comments/{id}")
                };
            } else {
                // For a SELECT of comments: sheet id and comment id give a single comment, sheet
                // id and discussion id give that discussion's comments, and a sheet id alone gives
                // all discussions, read from "json/data/comments".
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/comments/{id}"),
                        new EndpointTemplate("sheets/{sheetid}/discussions/{discussionid}", "", "comments"),
                        new EndpointTemplate("sheets/{sheetid}/discussions", "data", "data/comments")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Attachments")) {
            if (stmtType == StatementType.SELECT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/attachments/{id}", false),
                        new EndpointTemplate("sheets/{sheetid}/discussions/{discussionid}/attachments"),
                        new EndpointTemplate("sheets/{sheetid}/rows/{rowid}/attachments"),
                        new EndpointTemplate("sheets/{sheetid}/comments/{commentid}", "attachments"),
                        new EndpointTemplate("sheets/{sheetid}/attachments")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/comments/{commentid}/attachments"),
                        new EndpointTemplate("sheets/{sheetid}/rows/{rowid}/attachments"),
                        new EndpointTemplate("sheets/{sheetid}/attachments")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_AttachmentVersions")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{sheetid}/attachments/{attachmentid}/versions")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_cells")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{sheetid}/rows/{rowid}")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_columns")) {
            if (stmtType == StatementType.SELECT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/columns/{id}", false),
                        new EndpointTemplate("sheets/{sheetid}/columns")
                };
            } else if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/columns")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/columns/{id}")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Discussions")) {
            if (stmtType == StatementType.SELECT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/discussions/{id}", false),
                        new EndpointTemplate("sheets/{sheetid}/rows/{rowid}/discussions"),
                        new EndpointTemplate("sheets/{sheetid}/discussions")
                };
            } else if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/rows/{rowid}/discussions"),
                        new EndpointTemplate("sheets/{sheetid}/discussions")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("sheets/{sheetid}/discussions/{id}")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_rows")) {
            // With no row id, the sheet resource is used, and buildPath yields "/json/rows".
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{sheetid}/rows/{id}", false),
                    new EndpointTemplate("sheets/{sheetid}", "rows")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_contacts")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("contacts/{id}", false),
                    new EndpointTemplate("contacts")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_favorites")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("favorites")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Users")) {
            if (stmtType == StatementType.SELECT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("users/{id}", false),
                        new EndpointTemplate("groups/{groupid}", "members", false),
                        new EndpointTemplate("users")
                };
            } else if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("users")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("users/{id}")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Folders")) {
            if (stmtType == StatementType.SELECT) {
                // "home" has no placeholders, so it is chosen whenever none of the id templates
                // before it can be filled.
                return new EndpointTemplate[]{
                        new EndpointTemplate("folders/{id}", false),
                        new EndpointTemplate("workspaces/{workspaceid}", false),
                        new EndpointTemplate("folders/{parentfolderid}", "folders"),
                        new EndpointTemplate("home")
                };
            } else if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("workspaces/{workspaceid}/folders"),
                        new EndpointTemplate("folders/{parentfolderid}/folders")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("folders/{id}")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Groups")) {
            if (stmtType == StatementType.SELECT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("groups/{id}", false),
                        new EndpointTemplate("groups")
                };
            } else if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("groups")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("groups/{id}")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "Info_Templates")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("workspaces/{workspaceid}", "templates", false),
                    new EndpointTemplate("folders/{folderid}", "templates", false),
                    new EndpointTemplate("templates/{scope}"),
                    new EndpointTemplate("templates", "data")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_serverinformation")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("serverinfo")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_home")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("home")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_workspaces")) {
            if (stmtType == StatementType.SELECT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("workspaces/{id}", false),
                        new EndpointTemplate("workspaces")
                };
            } else if (stmtType == StatementType.INSERT) {
                return new EndpointTemplate[]{
                        new EndpointTemplate("workspaces")
                };
            } else {
                return new EndpointTemplate[]{
                        new EndpointTemplate("workspaces/{id}")
                };
            }
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_workspaceshares")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("workspaces/{workspaceid}/shares/{id}", false),
                    new EndpointTemplate("workspaces/{workspaceid}/shares")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_dashboards")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sights/{id}", false),
                    new EndpointTemplate("workspaces/{workspaceid}", false),
                    new EndpointTemplate("folders/{folderid}", "sights", false),
                    new EndpointTemplate("sights", "data")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_dashboardshares")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sights/{dashboardid}/shares/{id}", false),
                    new EndpointTemplate("sights/{dashboardid}/shares")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_dashboardpublishsettings")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sights/{dashboardid}/publish")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_reports")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("reports/{id}?level=2"),
                    new EndpointTemplate("workspaces/{workspaceid}", false),
                    new EndpointTemplate("folders/{folderid}", "reports", false),
                    new EndpointTemplate("reports", "data")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_reportshares")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("reports/{reportid}/shares/{id}", false),
                    new EndpointTemplate("reports/{reportid}/shares")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_reportpublishsettings")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("reports/{reportid}/publish")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_sheets")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{id}", false),
                    new EndpointTemplate("folders/{folderid}", "sheets", false),
                    new EndpointTemplate("workspaces/{workspaceid}", false),
                    new EndpointTemplate("sheets", "data")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_sheetshares")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{sheetid}/shares/{id}"),
                    new EndpointTemplate("sheets/{sheetid}/shares")
            };
        } else if (StringUtil.equalsIgnoreCase(tableName, "info_sheetpublishsettings")) {
            return new EndpointTemplate[]{
                    new EndpointTemplate("sheets/{sheetid}/publish")
            };
        }

        return null;
    }

    public boolean hasChildEntries() {
        return this.hasChildEntries;
    }

    public HashSet<String> getSeenColumns() {
        return this.seenColumns;
    }

    public Hashtable<String,String> getMirroredParams(){
        return this.mirroredParams;
    }

    public boolean isUseHeader() {
        return this.useHeader;
    }


    /**
     * One column's outgoing value. linkedValue carries a hyperlink value merged into this entry,
     * and columnName keeps the name as written in the statement.
     */
    public class ColumnValue {
        public ColumnInfo column = null;
        public String value = "";
        public String linkedValue = "";
        public String columnName = "";

        public boolean hasHyperlink() {
            // A missing column counts as having no hyperlink; getHyperlink itself does not check
            // for null.
            if (this.column == null)
                return false;

            return !StringUtil.isEmpty(getHyperlink());
        }

        public String getHyperlink() {
            return this.column.getAttribute("OTHER:HYPERLINK");
        }
    }

    /**
     * One candidate endpoint. Its dataKey becomes resourceSuffix for buildPath, its subPath
     * becomes dataKey for getDataPath, and unwrapData is copied as is.
     */
    static class EndpointTemplate {
        public String path;
        public String dataKey;
        public String subPath;
        public boolean unwrapData;

        public EndpointTemplate(String path, String dataKey, String subPath, boolean unwrapData) {
            this.path = path;
            this.dataKey = dataKey;
            this.subPath = subPath;
            this.unwrapData = unwrapData;
        }

        /**
         * The shorter constructors fill the missing fields with null and set unwrapData to true
         * unless it is passed.
         */
        public EndpointTemplate(String path) {
            this(path, null, null, true);
        }

        public EndpointTemplate(String path, boolean unwrapData) {
            this(path, null, null, unwrapData);
        }

        public EndpointTemplate(String path, String dataKey) {
            this(path, dataKey, null, true);
        }

        public EndpointTemplate(String path, String dataKey, boolean unwrapData) {
            this(path, dataKey, null, unwrapData);
        }

        public EndpointTemplate(String path, String dataKey, String subPath) {
            this(path, dataKey, subPath, true);
        }
    }
}
