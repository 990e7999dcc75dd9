/*
 * Stand-in for the Smartsheet API 2.0. These machines cannot reach the real service, so this small
 * HTTP server takes its place for the driver's runs and tests: it holds its data in memory, starts
 * from the seed file stubs/seed.json, answers the requests that the driver makes with the JSON shapes
 * of the API, keeps what is written, and refuses any request without the Bearer token given at start.
 * It also stands in for the OAuth sign-in service: /b/authorize signs in at once and sends the
 * browser back to the redirect_uri with a code, and POST /2.0/token exchanges that code (or a
 * refresh token) for an access token that the stand-in then accepts as well. It knows no apps, so
 * it checks that a client_id and a hash come with the code, not the app secret behind the hash.
 *
 * Start: java smartsheetstub.SmartsheetApiStub PORT TOKEN [SEED_FILE]
 */
package smartsheetstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/** The stand-in server: one handler for every path under /2.0/. */
public class SmartsheetApiStub {
    static final ObjectMapper JSON = new ObjectMapper();

    /** An API error: HTTP status, Smartsheet errorCode and message. */
    static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request as the handlers see it. */
    static class Request {
        String method;
        String[] seg;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        String contentType;
        String disposition;

        JsonNode json() {
            try {
                return body == null || body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            } catch (IOException e) {
                throw new ApiError(400, 1008, "Unable to parse request. The following error occurred: " + e.getMessage());
            }
        }

        String q(String name, String def) {
            String v = query.get(name);
            return v == null ? def : v;
        }
    }

    private final String token;
    /** The access tokens accepted (the one given at start and those issued), codes and refresh tokens issued, by client id. */
    private final java.util.Set<String> tokens = new java.util.HashSet<>();
    private final Map<String, String> codes = new java.util.HashMap<>();
    private final Map<String, String> refreshTokens = new java.util.HashMap<>();
    private final ObjectNode db;
    private final AtomicLong ids;
    private HttpServer server;
    /** The requests received, as "METHOD path?query", for a test to read. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    public SmartsheetApiStub(String token, Path seed) throws IOException {
        this.token = token;
        tokens.add(token);
        this.db = (ObjectNode) JSON.readTree(Files.readAllBytes(seed));
        this.ids = new AtomicLong(db.path("nextId").asLong(9000000000000001L));
    }

    public static void main(String[] args) throws IOException {
        SmartsheetApiStub stub = new SmartsheetApiStub(args[1], Path.of(args.length > 2 ? args[2] : "stubs/seed.json"));
        int port = stub.start(Integer.parseInt(args[0]));
        System.out.println("Smartsheet API stand-in at http://127.0.0.1:" + port + "/2.0/");
    }

    /** Starts on the port (0 for a free one) of 127.0.0.1 and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2.0/", this::handle);
        server.createContext("/b/authorize", this::authorize);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            requests.add(r.method + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath().substring("/2.0/".length());
            r.seg = path.isEmpty() ? new String[0] : path.split("/");
            if (r.seg.length > 0) {
                // The API takes the resource name in any case ("Sheets/{id}" as "sheets/{id}").
                r.seg[0] = r.seg[0].toLowerCase();
            }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String p : raw.split("&")) {
                    int i = p.indexOf('=');
                    String k = URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8);
                    r.query.put(k, i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            r.body = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.disposition = ex.getRequestHeaders().getFirst("Content-Disposition");
            boolean file = r.seg.length == 2 && r.seg[0].equals("files");
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            // Any accepted token may read and change every item here, and no sharing or access
            // level is checked; the Smartsheet API answers each token according to its user's
            // access to each sheet, workspace or other item.
            if (!file && !path.equals("token") && !(auth.startsWith("Bearer ") && tokens.contains(auth.substring(7)))) {
                throw new ApiError(401, 1002, "Your Access Token is invalid.");
            }
            // Requests are never throttled here; the Smartsheet API refuses a token's calls with
            // HTTP 429 once it passes its per-minute rate limit.
            synchronized (this) {
                out = file ? fileData(r.seg[1]) : route(r);
            }
        } catch (ApiError e) {
            status = e.status;
            ObjectNode err = JSON.createObjectNode();
            err.put("errorCode", e.code);
            err.put("message", e.getMessage());
            err.put("refId", Long.toHexString(ids.get()));
            out = err;
        } catch (RuntimeException e) {
            status = 500;
            ObjectNode err = JSON.createObjectNode();
            err.put("errorCode", 4000);
            err.put("message", "An unexpected error has occurred: " + e);
            out = err;
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : JSON.writeValueAsBytes(strip((JsonNode) out));
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- routing ----

    private JsonNode route(Request r) {
        String[] s = r.seg;
        if (s.length == 0) {
            throw notFound();
        }
        switch (s[0]) {
            case "home":
                if (s.length == 1 && is(r, "GET")) {
                    return container("home", null, r);
                }
                if (s.length == 2 && s[1].equals("folders")) {
                    return childFolders(r, "home", null);
                }
                break;
            case "sheets":
                return sheets(r);
            case "reports":
                return reports(r);
            case "workspaces":
            case "folders":
                return containers(r);
            case "users":
                return users(r);
            case "groups":
                return groups(r);
            case "sights":
                return sights(r);
            case "contacts":
            case "templates":
            case "favorites":
                return simpleList(r);
            case "token":
                if (s.length == 1 && is(r, "POST")) {
                    return token(r);
                }
                break;
            case "serverinfo":
                if (s.length == 1) {
                    return db.get("serverinfo");
                }
                break;
            default:
                break;
        }
        throw notFound();
    }

    private static boolean is(Request r, String method) {
        return r.method.equals(method);
    }

    private static ApiError notFound() {
        return new ApiError(404, 1006, "Not Found");
    }

    private static ApiError badMethod() {
        return new ApiError(405, 1005, "Method not supported.");
    }

    // ---- sheets ----

    private JsonNode sheets(Request r) {
        String[] s = r.seg;
        if (s.length == 1) {
            if (is(r, "GET")) {
                return page(r, summaries(arr("sheets"), x -> true));
            }
            if (is(r, "POST")) {
                return success(newSheet(r.json(), "home", null));
            }
            throw badMethod();
        }
        if (s.length == 2 && s[1].equals("import") && is(r, "POST")) {
            return success(summary(importSheet(r, "home", null)));
        }
        ObjectNode sheet = find(arr("sheets"), s[1]);
        if (s.length == 2) {
            switch (r.method) {
                case "GET":
                    return sheetView(sheet, r);
                case "PUT":
                    copyFields(r.json(), sheet, "name");
                    bump(sheet);
                    return success(summary(sheet));
                case "DELETE":
                    remove(arr("sheets"), sheet);
                    return success(null);
                default:
                    throw badMethod();
            }
        }
        switch (s[2]) {
            case "rows":
                return rows(r, sheet);
            case "columns":
                return columns(r, sheet);
            case "discussions":
                return discussions(r, sheet, null);
            case "comments":
                return comment(r, sheet);
            case "attachments":
                return attachments(r, sheet, "SHEET", sheet.get("id").asLong());
            case "shares":
                return shares(r, sheet);
            case "publish":
                return publish(r, sheet);
            case "copy":
            case "move":
                if (s.length == 3 && is(r, "POST")) {
                    return success(relocate(r, sheet, s[2].equals("copy")));
                }
                throw badMethod();
            default:
                throw notFound();
        }
    }

    private ObjectNode newSheet(JsonNode body, String parentType, String parentId) {
        if (!body.hasNonNull("name")) {
            throw new ApiError(400, 1012, "Required object attribute(s) are missing from your request: sheet.name.");
        }
        ObjectNode sheet = JSON.createObjectNode();
        sheet.put("id", ids.getAndIncrement());
        sheet.put("name", body.get("name").asText());
        sheet.put("version", 1);
        sheet.put("accessLevel", "OWNER");
        sheet.put("permalink", "https://app.smartsheet.com/sheets/" + sheet.get("id").asText());
        sheet.put("createdAt", now());
        sheet.put("modifiedAt", now());
        sheet.put("_parentType", parentType);
        sheet.put("_parentId", parentId);
        ArrayNode cols = sheet.putArray("columns");
        int index = 0;
        for (JsonNode c : body.path("columns")) {
            ObjectNode col = ((ObjectNode) c).deepCopy();
            col.put("id", ids.getAndIncrement());
            col.put("index", index++);
            // No primary column is required or added here, so a sheet may be created with none;
            // the Smartsheet API requires a new sheet's columns to include a primary column.
            if (!col.has("type")) {
                col.put("type", "TEXT_NUMBER");
            }
            cols.add(col);
        }
        sheet.putArray("rows");
        sheet.putArray("discussions");
        sheet.putArray("attachments");
        sheet.putArray("shares");
        arr("sheets").add(sheet);
        return sheet;
    }

    /** The sheet with one page of its rows, as GET sheets/{id} returns it. */
    private ObjectNode sheetView(ObjectNode sheet, Request r) {
        ObjectNode view = sheet.deepCopy();
        ArrayNode all = (ArrayNode) sheet.get("rows");
        view.put("totalRowCount", all.size());
        List<JsonNode> rows = new ArrayList<>();
        String rowIds = r.q("rowIds", null);
        for (int i = 0; i < all.size(); i++) {
            ObjectNode row = rowView(all.get(i), i + 1, sheet.get("id").asLong(), r.q("level", "0"));
            if (rowIds == null || (',' + rowIds + ',').contains(',' + row.get("id").asText() + ',')) {
                rows.add(row);
            }
        }
        int size = Integer.parseInt(r.q("pageSize", "0"));
        int page = Integer.parseInt(r.q("page", "1"));
        ArrayNode out = view.putArray("rows");
        int from = size > 0 ? Math.min(rows.size(), (page - 1) * size) : 0;
        int to = size > 0 ? Math.min(rows.size(), from + size) : rows.size();
        out.addAll(rows.subList(from, to));
        return view;
    }

