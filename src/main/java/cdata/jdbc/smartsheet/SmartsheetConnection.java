/*
 * Opens the driver's connection: the properties it is given are first merged over a fixed set of
 * defaults, and a provider built around this connection then answers queries and metadata calls.
 * The base class calls the factory methods here to make statements, result sets and metadata
 * objects of this package, each bound to this connection. Result sets for procedure calls get a
 * type of their own.
 */
package cdata.jdbc.smartsheet;

import IxreNex.BaseConnection;
import IxreNex.BaseResultSet;
import IxreNex.ColumnInfo;
import IxreNex.ColumnMapper;
import IxreNex.ParamList;
import IxreNex.ProcedureColumn;
import IxreNex.QueryParameter;
import IxreNex.QueryResult;
import IxreNex.Session;
import IxreNex.SmartsheetProvider;
import IxreNex.SqlException;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * The connection that the driver opens: it makes this package's statements, result sets and
 * metadata objects, and runs statements and metadata calls through the provider.
 */
public class SmartsheetConnection extends BaseConnection {
  /** Defaults of the connection properties, taken where the URL and the host give none. */
  private static final String[][] DEFAULTS = {{"Region", "GLOBAL"}, {"RowScanDepth", "50"}, {"PageSize", "500"},
      {"TypeDetectionScheme", "RowScan"}};

  /**
   * Built in the constructor after the base class is set up, since it is handed this connection;
   * every query and metadata call below goes through it.
   */
  private final SmartsheetProvider provider;

  SmartsheetConnection(Properties info) {
    // The merge is a static method because it runs before the super call, when no instance field
    // can be used yet.
    super(withDefaults(info), "Smartsheet", "Smartsheet");
    this.provider = new SmartsheetProvider(this);
  }

  /**
   * Builds a new Properties object and leaves the caller's unchanged. Defaults go in first; each
   * name the caller gives then replaces any default whose key matches it ignoring case. For
   * example, region=EU from the caller removes Region=GLOBAL and adds region=EU.
   * stringPropertyNames also yields names found only in the caller's own defaults.
   */
  private static Properties withDefaults(Properties info) {
    Properties properties = new Properties();
    for (String[] pair : DEFAULTS) {
      properties.setProperty(pair[0], pair[1]);
    }
    for (String name : info.stringPropertyNames()) {
      for (String[] pair : DEFAULTS) {
        if (pair[0].equalsIgnoreCase(name)) {
          // Without this removal a caller key that differs only in case would sit beside the
          // default, leaving two entries for one setting.
          properties.remove(pair[0]);
        }
      }
      properties.setProperty(name, info.getProperty(name));
    }
    return properties;
  }

  @Override
  protected QueryResult runQuery(String sql, ParamList params) throws SQLException {
    // The SQL text and its parameter list go to the provider as given.
    return provider.run(sql, params);
  }

  @Override
  protected Statement newStatement(int type, int concurrency, int holdability) throws SQLException {
    return new SmartsheetStatement(this, type, concurrency, holdability);
  }

  @Override
  protected PreparedStatement newPreparedStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
    return new SmartsheetPreparedStatement(sql, this, type, concurrency, holdability, 0);
  }

  @Override
  protected BaseResultSet newResultSet(QueryResult result, boolean procedure) throws SQLException {
    // When the procedure flag is set the SP result-set type is made; otherwise the plain one.
    return procedure ? new SmartsheetSPResultSet(result, this) : new SmartsheetResultSet(result, this);
  }

  @Override
  protected ResultSetMetaData newResultSetMetaData(ColumnInfo[] columns, Session session) throws SQLException {
    return new SmartsheetResultSetMetaData(this, columns, session);
  }

  @Override
  protected ParameterMetaData newParameterMetaData(List<QueryParameter> parameters, ColumnMapper mapper) throws SQLException {
    return new SmartsheetPreparedParameterMetaData(parameters, mapper);
  }

  @Override
  public TableList getTables(String catalog, String schema, String table, boolean refresh) throws SqlException {
    // Only the refresh flag reaches the provider; the catalog, schema and table arguments are not
    // passed, and null goes in their place.
    return provider.getTables(null, refresh);
  }

  @Override
  public ColumnInfo[] getColumns(String catalog, String schema, String table) throws SqlException {
    // Only the table name picks the columns; catalog and schema are not passed on.
    return provider.getColumns(table);
  }

  @Override
  public TableList getProcedures(String catalog, String schema, String procedure) throws SqlException {
    // As with tables, only the procedure name is passed on.
    return provider.getProcedures(procedure);
  }

  @Override
  public ProcedureColumn[] getProcedureColumns(String catalog, String schema, String procedure) throws SqlException {
    return provider.getProcedureColumns(procedure);
  }
}
