package cdata.jdbc.smartsheet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import smartsheetstub.SmartsheetApiStub;

/** Starts a Smartsheet API stand-in from the seed data, in-process on a free port, for a test. */
final class StubServer {
  static final String TOKEN = "test-token";

  private StubServer() {
  }

  /** The JDBC URL of a new stand-in with fresh seed data; extra properties are appended. */
  static String url(String... extra) {
    try {
      int port = new SmartsheetApiStub(TOKEN, Path.of("stubs/seed.json")).start(0);
      return "jdbc:smartsheet:OAuthAccessToken=" + TOKEN + ";BaseURL=http://127.0.0.1:" + port + "/2.0/;"
          + String.join(";", extra);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The rows of a result, each as "value|value|...". */
  static List<String> rows(ResultSet rs) throws SQLException {
    List<String> out = new ArrayList<>();
    try (rs) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= n; i++) {
          b.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        out.add(b.toString());
      }
    }
    return out;
  }

  /** The rows of a query, each as "value|value|...". */
  static List<String> rows(Connection c, String sql) throws SQLException {
    try (Statement s = c.createStatement()) {
      return rows(s.executeQuery(sql));
    }
  }
}
