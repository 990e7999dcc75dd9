/*
 * Opens connections through DriverManager with URLs from StubServer.url and queries Sys_Connect,
 * which is where the token is actually put to use. A good token gives an empty result. A wrong
 * token surfaces the API's own message in the SQLException. A Region the driver does not know,
 * with no BaseURL given, fails with a fixed region message.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

/** The host loads the driver by its URL, connects and tests the connection. */
class ConnectionTest {
  @Test
  void connectsAndTestsTheConnection() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // Only the connection's type is checked here; the Sys_Connect query that follows is what
      // makes the driver call the API with the token.
      assertTrue(c instanceof SmartsheetConnection);
      try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Sys_Connect")) {
        assertFalse(rs.next());
      }
    }
  }

  @Test
  void wrongTokenGivesTheApiMessage() throws SQLException {
    // Only the token part of the URL changes, so every other property from StubServer.url stays as
    // it was and the credential is the one difference.
    String url = StubServer.url().replace("OAuthAccessToken=" + StubServer.TOKEN, "OAuthAccessToken=wrong");
    // Opening the connection does not throw with a bad token; the error is expected only once
    // Sys_Connect is queried.
    try (Connection c = DriverManager.getConnection(url)) {
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Sys_Connect"));
      assertTrue(e.getMessage().contains("Your Access Token is invalid."), e.getMessage());
    }
  }

  @Test
  void regionWithoutBaseUrlMustBeKnown() throws SQLException {
    // A literal URL with no BaseURL, so the Region value alone is left to pick the endpoint, and
    // MARS is not one the driver accepts.
    try (Connection c = DriverManager.getConnection("jdbc:smartsheet:OAuthAccessToken=x;Region=MARS")) {
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Sys_Connect"));
      assertEquals("The region specified is not correct.", e.getMessage());
    }
  }
}
