/*
 * Runs read queries through the JDBC driver against a stub API server started for each connection.
 * It checks both the rows that come back and, through the server's request log, which endpoints
 * and paging parameters the driver chose. connect() starts a server on a free port and opens a
 * connection with the given options. stop() closes both and also runs after each test, so a test
 * can reconnect with other options midway. Queries go through StubServer.rows, which turns each
 * row into pipe-joined text, and check() joins those rows with ';' so one string comparison covers
 * a whole result.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import smartsheetstub.SmartsheetApiStub;

/** SELECT on sheets, reports and the Info_ tables; the endpoint, filter and paging rules. */
class SelectTest {
  /**
   * The server behind the current connection, replaced by every connect(); its requests list is
   * what requests() reads and clears.
   */
  private SmartsheetApiStub stub;
  private Connection c;

  /** A connection to a fresh stand-in of its own, whose requests the test reads. */
  private void connect(String... options) throws SQLException, IOException {
    // Each server loads the seed file anew, so writes made in one test, such as the workspace
    // INSERT in pagesThroughRowsAndLists, never reach another test's data.
    stub = new SmartsheetApiStub("t", Path.of("stubs/seed.json"));
    // Port 0 lets the server pick a free port; the port it returns goes into BaseURL so the driver
    // sends its calls to this server.
    int port = stub.start(0);
    // The options follow the fixed properties; with no options String.join gives an empty string
    // and the URL simply ends with the separator after BaseURL.
    c = DriverManager.getConnection("jdbc:smartsheet:OAuthAccessToken=t;BaseURL=http://127.0.0.1:" + port + "/2.0/;"
        + String.join(";", options));
  }

  @AfterEach
  void stop() throws SQLException {
    // c stays null when getConnection throws, yet the server was already started at that point and
    // is still stopped below.
    if (c != null) {
      c.close();
    }
    stub.stop();
  }

  /** The rows of a query, each as "value|value|...". */
  private List<String> rows(String sql) throws SQLException {
    return StubServer.rows(c, sql);
  }

  /** The GET requests (path after /2.0/ and query, joined by ";") that a query sends once the metadata is cached. */
  private String requests(String sql) throws SQLException {
    rows(sql);
    // The first run also makes the driver fetch and cache metadata; clearing the log after it
    // leaves only the calls of the second run, so expected strings list data requests alone.
    stub.requests.clear();
    rows(sql);
    // Log entries read 'METHOD /2.0/path?query'; dropping 'GET /2.0/' turns one into e.g.
    // 'sheets/2001?pageSize=2&page=1', while entries of other methods keep their prefix.
    return String.join(";", stub.requests).replace("GET /2.0/", "");
  }

  private void check(String expected, String sql) throws SQLException {
    // An empty result joins to "", which is how a query expected to return no rows is checked (Id
    // = '1001' AND Admin = false below).
    assertEquals(expected, String.join(";", rows(sql)));
  }

  private String error(String sql) {
    // Gives back the driver's message so a test can compare it whole or look for a part of it.
    return assertThrows(SQLException.class, () -> rows(sql)).getMessage();
  }

