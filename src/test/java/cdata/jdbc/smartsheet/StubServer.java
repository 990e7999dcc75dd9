package cdata.jdbc.smartsheet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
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
}
