/*
 * Exposes a QueryResult as a JDBC ResultSet bound to its connection, with all row access inherited
 * from BaseResultSet.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseConnection;
import IxreNex.BaseResultSet;
import IxreNex.QueryResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SmartsheetResultSet extends BaseResultSet implements ResultSet {

  /**
   * Package-private, so only classes in this package can create these result sets.
   */
  SmartsheetResultSet(QueryResult resultSet, BaseConnection connection) throws SQLException {
    super(resultSet, connection);
  }

}