  @Test
  void queriesSheetsAndReports() throws Exception {
    connect();
    // Rows with Done = false come back in Hours DESC order: 4001 with 40 hours, then 4002, then
    // the row whose Task is Ship; the fourth next() returning false shows LIMIT 3 ended the
    // result.
    try (Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT * FROM [Sheet_Project Plan] WHERE Done = false ORDER BY Hours DESC LIMIT 3")) {
      ResultSetMetaData md = rs.getMetaData();
      // Ten columns with RowId first; the type checks pin which sheet columns the driver maps to
      // DATE, BOOLEAN and DOUBLE.
      assertEquals(10, md.getColumnCount());
      assertEquals("RowId", md.getColumnName(1));
      assertEquals(Types.DATE, md.getColumnType(3));
      assertEquals(Types.BOOLEAN, md.getColumnType(4));
      assertEquals(Types.DOUBLE, md.getColumnType(9));
      assertTrue(rs.next());
      // Labels are matched without regard to case: 'rowid' finds the RowId column.
      assertEquals("4001", rs.getString("rowid"));
      assertEquals("Build driver", rs.getString(2));
      assertEquals(java.sql.Date.valueOf("2024-02-20"), rs.getDate("Due"));
      assertFalse(rs.getBoolean("Done"));
      assertEquals(40, rs.getInt("Hours"));
      assertEquals(2.25, rs.getDouble(9));
      assertEquals("Bob Builder", rs.getString("Owner"));
      assertTrue(rs.next());
      assertEquals("4002", rs.getString(1));
      // An empty cell reads as SQL NULL: getString gives null and wasNull reports it for that last
      // read.
      assertEquals(null, rs.getString("Tags"));
      assertTrue(rs.wasNull());
      assertTrue(rs.next());
      assertEquals("Ship", rs.getString("Task"));
      assertFalse(rs.next());
    }
    // Task_hyperlink holds the URL of the link in the Task cell; IS NOT NULL leaves only row 4000,
    // the one row with a link there.
    check("4000|Write spec|https://example.com/spec", "SELECT RowId, Task, Task_hyperlink FROM [Sheet_Project Plan] WHERE Task_hyperlink IS NOT NULL");
    // A report is queried under its Report_ name like a sheet, and the Status filter runs on the
    // report's rows.
    check("Build driver|Open;Ship|Open", "SELECT Task, Status FROM [Report_Open Work] WHERE Status = 'Open' ORDER BY Task");
    // RowId IN picks two rows by id; ORDER BY Hours puts the 8-hour row before the 40-hour one.
    check("Alice Admin|8;Bob Builder|40", "SELECT Owner, Hours FROM [Sheet_Project Plan] WHERE RowId IN ('4000', '4001') ORDER BY Hours");
  }

  @Test
  void valueSourceHeaderAndFormatting() throws Exception {
    // Each entry is 'option|expected Owner value': ValueSource=Value and
    // HideFormattingCharacters=true both give the contact's email, while ValueSource=DisplayValue
    // gives the contact's name.
    for (String option : new String[] {"ValueSource=Value|alice@example.com", "HideFormattingCharacters=true|alice@example.com",
        "ValueSource=DisplayValue|Alice Admin"}) {
      // split takes a regular expression, so '|' is escaped; element 0 is the connection option,
      // element 1 the Owner value expected with it.
      connect(option.split("\\|")[0]);
      check("Write spec|" + option.split("\\|")[1], "SELECT Task, Owner FROM [Sheet_Project Plan] LIMIT 1");
      // Closes this connection and server so the next pass, and the UseIdAsTableName check after
      // the loop, open fresh ones.
      stop();
    }
    // With UseIdAsTableName the sheet is named by its id, Sheet_2001, rather than by its title.
    connect("UseIdAsTableName=true");
    check("4000|Write spec", "SELECT RowId, Task FROM Sheet_2001 LIMIT 1");
    stop();
    // With Header the first row names the columns and is not a row; every page keeps its first row.
    connect("Header=true", "PageSize=2");
    // Five rows at PageSize=2 give pages 4000-4001, 4002-4003 and 4010; only 4000 becomes the
    // header (its Task 'Write spec' turns into a column name), while 4002 and 4010, first on pages
    // 2 and 3, still come back as rows.
    check("4001|Build driver;4002|Test driver;4003|Ship;4010|Sub task", "SELECT RowId, [Write spec] FROM [Sheet_Project Plan]");
  }

