/*
 * Builds and runs a paged HTTP GET for JSON rows. execute reads connection properties and the
 * object's info type, then either hands folder and workspace lists to a collector or fills
 * settings with JSON paths, element maps and the URL. It then wraps row handlers into a chain and
 * pipes an HttpRequestExecutor, with this object as the row receiver. onRow stores the reported
 * total and passes each row down the chain. After the request, further pages are queued on the
 * page provider, either by last key or by page numbers.
 */
package IxreNex;

import java.util.Hashtable;

public class JsonRowsRequestBuilder extends SheetRequestBuilder implements MetadataQueryHandler, ConnectionAware {

    /**
     * Head of the handler chain: each new handler wraps the one set before it. While it is null,
     * onRow only records totals.
     */
    private RowHandler endHandler = null;
    /**
     * Set by every onRow call; execute reads it after the pipe to size the prefetch.
     */
    private int totalRows = 0;
    /**
     * Chooses the pagination URL parameters and how the next page is queued; set at the start of
     * execute.
     */
    private boolean useTokenPaging;
    
    @Override
    public void execute(CommandContext commandContext) throws SqlException {
        // Both init calls run before any of the code below reads rowRequest, query, infoType or
        // settings.
        this.initialize(commandContext);
        this.initSheetRequest(commandContext);
        
        // View DDL is rejected before any request is sent.
        if (this.query.getStatementType() == StatementType.CREATEVIEW || this.query.getStatementType() == StatementType.ALTERVIEW) { // not writable DDL
            throw ErrorFactory2.create("Only Tables can be used as DDL targets.");
        }

        hideFormatting = StringUtil.toBoolean(connection.getProperty("HideFormattingCharacters"), false);
        // An empty property falls back to Auto, and toCellMode also maps unknown values to Auto.
        valueMode = toCellMode(StringUtil.defaultIfEmpty(connection.getProperty("ValueSource"), "Auto"));

        SheetKind sheetType = SheetKind.UNKNOWN;
        ObjectContext objContext = this.rowRequest.getContext();
        ColumnMapper mapper = this.rowRequest.getColumnMapper();

        useTokenPaging = StringUtil.toBoolean(objContext.getAttribute("other:useTokenPagination"), false);

        String jsonPath = null;
        String jsonSubPath = null;

        boolean isJsonHome = this.rowRequest.isJsonHome();
        // When true, a HeaderRowHandler becomes the innermost handler of the chain.
        boolean skipFirst = StringUtil.toBoolean(this.connection.getProperty("Header"), false); 

        // A non-empty object type means one sheet or report is fetched by its view id.
        boolean isSheetRequest = !StringUtil.isEmpty(objContext.getAttribute("OTHER:OBJECTTYPE"));
        boolean isAttachment = StringUtil.equalsIgnoreCase(infoType, "Info_Attachments");
        boolean isSheets = StringUtil.equalsIgnoreCase(infoType, "Info_Sheets");
        boolean isReports = StringUtil.equalsIgnoreCase(infoType, "Info_Reports");
        boolean isTemplates = StringUtil.equalsIgnoreCase(infoType, "Info_Templates");
        boolean isDashboards = StringUtil.equalsIgnoreCase(infoType, "Info_Dashboards");
        boolean isTemplateUser = false;

        // Templates count as a file list only when the WHERE clause's Scope criterion is "user".
        if (isTemplates) {
            String scopeVal = TypeDetection.getCriteriaValue(query.getWhere().getCondition(), "Scope");
            isTemplateUser = StringUtil.equalsIgnoreCase(scopeVal, "user");
        }

        boolean isFolders = StringUtil.equalsIgnoreCase(infoType, "Info_Folders");

        boolean isFileList = isSheets || isReports || isFolders || isDashboards || isTemplateUser;
        boolean isFolderRequest = this.rowRequest.isFolderLookup() || isFolders;
        
        // Folder lookups of file lists go to the collector and return early, so none of the
        // settings below are applied for them.
        if (isFileList && isFolderRequest && !useLegacyApi) { // folder/workspace request
            commandContext.run(new WorkspaceFolderCollector(), settings);
            return;
        }
        
        if (isSheetRequest) { // sheet fetch
            // The value "reports", in any case, gives REPORT; every other object type gives SHEET.
            sheetType = StringUtil.equalsIgnoreCase(objContext.getAttribute("OTHER:OBJECTTYPE"), "reports") ? SheetKind.REPORT : SheetKind.SHEET;
            
            // for single-sheet requests, make sure that the endpoints return the
            // row's ID back to us. 
            jsonPath = "/json/rows";
            // Element map entries go in as path and name pairs added one after the other, so each
            // name follows its path.
            this.settings.add("elementmap:path", "/json/rows/id");
            this.settings.add("elementmap:name", "rowid");
        } else {
            // The xpaths are split in two: the relative root of the rows and the sub path.
            // Aggregate and renamed xpaths are then registered relative to that root.
            
            String relativeXPath = objContext.getAttribute("other:relativexpath");
            
            // jsonPath is the root of the rows, and jsonSubPath is the path under it; both are
            // later stored in settings.
            jsonPath = this.rowRequest.resolvePath(relativeXPath);
            jsonSubPath = this.rowRequest.getDataPath();
            
            for (ColumnInfo column : mapper.getColumns()) {
                String jsonPathToUse = jsonPath;
                
                String aggrExpression = column.getProperty("other:aggregatexpath");
                String rename = column.getProperty("other:outputname");

                // For comments, multi-row requests map DiscussionId through the single relative
                // path and skip the checks below, while single-row requests use the sub path for
                // every other column.
                if (StringUtil.equalsIgnoreCase(infoType, "Info_Comments") == true) {
                    if (this.rowRequest.isMultiRow()) {
                        // For multi-row comment rollup, we need to set use the relative path for 
                        // the DiscussionId field.  
                        if (StringUtil.equalsIgnoreCase(column.getName(), "DiscussionId")) {
                            TypeDetection.addXPathMapping("other:singleRelativeXPath", this.settings, column, jsonPathToUse);
                            continue;
                        }
                    } else {
                        // For single-row path we use the sub path for all fields but the DiscussionId. 
                        if (!StringUtil.equalsIgnoreCase(column.getName(), "DiscussionId")) {
                            jsonPathToUse = jsonSubPath;
                        }
                    }
                }
                
                // An aggregate path wins over a rename, and a column with neither gets no mapping.
                if (!StringUtil.isEmpty(aggrExpression)) {
                    TypeDetection.addAggregateMapping(column, this.settings, "other:aggregatexpath", "aggregatexpaths#", "aggregatenames#", jsonPathToUse);
                } else if (!StringUtil.isEmpty(rename)) {
                    TypeDetection.addXPathMapping("other:outputname", this.settings, column, jsonPathToUse); 
                }
            }
        }

        // default page size is 500
        int pageSize = StringUtil.toInt(settings.get("PageSize"), 500);
        // Holds the page to fetch: a page number under numbered paging, a last key under token
        // paging. An empty value means the first page.
        String overridePage = this.settings.get("rows@next");
        
        // A folder request with no filters is also parsed with the JSON home parser.
        if (isFolders && !isJsonHome) {
            isJsonHome = this.rowRequest.getFilters().size() == 0;
        }

        this.settings.set("UseTokenPagination", StringUtil.fromBoolean(useTokenPaging));
        this.settings.set("useJsonHomeParser", StringUtil.fromBoolean(isJsonHome));

        if (isReports || isSheets) {
            this.settings.set("GetAllRepeatElementTags", "false");
        }
        
        // These two maps let onRow read totalRowCount and totalCount from each response.
        this.settings.add("elementmap:path", "/json/totalCount");
        this.settings.add("elementmap:name", "totalCount");
        this.settings.add("elementmap:path", "/json/totalRowCount");
        this.settings.add("elementmap:name", "totalRowCount");
        this.settings.set("jsonPath", jsonPath);
        this.settings.set("subJsonPath", jsonSubPath);
        this.settings.set("url", buildUrl(objContext, sheetType, pageSize, overridePage, isSheetRequest));
        this.settings.set("requesttype", "GET");
        this.settings.set("isinfo", StringUtil.fromBoolean(StringUtil.startsWith(objContext.getName(), "Info_", true)));

        // The chain grows from the inside out: the header handler comes first, then the sheet
        // handler or one handler chosen by info type, with JSON home checked first, and finally
        // the alias handler outermost when there are aggregate aliases.
        if (skipFirst) {
            this.endHandler = new HeaderRowHandler();
        }
        if (sheetType != SheetKind.UNKNOWN) {
            this.endHandler = new SheetRowHandler(this.endHandler, mapper, sheetType, this.valueMode, hideFormatting);
        } else {
            // with the JSON home parser only the needed fields are passed back up
            // (e.g. folder result or workspace result).
            if (isJsonHome) {
                this.endHandler = new JsonHomeRowHandler(this.endHandler, mapper.getColumns(), this.infoType);
            } else if (isAttachment) {
                this.endHandler = new AttachmentRowHandler(this.endHandler);
            } else if (isFolders) {
                Hashtable<String, String> folderWorkspaces = parseStringMap(this.settings.get("other:foldersandworkspaces"));
                this.endHandler = new FolderRowHandler(this.endHandler, folderWorkspaces);
            } else if (isSheets || isReports) {
                // Maps each sheet or report view id to its folder and workspace ids.
                Hashtable<String, String[]> referenceIdToLocations = loadReferenceLocations((isSheets) ? "sheets" : "reports");
                this.endHandler = new SheetListRowHandler(this.endHandler, referenceIdToLocations);
            } else if (isTemplates || isDashboards) {
                // Starts empty, so a missing locations setting still gives the handler a map.
                Hashtable<String, String[]> referenceIdToLocations = new Hashtable<String, String[]>();
                String locations = (isTemplates) ? this.settings.get("other:templatelocations") : this.settings.get("other:dashboardlocations");
                
                if (!StringUtil.isEmpty(locations)) {
                    referenceIdToLocations = parseArrayMap(locations);
                }
                
                this.endHandler = new LocationRowHandler(this.endHandler, referenceIdToLocations);
            }

            Hashtable<String, String> aggrAliases = this.rowRequest.getAggregateAliases();
            if (aggrAliases.size() > 0) {
                this.endHandler = new AliasRowHandler(this.endHandler, aggrAliases);
            }
        }

        HttpRequestExecutor wget = new HttpRequestExecutor();
        // totalRows, read below, holds whatever onRow last stored while rows came back through
        // this pipe.
        context.pipe(wget, settings, this);
        
        boolean isFirst = StringUtil.isEmpty(overridePage);

        // Under token paging every page queues only its successor, and an empty last key ends the
        // chain; under numbered paging the first page queues all the rest at once.
        if (this.useTokenPaging) {
            // with token paging the next page is queued from the last key of this page.
            PageProvider provider = (PageProvider) context.getObject("pageprovider");
            String lastKey = wget.getLastKey();
            
            if (!StringUtil.isEmpty(lastKey)) {
                provider.addPage(lastKey);
            }
        } else if (isFirst) {
            prefetchPages(pageSize, totalRows);
        }
    }

