/*
 * Wraps a prepared statement's parameter list and column mapper as JDBC ParameterMetaData, handing
 * both unchanged to BaseParameterMetaData, which supplies every metadata answer.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseParameterMetaData;
import IxreNex.ColumnMapper;
import IxreNex.QueryParameter;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class SmartsheetPreparedParameterMetaData extends BaseParameterMetaData implements ParameterMetaData {

  public SmartsheetPreparedParameterMetaData(List<QueryParameter> queryParameters, ColumnMapper basicColumnMapper) throws SQLException {
    super(queryParameters, basicColumnMapper);
  }

}
