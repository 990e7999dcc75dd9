/*
 * Registers one instance of the driver with DriverManager when the class loads. A connect call is
 * taken only for URLs starting with the prefix in any letter case; the host's properties are
 * copied, the Name=Value pairs after the prefix are laid over them, and the result opens a
 * SmartsheetConnection.
 */
package cdata.jdbc.smartsheet;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver class that a JDBC host loads. It takes URLs of the form
 * jdbc:smartsheet:Name=Value;Name=Value; and opens a SmartsheetConnection with those
 * properties, added to the ones the host passes.
 */
public class SmartsheetDriver implements Driver {
  public static final String PREFIX = "jdbc:smartsheet:";

  static {
    try {
      DriverManager.registerDriver(new SmartsheetDriver());
    } catch (SQLException e) {
      // A failed registration makes class initialization fail, so the class is never left loaded
      // but unregistered.
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Returning null rather than throwing tells DriverManager the URL belongs to another driver,
      // as the JDBC contract asks.
      return null;
    }
    // Copying into a new object keeps the host's Properties unchanged.
    Properties properties = new Properties();
    if (info != null) {
      properties.putAll(info);
    }
    // URL pairs are set after the host's properties, so they win on the same name.
    // "jdbc:smartsheet:PageSize=100;Region=EU;" gives PageSize=100 and Region=EU; split drops the
    // trailing empty piece.
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      int eq = pair.indexOf('=');
      // A piece with no '=' or with '=' first (an empty name) is skipped; names and values are
      // trimmed.
      if (eq > 0) {
        properties.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      }
    }
    return new SmartsheetConnection(properties);
  }

  @Override
  public boolean acceptsURL(String url) {
    // With ignoreCase true, "JDBC:SmartSheet:" is accepted too; a null URL is refused.
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
