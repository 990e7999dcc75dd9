/*
 * Presents an array of ColumnInfo as JDBC ResultSetMetaData for a connection and session, with
 * every column answer coming from BaseResultSetMetaData.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseConnection;
import IxreNex.BaseResultSetMetaData;
import IxreNex.ColumnInfo;
import IxreNex.Session;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class SmartsheetResultSetMetaData extends BaseResultSetMetaData implements ResultSetMetaData {

  /**
   * Package-private, so only code in this package can build this metadata.
   */
  SmartsheetResultSetMetaData(BaseConnection connection, ColumnInfo[] metaData, Session session) throws SQLException {
    super(connection, metaData, session);
  }

}
