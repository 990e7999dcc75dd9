/*
 * Exposes a stored procedure's QueryResult as a JDBC ResultSet, with behaviour inherited from
 * BaseStoredProcedureResultSet.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseConnection;
import IxreNex.BaseStoredProcedureResultSet;
import IxreNex.QueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SmartsheetSPResultSet extends BaseStoredProcedureResultSet implements ResultSet {

  /**
   * Package-private, so only this package creates these result sets.
   */
  SmartsheetSPResultSet(QueryResult resultSet, BaseConnection connection) throws SQLException {
    super(resultSet, connection);
  }

}
