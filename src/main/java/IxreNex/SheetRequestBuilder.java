package IxreNex;

/**
 * The sheet request path shared by the row reader, the folder collector and ALTER TABLE; on its
 * own it is the write path: INSERT, UPDATE and DELETE of sheet rows and Info_ items. It sends the
 * body built by buildJson to the statement's endpoint (POST, PUT, DELETE) and reports the affected
 * row with the id the response gives back. The rows of a statement fed by a subquery (INSERT ...
 * SELECT, and the matching rows of an UPDATE or DELETE) are written in one request.
 */
public class SheetRequestBuilder extends RequestBuilder implements MetadataQueryHandler, ConnectionAware {

    @Override
    public void execute(CommandContext commandContext) throws SqlException {
        initialize(commandContext);
        initSheetRequest(commandContext);

        StatementType type = query.getStatementType();
        String method;
        if (type == StatementType.INSERT) {
            method = "POST";
        } else if (type == StatementType.UPDATE) {
            method = "PUT";
        } else if (type == StatementType.DELETE) {
            method = "DELETE";
        } else {
            throw ErrorFactory2.statementError("The '{0}' statement cannot write to '{1}'.", type, infoType);
        }

        // Rows fed by a subquery go in one request: their bodies as one array, or their ids.
        boolean fed = query.getStatement().getSubQuery() != null;
        // A DELETE fed by a subquery names its rows in the query string, in place of the row
        // request's own query string.
        settings.set("url", baseUrl + rowRequest.getRequestPath() + (fed && type == StatementType.DELETE ? rowIds()
                : StringUtil.valueOrDefault(rowRequest.getQueryString(), "")));
        // A DELETE sends no body.
        if (type != StatementType.DELETE) {
            settings.set("postdata", buildJson(fed, type.name()));
        }
        settings.set("requesttype", method);
        settings.set("jsonpath", "/json");
        // Static tables report the affected row under Id, and the others under RowId.
        affectedRowsKey = isStaticTable ? "Id" : "RowId";
        context.execute(new HttpRequestExecutor(true), settings, this);
        writeAffectedRows();
    }

    /** "?ids=" and the RowIds of the rows that the statement's target holds, comma-separated. */
    private String rowIds() throws SqlException {
        RowReader rows = connection.createReader().readRows(DateParser.parse(query.getStatement().getTable().getSource().getText()).getRoot());
        StringBuilder ids = new StringBuilder();
        // With no rows the string stays empty, so the URL gets no ids parameter.
        while (rows.next()) {
            ids.append(ids.length() == 0 ? "?ids=" : ",").append(rows.getString(rows.findColumnIndex("RowId")));
        }
        return ids.toString();
    }

    /** Takes the id of the written item from the response ("result" object, array or id list). */
    @Override
    public void processRow(PropertyBag response) throws SqlException {
        // result_id is preferred when present; otherwise the whole result value is taken.
        affectedRowsValue = response.contains("result_id") ? response.get("result_id") : response.get("result");
    }
}