  @Test
  void queriesInfoTables() throws Exception {
    connect();
    // Info_ tables list account objects such as workspaces, users, columns and comments rather
    // than sheet rows.
    check("7001|Operations", "SELECT Id, Name FROM Info_Workspaces");
    // GroupId selects the members of one group; users 1001 and 1002 both belong to group 1501.
    check("1001|1501;1002|1501", "SELECT Id, GroupId FROM Info_Users WHERE GroupId = '1501'");
    // OptionsAggregate comes back as the JSON text of the column's options list.
    check("3004|Status|[\"Open\",\"Closed\",\"Blocked\"]|2001", "SELECT Id, Title, OptionsAggregate, SheetId FROM Info_Columns WHERE SheetId = '2001' AND Id = '3004'");
    check("5101|5001|2001;5102|5001|2001", "SELECT Id, DiscussionId, SheetId FROM Info_Comments WHERE SheetId = '2001'");
    // Adding DiscussionId narrows the comments to one discussion; which endpoint that selects is
    // checked in choosesTheEndpointFromThePathParameters.
    check("5101|Bob Builder;5102|Alice Admin", "SELECT Id, UserName FROM Info_Comments WHERE SheetId = '2001' AND DiscussionId = '5001'");
    check("5102|Yes, signed off.", "SELECT Id, Text FROM Info_Comments WHERE SheetId = '2001' AND Id = '5102'");
    check("5001|Bob Builder|4000", "SELECT Id, CreatorName, RowId FROM Info_Discussions WHERE SheetId = '2001' AND RowId = '4000'");
    // An attachment on a comment reports ParentType COMMENT and the CommentId it belongs to.
    check("6002|COMMENT|5102", "SELECT Id, ParentType, CommentId FROM Info_Attachments WHERE SheetId = '2001' AND DiscussionId = '5001'");
    // Info_Cells returns a single cell for a row and column; its Value is the same date that the
    // sheet query above read as Due for row 4001.
    check("3002|2024-02-20", "SELECT ColumnId, Value FROM Info_Cells WHERE SheetId = '2001' AND RowId = '4001' AND ColumnId = '3002'");
    // The sheets, reports and folders of a workspace, not the workspace itself.
    check("2002|Budget|7001", "SELECT Id, Name, WorkspaceId FROM Info_Sheets WHERE WorkspaceId = '7001'");
    // Folders, dashboards and templates filter by WorkspaceId as sheets do.
    check("8001|Planning", "SELECT Id, Name FROM Info_Folders WHERE WorkspaceId = '7001'");
    check("2601|7001", "SELECT Id, WorkspaceId FROM Info_Dashboards WHERE WorkspaceId = '7001'");
    check("2503|7001", "SELECT Id, WorkspaceId FROM Info_Templates WHERE WorkspaceId = '7001'");
    check("2003|8001", "SELECT Id, FolderId FROM Info_Sheets WHERE FolderId = '8001'");
    // FolderId and ParentFolderId match direct children only: 2003 in folder 8001, and folder 8002
    // under 8001.
    check("8002|8001", "SELECT Id, ParentFolderId FROM Info_Folders WHERE ParentFolderId = '8001'");
    // Info_Home gives a single row whose aggregate columns hold JSON text naming the home sheets
    // and reports; the row itself is the failure message.
    List<String> home = rows("SELECT SheetsAggregate, ReportsAggregat FROM Info_Home");
    assertEquals(1, home.size());
    assertTrue(home.get(0).contains("\"Project Plan\"") && home.get(0).contains("\"Open Work\""), home.get(0));
  }

