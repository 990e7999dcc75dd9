/*
 * Collects folder contents for an info table by sending GET requests to workspace and folder
 * endpoints and turning each JSON row into a result row. prepare resolves the table type and its
 * columns and configures the request settings. It then scans one root folder, the given workspace
 * ids, or every workspace from Info_Workspaces. Each fetch hands this object to a FetchRunner;
 * collect runs the current request with the shared settings, and processRow handles each returned
 * row. Nested folders found in rows are queued and fetched in first-in, first-out order until none
 * remain, and the workspaceId and folderId fields carry the current scan position onto each row.
 */
package IxreNex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;

public class WorkspaceFolderCollector extends SheetRequestBuilder implements
        ResultCollector, MetadataQueryHandler, ConnectionAware {

    /**
     * Maps each info table name to its JSON endpoint path, which is used both to extend jsonPath
     * and as the base path for column mappings.
     */
    private static final Hashtable<String, String> endpointPaths = new Hashtable<String, String>();
    static {
        endpointPaths.put("Info_Sheets", "/json/sheets");
        endpointPaths.put("Info_Reports", "/json/reports");
        endpointPaths.put("Info_Templates", "/json/templates");
        endpointPaths.put("Info_Dashboards", "/json/sights");
        endpointPaths.put("Info_Folders", "/json/folders");
    }

    private HttpRequestExecutor request;
    private boolean legacyApi;
    private String workspaceId;
    private String folderId;
    private ColumnMapper columnMapper;
    private Hashtable<String, String> mirrorValues;
    /**
     * Folder ids found in returned rows that are waiting for their own fetch.
     */
    private final Queue<String> pendingFolders = new ArrayDeque<String>();

    public void prepare(CommandContext ctx) throws SqlException {
        initialize(ctx);
        loadQuery(ctx);

        Session session = query.getStatement();
        infoType = (TypeDetection.resolve(context, session.getTableName(), true))
                .getName();
        columnMapper = TypeDetection.loadColumns(connection,
                infoType);
        legacyApi = StringUtil.isEqual(infoType, "Info_Folders");
        Props props = session.getWhere();

        String rootFolderId = TypeDetection.getCriteriaValue((Condition) props,
                "RootFolderId");
        List<String> workspaceIds = collectWorkspaceIds(props);

        boolean hasRootFolderFilter = !StringUtil.isEmpty(rootFolderId);
        boolean hasWorkspaceFilter = workspaceIds.size() > 0;

        // The root-folder and workspace filters exclude each other; for example, RootFolderId 'a'
        // together with WorkspaceId 'b' throws before any request is made.
        if (hasRootFolderFilter && hasWorkspaceFilter) {
            throw ErrorFactory2.create(
                    "When UseLegacyAPI is disabled, the RootFolderId and WorkspaceId "
                            + "filters can't be both used at the same time to query '{0}'.",
                    infoType);
        }

        configureRequest();

        if (hasRootFolderFilter) {
            scanRootFolder(rootFolderId);
        } else if (hasWorkspaceFilter) {
            for (String id : workspaceIds)
                scanWorkspace(id);
        } else {
            // Clears the folder id so that rows from workspace-level fetches carry a null folder.
            folderId = null;
            PropertyBag[] workspaces = QueryRunner.execute(
                    "SELECT Id FROM Info_Workspaces", connection);
            for (int i = 0; i < workspaces.length; i++)
                scanWorkspace(workspaces[i].get("Id"));
        }
    }

    private void configureRequest() throws SqlException {
        String jsonPath = "/json/folders";
        // Outside the legacy folders table, both the folders path and the type's own path are
        // requested, joined by a semicolon; for example, Info_Sheets gives
        // "/json/folders;/json/sheets".
        if (!legacyApi)
            jsonPath += (";" + endpointPaths.get(infoType));

        String path = endpointPaths.get(infoType);
        ColumnInfo[] cols = columnMapper.getColumns();

        for (int i = 0; i < cols.length; i++) {
            ColumnInfo ci = cols[i];
            // Mirror columns are recorded before the outputName check, so a column is mirrored
            // even when it has no output mapping.
            recordMirror(ci);
            if (StringUtil.isEmpty(ci.getAttribute("other:outputName")))
                continue;

            if (!shouldInclude(ci))
                continue;

            TypeDetection.addXPathMapping("other:outputName", settings, ci, path);
        }

        settings.set("requestType", "GET");
        settings.set("jsonPath", jsonPath);
        settings.set("UseVectorItems", "false");
    }

    private boolean shouldInclude(ColumnInfo ci) {
        boolean isReport = StringUtil.isEqual(infoType, "Info_Reports");
        boolean isSheet = StringUtil.isEqual(infoType, "Info_Sheets");
        boolean isSource = StringUtil.isEqual(ci.getName(), "SourceId")
                || StringUtil.isEqual(ci.getName(), "SourceType");

        // Sheets map only their SourceId and SourceType columns, Reports map none, and every other
        // type maps all columns that have an output name.
        if (isSheet)
            return isSource;

        return !isReport;
    }

    private static List<String> collectWorkspaceIds(Props props) {
        List<String> result = new ArrayList<String>();

        String single = TypeDetection.getCriteriaValue((Condition) props, "WorkspaceId");
        // A single equality value wins; otherwise every WorkspaceId value in the criteria is
        // gathered.
        if (!StringUtil.isEmpty(single))
            result.add(single);
        else
            TypeDetection.collectInto(props, result, "WorkspaceId");

        return result;
    }


    private void scanRootFolder(String id) throws SqlException {
        folderId = id;

        String requestUrl = baseUrl + "folders/" + folderId;

        if (StringUtil.isEqual(infoType, "Info_Sheets")) {
            // Sheets also request their source and owner info.
            requestUrl += "?include=source,ownerInfo";
        }

        settings.set("url", requestUrl);

        request = new HttpRequestExecutor();
        runFetch();

        drainPendingFolders();
    }

    private void scanWorkspace(String id) throws SqlException {
        workspaceId = id;

        String rawUrl = baseUrl + "workspaces/" + workspaceId;

        if (StringUtil.isEqual(infoType, "Info_Sheets")) {
            rawUrl += "?include=source,ownerInfo";
        }

        settings.set("url", rawUrl);

        // A new executor is created for each fetch, and collect uses whichever one is current.
        request = new HttpRequestExecutor();
        runFetch();
        drainPendingFolders();

    }


    private void drainPendingFolders() throws SqlException {
        while (pendingFolders.size() > 0) {
            folderId = pendingFolders.remove();
            String requestUrl = baseUrl + "folders/" + folderId;

            if (StringUtil.isEqual(infoType, "Info_Sheets")) {
                requestUrl += "?include=source,ownerInfo";
            }

            settings.set("url", requestUrl);
            request = new HttpRequestExecutor();
            runFetch();
        }
        // Reset so that later rows do not inherit the last nested folder.
        folderId = null;
    }

    private void runFetch() throws SqlException {
        new FetchRunner(connection, this).run(false);
    }

    public void collect() throws Exception {
        context.execute(request, settings, this);
    }

    public List<PropertyBag> getResults() throws Exception {
        return null;
    }

    public String getSource() {
        return null;
    }

    public void processRow(PropertyBag result) throws SqlException {
        applyMirrorValues(result);

        // A row from the folders array queues its id for a later fetch; outside legacy mode the
        // row itself is not emitted.
        if (StringUtil.isEqual(result.get("json:repeatElementName"),
                "folders")) {
            String nestedFolderId = result.get("id");
            pendingFolders.add(nestedFolderId);

            if (!legacyApi)
                return;
        }

        // Legacy rows name the folder they were found in as ParentFolderId; all other rows name it
        // as FolderId.
        if (legacyApi)
            result.set("ParentFolderId", folderId);
        else
            result.set("FolderId", folderId);

        result.set("WorkspaceId", workspaceId);
        context.endRow();
    }

    private void recordMirror(ColumnInfo ci) {
        // Only columns flagged other:mirror that have a value in the WHERE criteria are stored; a
        // flagged column without a value is left out.
        if (!StringUtil.toBoolean(ci.getAttribute("other:mirror"), false))
            return;

        if (mirrorValues == null)
            mirrorValues = new Hashtable<String, String>();

        String name = ci.getName();
        String value = TypeDetection.getCriteriaValue(query.getStatement()
                .getWhere(), name);
        if (!StringUtil.isEmpty(value))
            mirrorValues.put(name, value);
    }

    private void applyMirrorValues(PropertyBag result) throws SqlException {
        if (mirrorValues == null)
            return;

        // Every mirrored value is copied onto each row that does not give the column itself.
        Enumeration<String> keys = mirrorValues.keys();
        while (keys.hasMoreElements()) {
            String name = keys.nextElement();
            if (!result.contains(name))
                result.set(name, mirrorValues.get(name));
        }
    }
}