    private ObjectNode rowView(JsonNode row, int number, long sheetId, String level) {
        ObjectNode v = row.deepCopy();
        v.put("rowNumber", number);
        v.put("sheetId", sheetId);
        if (Integer.parseInt(level) < 2) {
            for (JsonNode cell : v.path("cells")) {
                ((ObjectNode) cell).remove("objectValue");
            }
        }
        return v;
    }

    private JsonNode rows(Request r, ObjectNode sheet) {
        String[] s = r.seg;
        ArrayNode rows = (ArrayNode) sheet.get("rows");
        long sheetId = sheet.get("id").asLong();
        if (s.length == 3) {
            switch (r.method) {
                case "POST": {
                    ArrayNode result = JSON.createArrayNode();
                    for (JsonNode in : list(r.json())) {
                        ObjectNode row = JSON.createObjectNode();
                        row.put("id", ids.getAndIncrement());
                        row.put("expanded", true);
                        row.put("createdAt", now());
                        row.put("modifiedAt", now());
                        if (in.hasNonNull("parentId")) {
                            row.put("parentId", in.get("parentId").asLong());
                        }
                        row.putArray("cells");
                        setCells(sheet, row, in);
                        if (in.path("toTop").asBoolean(false)) {
                            rows.insert(0, row);
                        } else {
                            rows.add(row);
                        }
                        result.add(row);
                    }
                    bump(sheet);
                    return success(numbered(rows, result, sheetId));
                }
                case "PUT": {
                    ArrayNode result = JSON.createArrayNode();
                    for (JsonNode in : list(r.json())) {
                        ObjectNode row = find(rows, in.path("id").asText());
                        setCells(sheet, row, in);
                        row.put("modifiedAt", now());
                        if (in.path("toTop").asBoolean(false)) {
                            remove(rows, row);
                            rows.insert(0, row);
                        }
                        result.add(row);
                    }
                    bump(sheet);
                    return success(numbered(rows, result, sheetId));
                }
                case "DELETE": {
                    ArrayNode result = JSON.createArrayNode();
                    for (String id : r.q("ids", "").split(",")) {
                        ObjectNode row = find(rows, id);
                        remove(rows, row);
                        result.add(row.get("id").asLong());
                    }
                    bump(sheet);
                    return success(result);
                }
                default:
                    throw badMethod();
            }
        }
        if (s.length == 4 && (s[3].equals("copy") || s[3].equals("move")) && is(r, "POST")) {
            return copyRows(r, sheet, s[3].equals("move"));
        }
        ObjectNode row = find(rows, s[3]);
        if (s.length == 4 && is(r, "GET")) {
            return rowView(row, indexOf(rows, row) + 1, sheetId, r.q("level", "0"));
        }
        if (s.length == 5 && s[4].equals("discussions")) {
            return discussions(r, sheet, row.get("id").asLong());
        }
        if (s.length == 5 && s[4].equals("attachments")) {
            return attachments(r, sheet, "ROW", row.get("id").asLong());
        }
        if (s.length == 7 && s[4].equals("columns") && s[6].equals("history") && is(r, "GET")) {
            String columnId = find((ArrayNode) sheet.get("columns"), s[5]).get("id").asText();
            ArrayNode hist = JSON.createArrayNode();
            for (JsonNode cell : row.path("cells")) {
                if (cell.get("columnId").asText().equals(columnId)) {
                    hist.add(historyEntry(cell));
                    cell.path("_history").forEach(hist::add);
                }
            }
            return page(r, hist);
        }
        throw notFound();
    }

