/*
 * Implements the JDBC Statement on BaseStatement, fixing one constructor argument and reporting a
 * single result-set type.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseConnection;
import IxreNex.BaseStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SmartsheetStatement extends BaseStatement implements Statement {

  public SmartsheetStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // The fixed 2 is always passed as the base constructor's second argument, so callers cannot
    // choose it.
    super(connection, 2, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  /**
   * Always answers TYPE_FORWARD_ONLY, even if another resultSetType was passed to the constructor
   * and on to the base class.
   */
  @Override
  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }
}
