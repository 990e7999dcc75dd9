/*
 * Runs stored procedures three ways: EXEC with named arguments, CALL with positional ones, and the
 * JDBC {call} escape. Each is checked by what later SELECTs or metadata calls see on the same
 * connection. The first test chains copy, create, share, attachment, row move, import, cache
 * clearing and schema export. The second checks refusals and confirms that the sheet count and
 * temp directory are left untouched. The third compares getProcedureColumns output. The last runs
 * an OAuth sign-in from the authorization URL through the code exchange to token refresh. Helpers
 * list tables and columns, and createBehindTheDriver posts to the API directly with
 * StubServer.TOKEN.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stored procedures through EXEC, CALL and {call}, and their listing in DatabaseMetaData. */
class ProcedureTest {
  /**
   * JUnit supplies a fresh directory for each test; it holds the upload and import input files and
   * the schema output, and it is the license file location that must stay empty.
   */
  @TempDir
  Path dir;

  /**
   * null patterns ask for every table; only the names are kept, in the order returned.
   */
  private static List<String> tables(Connection c) throws SQLException {
    List<String> out = new ArrayList<>();
    try (ResultSet rs = c.getMetaData().getTables(null, null, null, null)) {
      while (rs.next()) {
        out.add(rs.getString("TABLE_NAME"));
      }
    }
    return out;
  }

  @Test
  void proceduresChangeWhatTheNextSelectShows() throws Exception {
    String url = StubServer.url();
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      // execute returns true because the procedure yields a result set, of the driver's
      // SmartsheetSPResultSet type, with the single value true.
      assertTrue(s.execute("EXEC CopySheet SheetId='2001', DestinationType='home', NewName='Plan Copy', Include='data'"));
      assertTrue(s.getResultSet() instanceof SmartsheetSPResultSet);
      assertEquals(List.of("true"), StubServer.rows(s.getResultSet()));
      // The copy included data, so the new sheet has the same 5 rows as Project Plan.
      assertEquals(5, StubServer.rows(c, "SELECT * FROM [Sheet_Plan Copy]").size());
      assertTrue(StubServer.rows(c, "SELECT Name FROM Info_Sheets").contains("Plan Copy"));

      // CALL passes arguments in order: sheet name, then the first column's title and type; the
      // row starts with true, followed by the new id.
      List<String> created = StubServer.rows(s.executeQuery("CALL CreateSheet('Tasks', 'Title', 'TEXT_NUMBER')"));
      assertTrue(created.get(0).startsWith("true|"));
      assertTrue(tables(c).contains("Sheet_Tasks"));
      assertEquals(List.of("Title"), columnsOf(c, "Sheet_Tasks"));
      // Numbered arguments such as ColumnName#1 and #2 each define one column; only column 2 is
      // given a type, CHECKBOX.
      StubServer.rows(s.executeQuery("EXEC CreateSheet SheetName='Two', ColumnName#1='A', ColumnName#2='B', ColumnType#2='CHECKBOX'"));
      assertEquals(List.of("A", "B"), columnsOf(c, "Sheet_Two"));

      // The share made is there to update and delete (once only).
      String share = StubServer.rows(s.executeQuery("EXEC ShareSheet SheetId='2003', UserEmail='bob@example.com', AccessLevel='EDITOR'")).get(0).split("\\|")[1];
      assertEquals(List.of("true"), StubServer.rows(s.executeQuery("EXEC UpdateSheetShare SheetId='2003', ShareId='" + share + "', AccessLevel='VIEWER'")));
      assertEquals(List.of("true"), StubServer.rows(s.executeQuery("EXEC DeleteSheetShare SheetId='2003', ShareId='" + share + "'")));
      assertThrows(SQLException.class, () -> s.execute("EXEC DeleteSheetShare SheetId='2003', ShareId='" + share + "'"));

      Files.writeString(dir.resolve("note.txt"), "from a file");
      // FilePath names a local file, and the procedure uploads its contents.
      StubServer.rows(s.executeQuery("EXEC UploadAttachment SheetId='2002', Name='note.txt', FilePath='" + dir.resolve("note.txt") + "'"));
      // The six positions follow UploadAttachment's parameter order, SheetId, RowId, CommentId,
      // Name, FilePath, Content, so the stream feeds Content and the NULLs skip RowId, CommentId
      // and FilePath.
      try (PreparedStatement p = c.prepareStatement("{call UploadAttachment(?, NULL, NULL, ?, NULL, ?)}")) {
        p.setString(1, "2002");
        p.setString(2, "stream.txt");
        p.setBinaryStream(3, new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("true"), StubServer.rows(p.executeQuery()));
      }
      List<String> attachments = StubServer.rows(c, "SELECT Id, Name FROM Info_Attachments WHERE SheetId='2002'");
      assertEquals(2, attachments.size());
      // The stream upload is picked as the second listed attachment, so this relies on
      // Info_Attachments listing attachments in upload order.
      String id = attachments.get(1).split("\\|")[0];
      // The third field of the download row is the content in Base64, which is decoded back to the
      // stream's text.
      String content = StubServer.rows(s.executeQuery("EXEC DownloadAttachment SheetID='2002', AttachmentID='" + id + "'")).get(0).split("\\|")[2];
      assertEquals("from a stream", new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8));

