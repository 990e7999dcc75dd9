package IxreNex;

import java.sql.SQLException;

/** The result set of a stored procedure: the rows the procedure outputs. */
public class BaseStoredProcedureResultSet extends BaseResultSet {
    /**
     * Reads the procedure's result just as BaseResultSet reads any QueryResult.
     */
    public BaseStoredProcedureResultSet(QueryResult result, BaseConnection connection) throws SQLException {
        super(result, connection);
    }
}
