/*
 * A static entry point makes one runner per call. The runner fills its case-insensitive input map
 * from the statement, then from the script defaults, and checks the required inputs. It then
 * dispatches on the operation name. Each branch builds a JSON body through set, sends it with
 * call, which opens a fresh command context every time, and writes results into the output map.
 * The entry point then reads that map in output-column order to make the single result row.
 */
package IxreNex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs a stored procedure (EXEC, CALL) through its operation script (.rsb): the values given are
 * matched with the script's inputs, by name or by position; the operation the script names (the
 * operationName of smartsheetadoExecuteOperation, or a core operation) makes the Smartsheet API
 * calls it needs; the script's outputs are the columns of the one row it returns.
 */
final class ProcedureRunner {
    /** The API collection of each objectType the share scripts set. */
    private static final String[][] COLLECTIONS = {{"sheet", "sheets"}, {"report", "reports"},
            {"dashboard", "sights"}, {"workspace", "workspaces"}};

    private final SmartsheetProvider provider;
    private final Query query;
    /**
     * The first element the script parser returns; its set: and info: attributes give the
     * operation name, object type, title and the _input op names.
     */
    private final JsonNode summary;
    /** The inputs given, by name in any case. */
    private final Map<String, Object> in = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    /** The outputs made, by name in any case. */
    private final Map<String, String> out = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private ProcedureRunner(SmartsheetProvider provider, Query query, JsonNode summary) {
        this.provider = provider;
        this.query = query;
        this.summary = summary;
    }

