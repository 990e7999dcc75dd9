package cdata.jdbc.smartsheet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
  /**
   * The stub accepts this token. put() sends it as a Bearer header and the driver receives it as
   * OAuthAccessToken.
   */
  static final String TOKEN = "test-token";

  private StubServer() {
  }

  /** The JDBC URL of a new stand-in with fresh seed data; extra properties are appended. */
  static String url(String... extra) {
    try {
      // Only the port is kept; the stub object is not held here.
      int port = new SmartsheetApiStub(TOKEN, Path.of("stubs/seed.json")).start(0);
      return "jdbc:smartsheet:OAuthAccessToken=" + TOKEN + ";BaseURL=http://127.0.0.1:" + port + "/2.0/;"
          + String.join(";", extra);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Sends a PUT with a JSON body straight to the stand-in of a URL from url(), as another API client would. */
  static void put(String url, String path, String json) throws IOException, InterruptedException {
    String base = url.substring(url.indexOf("BaseURL=") + "BaseURL=".length(), url.indexOf("/2.0/") + "/2.0/".length());
    // The response is discarded, so a rejected PUT does not fail here.
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + TOKEN)
        .PUT(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.discarding());
  }

  /** The rows of a result, each as "value|value|...". */
  static List<String> rows(ResultSet rs) throws SQLException {
    List<String> out = new ArrayList<>();
    // try (rs) closes the result set even if reading it throws.
    try (rs) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= n; i++) {
          // A null value is appended as "null", which is why expectations read "2002|7001|null".
          b.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        out.add(b.toString());
      }
    }
    return out;
  }

  /** The rows of a query, each as "value|value|...". */
  static List<String> rows(Connection c, String sql) throws SQLException {
    // The rows are copied into the list before the statement closes.
    try (Statement s = c.createStatement()) {
      return rows(s.executeQuery(sql));
    }
  }
}