    /**
     * A sheet request uses baseUrl, then the object type, a slash and the view id; otherwise it
     * uses the request path plus the query string.
     */
    private String buildUrl(ObjectContext objContext, SheetKind sheetKind, int pageSize,
            String overridePage, boolean isSheetRequest) throws SqlException {
        UrlBuilder url = null;
        
        if (isSheetRequest) {
            url = new UrlBuilder(this.baseUrl
                    + objContext.getAttribute("OTHER:OBJECTTYPE") + "/"
                    + objContext.getAttribute("OTHER:VIEWID"));
        } else {
            url = new UrlBuilder(this.baseUrl
                    + this.rowRequest.getRequestPath()
                    + this.rowRequest.getQueryString());
        }

        boolean isFirst = StringUtil.isEmpty(overridePage);

        if (this.rowRequest.isPaged()) {
            this.addPaginationParams(pageSize, overridePage, url, isFirst);
        }

        // The report level parameter is sent only on the first page.
        if (isFirst && sheetKind == SheetKind.REPORT) {
            url.addParameter("level", this.connection.getProperty("ReportCompatibilityLevel"));
        }

        return url.toString();
    }

    /**
     * With pageSize 500 and an empty overridePage this adds pageSize=500&page=1, and with
     * overridePage "3" it adds page=3. Token paging adds paginationType=token and maxItems=500,
     * plus lastKey on every page after the first.
     */
    private void addPaginationParams(int pageSize, String overridePage, UrlBuilder url, boolean isFirst) throws SqlException {
        if (!this.useTokenPaging) {
            url.addParameter("pageSize", StringUtil.fromInt(pageSize));
            url.addParameter("page", StringUtil.fromInt(StringUtil.toInt(overridePage, 1)));
        } else {
            url.addParameter("paginationType", "token");
            url.addParameter("maxItems", StringUtil.fromInt(pageSize));
            if (!isFirst) {
                url.addParameter("lastKey", overridePage);
            }
        }
    }