    /**
     * Checks that the script exists before parsing it, so an unknown procedure name fails with a
     * statement error and no parse is done.
     */
    static ResultCursor run(SmartsheetProvider provider, Query query) throws SqlException {
        ExecStatement exec = (ExecStatement) query.getStatement();
        String script = exec.getProcedureName() + ".rsb";
        if (!SmartsheetSchemas.getSmartsheetSchema().hasRsdFile(script)) {
            throw ErrorFactory2.statementError("The procedure '{0}' does not exist.", exec.getProcedureName());
        }
        RsdParser parser = new RsdParser(null, null);
        // The first parsed element acts as the summary; the whole list is then scanned for inputs
        // and outputs.
        List<JsonNode> elements = parser.parse(parser.load(script));
        ProcedureRunner runner = new ProcedureRunner(provider, query, elements.get(0));
        List<JsonNode> inputs = new ArrayList<JsonNode>();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (JsonNode e : elements) {
            String name = e.getAttribute("info:name");
            // Inputs named "*" are left out, so they never take a position in positional binding.
            // Outputs become columns numbered in script order, with a missing data type read as
            // string.
            if ("input".equals(e.getAttribute("info:type")) && !"*".equals(name)) {
                inputs.add(e);
            } else if ("output".equals(e.getAttribute("info:type"))) {
                columns.add(new ColumnInfo(columns.size(), name, StringUtil.defaultIfEmpty(e.getAttribute("info:datatype"), "string")));
            }
        }
        // Positional binding: an unnamed value takes the name of the input at the current
        // position, and the position moves on for named values too. With inputs [SheetId,
        // NewName], "EXEC CopySheet 5, 'x'" binds SheetId=5 and NewName='x'; a third unnamed value
        // throws the "takes 2 inputs" error.
        int position = 0;
        for (ColumnEntry entry : exec.getColumnEntries()) {
            String name = entry.getName();
            if (name == null && position >= inputs.size()) {
                throw ErrorFactory2.statementError("The procedure '{0}' takes {1} inputs.", exec.getProcedureName(), inputs.size());
            }
            name = name != null ? name : inputs.get(position).getAttribute("info:name");
            position++;
            // Each value is read as a literal and stored raw. A second value for the same name, in
            // any case, replaces the first.
            runner.in.put(name, ((LiteralValue) entry.getValue()).getValue());
        }
        for (JsonNode input : inputs) {
            String name = input.getAttribute("info:name");
            // A default fills in only when text gives null, so an empty string also gets the
            // default.
            if (runner.text(name) == null && input.getAttribute("info:default") != null) {
                runner.in.put(name, input.getAttribute("info:default"));
            }
            // Required inputs are checked after the defaults are applied, so a default satisfies
            // the requirement.
            if (StringUtil.toBoolean(input.getAttribute("info:required"), false)) {
                runner.need(name);
            }
        }
        // set:operationName wins; info:op is used only when it is empty.
        runner.perform(StringUtil.defaultIfEmpty(runner.summary.getAttribute("set:operationName"), runner.summary.getAttribute("info:op")));
        List<Object[]> rows = new ArrayList<Object[]>();
        // With no outputs the result has no rows. Otherwise it has exactly one row, and outputs
        // that were never written are null there.
        if (!columns.isEmpty()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = runner.out.get(columns.get(i).getName());
            }
            rows.add(row);
        }
        return QueryResult.of(columns.toArray(new ColumnInfo[0]), rows).getCursor();
    }

    /** The work of each operation; what it makes goes to the outputs. */
    private void perform(String operation) throws SqlException {
        // The shares path is built for every operation ending in "Share" and for ShareObject,
        // before the switch. With objectType "dashboard" and dashboardId=7 it becomes
        // "sights/7/shares", and it throws at once when the id input is missing.
        String objectType = summary.getAttribute("set:objectType");
        String shares = operation.endsWith("Share") || operation.equals("ShareObject")
                ? collection(objectType) + "/" + need(objectType + "Id") + "/shares" : null;
        switch (operation) {
            case "CopySheet":
            case "MoveSheet": {
                // Copy and move differ only in the path suffix and in newName; set skips the null
                // newName for a move.
                boolean copy = operation.equals("CopySheet");
                JsonWriter body = new JsonWriter();
                set(body, "/json/destinationType", need("DestinationType").toLowerCase(), CellFormat.STRING);
                set(body, "/json/destinationId", text("DestinationId"), CellFormat.INTEGER);
                set(body, "/json/newName", copy ? text("NewName") : null, CellFormat.STRING);
                // Only non-empty Include and Exclude reach the query string; for example
                // SheetId=12 with Include "data" posts to "sheets/12/copy?include=data".
                call("POST", "sheets/" + need("SheetId") + (copy ? "/copy" : "/move")
                        + query("include", text("Include"), "exclude", text("Exclude")), body.toString(), "/json/result");
                provider.invalidate(null);
                break;
            }
            case "CreateSheet": {
                JsonWriter body = new JsonWriter();
                set(body, "/json/name", need("SheetName"), CellFormat.STRING);
                // The three lists are paired by rank, not by number: ColumnName#1 and ColumnName#3
                // sit at indexes 0 and 1 and pair with the first two ColumnType values.
                List<String> names = values("ColumnName");
                List<String> types = values("ColumnType");
                List<String> primary = values("PrimaryColumn");
                for (int i = 0; i < names.size(); i++) {
                    // Example: ColumnName#1=A and ColumnName#2=B with no PrimaryColumn make A
                    // TEXT_NUMBER and primary true, and B TEXT_NUMBER and primary false. An
                    // explicit PrimaryColumn at an index is used as given.
                    String path = "/json/columns[" + i + "]/";
                    set(body, path + "title", names.get(i), CellFormat.STRING);
                    set(body, path + "type", i < types.size() ? types.get(i) : "TEXT_NUMBER", CellFormat.STRING);
                    // One column must be primary: the first one when none is marked.
                    boolean first = i == 0 && !primary.stream().anyMatch(p -> StringUtil.toBoolean(p, false));
                    set(body, path + "primary", i < primary.size() ? primary.get(i) : String.valueOf(first), CellFormat.BOOLEAN);
                }
                // The new sheet's id comes from the first record at /json/result; first throws
                // when the response has none.
                out.put("Id", first(call("POST", "sheets", body.toString(), "/json/result")).get("id"));
                provider.invalidate(null);
                break;
            }
            case "CopyRowsToAnotherSheet":
            case "MoveRowsToAnotherSheet": {
                // RowIds takes precedence; the file is read only when RowIds is empty, and its
                // UTF-8 text must hold the same comma-separated list.
                String ids = text("RowIds");
                if (ids == null && text("RowIdsFilePath") != null) {
                    ids = new String(read(Paths.get(text("RowIdsFilePath"))), StandardCharsets.UTF_8);
                }
                if (ids == null) {
                    throw ErrorFactory2.statementError("Either RowIds or RowIdsFilePath is required.");
                }
                JsonWriter body = new JsonWriter();
                String[] list = StringUtil.split(ids.trim(), true, ',');
                // Each id is trimmed and written as an integer element of rowIds, in input order.
                for (int i = 0; i < list.length; i++) {
                    set(body, "/json/rowIds[" + i + "]", list[i].trim(), CellFormat.INTEGER);
                }
                set(body, "/json/to/sheetId", need("DestinationSheetId"), CellFormat.INTEGER);
                List<PropertyBag> moved = call("POST", "sheets/" + need("SheetId") + "/rows/" + (operation.startsWith("Copy") ? "copy" : "move")
                        + query("include", text("Include"), "ignoreRowsNotFound", text("IgnoreRowsNotFound")), body.toString(), "/json/rowMappings");
                // AffectedRows counts the rowMappings records the API returned, not the ids that
                // were sent.
                out.put("AffectedRows", String.valueOf(moved.size()));
                break;
            }
            case "ShareObject": {
                // At least one of UserEmail and GroupId must be given; when both are, both go into
                // the single share object of the array body.
                if (text("UserEmail") == null && text("GroupId") == null) {
                    throw ErrorFactory2.statementError("Either UserEmail or GroupId is required.");
                }
                JsonWriter body = new JsonWriter();
                set(body, "/json[0]/email", text("UserEmail"), CellFormat.STRING);
                set(body, "/json[0]/groupId", text("GroupId"), CellFormat.INTEGER);
                set(body, "/json[0]/accessLevel", need("AccessLevel"), CellFormat.STRING);
                set(body, "/json[0]/subject", text("EmailSubject"), CellFormat.STRING);
                set(body, "/json[0]/message", text("EmailMessage"), CellFormat.STRING);
                set(body, "/json[0]/ccMe", text("CcMe"), CellFormat.BOOLEAN);
                out.put("Id", first(call("POST", shares + query("sendEmail", text("SendEmail")), body.toString(), "/json/result")).get("id"));
                break;
            }
            case "UpdateObjectShare": {
                JsonWriter body = new JsonWriter();
                set(body, "/json/accessLevel", need("AccessLevel"), CellFormat.STRING);
                call("PUT", shares + "/" + need("ShareId"), body.toString(), "/json");
                break;
            }
            case "DeleteObjectShare":
                call("DELETE", shares + "/" + need("ShareId"), null, "/json");
                break;
            case "DeleteAttachment":
                // DeleteAllVersions, false by default, adds "/versions" so that every version of
                // the attachment goes rather than the one attachment.
                call("DELETE", "sheets/" + need("SheetId") + "/attachments/" + need("AttachmentId")
                        + (StringUtil.toBoolean(text("DeleteAllVersions"), false) ? "/versions" : ""), null, "/json");
                break;
            case "DeleteSheet": {
                String id = text("SheetId");
                if (id == null) {
                    // Without SheetId every sheet is listed and the first one whose name matches
                    // SheetName, ignoring case, is kept. When neither input is given, need throws
                    // either inside the loop or at the check after it.
                    for (PropertyBag sheet : call("GET", "sheets?includeAll=true", null, "/json/data")) {
                        id = id == null && sheet.get("name").equalsIgnoreCase(need("SheetName")) ? sheet.get("id") : id;
                    }
                }
                if (id == null) {
                    throw ErrorFactory2.statementError("No sheet is named '{0}'.", need("SheetName"));
                }
                call("DELETE", "sheets/" + id, null, "/json");
                provider.invalidate(null);
                break;
            }
            case "DeleteUser":
                call("DELETE", "users/" + need("UserId") + query("removeFromSharing", text("RemoveFromSharing"),
                        "transferSheets", text("TransferOwnership"), "transferTo", text("TransferTo")), null, "/json");
                break;
            case "UploadAttachmentOrVersion": {
                String sheet = "sheets/" + need("SheetId");
                // The target is chosen in this order: attachmentVersion object type, then
                // CommentId, then RowId, then the sheet itself. SheetId=1 with RowId=9 gives
                // "sheets/1/rows/9/attachments".
                String path = objectType.equals("attachmentVersion") ? sheet + "/attachments/" + need("AttachmentId") + "/versions"
                        : text("CommentId") != null ? sheet + "/comments/" + text("CommentId") + "/attachments"
                        : text("RowId") != null ? sheet + "/rows/" + text("RowId") + "/attachments" : sheet + "/attachments";
                // Name is required and becomes the file name of the upload; the file itself comes
                // from FilePath or Content.
                call("FileUpload", path, need("Name"), "/json/result");
                break;
            }
            case "ImportFile":
                importFile();
                break;
            case "DownloadAttachment":
                download();
                break;
            case "GetOAuthAuthorizationURL":
                // The base URL's path is replaced by /b/authorize and a leading "api." host label
                // becomes "app.". The query holds only the non-empty parameters, with the client
                // id taken from the input or the connection property.
                out.put("URL", URI.create(settings().get("baseurl")).resolve("/b/authorize").toString().replaceFirst("://api\\.", "://app.")
                        + query("response_type", "code", "client_id", setting("OAuthClientId"), "scope", text("Scope"),
                        "redirect_uri", text("CallbackUrl"), "state", text("State")));
                break;
            case "GetOAuthAccessToken":
                // Both token operations share one exchange and differ only in grant type and the
                // name of the parameter that carries the code or refresh token.
                token("authorization_code", "code", need("Verifier"));
                break;
            case "RefreshOAuthAccessToken":
                token("refresh_token", "refresh_token", need("OAuthRefreshToken"));
                break;
            case "coreCreateSchema":
                createSchema();
                break;
            case "coreClearMetadataCache":
                // The named cache is invalidated unless CacheType starts with "Procedure",
                // ignoring case; for procedures nothing is done and Success is still set.
                if (!StringUtil.startsWith(text("CacheType"), "Procedure", true)) {
                    provider.invalidate(text("Name"));
                }
                break;
            case "coreInstallLicense":
                // Always throws, so Success is never set for this operation.
                throw ErrorFactory2.create("A license cannot be installed or activated through the driver.");
            default:
                throw ErrorFactory2.statementError("The operation '{0}' is not supported.", operation);
        }
        // Reached only when a branch finishes without throwing; an unknown operation throws in
        // default and never gets here.
        out.put("Success", "true");
    }

    /** Imports a CSV or XLSX file as a new sheet (home, a folder or a workspace); Overwrite replaces the sheet of that name there. */
    private void importFile() throws SqlException {
        String folder = text("FolderId");
        // FolderId wins over WorkspaceId. With neither, the container is null and the import goes
        // to "sheets/import" at the top level.
        String container = folder != null ? "folders/" + folder : text("WorkspaceId") != null ? "workspaces/" + text("WorkspaceId") : null;
        String replaced = null;
        if (StringUtil.toBoolean(text("Overwrite"), false)) {
            if (container == null) {
                throw ErrorFactory2.statementError("Overwrite needs FolderId or WorkspaceId.");
            }
            // Every sheet in the container is scanned and the last one whose name matches,
            // ignoring case, is the one replaced; DeleteSheet keeps the first match instead.
            for (PropertyBag sheet : call("GET", container, null, "/json/sheets")) {
                replaced = sheet.get("name") != null && sheet.get("name").equalsIgnoreCase(need("SheetName")) ? sheet.get("id") : replaced;
            }
        }
        String file = need("FileName");
        // Without Content, FileName doubles as FilePath, so call uploads the file from disk. With
        // Content the data is sent as a stream and FileName only names it.
        if (in.get("Content") == null) {
            in.put("FilePath", file);
        }
        // The upload name is only the last segment of FileName, so "C:/data/list.csv" is sent as
        // "list.csv".
        PropertyBag sheet = first(call("FileUpload", (container == null ? "" : container + "/") + "sheets/import" + query("sheetName", need("SheetName"),
                "headerRowIndex", text("HeaderRowIndex"), "primaryColumnIndex", text("PrimaryColumnIndex")), Paths.get(file).getFileName().toString(), "/json/result"));
        // The old sheet is deleted only after the import has returned a record, so a failed import
        // leaves it in place.
        if (replaced != null) {
            call("DELETE", "sheets/" + replaced, null, "/json");
        }
        for (String name : new String[] {"Id", "Name", "AccessLevel", "Permalink"}) {
            // Each output name maps to the camel-case key of the record: "AccessLevel" reads
            // "accessLevel".
            out.put(name, sheet.get(Character.toLowerCase(name.charAt(0)) + name.substring(1)));
        }
        provider.invalidate(null);
    }

    /** Reads an attachment's file through its URL: saved under Location, written to FileStream, or returned as Content. */
    private void download() throws SqlException {
        // SheetID and AttachmentID find SheetId and AttachmentId too, because the input map
        // ignores case.
        PropertyBag attachment = first(call("GET", "sheets/" + need("SheetID") + "/attachments/" + need("AttachmentID"), null, "/json"));
        PropertyBag settings = settings();
        // URI.resolve keeps an absolute attachment URL as it is and resolves a relative one
        // against the base URL.
        URI url = URI.create(settings.get("baseurl")).resolve(attachment.get("url"));
        byte[] data;
        try {
            // The file is fetched with a plain client built from the connection settings, outside
            // call, so none of call's JSON handling applies to it.
            HttpResponse<byte[]> response = new HttpConfig(provider.newContext(null).getConnection(), settings).getClient()
                    .send(HttpRequest.newBuilder(url).build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status of 400 or more ends the download with an error that names the status and
            // the URL.
            if (response.statusCode() >= 400) {
                throw ErrorFactory2.create("HTTP error {0} from [{1}].", String.valueOf(response.statusCode()), url);
            }
            data = response.body();
        } catch (IOException | InterruptedException e) {
            throw ErrorFactory2.wrap(e, "The download from [{0}] failed: {1}", url, e.getMessage());
        }
        out.put("URL", attachment.get("url"));
        if (text("Location") != null) {
            Path target = Paths.get(text("Location")).resolve(StringUtil.defaultIfEmpty(text("FileName"), attachment.get("name")));
            String name = target.getFileName().toString();
            // With no dot, the insertion point is the end of the name, so "notes" becomes "notes
            // (1)".
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            // Override is true by default, which overwrites an existing file. When it is false,
            // numbers are tried from the original name until one is free: "report.pdf", then
            // "report (1).pdf", then "report (2).pdf".
            for (int n = 1; Files.exists(target) && !StringUtil.toBoolean(text("Override"), true); n++) {
                target = target.resolveSibling(name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            write(target, data);
        } else if (!write(data)) {
            out.put("Content", Base64.getEncoder().encodeToString(data));
        }
    }

    /** Exchanges a code (or refresh token) for tokens at the token endpoint of the API. */
    private void token(String grant, String name, String value) throws SqlException {
        // The input wins over the connection property for both values.
        String clientId = setting("OAuthClientId");
        String secret = setting("OAuthClientSecret");
        if (clientId == null || secret == null) {
            throw ErrorFactory2.statementError("OAuthClientId and OAuthClientSecret are required.");
        }
        String hash;
        try {
            // The hash is the lowercase hex SHA-256 of the secret, a "|" and the code or refresh
            // token; only this hash is sent, never the secret itself.
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((secret + "|" + value).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw ErrorFactory2.wrap(e, "SHA-256 is not available.");
        }
        // Every parameter travels in the query string of a POST with no body, and an empty
        // CallbackUrl is left out.
        PropertyBag tokens = first(call("POST", "token" + query("grant_type", grant, "client_id", clientId, name, value, "hash", hash,
                "redirect_uri", text("CallbackUrl")), null, "/json"));
        // Keys missing from the response give null outputs.
        out.put("OAuthAccessToken", tokens.get("access_token"));
        out.put("OAuthRefreshToken", tokens.get("refresh_token"));
        out.put("ExpiresIn", tokens.get("expires_in"));
    }

    /** The table's script: its own when it has one, else one made from its columns. */
    private void createSchema() throws SqlException {
        String table = need("TableName");
        // A table that has its own .rsd content is returned unchanged; a script is generated only
        // when there is none.
        String script = SmartsheetSchemas.getSmartsheetSchema().getRsdContent(table + ".rsd");
        if (script == null) {
            StringBuilder s = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\">");
            s.append("<rsb:info title=\"").append(xml(table)).append("\">");
            for (ColumnInfo c : provider.getColumns(table)) {
                // The key and readonly flags are inserted by closing the previous quote first, so
                // a key column gives name="Id" xs:type="..." key="true" description="".
                s.append("<attr name=\"").append(xml(c.getName())).append("\" xs:type=\"").append(xml(c.getDataTypeName()))
                        .append(c.isKey() ? "\" key=\"true" : "").append(c.isReadOnly() ? "\" readonly=\"true" : "")
                        .append("\" description=\"").append(xml(StringUtil.valueOrDefault(c.getDescription(), ""))).append("\" />");
            }
            s.append("</rsb:info>");
            // Each of the four methods pushes the op that the summary names in set:_input.getop,
            // postop, mergeop or deleteop.
            for (String[] m : new String[][] {{"GET", "getop"}, {"POST", "postop"}, {"MERGE", "mergeop"}, {"DELETE", "deleteop"}}) {
                s.append("<rsb:script method=\"").append(m[0]).append("\"><rsb:push op=\"")
                        .append(summary.getAttribute("set:_input." + m[1])).append("\" /></rsb:script>");
            }
            script = s.append("</rsb:script>").toString();
        }
        byte[] data = script.getBytes(StandardCharsets.UTF_8);
        // Output goes to the FileName file when given, else to the FileStream stream, else back as
        // Base64 FileData.
        if (text("FileName") != null) {
            write(Paths.get(text("FileName")), data);
        } else if (!write(data)) {
            out.put("FileData", Base64.getEncoder().encodeToString(data));
        }
        out.put("Result", "Success");
    }

    /**
     * Sends one request (path under the API base URL) and returns the records at the JSON path.
     * A FileUpload sends the FilePath input or the Content input under the name given as body.
     */
    private List<PropertyBag> call(String method, String path, String body, String jsonPath) throws SqlException {
        // Each request gets a new context, so settings and rows never carry over from one call to
        // the next.
        CommandContext ctx = provider.newContext(query);
        PropertyBag settings = settings(ctx);
        // The path is appended as is, which is why every path built here starts without a slash.
        settings.set("url", settings.get("baseurl") + path);
        settings.set("requesttype", method);
        settings.set("jsonpath", jsonPath);
        if (method.equals("FileUpload")) {
            settings.set("Name", body);
            // FilePath is always set for an upload, as an empty string when the input is not
            // given.
            settings.set("FilePath", StringUtil.valueOrDefault(text("FilePath"), ""));
            Object content = in.get("Content");
            if (content != null) {
                // A stream is passed on as it is; bytes are wrapped, and any other value is sent
                // as the UTF-8 bytes of its text.
                ctx.setObject("stream:Content", content instanceof InputStream ? content : new ByteArrayInputStream(
                        content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (body != null) {
            settings.set("postdata", body);
        }
        // The executor performs the request and leaves the records found at the JSON path as the
        // context's rows.
        ctx.execute(new HttpRequestExecutor(), settings);
        return ctx.getRows();
    }

    /** The first record of a response; a GET of something that is not there gives none. */
    private static PropertyBag first(List<PropertyBag> records) throws SqlException {
        if (records.isEmpty()) {
            throw ErrorFactory2.create("The object was not found.");
        }
        return records.get(0);
    }

    private PropertyBag settings() throws SqlException {
        return settings(provider.newContext(query));
    }

    /** The request settings of the connection: base URL, token and the error paths of the API. */
    private static PropertyBag settings(CommandContext ctx) throws SqlException {
        // The builder is initialized on each context before its settings are read, so the base URL
        // and token are always present.
        new RequestBuilder().initialize(ctx);
        return ctx.getSettings();
    }

    private static String collection(String objectType) {
        for (String[] pair : COLLECTIONS) {
            if (pair[0].equals(objectType)) {
                return pair[1];
            }
        }
        // Types not in the table get a plain "s": "folder" gives "folders", while "dashboard" maps
        // to "sights".
        return objectType + "s";
    }

    /** A query string of the name/value pairs that have a value. */
    private static String query(String... pairs) {
        StringBuilder q = new StringBuilder();
        // Values are URL-encoded, names are not. A trailing name with no value is ignored.
        // query("include", "data", "exclude", null) gives "?include=data", and all-empty pairs
        // give "".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (!StringUtil.isEmpty(pairs[i + 1])) {
                q.append(q.length() == 0 ? "?" : "&").append(pairs[i]).append('=').append(StringUtil.urlEncode(pairs[i + 1]));
            }
        }
        return q.toString();
    }

    private static void set(JsonWriter body, String path, String value, int format) throws SqlException {
        // A null value leaves the field out of the JSON, so optional inputs that were not given
        // are simply absent.
        if (value != null) {
            body.putTyped(path, value, format);
        }
    }

    /** An input as text; null when it is not given or empty. */
    private String text(String name) {
        Object v = in.get(name);
        // Bytes are decoded as UTF-8 and other objects use toString; an empty result counts as not
        // given.
        String s = v == null ? null : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
        return StringUtil.isEmpty(s) ? null : s;
    }

    private String need(String name) throws SqlException {
        String value = text(name);
        if (value == null) {
            // The message names the input and the script's info:title.
            throw ErrorFactory2.statementError("The input '{0}' of the procedure '{1}' is required.", name, summary.getAttribute("info:title"));
        }
        return value;
    }

    /** An input, or else the connection property of the same name. */
    private String setting(String name) {
        // Creates a new context only to read the connection property when the input is empty.
        return text(name) != null ? text(name) : provider.newContext(null).getConnection().getProperty(name);
    }

    /** The values of a repeated input (Name#1, Name#2, ... or Name#, Name), in the order of their numbers. */
    private List<String> values(String name) {
        TreeMap<Integer, String> found = new TreeMap<Integer, String>();
        for (String key : in.keySet()) {
            // Matches the name followed by an optional '#' and digits: "ColumnName",
            // "ColumnName#", "ColumnName2" and "ColumnName#2" all count, and empty values are
            // skipped.
            if (key.toLowerCase().matches(name.toLowerCase() + "#?\\d*") && text(key) != null) {
                String n = key.substring(name.length()).replace("#", "");
                // A key with no number sorts as 0, ahead of #1. ColumnName#2=B and ColumnName#1=A
                // give [A, B]; "ColumnName" and "ColumnName#" share key 0, so only one of them is
                // kept.
                found.put(n.isEmpty() ? 0 : Integer.parseInt(n), text(key));
            }
        }
        return new ArrayList<String>(found.values());
    }

    /** Writes the data to the FileStream input when it is an output stream. */
    private boolean write(byte[] data) throws SqlException {
        // Returns false when FileStream is missing or not an output stream, so the caller falls
        // back to Base64. The stream is neither flushed nor closed here.
        if (!(in.get("FileStream") instanceof OutputStream)) {
            return false;
        }
        try {
            ((OutputStream) in.get("FileStream")).write(data);
        } catch (IOException e) {
            throw ErrorFactory2.wrap(e, "The data could not be written: {0}", e.getMessage());
        }
        return true;
    }

    private static void write(Path file, byte[] data) throws SqlException {
        try {
            // Missing parent folders are created first, and Files.write replaces an existing file.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.write(file, data);
        } catch (IOException e) {
            throw ErrorFactory2.wrap(e, "The file {0} could not be written: {1}", file, e.getMessage());
        }
    }

    private static byte[] read(Path file) throws SqlException {
        try {
            // The whole file is read into memory.
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw ErrorFactory2.wrap(e, "The file {0} could not be read: {1}", file, e.getMessage());
        }
    }

    private static String xml(String s) {
        // "&" is replaced first so the entities added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