  @Test
  void walksWorkspacesAndFoldersWithoutLegacyApi() throws Exception {
    // UseLegacyAPI=false makes the driver walk each workspace and folder with its own request
    // instead of one loadAll request for the workspace.
    connect("UseLegacyAPI=false");
    // Sheet 2002 sits directly in workspace 7001 (FolderId null), 2003 in folder 8001 and 2004 in
    // folder 8002, one level deeper.
    check("2002|7001|null;2003|7001|8001;2004|7001|8002", "SELECT Id, WorkspaceId, FolderId FROM Info_Sheets WHERE WorkspaceId = '7001'");
    check("2003|8001", "SELECT Id, FolderId FROM Info_Sheets WHERE FolderId = '8001'");
    // RootFolderId takes the whole subtree: 2003 from 8001 and 2004 from its child 8002, where
    // FolderId above gave 2003 alone.
    check("2003|8001;2004|8002", "SELECT Id, FolderId FROM Info_Sheets WHERE RootFolderId = '8001'");
    check("8001|null;8002|8001", "SELECT Id, ParentFolderId FROM Info_Folders");
    check("8002|Old|8001", "SELECT Id, Name, ParentFolderId FROM Info_Folders WHERE Id = '8002'");
    // One GET per container, the workspace, then folder 8001, then its child 8002, each with
    // include=source,ownerInfo; compare the single loadAll request in
    // choosesTheEndpointFromThePathParameters.
    assertEquals("workspaces/7001?include=source,ownerInfo;folders/8001?include=source,ownerInfo;folders/8002?include=source,ownerInfo", requests("SELECT Id FROM Info_Sheets WHERE WorkspaceId = '7001'"));
    // Both filters name a starting point for the walk, so the driver refuses the pair.
    assertTrue(error("SELECT Id FROM Info_Sheets WHERE WorkspaceId = '7001' AND RootFolderId = '8001'")
        .contains("the RootFolderId and WorkspaceId filters can't be both used"));
  }