      // The row reports true and 1 moved row; the two sheets read below then hold 3 rows and 1
      // row.
      assertEquals(List.of("true|1"), StubServer.rows(s.executeQuery("EXEC MoveRowsToAnotherSheet SheetId='2002', RowIds='4100', DestinationSheetId='2004'")));
      assertEquals(3, StubServer.rows(c, "SELECT * FROM Sheet_Budget").size());
      assertEquals(1, StubServer.rows(c, "SELECT * FROM Sheet_Archive").size());

      // The quoted field contains a comma and must stay the single value 'Pear, green'.
      Files.writeString(dir.resolve("fruit.csv"), "Fruit,Qty\nApple,3\n\"Pear, green\",5\n");
      // HeaderRowIndex '0' makes the first CSV line the titles, Fruit and Qty.
      StubServer.rows(s.executeQuery("EXEC ImportFile SheetName='Fruit', FileName='" + dir.resolve("fruit.csv") + "', HeaderRowIndex='0'"));
      assertEquals(List.of("Apple|3", "Pear, green|5"), StubServer.rows(c, "SELECT Fruit, Qty FROM Sheet_Fruit"));

      // A sheet made behind the driver's back shows once the metadata cache is cleared.
      tables(c);
      createBehindTheDriver(baseUrl(url), "Hidden");
      assertFalse(tables(c).contains("Sheet_Hidden"));
      s.execute("EXEC SYS_CLEARMETADATACACHE");
      assertTrue(tables(c).contains("Sheet_Hidden"));