    /**
     * Matching ignores case: "value" gives Value and "displayvalue" gives DisplayValue.
     */
    private CellMode toCellMode(String valueOrDisplay) {
        if (StringUtil.equalsIgnoreCase(valueOrDisplay, "Value")) {
            return CellMode.Value;
        } else if (StringUtil.equalsIgnoreCase(valueOrDisplay, "DisplayValue")) {
            return CellMode.DisplayValue;
        }

        return CellMode.Auto;
    }

    /**
     * Scans every table the connection lists and keeps those of the given object type, keyed by
     * view id with {FolderId, WorkspaceId}; for a repeated view id, the later row wins.
     */
    private Hashtable<String, String[]> loadReferenceLocations(String objectType) throws SqlException {
        Hashtable<String, String[]> infoMap = new Hashtable<String, String[]>();

        for (ObjectContext row : connection.getTables(null, null, null, false).getItems()) {
            if (StringUtil.equalsIgnoreCase(row.getAttribute("OTHER:OBJECTTYPE"), objectType)) {
                infoMap.put(row.getAttribute("OTHER:VIEWID"), new String[]{row.getAttribute("FolderId"), row.getAttribute("WorkspaceId")});
            }
        }

        return infoMap;
    }

    /**
     * Queues pages 2 through n, since page 1 is the request just made. It returns without queueing
     * when prefetch is disabled, the page size is not positive, the row limit fits in one page,
     * the total fits in one page, or there is no provider.
     */
    protected void prefetchPages(int pageSize, int rowCount) throws SqlException {
        if (this.rowRequest.isPrefetchDisabled()) {
            return;
        }

        if (pageSize <= 0) {
            return;
        }
        
        int limit = this.rowRequest.getRowLimit();
        if ((limit != -1) && (limit <= pageSize)) {
            return;
        }
        
        if (rowCount <= pageSize) {
            return;
        }
        
        PageProvider provider = (PageProvider) context.getObject("pageprovider");

        if (provider == null) {
            return;
        }
        
        // A limit of -1 means no limit, so the total alone decides how many pages there are.
        if (limit != -1)
        	limit = Math.min(limit, rowCount);
        else
        	limit = rowCount;

        // Dividing as double avoids truncation: with pageSize 500 and 1234 rows, 2.468 rounds up
        // to 3, which queues "2" and "3"; with a limit of 800, 1.6 rounds up to 2, which queues
        // only "2".
        int pages = (int) Math.ceil(limit / ((double) pageSize));

        for (int i = 2; i <= pages; i++) {
            provider.addPage(StringUtil.fromInt(i));
        }
    }

    @Override
    public String getLastError() {
        // Always returns null.
        return null;
    }

    @Override
    public void onRow(PropertyBag rc) throws SqlException {
        // A missing count parses to -1. totalRowCount is preferred over totalCount; when both are
        // missing, totalRows is -1, which is never above the page size, so nothing is prefetched.
        int rowCount = StringUtil.toInt(rc.getValueAt("totalRowCount", 0), -1);
        int docCount = StringUtil.toInt(rc.getValueAt("totalCount", 0), -1);
        totalRows = ((rowCount == -1) ? docCount : rowCount);

        if (this.endHandler != null) {
            this.endHandler.onRow(rc);
        }

        // When emptyItem reads 0, the pipe's context is cancelled.
        if (rc.getInt("emptyItem") == 0) {
            this.context.cancel();
        }
    }
}