    private ArrayNode numbered(ArrayNode rows, ArrayNode changed, long sheetId) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode row : changed) {
            out.add(rowView(row, indexOf(rows, (ObjectNode) row) + 1, sheetId, "2"));
        }
        return out;
    }

    private static ObjectNode historyEntry(JsonNode cell) {
        ObjectNode h = JSON.createObjectNode();
        h.set("columnId", cell.get("columnId"));
        h.set("value", cell.get("value"));
        h.set("displayValue", cell.get("displayValue"));
        h.set("modifiedAt", cell.get("_modifiedAt"));
        h.set("modifiedBy", cell.get("_modifiedBy"));
        return h;
    }

    /** Writes the request cells into the row: typed values, display values, hyperlinks, multi values. */
    private void setCells(ObjectNode sheet, ObjectNode row, JsonNode in) {
        ArrayNode cells = (ArrayNode) row.get("cells");
        for (JsonNode c : in.path("cells")) {
            ObjectNode column = find((ArrayNode) sheet.get("columns"), c.path("columnId").asText());
            ObjectNode cell = null;
            for (JsonNode old : cells) {
                if (old.get("columnId").asLong() == column.get("id").asLong()) {
                    cell = (ObjectNode) old;
                }
            }
            if (cell == null) {
                cell = cells.addObject();
                cell.put("columnId", column.get("id").asLong());
            } else {
                ArrayNode hist = cell.has("_history") ? (ArrayNode) cell.get("_history") : cell.putArray("_history");
                hist.insert(0, historyEntry(cell));
            }
            cell.put("_modifiedAt", now());
            // As in the API, the editor of a cell version is a user (name and email).
            cell.set("_modifiedBy", currentUser());
            cell.remove(List.of("value", "displayValue", "objectValue", "hyperlink"));
            JsonNode value = c.get("value");
            JsonNode object = c.get("objectValue");
            if (object != null && object.has("values")) {
                List<String> parts = new ArrayList<>();
                for (JsonNode v : object.get("values")) {
                    parts.add(v.isObject() ? v.path("email").asText() : v.asText());
                }
                cell.set("objectValue", object);
                value = JSON.getNodeFactory().textNode(String.join(", ", parts));
            }
            if (value != null && !value.isNull() && !(value.isTextual() && value.asText().isEmpty())) {
                String type = column.path("type").asText();
                if (type.equals("CHECKBOX")) {
                    cell.put("value", value.isBoolean() ? value.asBoolean() : Boolean.parseBoolean(value.asText()));
                } else {
                    cell.set("value", value);
                    cell.put("displayValue", display(type, value));
                }
            }
            if (c.has("hyperlink")) {
                cell.set("hyperlink", c.get("hyperlink"));
            }
        }
    }

    private String display(String type, JsonNode value) {
        JsonNode user = type.equals("CONTACT_LIST") ? userByEmail(value.asText()) : null;
        if (user != null) {
            return user.path("name").asText();
        }
        if (value.isNumber() && value.asDouble() == Math.rint(value.asDouble())) {
            return Long.toString(value.asLong());
        }
        return value.asText();
    }

    private JsonNode columns(Request r, ObjectNode sheet) {
        ArrayNode cols = (ArrayNode) sheet.get("columns");
        if (r.seg.length == 3) {
            if (is(r, "GET")) {
                return page(r, cols);
            }
            if (is(r, "POST")) {
                ArrayNode result = JSON.createArrayNode();
                for (JsonNode in : list(r.json())) {
                    ObjectNode col = ((ObjectNode) in).deepCopy();
                    col.put("id", ids.getAndIncrement());
                    int index = Math.min(in.path("index").asInt(cols.size()), cols.size());
                    cols.insert(index, col);
                    result.add(col);
                }
                reindex(cols);
                bump(sheet);
                return success(result);
            }
            throw badMethod();
        }
        ObjectNode col = find(cols, r.seg[3]);
        switch (r.method) {
            case "GET":
                return col;
            case "PUT": {
                JsonNode in = r.json();
                for (Map.Entry<String, JsonNode> f : in.properties()) {
                    if (!f.getKey().equals("id") && !f.getKey().equals("index")) {
                        col.set(f.getKey(), f.getValue());
                    }
                }
                if (in.has("index")) {
                    remove(cols, col);
                    cols.insert(Math.min(in.get("index").asInt(), cols.size()), col);
                    reindex(cols);
                }
                bump(sheet);
                return success(col);
            }
            case "DELETE":
                if (col.path("primary").asBoolean(false)) {
                    throw new ApiError(400, 1035, "Cannot delete the primary column.");
                }
                remove(cols, col);
                reindex(cols);
                for (JsonNode row : sheet.get("rows")) {
                    removeIf((ArrayNode) row.get("cells"), c -> c.get("columnId").asLong() == col.get("id").asLong());
                }
                bump(sheet);
                return success(null);
            default:
                throw badMethod();
        }
    }

    private static void reindex(ArrayNode cols) {
        for (int i = 0; i < cols.size(); i++) {
            ((ObjectNode) cols.get(i)).put("index", i);
        }
    }

    // ---- copy, move and import ----

    /**
     * POST sheets/{id}/copy or move: to home, a folder or a workspace. A copy (named newName, else
     * as the sheet) has new ids and keeps its rows (include=data), discussions and attachments
     * only when include names them (or all).
     */
    private ObjectNode relocate(Request r, ObjectNode sheet, boolean copy) {
        JsonNode in = r.json();
        String type = in.path("destinationType").asText("").toLowerCase();
        String dest = in.hasNonNull("destinationId") ? in.get("destinationId").asText() : null;
        if (!type.matches("home|folder|workspace") || type.equals("home") != (dest == null)) {
            throw new ApiError(400, 1012, "Required object attribute(s) are missing from your request: destinationType, destinationId.");
        }
        if (dest != null) {
            find(arr(type + "s"), dest);
        }
        ObjectNode target = sheet;
        if (copy) {
            String include = "," + r.q("include", "") + ",";
            target = sheet.deepCopy();
            Map<Long, Long> map = new java.util.HashMap<>();
            target.put("id", ids.getAndIncrement());
            target.put("name", in.path("newName").asText(sheet.get("name").asText()));
            target.put("version", 1);
            target.put("accessLevel", "OWNER");
            target.put("permalink", "https://app.smartsheet.com/sheets/" + target.get("id").asText());
            target.put("createdAt", now());
            target.put("modifiedAt", now());
            target.putArray("shares");
            for (String part : new String[] {"rows", "discussions", "attachments"}) {
                if (!include.contains(",all,") && !include.contains("," + (part.equals("rows") ? "data" : part) + ",")) {
                    target.putArray(part);
                }
            }
            for (JsonNode c : target.get("columns")) {
                newId((ObjectNode) c, "id", map);
            }
            for (JsonNode row : target.get("rows")) {
                newId((ObjectNode) row, "id", map);
                newId((ObjectNode) row, "parentId", map);
                row.get("cells").forEach(cell -> newId((ObjectNode) cell, "columnId", map));
            }
            for (String part : new String[] {"discussions", "attachments"}) {
                ArrayNode items = (ArrayNode) target.get(part);
                removeIf(items, x -> x.path("parentType").asText().equals("ROW") && !map.containsKey(x.get("parentId").asLong()));
                for (JsonNode x : items) {
                    newId((ObjectNode) x, "id", map);
                    if (x.path("parentType").asText().equals("ROW")) {
                        ((ObjectNode) x).put("parentId", map.get(x.get("parentId").asLong()));
                    } else if (x.path("parentType").asText().equals("SHEET")) {
                        ((ObjectNode) x).put("parentId", target.get("id").asLong());
                    }
                }
            }
            arr("sheets").add(target);
        }
        target.put("_parentType", type);
        target.put("_parentId", dest);
        return summary(target);
    }

    /** Gives the field a new id, the same one for the same old id (kept in the map). */
    private void newId(ObjectNode item, String field, Map<Long, Long> map) {
        if (item.hasNonNull(field)) {
            item.put(field, map.computeIfAbsent(item.get(field).asLong(), k -> ids.getAndIncrement()));
        }
    }

    /**
     * POST sheets/{id}/rows/copy or move: the rows (rowIds) go to the bottom of the sheet "to",
     * their cells under the columns of the same title; their attachments and discussions go along
     * when include names them (or all). Rows not found fail unless ignoreRowsNotFound=true.
     */
    private JsonNode copyRows(Request r, ObjectNode sheet, boolean move) {
        JsonNode in = r.json();
        ObjectNode dest = find(arr("sheets"), in.path("to").path("sheetId").asText());
        String include = "," + r.q("include", "") + ",";
        ArrayNode rows = (ArrayNode) sheet.get("rows");
        Map<Long, Long> columns = new java.util.HashMap<>();
        for (JsonNode c : sheet.get("columns")) {
            for (JsonNode d : dest.get("columns")) {
                if (d.get("title").asText().equals(c.get("title").asText()) && !columns.containsValue(d.get("id").asLong())
                        && !columns.containsKey(c.get("id").asLong())) {
                    columns.put(c.get("id").asLong(), d.get("id").asLong());
                }
            }
        }
        ObjectNode result = JSON.createObjectNode();
        result.put("destinationSheetId", dest.get("id").asLong());
        ArrayNode mappings = result.putArray("rowMappings");
        for (JsonNode id : in.path("rowIds")) {
            ObjectNode row = null;
            for (JsonNode x : rows) {
                row = x.get("id").asText().equals(id.asText()) ? (ObjectNode) x : row;
            }
            if (row == null && r.q("ignoreRowsNotFound", "false").equals("true")) {
                continue;
            } else if (row == null) {
                throw notFound();
            }
            ObjectNode copy = row.deepCopy();
            copy.put("id", ids.getAndIncrement());
            copy.remove("parentId");
            ArrayNode cells = copy.putArray("cells");
            for (JsonNode cell : row.get("cells")) {
                if (columns.containsKey(cell.get("columnId").asLong())) {
                    cells.add(((ObjectNode) cell.deepCopy()).put("columnId", columns.get(cell.get("columnId").asLong())));
                }
            }
            ((ArrayNode) dest.get("rows")).add(copy);
            for (String part : new String[] {"attachments", "discussions"}) {
                ArrayNode items = (ArrayNode) sheet.get(part);
                for (JsonNode x : summariesRaw(items, x -> x.path("parentType").asText().equals("ROW") && x.path("parentId").asLong() == id.asLong())) {
                    if (include.contains(",all,") || include.contains("," + part + ",")) {
                        ((ArrayNode) dest.get(part)).add(((ObjectNode) x.deepCopy()).put("parentId", copy.get("id").asLong()));
                    }
                    if (move) {
                        remove(items, (ObjectNode) x);
                    }
                }
            }
            if (move) {
                remove(rows, row);
            }
            ObjectNode mapping = mappings.addObject();
            mapping.put("from", row.get("id").asLong());
            mapping.put("to", copy.get("id").asLong());
        }
        bump(sheet);
        bump(dest);
        return result;
    }

    /**
     * POST [folders|workspaces/{id}/]sheets/import?sheetName=..: a CSV file (raw or multipart)
     * becomes a new sheet; headerRowIndex names the row of the column titles (else Column1, ...),
     * primaryColumnIndex the primary column (else the first). The stand-in reads no XLSX.
     */
    private ObjectNode importSheet(Request r, String parentType, String parentId) {
        Object[] part = filePart(r);
        if (!((String) part[1]).startsWith("text/csv") && !((String) part[0]).toLowerCase().matches(".*filename=\"?[^\";]*\\.csv\"?.*")) {
            throw new ApiError(415, 1008, "The stand-in imports CSV files only.");
        }
        List<List<String>> lines = csv(new String((byte[]) part[2], StandardCharsets.UTF_8));
        int header = Integer.parseInt(r.q("headerRowIndex", "-1"));
        int width = 0;
        for (List<String> line : lines) {
            width = Math.max(width, line.size());
        }
        ObjectNode body = JSON.createObjectNode();
        body.put("name", r.q("sheetName", null));
        ArrayNode cols = body.putArray("columns");
        for (int i = 0; i < width; i++) {
            ObjectNode col = cols.addObject();
            col.put("title", header >= 0 && i < lines.get(header).size() ? lines.get(header).get(i) : "Column" + (i + 1));
            col.put("primary", i == Integer.parseInt(r.q("primaryColumnIndex", "0")));
        }
        ObjectNode sheet = newSheet(body, parentType, parentId);
        for (int n = header + 1; n < lines.size(); n++) {
            ObjectNode in = JSON.createObjectNode();
            for (int i = 0; i < lines.get(n).size(); i++) {
                ObjectNode cell = in.withArray("cells").addObject();
                cell.set("columnId", sheet.get("columns").get(i).get("id"));
                cell.put("value", lines.get(n).get(i));
            }
            ObjectNode row = ((ArrayNode) sheet.get("rows")).addObject();
            row.put("id", ids.getAndIncrement());
            row.put("expanded", true);
            row.put("createdAt", now());
            row.put("modifiedAt", now());
            row.putArray("cells");
            setCells(sheet, row, in);
        }
        return sheet;
    }

    /** The lines of a CSV text, each a list of its cells ("quoted" cells may hold commas, "" and line breaks). */
    private static List<List<String>> csv(String text) {
        List<List<String>> lines = new ArrayList<>();
        List<String> line = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ',' || c == '\n')) {
                line.add(cell.toString());
                cell.setLength(0);
                if (c == '\n') {
                    lines.add(line);
                    line = new ArrayList<>();
                }
            } else if (quoted || c != '\r') {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !line.isEmpty()) {
            line.add(cell.toString());
            lines.add(line);
        }
        return lines;
    }

    // ---- discussions, comments, attachments ----

    private JsonNode discussions(Request r, ObjectNode sheet, Long rowId) {
        ArrayNode all = (ArrayNode) sheet.get("discussions");
        int base = rowId == null ? 3 : 5;
        String[] s = r.seg;
        if (s.length == base) {
            if (is(r, "GET")) {
                ArrayNode out = JSON.createArrayNode();
                for (JsonNode d : all) {
                    if (rowId == null || d.path("parentId").asLong() == rowId) {
                        out.add(discussionView(d, r.q("include", "").contains("comments")));
                    }
                }
                return page(r, out);
            }
            if (is(r, "POST")) {
                JsonNode in = r.json();
                ObjectNode d = all.addObject();
                d.put("id", ids.getAndIncrement());
                d.put("title", in.path("comment").path("text").asText(in.path("title").asText()));
                d.put("parentType", rowId == null ? "SHEET" : "ROW");
                d.put("parentId", rowId == null ? sheet.get("id").asLong() : rowId);
                d.put("accessLevel", "OWNER");
                d.putArray("comments").add(newComment(in.path("comment"), d));
                return success(discussionView(d, true));
            }
            throw badMethod();
        }
        ObjectNode d = find(all, s[base]);
        if (s.length == base + 1) {
            if (is(r, "GET")) {
                return discussionView(d, true);
            }
            if (is(r, "DELETE")) {
                remove(all, d);
                return success(null);
            }
            throw badMethod();
        }
        if (s.length == base + 2 && s[base + 1].equals("comments") && is(r, "POST")) {
            ObjectNode c = newComment(r.json(), d);
            ((ArrayNode) d.get("comments")).add(c);
            return success(c);
        }
        if (s.length == base + 2 && s[base + 1].equals("comments") && is(r, "GET")) {
            return page(r, (ArrayNode) d.get("comments"));
        }
        if (s.length == base + 2 && s[base + 1].equals("attachments") && is(r, "GET")) {
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode c : d.get("comments")) {
                for (JsonNode a : sheet.get("attachments")) {
                    if (a.path("parentType").asText().equals("COMMENT") && a.path("parentId").asLong() == c.get("id").asLong()) {
                        out.add(a);
                    }
                }
            }
            return page(r, out);
        }
        throw notFound();
    }

    private ObjectNode discussionView(JsonNode d, boolean comments) {
        ObjectNode v = d.deepCopy();
        ArrayNode cs = (ArrayNode) d.get("comments");
        v.put("commentCount", cs.size());
        if (cs.size() > 0) {
            v.set("createdBy", cs.get(0).get("createdBy"));
            v.set("lastCommentedAt", cs.get(cs.size() - 1).get("createdAt"));
            v.set("lastCommentedUser", cs.get(cs.size() - 1).get("createdBy"));
        }
        if (!comments) {
            v.remove("comments");
        }
        return v;
    }

    private ObjectNode newComment(JsonNode in, JsonNode discussion) {
        ObjectNode c = JSON.createObjectNode();
        c.put("id", ids.getAndIncrement());
        c.put("text", in.path("text").asText());
        c.put("discussionId", discussion.get("id").asLong());
        c.set("createdBy", currentUser());
        c.put("createdAt", now());
        c.put("modifiedAt", now());
        return c;
    }

    private JsonNode comment(Request r, ObjectNode sheet) {
        if (r.seg.length < 4) {
            throw notFound();
        }
        for (JsonNode d : sheet.get("discussions")) {
            for (JsonNode c : d.get("comments")) {
                if (c.get("id").asText().equals(r.seg[3])) {
                    ObjectNode comment = (ObjectNode) c;
                    if (r.seg.length == 5 && r.seg[4].equals("attachments")) {
                        return attachments(r, sheet, "COMMENT", comment.get("id").asLong());
                    }
                    switch (r.method) {
                        case "GET": {
                            // As in the API, a comment lists the attachments it has.
                            ObjectNode v = comment.deepCopy();
                            for (JsonNode a : sheet.get("attachments")) {
                                if (a.path("parentType").asText().equals("COMMENT") && a.path("parentId").asLong() == comment.get("id").asLong()) {
                                    (v.has("attachments") ? (ArrayNode) v.get("attachments") : v.putArray("attachments")).add(a);
                                }
                            }
                            return v;
                        }
                        case "PUT":
                            copyFields(r.json(), comment, "text");
                            comment.put("modifiedAt", now());
                            return success(comment);
                        case "DELETE":
                            remove((ArrayNode) d.get("comments"), comment);
                            return success(null);
                        default:
                            throw badMethod();
                    }
                }
            }
        }
        throw notFound();
    }

    /** Attachments of the sheet, a row or a comment; uploads come as raw bytes or multipart. */
    private JsonNode attachments(Request r, ObjectNode sheet, String parentType, long parentId) {
        ArrayNode all = (ArrayNode) sheet.get("attachments");
        int base = parentType.equals("SHEET") ? 3 : 5;
        String[] s = r.seg;
        if (s.length == base) {
            if (is(r, "GET")) {
                ArrayNode out = JSON.createArrayNode();
                for (JsonNode a : all) {
                    if (!a.has("_versionOf") && (parentType.equals("SHEET") || (a.path("parentType").asText().equals(parentType) && a.path("parentId").asLong() == parentId))) {
                        out.add(a);
                    }
                }
                return page(r, out);
            }
            if (is(r, "POST")) {
                boolean json = r.contentType != null && r.contentType.startsWith("application/json");
                return success(json ? link(r.json(), all, parentType, parentId) : upload(r, all, parentType, parentId, null));
            }
            throw badMethod();
        }
        ObjectNode a = find(all, s[base]);
        if (s.length == base + 1) {
            switch (r.method) {
                case "GET": {
                    ObjectNode v = a.deepCopy();
                    if (!a.has("url")) {
                        // Here the download URL is a path on this server, served by fileData
                        // without any token check and with no expiry or urlExpiresInMillis; the
                        // Smartsheet API gives a temporary download URL along with
                        // urlExpiresInMillis.
                        v.put("url", "/2.0/files/" + a.get("id").asText());
                    }
                    return v;
                }
                case "DELETE":
                    removeIf(all, x -> x == a || x.path("_versionOf").asLong() == a.get("id").asLong());
                    return success(null);
                default:
                    throw badMethod();
            }
        }
        if (s.length == base + 2 && s[base + 1].equals("versions")) {
            if (is(r, "DELETE")) {
                removeIf(all, x -> x == a || x.path("_versionOf").asLong() == a.get("id").asLong());
                return success(null);
            }
            if (is(r, "POST")) {
                return success(upload(r, all, a.get("parentType").asText(), a.get("parentId").asLong(), a));
            }
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode v : all) {
                if (v == a || v.path("_versionOf").asLong() == a.get("id").asLong()) {
                    out.add(v);
                }
            }
            return page(r, out);
        }
        throw notFound();
    }

    private ObjectNode upload(Request r, ArrayNode all, String parentType, long parentId, ObjectNode previous) {
        Object[] part = filePart(r);
        String disposition = (String) part[0];
        String type = (String) part[1];
        byte[] data = (byte[]) part[2];
        ObjectNode a = JSON.createObjectNode();
        a.put("id", ids.getAndIncrement());
        a.put("name", disposition.replaceAll(".*filename=\"?([^\";]*)\"?.*", "$1"));
        a.put("attachmentType", "FILE");
        a.put("mimeType", type);
        a.put("sizeInKb", (data.length + 1023) / 1024);
        a.put("parentType", parentType);
        a.put("parentId", parentId);
        a.put("createdAt", now());
        a.set("createdBy", currentUser());
        a.put("_data", Base64.getEncoder().encodeToString(data));
        if (previous != null) {
            ObjectNode old = previous.deepCopy();
            old.put("_versionOf", a.get("id").asLong());
            for (JsonNode v : all) {
                if (v.path("_versionOf").asLong() == previous.get("id").asLong()) {
                    ((ObjectNode) v).put("_versionOf", a.get("id").asLong());
                }
            }
            previous.setAll(a);
            all.add(old);
            return previous;
        }
        all.add(a);
        return a;
    }

    /** A URL attachment (LINK, GOOGLE_DRIVE, ...) from a JSON body: name, url, attachmentType, attachmentSubType, description. */
    private ObjectNode link(JsonNode body, ArrayNode all, String parentType, long parentId) {
        if (!body.hasNonNull("url") || !body.hasNonNull("attachmentType")) {
            throw new ApiError(400, 1012, "Required object attribute(s) are missing from your request: attachment.url, attachment.attachmentType.");
        }
        ObjectNode a = ((ObjectNode) body).deepCopy();
        a.put("id", ids.getAndIncrement());
        a.put("parentType", parentType);
        a.put("parentId", parentId);
        a.put("createdAt", now());
        a.set("createdBy", currentUser());
        all.add(a);
        return a;
    }

    /** The file of an upload: Content-Disposition, content type and data, sent raw or as the first part of a multipart body. */
    private static Object[] filePart(Request r) {
        byte[] data = r.body;
        String disposition = r.disposition;
        String type = r.contentType == null ? "application/octet-stream" : r.contentType;
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int start = text.indexOf(boundary);
            int headEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + boundary, headEnd);
            if (start < 0 || headEnd < 0 || end < 0) {
                throw new ApiError(400, 1008, "Unable to parse request.");
            }
            String head = text.substring(start, headEnd);
            disposition = head.replaceAll("(?is).*content-disposition:\\s*([^\\r\\n]*).*", "$1");
            type = head.toLowerCase().contains("content-type:") ? head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]*).*", "$1") : "application/octet-stream";
            data = text.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        if (disposition == null || !disposition.contains("filename=")) {
            throw new ApiError(400, 1008, "Unable to parse request. The Content-Disposition filename is missing.");
        }
        return new Object[] {disposition, type, data};
    }

    private byte[] fileData(String id) {
        for (JsonNode sheet : arr("sheets")) {
            for (JsonNode a : sheet.get("attachments")) {
                if (a.get("id").asText().equals(id)) {
                    return Base64.getDecoder().decode(a.path("_data").asText());
                }
            }
        }
        throw notFound();
    }

    // ---- shares and publish settings ----

    private JsonNode shares(Request r, ObjectNode owner) {
        ArrayNode all = owner.has("shares") ? (ArrayNode) owner.get("shares") : owner.putArray("shares");
        String[] s = r.seg;
        if (s.length == 3) {
            if (is(r, "GET")) {
                return page(r, all);
            }
            if (is(r, "POST")) {
                ArrayNode result = JSON.createArrayNode();
                for (JsonNode in : list(r.json())) {
                    ObjectNode share = JSON.createObjectNode();
                    share.put("id", Long.toString(ids.getAndIncrement(), 36).toUpperCase());
                    share.put("accessLevel", in.path("accessLevel").asText("VIEWER"));
                    share.put("scope", "ITEM");
                    if (in.hasNonNull("groupId")) {
                        ObjectNode g = find(arr("groups"), in.get("groupId").asText());
                        share.put("type", "GROUP");
                        share.put("groupId", g.get("id").asLong());
                        share.set("name", g.get("name"));
                    } else {
                        share.put("type", "USER");
                        share.put("email", in.path("email").asText());
                        JsonNode u = userByEmail(in.path("email").asText());
                        if (u != null) {
                            share.set("userId", u.get("id"));
                            share.set("name", u.get("name"));
                        }
                    }
                    all.add(share);
                    result.add(share);
                }
                return success(result);
            }
            throw badMethod();
        }
        ObjectNode share = find(all, s[3]);
        switch (r.method) {
            case "GET":
                return share;
            case "PUT":
                copyFields(r.json(), share, "accessLevel");
                return success(share);
            case "DELETE":
                remove(all, share);
                return success(null);
            default:
                throw badMethod();
        }
    }

    private JsonNode publish(Request r, ObjectNode owner) {
        ObjectNode p = owner.has("_publish") ? (ObjectNode) owner.get("_publish") : owner.putObject("_publish");
        for (String k : new String[] {"readOnlyLiteEnabled", "readOnlyFullEnabled", "readWriteEnabled", "icalEnabled"}) {
            if (!p.has(k)) {
                p.put(k, false);
            }
        }
        if (is(r, "PUT")) {
            p.setAll((ObjectNode) r.json());
            return success(p);
        }
        return p;
    }

    // ---- reports and dashboards ----

    /** A report shows the rows of its source sheet, under the columns it names, with virtual ids. */
    private JsonNode reports(Request r) {
        String[] s = r.seg;
        if (s.length == 1 && is(r, "GET")) {
            return page(r, summaries(arr("reports"), x -> true));
        }
        if (s.length < 2) {
            throw badMethod();
        }
        ObjectNode report = find(arr("reports"), s[1]);
        if (s.length == 3 && s[2].equals("shares")) {
            return shares(r, report);
        }
        if (s.length == 3 && s[2].equals("publish")) {
            return publish(r, report);
        }
        if (s.length != 2 || !is(r, "GET")) {
            throw notFound();
        }
        // A report here always shows every row of its one source sheet, with no filter; a
        // Smartsheet report can draw rows from many sheets and keep only those its criteria match.
        ObjectNode sheet = find(arr("sheets"), report.get("_sourceSheetId").asText());
        ObjectNode view = summary(report);
        ArrayNode cols = view.putArray("columns");
        Map<Long, JsonNode> byColumn = new LinkedHashMap<>();
        int index = 0;
        for (JsonNode rc : report.get("_columns")) {
            for (JsonNode c : sheet.get("columns")) {
                if (c.get("title").asText().equals(rc.get("title").asText())) {
                    ObjectNode col = cols.addObject();
                    col.set("virtualId", rc.get("virtualId"));
                    col.set("title", c.get("title"));
                    col.set("type", c.get("type"));
                    col.put("index", index++);
                    if (c.has("primary")) {
                        col.set("primary", c.get("primary"));
                    }
                    byColumn.put(c.get("id").asLong(), rc.get("virtualId"));
                }
            }
        }
        ArrayNode rows = JSON.createArrayNode();
        int number = 1;
        for (JsonNode row : sheet.get("rows")) {
            ObjectNode out = JSON.createObjectNode();
            out.set("id", row.get("id"));
            out.set("sheetId", sheet.get("id"));
            out.put("rowNumber", number++);
            ArrayNode cells = out.putArray("cells");
            for (JsonNode cell : row.get("cells")) {
                JsonNode virtual = byColumn.get(cell.get("columnId").asLong());
                if (virtual != null) {
                    ObjectNode c = ((ObjectNode) cell).deepCopy();
                    c.set("virtualColumnId", virtual);
                    cells.add(c);
                }
            }
            rows.add(out);
        }
        view.put("totalRowCount", rows.size());
        ObjectNode paged = page(r, rows);
        view.set("rows", paged.get("data"));
        return view;
    }

    private JsonNode sights(Request r) {
        String[] s = r.seg;
        if (s.length == 1 && is(r, "GET")) {
            return page(r, summaries(arr("sights"), x -> true));
        }
        ObjectNode sight = find(arr("sights"), s[1]);
        if (s.length == 2 && is(r, "GET")) {
            return sight;
        }
        if (s.length == 3 && s[2].equals("shares")) {
            return shares(r, sight);
        }
        if (s.length == 3 && s[2].equals("publish")) {
            return publish(r, sight);
        }
        throw notFound();
    }

    // ---- workspaces and folders ----

    private JsonNode containers(Request r) {
        String[] s = r.seg;
        String kind = s[0];
        String type = kind.equals("workspaces") ? "workspace" : "folder";
        if (s.length == 1) {
            if (kind.equals("folders")) {
                throw notFound();
            }
            if (is(r, "GET")) {
                return page(r, summaries(arr(kind), x -> true));
            }
            if (is(r, "POST")) {
                ObjectNode w = newContainer(arr(kind), r.json(), null, null);
                return success(summary(w));
            }
            throw badMethod();
        }
        ObjectNode item = find(arr(kind), s[1]);
        String id = item.get("id").asText();
        if (s.length == 2) {
            switch (r.method) {
                case "GET":
                    return container(type, id, r);
                case "PUT":
                    copyFields(r.json(), item, "name");
                    return success(summary(item));
                case "DELETE":
                    deleteContainer(type, id);
                    remove(arr(kind), item);
                    return success(null);
                default:
                    throw badMethod();
            }
        }
        switch (s[2]) {
            case "folders":
                return childFolders(r, type, id);
            case "sheets":
                if (s.length == 4 && s[3].equals("import") && is(r, "POST")) {
                    return success(summary(importSheet(r, type, id)));
                }
                if (is(r, "POST")) {
                    return success(newSheet(r.json(), type, id));
                }
                return page(r, summaries(arr("sheets"), x -> in(x, type, id)));
            case "shares":
                if (type.equals("workspace")) {
                    return shares(r, item);
                }
                break;
            default:
                break;
        }
        throw notFound();
    }

    private JsonNode childFolders(Request r, String type, String id) {
        if (is(r, "POST")) {
            return success(summary(newContainer(arr("folders"), r.json(), type, id)));
        }
        if (is(r, "GET")) {
            return page(r, summaries(arr("folders"), x -> in(x, type, id)));
        }
        throw badMethod();
    }

    private ObjectNode newContainer(ArrayNode all, JsonNode body, String parentType, String parentId) {
        if (!body.hasNonNull("name")) {
            throw new ApiError(400, 1012, "Required object attribute(s) are missing from your request: name.");
        }
        ObjectNode c = all.addObject();
        c.put("id", ids.getAndIncrement());
        c.put("name", body.get("name").asText());
        c.put("accessLevel", "OWNER");
        c.put("permalink", "https://app.smartsheet.com/" + (parentType == null ? "workspaces/" : "folders/") + c.get("id").asText());
        if (parentType != null) {
            c.put("_parentType", parentType);
            c.put("_parentId", parentId);
        }
        return c;
    }

    private void deleteContainer(String type, String id) {
        for (JsonNode f : summariesRaw(arr("folders"), x -> in(x, type, id))) {
            deleteContainer("folder", f.get("id").asText());
        }
        for (String kind : new String[] {"folders", "sheets", "reports", "sights"}) {
            removeIf(arr(kind), x -> in(x, type, id));
        }
    }

    /** The contents of home, a workspace or a folder: sheets, folders (nested), reports, dashboards. */
    private ObjectNode container(String type, String id, Request r) {
        ObjectNode out = id == null ? JSON.createObjectNode() : summary(find(arr(type + "s"), id));
        out.set("sheets", summaries(arr("sheets"), x -> in(x, type, id)));
        out.set("reports", summaries(arr("reports"), x -> in(x, type, id)));
        out.set("sights", summaries(arr("sights"), x -> in(x, type, id)));
        ArrayNode folders = out.putArray("folders");
        for (JsonNode f : summariesRaw(arr("folders"), x -> in(x, type, id))) {
            folders.add(container("folder", f.get("id").asText(), r));
        }
        out.set("templates", summaries(arr("templates"), x -> in(x, type, id)));
        if (id == null) {
            // As in the API, the home listing ends with the templates and the workspaces.
            ArrayNode workspaces = out.putArray("workspaces");
            for (JsonNode w : arr("workspaces")) {
                workspaces.add(container("workspace", w.get("id").asText(), r));
            }
        }
        return out;
    }

    private static boolean in(JsonNode x, String type, String id) {
        return x.path("_parentType").asText("home").equals(type)
                && (id == null || x.path("_parentId").asText().equals(id));
    }

    // ---- users, groups and plain lists ----

    private JsonNode users(Request r) {
        String[] s = r.seg;
        ArrayNode all = arr("users");
        if (s.length == 1) {
            if (is(r, "GET")) {
                String email = r.q("email", null);
                ArrayNode out = JSON.createArrayNode();
                for (JsonNode u : all) {
                    if (email == null || (',' + email.toLowerCase() + ',').contains(',' + u.path("email").asText().toLowerCase() + ',')) {
                        out.add(u);
                    }
                }
                return page(r, out);
            }
            if (is(r, "POST")) {
                JsonNode in = r.json();
                if (!in.hasNonNull("email")) {
                    throw new ApiError(400, 1012, "Required object attribute(s) are missing from your request: user.email.");
                }
                ObjectNode u = ((ObjectNode) in).deepCopy();
                u.put("id", ids.getAndIncrement());
                u.put("name", (in.path("firstName").asText("") + " " + in.path("lastName").asText("")).trim());
                u.put("status", r.q("sendEmail", "false").equals("true") ? "PENDING" : "ACTIVE");
                all.add(u);
                return success(u);
            }
            throw badMethod();
        }
        ObjectNode u = s[1].equals("me") ? (ObjectNode) db.get("me") : find(all, s[1]);
        switch (r.method) {
            case "GET":
                return u;
            case "PUT":
                copyFields(r.json(), u, "firstName", "lastName", "admin", "licensedSheetCreator", "groupAdmin", "resourceViewer");
                u.put("name", (u.path("firstName").asText("") + " " + u.path("lastName").asText("")).trim());
                return success(u);
            case "DELETE":
                remove(all, u);
                return success(null);
            default:
                throw badMethod();
        }
    }

    private JsonNode groups(Request r) {
        String[] s = r.seg;
        ArrayNode all = arr("groups");
        if (s.length == 1) {
            if (is(r, "GET")) {
                ArrayNode out = JSON.createArrayNode();
                for (JsonNode g : all) {
                    ObjectNode v = ((ObjectNode) g).deepCopy();
                    v.remove("members");
                    out.add(v);
                }
                return page(r, out);
            }
            if (is(r, "POST")) {
                JsonNode in = r.json();
                ObjectNode g = newContainer(all, in, null, null);
                g.remove("permalink");
                g.remove("accessLevel");
                g.put("description", in.path("description").asText(""));
                g.set("owner", db.get("me").get("email"));
                g.set("ownerId", db.get("me").get("id"));
                g.putArray("members");
                addMembers(g, in.path("members"));
                return success(g);
            }
            throw badMethod();
        }
        ObjectNode g = find(all, s[1]);
        if (s.length == 2) {
            switch (r.method) {
                case "GET":
                    return g;
                case "PUT": {
                    JsonNode in = r.json();
                    copyFields(in, g, "name", "description");
                    if (in.hasNonNull("ownerId")) {
                        ObjectNode owner = find(arr("users"), in.get("ownerId").asText());
                        g.set("ownerId", owner.get("id"));
                        g.set("owner", owner.get("email"));
                    }
                    return success(g);
                }
                case "DELETE":
                    remove(all, g);
                    return success(null);
                default:
                    throw badMethod();
            }
        }
        if (s[2].equals("members") && s.length == 3 && is(r, "POST")) {
            return success(addMembers(g, list(r.json())));
        }
        if (s[2].equals("members") && s.length == 4 && is(r, "DELETE")) {
            remove((ArrayNode) g.get("members"), find((ArrayNode) g.get("members"), s[3]));
            return success(null);
        }
        throw notFound();
    }

    private ArrayNode addMembers(ObjectNode group, Iterable<JsonNode> members) {
        ArrayNode added = JSON.createArrayNode();
        for (JsonNode m : members) {
            ObjectNode member = JSON.createObjectNode();
            member.put("email", m.path("email").asText());
            JsonNode u = userByEmail(m.path("email").asText());
            if (u != null) {
                member.set("id", u.get("id"));
                member.set("name", u.get("name"));
            }
            if (!member.has("id")) {
                member.put("id", ids.getAndIncrement());
            }
            ((ArrayNode) group.get("members")).add(member);
            added.add(member);
        }
        return added;
    }

    /** contacts, templates (and templates/public), favorites: listed; favorites are also added and removed. */
    private JsonNode simpleList(Request r) {
        String[] s = r.seg;
        ArrayNode all = arr(s[0]);
        if (s[0].equals("templates") && s.length == 2 && s[1].equals("public")) {
            return page(r, arr("publicTemplates"));
        }
        if (s.length == 2 && is(r, "GET")) {
            return find(all, s[1]);
        }
        if (s.length == 1 && is(r, "GET")) {
            return page(r, all);
        }
        if (s[0].equals("favorites") && s.length == 1 && is(r, "POST")) {
            ArrayNode added = JSON.createArrayNode();
            for (JsonNode in : list(r.json())) {
                all.add(in);
                added.add(in);
            }
            return success(added);
        }
        if (s[0].equals("favorites") && s.length == 2 && is(r, "DELETE")) {
            String ids = ',' + r.q("objectIds", "") + ',';
            int before = all.size();
            removeIf(all, f -> f.path("type").asText().equalsIgnoreCase(s[1]) && ids.contains(',' + f.path("objectId").asText() + ','));
            if (before == all.size()) {
                throw notFound();
            }
            return success(null);
        }
        throw badMethod();
    }

    // ---- OAuth sign-in ----

    /** GET /b/authorize: the user signs in at once; the browser goes back to redirect_uri with a code and the state. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String client = q.get("client_id");
        String redirect = q.get("redirect_uri");
        if (client == null || redirect == null || !"code".equals(q.get("response_type"))) {
            byte[] text = "invalid_request: response_type=code, client_id and redirect_uri are required.".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, text.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(text);
            }
            return;
        }
        String code = java.util.UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            codes.put(code, client);
        }
        String state = q.get("state") == null ? "" : "&state=" + java.net.URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        // The expires_in sent with the code is never enforced: a code stays valid here until it is
        // exchanged, while Smartsheet authorization codes stop working once that time has passed.
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&expires_in=599000" + state);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /**
     * POST /2.0/token (parameters in the query or a form body): grant_type authorization_code with
     * a code, or refresh_token with a refresh token, issued to the client_id; each is used once.
     */
    private JsonNode token(Request r) {
        Map<String, String> p = form(new String(r.body, StandardCharsets.UTF_8));
        p.putAll(r.query);
        String client = p.get("client_id");
        boolean refresh = "refresh_token".equals(p.get("grant_type"));
        String key = refresh ? p.get("refresh_token") : "authorization_code".equals(p.get("grant_type")) ? p.get("code") : null;
        if (key == null || client == null || (p.get("hash") == null && p.get("client_secret") == null)) {
            throw new ApiError(400, 1008, "invalid_request: grant_type, client_id, hash and the code or refresh_token are required.");
        }
        if (!client.equals((refresh ? refreshTokens : codes).remove(key))) {
            throw new ApiError(400, 1004, "invalid_grant: the code or refresh token is not valid for this client.");
        }
        ObjectNode out = JSON.createObjectNode();
        out.put("access_token", java.util.UUID.randomUUID().toString().replace("-", ""));
        out.put("token_type", "bearer");
        out.put("refresh_token", java.util.UUID.randomUUID().toString().replace("-", ""));
        // Nothing here expires the issued access token, so it is accepted until the server stops;
        // Smartsheet access tokens stop working once expires_in has passed and must then be
        // refreshed.
        out.put("expires_in", 604799);
        tokens.add(out.get("access_token").asText());
        refreshTokens.put(out.get("refresh_token").asText(), client);
        return out;
    }

    /** The name=value pairs of a query string or form body. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- helpers ----

    /** The caller (the token's user) as the API names an author: name and email. */
    private ObjectNode currentUser() {
        ObjectNode by = JSON.createObjectNode();
        by.set("name", db.get("me").get("name"));
        by.set("email", db.get("me").get("email"));
        return by;
    }

    /** The user with this email (ignoring case), or null. */
    private JsonNode userByEmail(String email) {
        for (JsonNode u : arr("users")) {
            if (u.path("email").asText().equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private ArrayNode arr(String name) {
        return db.has(name) ? (ArrayNode) db.get(name) : db.putArray(name);
    }

    private static ObjectNode find(ArrayNode all, String id) {
        for (JsonNode x : all) {
            if (x.path("id").asText().equals(id)) {
                return (ObjectNode) x;
            }
        }
        throw notFound();
    }

    private static int indexOf(ArrayNode all, ObjectNode item) {
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private static void remove(ArrayNode all, ObjectNode item) {
        all.remove(indexOf(all, item));
    }

    private static void removeIf(ArrayNode all, Predicate<JsonNode> test) {
        for (int i = all.size() - 1; i >= 0; i--) {
            if (test.test(all.get(i))) {
                all.remove(i);
            }
        }
    }

    private static Iterable<JsonNode> list(JsonNode body) {
        return body.isArray() ? body : List.of(body);
    }

    private static void copyFields(JsonNode in, ObjectNode target, String... names) {
        for (String n : names) {
            if (in.has(n)) {
                target.set(n, in.get(n));
            }
        }
    }

    private static void bump(ObjectNode sheet) {
        sheet.put("version", sheet.path("version").asInt() + 1);
        sheet.put("modifiedAt", now());
    }

    private static String now() {
        return Instant.now().toString().replaceAll("\\.\\d+Z$", "Z");
    }

    /** The item without its nested lists, as list endpoints show it. */
    private static ObjectNode summary(JsonNode item) {
        ObjectNode v = ((ObjectNode) item).deepCopy();
        for (String k : new String[] {"columns", "rows", "discussions", "attachments", "shares", "_columns", "widgets"}) {
            v.remove(k);
        }
        return v;
    }

    private static List<JsonNode> summariesRaw(ArrayNode all, Predicate<JsonNode> test) {
        List<JsonNode> out = new ArrayList<>();
        all.forEach(x -> {
            if (test.test(x)) {
                out.add(x);
            }
        });
        return out;
    }

    private static ArrayNode summaries(ArrayNode all, Predicate<JsonNode> test) {
        ArrayNode out = JSON.createArrayNode();
        summariesRaw(all, test).forEach(x -> out.add(summary(x)));
        return out;
    }

    /** A list response: numbered pages (page, pageSize, includeAll) or token pages (maxItems, lastKey). */
    private static ObjectNode page(Request r, ArrayNode all) {
        ObjectNode out = JSON.createObjectNode();
        if (r.q("paginationType", "").equals("token")) {
            int max = Integer.parseInt(r.q("maxItems", "100"));
            int from = Integer.parseInt(r.q("lastKey", "0"));
            ArrayNode data = out.putArray("data");
            for (int i = from; i < Math.min(all.size(), from + max); i++) {
                data.add(all.get(i));
            }
            if (from + max < all.size()) {
                out.put("lastKey", Integer.toString(from + max));
            }
            return out;
        }
        boolean every = r.q("includeAll", "false").equals("true");
        int size = every ? Math.max(all.size(), 1) : Integer.parseInt(r.q("pageSize", "100"));
        int page = every ? 1 : Integer.parseInt(r.q("page", "1"));
        out.put("pageNumber", page);
        out.put("pageSize", size);
        out.put("totalPages", (all.size() + size - 1) / size);
        out.put("totalCount", all.size());
        ArrayNode data = out.putArray("data");
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            data.add(all.get(i));
        }
        return out;
    }

    private static ObjectNode success(JsonNode result) {
        ObjectNode out = JSON.createObjectNode();
        out.put("message", "SUCCESS");
        out.put("resultCode", 0);
        if (result != null) {
            out.set("result", result);
        }
        return out;
    }

    /** Drops the stand-in's own bookkeeping fields (names starting with "_") from a response. */
    private static JsonNode strip(JsonNode node) {
        JsonNode copy = node.deepCopy();
        stripInPlace(copy);
        return copy;
    }

    private static void stripInPlace(JsonNode node) {
        if (node.isObject()) {
            Iterator<String> names = node.fieldNames();
            List<String> drop = new ArrayList<>();
            names.forEachRemaining(n -> {
                if (n.startsWith("_")) {
                    drop.add(n);
                }
            });
            ((ObjectNode) node).remove(drop);
        }
        node.forEach(SmartsheetApiStub::stripInPlace);
    }
}