      // CreateSchema writes the table's definition to the named file, and the check expects an
      // attr element for the Task column.
      StubServer.rows(s.executeQuery("EXEC CreateSchema TableName='Sheet_Budget', FileName='" + dir.resolve("budget.rsd") + "'"));
      assertTrue(Files.readString(dir.resolve("budget.rsd")).contains("<attr name=\"Task\""));
    }
  }

  /**
   * RowId and ToTop are skipped because they appear alongside the created columns, leaving only
   * the titles a procedure defined.
   */
  private static List<String> columnsOf(Connection c, String table) throws SQLException {
    List<String> out = new ArrayList<>();
    try (ResultSet rs = c.getMetaData().getColumns(null, null, table, null)) {
      while (rs.next()) {
        if (!List.of("RowId", "ToTop").contains(rs.getString("COLUMN_NAME"))) {
          out.add(rs.getString("COLUMN_NAME"));
        }
      }
    }
    return out;
  }

  private static String baseUrl(String jdbcUrl) {
    // Keeps only the BaseURL value; the pattern needs a ';' after it, so "a;BaseURL=B;c" gives
    // "B", while a URL where BaseURL is the last property with no ';' after it is returned
    // unchanged.
    return jdbcUrl.replaceAll(".*BaseURL=([^;]*);.*", "$1");
  }

  /** Creates a sheet through the stand-in's API itself. */
  private static void createBehindTheDriver(String base, String name) throws Exception {
    // Posts a sheet with one primary column A using the same bearer token, so the driver can learn
    // of it only by asking the API again.
    HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "sheets"))
        .header("Authorization", "Bearer " + StubServer.TOKEN).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"" + name + "\",\"columns\":[{\"title\":\"A\",\"primary\":true}]}")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, r.statusCode());
  }

  @Test
  void refusesWhatItMust() throws Exception {
    try (Connection c = DriverManager.getConnection(StubServer.url()); Statement s = c.createStatement()) {
      // Both license procedures must fail; the listing of dir afterwards confirms that neither
      // left a file.
      assertThrows(SQLException.class, () -> s.execute("EXEC SYS_ACTIVATELICENSE ProductKey='KEY', FileLocation='" + dir + "'"));
      assertThrows(SQLException.class, () -> s.execute("EXEC SYS_INSTALLTRIALLICENSE Name='n', Email='e@x', FileLocation='" + dir + "'"));
      assertFalse(Files.list(dir).findAny().isPresent());
      // Without the required AccessLevel, the error message names it.
      SQLException missing = assertThrows(SQLException.class, () -> s.execute("EXEC ShareSheet SheetId='2001', UserEmail='bob@example.com'"));
      assertTrue(missing.getMessage().contains("AccessLevel"));
      // CreateSheet without SheetName fails, matching SheetName's NULLABLE of 0 in the metadata
      // test.
      assertThrows(SQLException.class, () -> s.execute("EXEC CreateSheet ColumnName#1='A'"));
      // With neither FilePath nor Content given, the upload fails.
      assertThrows(SQLException.class, () -> s.execute("EXEC UploadAttachment SheetId='2001', Name='x.txt'"));
      assertThrows(SQLException.class, () -> s.execute("EXEC NoSuchProcedure A='1'"));
      assertThrows(SQLException.class, () -> s.execute("EXEC DeleteSheet SheetName='No Such Sheet'"));
      // None of the refused calls changed the sheets: 4 remain, the same count the sign-in test
      // reads.
      assertEquals(4, StubServer.rows(c, "SELECT Id FROM Info_Sheets").size());
    }
  }

  @Test
  void listsProceduresAndTheirParameters() throws Exception {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      DatabaseMetaData md = c.getMetaData();
      List<String> names = new ArrayList<>();
      try (ResultSet rs = md.getProcedures(null, null, "%")) {
        while (rs.next()) {
          names.add(rs.getString("PROCEDURE_NAME"));
        }
      }
      // The '%' pattern lists the procedures, but the license ones are left out.
      assertTrue(names.containsAll(List.of("CopySheet", "CreateSheet", "ShareSheet", "UploadAttachment", "ImportFile")));
      assertFalse(names.contains("SYS_ACTIVATELICENSE"));
      // Each entry is name:COLUMN_TYPE:NULLABLE. In JDBC, type 1 is procedureColumnIn and 3 is
      // procedureColumnResult, while NULLABLE 0 is procedureNoNulls and 1 is procedureNullable. So
      // CopySheet takes only optional inputs and returns Success, while ShareSheet requires
      // SheetId and AccessLevel.
      for (String[] p : new String[][] {{"CopySheet", "SheetId:1:1,DestinationType:1:1,DestinationId:1:1,NewName:1:1,Include:1:1,Exclude:1:1,Success:3:1"},
          {"CreateSheet", "SheetName:1:0,ColumnName#:1:1,ColumnType#:1:1,PrimaryColumn#:1:1,Success:3:1,Id:3:1"},
          {"ShareSheet", "SheetId:1:0,UserEmail:1:1,GroupId:1:1,AccessLevel:1:0,SendEmail:1:1,CcMe:1:1,EmailSubject:1:1,EmailMessage:1:1,Success:3:1,Id:3:1"},
          {"UploadAttachment", "SheetId:1:0,RowId:1:1,CommentId:1:1,Name:1:0,FilePath:1:1,Content:1:1,Success:3:1"}}) {
        List<String> params = new ArrayList<>();
        try (ResultSet rs = md.getProcedureColumns(null, null, p[0], "%")) {
          while (rs.next()) {
            assertEquals(p[0], rs.getString("PROCEDURE_NAME"));
            params.add(rs.getString("COLUMN_NAME") + ":" + rs.getInt("COLUMN_TYPE") + ":" + rs.getInt("NULLABLE"));
          }
        }
        assertEquals(p[1], String.join(",", params));
      }
    }
  }

  @Test
  void signsInThroughTheStandInsOAuthService() throws Exception {
    // Client id and secret are added to the URL, which lets the OAuth procedures run.
    String props = "OAuthClientId=app-1;OAuthClientSecret=secret-1";
    String jdbcUrl = StubServer.url(props);
    try (Connection c = DriverManager.getConnection(jdbcUrl); Statement s = c.createStatement()) {
      String url = StubServer.rows(s.executeQuery("EXEC GetOAuthAuthorizationURL CallbackUrl='http://localhost/cb', State='st'")).get(0);
      HttpURLConnection signIn = (HttpURLConnection) URI.create(url).toURL().openConnection();
      // Redirects are not followed, so the 302 and its Location header can be read; the location
      // must carry a code and state st back to the callback.
      signIn.setInstanceFollowRedirects(false);
      assertEquals(302, signIn.getResponseCode());
      String location = signIn.getHeaderField("Location");
      assertTrue(location.startsWith("http://localhost/cb?code=") && location.endsWith("&state=st"));
      // Takes the code value up to the next '&'.
      String code = location.replaceAll(".*code=([^&]*).*", "$1");

      String[] tokens = StubServer.rows(s.executeQuery("EXEC GetOAuthAccessToken Verifier='" + code + "', CallbackUrl='http://localhost/cb'")).get(0).split("\\|");
      // The same code cannot be exchanged a second time.
      assertThrows(SQLException.class, () -> s.execute("EXEC GetOAuthAccessToken Verifier='" + code + "'"));
      // tokens[0] is the access token and tokens[1] the refresh token; a connection with just that
      // access token and the base URL sees the 4 sheets.
      try (Connection signedIn = DriverManager.getConnection("jdbc:smartsheet:OAuthAccessToken=" + tokens[0] + ";BaseURL=" + baseUrl(jdbcUrl))) {
        assertEquals(4, StubServer.rows(signedIn, "SELECT Id FROM Info_Sheets").size());
      }
      String[] renewed = StubServer.rows(s.executeQuery("CALL RefreshOAuthAccessToken('" + tokens[1] + "')")).get(0).split("\\|");
      // Refreshing gives a new access token, and the same refresh token fails when used again.
      assertFalse(renewed[0].equals(tokens[0]));
      assertThrows(SQLException.class, () -> s.execute("CALL RefreshOAuthAccessToken('" + tokens[1] + "')"));
    }
  }
}