  @Test
  void errors() throws Exception {
    connect();
    assertEquals("Table 'Nope' not found.", error("SELECT * FROM Nope"));
    assertEquals("Unknown column 'Nope' in table 'Info_Users'.", error("SELECT Nope FROM Info_Users"));
    // Every Info_Comments endpoint sits under sheets/{id}, so a query without SheetId is refused.
    assertEquals("The following values must be specified in the criteria: sheetid.", error("SELECT * FROM Info_Comments"));
    // A ModifiedAt filter value must read as a date-time; 'soon' fails with the driver's message.
    assertEquals("The value [soon] provided for [ModifiedAt] column was not recognized as a valid DateTime.",
        error("SELECT Id FROM Info_Sheets WHERE ModifiedAt = 'soon'"));
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT Id, CreatedAt FROM Info_Sheets WHERE Id = '2001'")) {
      assertTrue(rs.next());
      // Reading a date-time column with getInt throws instead of converting, and an unknown column
      // label throws as well.
      assertThrows(SQLException.class, () -> rs.getInt("CreatedAt"));
      assertThrows(SQLException.class, () -> rs.getString("Nope"));
    }
  }

  @Test
  void choosesTheEndpointFromThePathParameters() throws Exception {
    connect();
    // Each pair is a FROM clause and the single request the driver sends for it: equalities on
    // SheetId, Id, DiscussionId, WorkspaceId, FolderId, GroupId or Scope pick the most specific
    // endpoint, and list endpoints carry pageSize=500&page=1 when no PageSize option is set.
    String[][] cases = {
        {"Info_Comments WHERE SheetId = '2001' AND Id = '5102'", "sheets/2001/comments/5102?pageSize=500&page=1"},
        {"Info_Comments WHERE SheetId = '2001' AND DiscussionId = '5001'", "sheets/2001/discussions/5001?pageSize=500&page=1"},
        {"Info_Comments WHERE SheetId = '2001'", "sheets/2001/discussions?include=comments,attachments&pageSize=500&page=1"},
        {"Info_Columns WHERE SheetId = '2001' AND Id = '3004'", "sheets/2001/columns/3004"},
        {"Info_Sheets WHERE WorkspaceId = '7001'", "workspaces/7001?loadAll=true&include=source,ownerInfo,sheetVersion"},
        {"Info_Sheets WHERE FolderId = '8001'", "folders/8001?include=source,ownerInfo,sheetVersion"},
        {"Info_Users WHERE GroupId = '1501'", "groups/1501"},
        {"Info_Templates WHERE Scope = 'public'", "templates/public?pageSize=500&page=1"},
        {"Info_Templates WHERE Scope = 'user'", "templates?pageSize=500&page=1"},
        {"Info_Attachments WHERE SheetId = '2001' AND Id = '6001'", "sheets/2001/attachments/6001"}};
    for (String[] t : cases) {
      // requests() runs the query twice, so each expected string is the log of the second run
      // only.
      assertEquals(t[1], requests("SELECT Id FROM " + t[0]));
    }
  }

  @Test
  void pushesDownEqualitiesAndFiltersTheRestHere() throws Exception {
    connect();
    // An equality on a path parameter addresses the item; other conditions run on the rows read.
    assertEquals("users?pageSize=500&page=1", requests("SELECT Id FROM Info_Users WHERE Name LIKE 'B%' OR Admin = true"));
    // Done is not a path parameter, so the sheet is read in full and the filter is applied to the
    // rows returned.
    assertEquals("sheets/2001?pageSize=500&page=1", requests("SELECT RowId FROM [Sheet_Project Plan] WHERE Done = false"));
    // NOT, OR and IS NULL are all evaluated by the driver on the rows read.
    check("4001;4002;4003;4010", "SELECT RowId FROM [Sheet_Project Plan] WHERE NOT Done = true OR Done IS NULL");
    // Id = '1001' addresses the user directly, then Admin filters that single row: true keeps it,
    // false leaves an empty result.
    check("1001", "SELECT Id FROM Info_Users WHERE Id = '1001' AND Admin = true");
    check("", "SELECT Id FROM Info_Users WHERE Id = '1001' AND Admin = false");
  }

  @Test
  void pagesThroughRowsAndLists() throws Exception {
    connect("PageSize=2");
    // Five rows at PageSize=2 need pages 1 to 3, the last one holding a single row.
    assertEquals("sheets/2001?pageSize=2&page=1;sheets/2001?pageSize=2&page=2;sheets/2001?pageSize=2&page=3", requests("SELECT RowId FROM [Sheet_Project Plan]"));
    assertEquals(5, rows("SELECT RowId FROM [Sheet_Project Plan]").size());
    // A LIMIT without WHERE or ORDER BY asks only for the pages it needs.
    assertEquals("sheets/2001?pageSize=2&page=1", requests("SELECT RowId FROM [Sheet_Project Plan] LIMIT 2"));
    check("4000;4001;4002", "SELECT RowId FROM [Sheet_Project Plan] LIMIT 3");
    // The third row lies on page 2, so LIMIT 3 reads two pages and drops the fourth row that page
    // also holds.
    assertEquals("sheets/2001?pageSize=2&page=1;sheets/2001?pageSize=2&page=2", requests("SELECT RowId FROM [Sheet_Project Plan] LIMIT 3"));
    // With a WHERE every page is read, so 4010, the fifth row, is still found through the report.
    check("4010", "SELECT RowId FROM [Report_Open Work] WHERE Task = 'Sub task'");
    // Four sheets at two per page make two list requests.
    assertEquals(4, rows("SELECT Id FROM Info_Sheets").size());
    assertEquals(2, requests("SELECT Id FROM Info_Sheets").split(";").length);
    stop();
    // Info_Workspaces pages by token: maxItems, then the lastKey of the page before.
    connect("PageSize=1");
    // A second workspace gives two items, so token paging with PageSize=1 takes two requests.
    c.createStatement().executeUpdate("INSERT INTO Info_Workspaces (Name) VALUES ('Second')");
    // The first request has no lastKey; the server answers with lastKey 1, which the driver sends
    // back for the second and last page.
    assertEquals("workspaces?paginationType=token&maxItems=1;workspaces?paginationType=token&maxItems=1&lastKey=1", requests("SELECT Id FROM Info_Workspaces"));
    check("Operations;Second", "SELECT Name FROM Info_Workspaces");
  }
}
