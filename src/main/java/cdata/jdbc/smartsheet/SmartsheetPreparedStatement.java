/*
 * Provides the JDBC PreparedStatement for this driver by passing the SQL text, connection and
 * result-set options straight to BasePreparedStatement, which holds all behaviour.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseConnection;
import IxreNex.BasePreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SmartsheetPreparedStatement extends BasePreparedStatement implements PreparedStatement {

  /**
   * The type, concurrency and holdability values and scrollMode are forwarded as given, with no
   * checks or defaults applied here.
   */
  public SmartsheetPreparedStatement(String sql, BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability, int scrollMode) throws SQLException {
    super(sql, connection, resultSetType, resultSetConcurrency, resultSetHoldability, scrollMode);
  }

}
