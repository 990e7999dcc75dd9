/*
 * Exercises INSERT, UPDATE and DELETE on sheet rows and Info_ tables, and CREATE, ALTER and DROP
 * TABLE, each test on its own server from StubServer.url(), so every test starts from the seed
 * data. Writes go through prepared statements via update(), and their effect is checked by reading
 * back with StubServer.rows or through DatabaseMetaData with columns(). Error cases compare the
 * exact SQLException message. One test calls StubServer.put to change the sheet straight on the
 * server before the driver connects, and another drives SheetRequestBuilder directly through a
 * CommandContext to see the rows it emits.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IxreNex.CommandContext;
import IxreNex.PropertyBag;
import IxreNex.SheetRequestBuilder;
import IxreNex.SqlParser;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Writing sheet rows and Info_ tables, and CREATE, ALTER and DROP TABLE. */
class WriteTest {
  /**
   * Binds params in order as parameters 1, 2, ... with setObject and returns the update count the
   * driver reports.
   */
  private static int update(Connection c, String sql, Object... params) throws SQLException {
    try (PreparedStatement p = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        p.setObject(i + 1, params[i]);
      }
      return p.executeUpdate();
    }
  }

  private static String error(Connection c, String sql) {
    // A plain Statement suffices, since the SQL passed here holds no parameters; the connection's
    // try-with-resources in each test closes it.
    return assertThrows(SQLException.class, () -> c.createStatement().executeUpdate(sql)).getMessage();
  }

  private static Map<String, String> columns(Connection c, String table) throws SQLException {
    // A LinkedHashMap keeps the columns in the order the driver reports them, which
    // createsAltersAndDropsASheet compares after its ALTERs.
    Map<String, String> found = new LinkedHashMap<>();
    ResultSet rs = c.getMetaData().getColumns(null, null, table, null);
    while (rs.next()) {
      found.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
    }
    return found;
  }

  @Test
  void writesSheetRows() throws Exception {
    // The server is started first so the PUT below changes the seed sheet before the driver ever
    // reads its metadata.
    String url = StubServer.url();
    // A link in a Status cell gives the sheet a second hyperlink column, Status_hyperlink.
    StubServer.put(url, "sheets/2001/rows", "[{\"id\": 4001, \"cells\": [{\"columnId\": 3004, \"value\": \"Open\", \"hyperlink\": {\"url\": \"http://s.test/\"}}]}]");
    try (Connection c = DriverManager.getConnection(url)) {
      String sheet = "[Sheet_Project Plan]";
      // One INSERT sets a date, a boolean, a number, a list text, a hyperlink and ToTop=true;
      // ToTop puts the new row first, which is why entry 0 of the next SELECT is that row.
      assertEquals(1, update(c, "INSERT INTO " + sheet + " (Task, Due, Done, Hours, Tags, Task_hyperlink, ToTop)"
          + " VALUES (?, ?, ?, ?, ?, ?, ?)", "New", java.sql.Date.valueOf("2026-03-04"), true, 7, "red,blue", "http://x.test/", true));
      String first = StubServer.rows(c, "SELECT RowId, Task, Due, Done, Hours, Tags, Task_hyperlink FROM " + sheet).get(0);
      // The RowId is assigned by the server, so it is taken back from the text before the first
      // '|'.
      String id = first.substring(0, first.indexOf('|'));
      // 'red,blue' reads back as 'red, blue', and 7 bound as an int reads back as the text '7'.
      assertEquals(id + "|New|2026-03-04|true|7|red, blue|http://x.test/", first);
      assertEquals(1, update(c, "UPDATE " + sheet + " SET Task = ?, Done = ?, Hours = ? WHERE RowId = ?", "Changed", false, 9, id));
      // false and 9 read back as the texts 'false' and '9' for the same RowId.
      assertTrue(StubServer.rows(c, "SELECT RowId, Task, Done, Hours FROM " + sheet).contains(id + "|Changed|false|9"));
      // Two hyperlink columns: one with its column's value, one whose column keeps the row's value.
      assertEquals(1, update(c, "UPDATE " + sheet + " SET Status_hyperlink = ?, Status = ?, Task_hyperlink = ? WHERE RowId = ?",
          "http://s.test/", "Done", "http://t.test/", id));
      // Status_hyperlink exists only because of the PUT at the start; one UPDATE sets three cells
      // of the row, and all three read back.
      assertTrue(StubServer.rows(c, "SELECT RowId, Task, Task_hyperlink, Status, Status_hyperlink FROM " + sheet)
          .contains(id + "|Changed|http://t.test/|Done|http://s.test/"));
      assertEquals(1, update(c, "DELETE FROM " + sheet + " WHERE RowId = ?", id));
      List<String> ids = StubServer.rows(c, "SELECT RowId FROM " + sheet);
      // The sheet holds five rows before this test's INSERT (as in the paging tests), so removing
      // the inserted row leaves five again.
      assertEquals(5, ids.size());
      assertFalse(ids.contains(id));
      // An INSERT has no row to read a linked column's value from: the link goes alone.
      assertEquals(1, update(c, "INSERT INTO " + sheet + " (Task_hyperlink, Hours) VALUES (?, ?)", "http://n.test/", 3));
      // The link and Hours 3 land in the same new row.
      assertTrue(StubServer.rows(c, "SELECT Task_hyperlink, Hours FROM " + sheet).contains("http://n.test/|3"));
    }
  }

  @Test
  void writesTheRowsOfASelectOrOfAWhere() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      String read = "SELECT Task, Hours FROM Sheet_Budget";
      // INSERT ... SELECT copies the two Sheet_Risks rows with Hours above 10; the count is the
      // number of rows written.
      assertEquals(2, update(c, "INSERT INTO Sheet_Budget (Task, Hours) SELECT Task, Hours FROM Sheet_Risks WHERE Hours > 10"));
      // A WHERE on a column other than RowId is matched against the sheet's rows; no match gives
      // an update count of 0, not an error.
      assertEquals(1, update(c, "UPDATE Sheet_Budget SET Hours = 3 WHERE Task = 'Ship'"));
      assertEquals(0, update(c, "UPDATE Sheet_Budget SET Hours = 5 WHERE Task = 'None'"));
      // The two copies follow the four seed rows, since no ToTop was given, and Ship now shows 3
      // hours.
      assertEquals(List.of("Write spec|8", "Build driver|40", "Test driver|12", "Ship|3", "Build driver|40", "Test driver|12"),
          StubServer.rows(c, read));
      assertEquals(1, update(c, "DELETE FROM Sheet_Budget WHERE Task = 'Ship'"));
      // 4100 and 4101 are the first two seed rows; after them and Ship are deleted, only the third
      // seed row and the two copies remain.
      assertEquals(2, update(c, "DELETE FROM Sheet_Budget WHERE RowId IN ('4100', '4101')"));
      assertEquals(List.of("Test driver|12", "Build driver|40", "Test driver|12"), StubServer.rows(c, read));
    }
  }

  @Test
  void writeEmitsTheAffectedRowsAndTheNewRowId() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // Runs the write pipeline by hand: the connection and the parsed statement go in as context
      // objects, and the rows it emits are read from ctx.getRows().
      CommandContext ctx = new CommandContext(new PropertyBag());
      ctx.setObject("connection", c);
      ctx.setObject("query", SqlParser.parse("INSERT INTO Sheet_Budget (Task) VALUES ('Row')"));
      new SheetRequestBuilder().execute(ctx);
      // Row 0 carries the @affectedrows count as text and row 1 the new row's RowId, which is then
      // looked up through SQL.
      assertEquals("1", ctx.getRows().get(0).get("@affectedrows"));
      String id = ctx.getRows().get(1).get("RowId");
      assertTrue(StubServer.rows(c, "SELECT RowId, Task FROM Sheet_Budget").contains(id + "|Row"));
    }
  }

  @Test
  void writesInfoWorkspaces() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      assertEquals(1, update(c, "INSERT INTO Info_Workspaces (Name) VALUES (?)", "W2"));
      List<String> found = StubServer.rows(c, "SELECT Id, Name FROM Info_Workspaces");
      assertEquals("7001|Operations", found.get(0));
      // The new workspace lists after the seeded 7001; removing '|W2' from its row leaves its id.
      String id = found.get(1).replace("|W2", "");
      // UPDATE and DELETE on Info_Workspaces address the workspace by Id.
      assertEquals(1, update(c, "UPDATE Info_Workspaces SET Name = ? WHERE Id = ?", "W3", id));
      assertEquals(List.of("7001|Operations", id + "|W3"), StubServer.rows(c, "SELECT Id, Name FROM Info_Workspaces"));
      assertEquals(1, update(c, "DELETE FROM Info_Workspaces WHERE Id = ?", id));
      assertEquals(List.of("7001|Operations"), StubServer.rows(c, "SELECT Id, Name FROM Info_Workspaces"));
    }
  }

  @Test
  void infoTablesTakeTheirColumnRules() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // SendEmail adds sendEmail=true: the stand-in then keeps the invited user PENDING.
      assertEquals(1, update(c, "INSERT INTO Info_Users (Email, FirstName, SendEmail) VALUES (?, ?, ?)", "c@x.test", "Cy", true));
      assertTrue(StubServer.rows(c, "SELECT Email, FirstName, Status FROM Info_Users").contains("c@x.test|Cy|PENDING"));
      // A NULL Admin reads back as false rather than null.
      assertEquals(1, update(c, "INSERT INTO Info_Users (Email, Admin) VALUES (?, NULL)", "d@x.test"));
      assertTrue(StubServer.rows(c, "SELECT Email, Admin FROM Info_Users").contains("d@x.test|false"));
      // MemberEmails takes a comma-separated list of emails, which become the group's members.
      assertEquals(1, update(c, "INSERT INTO Info_Groups (Name, MemberEmails) VALUES (?, ?)", "G", "alice@example.com,bob@example.com"));
      // OwnerId is accepted by UPDATE; the Owner column then shows the new owner's email.
      assertEquals(1, update(c, "UPDATE Info_Groups SET OwnerId = ? WHERE Id = ?", "1002", "1501"));
      assertTrue(StubServer.rows(c, "SELECT Id, Owner FROM Info_Groups").contains("1501|bob@example.com"));
      // AttachmentType LINK with a Url adds a URL attachment rather than a file upload.
      assertEquals(1, update(c, "INSERT INTO Info_Attachments (SheetId, Name, Url, AttachmentType) VALUES (?, ?, ?, ?)",
          "2001", "link", "http://a.test/", "LINK"));
      assertTrue(StubServer.rows(c, "SELECT Name, Url FROM Info_Attachments WHERE SheetId = '2001'").contains("link|http://a.test/"));
      assertEquals(1, update(c, "INSERT INTO Info_Folders (Name, WorkspaceId) VALUES (?, ?)", "F", "7001"));
      assertTrue(StubServer.rows(c, "SELECT Name FROM Info_Folders").contains("F"));
      // The column added through Info_Columns shows up in the sheet's table metadata, typed
      // VARCHAR for TEXT_NUMBER.
      assertEquals(1, update(c, "INSERT INTO Info_Columns (SheetId, Title, Type, Index) VALUES (?, ?, ?, ?)", "2002", "Notes", "TEXT_NUMBER", 1));
      assertEquals("VARCHAR", columns(c, "Sheet_Budget").get("Notes"));
      // The stub server applies no width rule, so this limit and its message come from the driver.
      assertEquals("Minimum value for column [Width] is 40.",
          error(c, "INSERT INTO Info_Columns (SheetId, Title, Type, Width) VALUES ('2002', 'C', 'TEXT_NUMBER', 30)"));
      // OwnerId may be set by UPDATE, as above, but not by INSERT.
      assertEquals("The 'OwnerId' column is not allowed in 'INSERT' statements.",
          error(c, "INSERT INTO Info_Groups (Name, OwnerId) VALUES ('G2', '1001')"));
      // A folder goes either in a workspace or in a parent folder, not both.
      assertTrue(error(c, "INSERT INTO Info_Folders (Name, WorkspaceId, ParentFolderId) VALUES ('F', '7001', '8001')")
          .contains("The 'ParentFolderId' and 'WorkspaceId' columns can't be both specified at the same time."));
    }
  }

  @Test
  void writesAreRefusedWhereTheTableOrStatementDoesNotAllowThem() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // Reports and Info_Sheets are read-only: both are refused as views.
      assertEquals("Views cannot be updated.", error(c, "INSERT INTO [Report_Open Work] (Task) VALUES ('x')"));
      assertEquals("Views cannot be updated.", error(c, "UPDATE Info_Sheets SET Name = 'x' WHERE Id = '2001'"));
      // A DELETE with no WHERE at all is refused; a WHERE on another column, as in
      // writesTheRowsOfASelectOrOfAWhere, is accepted.
      assertEquals("RowId should be specified in this SQL statement.", error(c, "DELETE FROM Sheet_Budget"));
      // The INSERT's column list and its SELECT must have the same width: two columns named here
      // against one selected.
      assertEquals("The INSERT names 2 columns but its SELECT gives 1.",
          error(c, "INSERT INTO Sheet_Budget (Task, Hours) SELECT Task FROM Sheet_Risks"));
      // Info_Users accepts INSERT (see infoTablesTakeTheirColumnRules) but not DELETE.
      assertEquals("The 'Info_Users' table does not support DELETE statements.", error(c, "DELETE FROM Info_Users WHERE Id = '1002'"));
      assertEquals("Column 'Nope' not found.", error(c, "INSERT INTO Sheet_Budget (Nope) VALUES ('x')"));
    }
  }

  @Test
  void createsAltersAndDropsASheet() throws SQLException {
    // Types come from the column types (a new sheet has no rows to scan).
    try (Connection c = DriverManager.getConnection(StubServer.url("TypeDetectionScheme=ColumnFormat"))) {
      // CREATE TABLE makes a new sheet; under ColumnFormat, Qty INT comes back as VARCHAR, and
      // RowId and ToTop join the declared columns.
      assertEquals(1, update(c, "CREATE TABLE Sheet_New (Name VARCHAR(100), Due DATE, Done BOOLEAN, Qty INT)"));
      assertEquals(Map.of("RowId", "VARCHAR", "Name", "VARCHAR", "Due", "DATE", "Done", "BOOLEAN", "Qty", "VARCHAR", "ToTop", "VARCHAR"),
          columns(c, "Sheet_New"));
      assertEquals(1, update(c, "INSERT INTO Sheet_New (Name, Qty) VALUES (?, ?)", "a", 3));
      // Four ALTERs in turn: add Extra, rename Qty to Amount, change Done to VARCHAR and drop Due.
      update(c, "ALTER TABLE Sheet_New ADD Extra DATE");
      update(c, "ALTER TABLE Sheet_New RENAME COLUMN Qty TO Amount");
      update(c, "ALTER TABLE Sheet_New ALTER COLUMN Done VARCHAR");
      update(c, "ALTER TABLE Sheet_New DROP COLUMN Due");
      Map<String, String> altered = columns(c, "Sheet_New");
      // The expected order keeps RowId first and ToTop last, puts the added Extra after Amount,
      // and no longer has Due.
      assertEquals(List.of("RowId", "Name", "Done", "Amount", "Extra", "ToTop"), new ArrayList<>(altered.keySet()));
      assertEquals("DATE", altered.get("Extra"));
      assertEquals("VARCHAR", altered.get("Done"));
      update(c, "ALTER TABLE Sheet_New RENAME TO Sheet_Renamed");
      // The rename keeps the rows: the 'a|3' row written before the ALTERs reads back under
      // Amount.
      assertEquals(List.of("a|3"), StubServer.rows(c, "SELECT Name, Amount FROM Sheet_Renamed"));
      // After the rename the old name no longer appears in getTables.
      assertFalse(c.getMetaData().getTables(null, null, "Sheet_New", null).next());
      update(c, "DROP TABLE Sheet_Renamed");
      assertFalse(c.getMetaData().getTables(null, null, "Sheet_Renamed", null).next());
      // Info_Sheets lists sheet names without the Sheet_ prefix, so neither 'New' nor 'Renamed'
      // may be left after the DROP.
      assertTrue(StubServer.rows(c, "SELECT Name FROM Info_Sheets").stream().noneMatch(n -> n.startsWith("New") || n.startsWith("Renamed")));
    }
  }

  @Test
  void ddlKeepsItsNameAndColumnRules() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // A new table name must keep the Sheet_ prefix.
      assertEquals("Invalid format for the specified table 'Foo'. The table name should start with 'Sheet_'.",
          error(c, "ALTER TABLE Sheet_Budget RENAME TO Foo"));
      // RowId is refused as a target both of DROP COLUMN and of RENAME COLUMN.
      assertEquals("The 'RowId' column cannot be altered.", error(c, "ALTER TABLE Sheet_Budget DROP COLUMN RowId"));
      assertEquals("The 'RowId' column cannot be altered.", error(c, "ALTER TABLE Sheet_Budget RENAME COLUMN RowId TO X"));
      // NOT NULL is refused in CREATE TABLE column definitions.
      assertEquals("The 'NOT NULL' constraint is not supported for the 'A' column definition.",
          error(c, "CREATE TABLE Sheet_Bad (A VARCHAR NOT NULL)"));
      // Reports cannot be DDL targets.
      assertEquals("Only Tables can be used as DDL targets.", error(c, "DROP TABLE [Report_Open Work]"));
    }
    // With UseFullFilePathsAsTableNames a sheet is named by its path: workspace Operations, folder
    // Planning, then Sheet_Risks.
    try (Connection c = DriverManager.getConnection(StubServer.url("UseFullFilePathsAsTableNames=true"))) {
      String risks = "Operations_Planning_Sheet_Risks";
      // With that option the RENAME target must be a full path as well.
      assertTrue(error(c, "ALTER TABLE " + risks + " RENAME TO Sheet_Risks2").endsWith(
          "The table name should include the full file path if UseFullFilePathsAsTableNames=true."));
      // Appending 2 keeps the path, and Info_Sheets then shows the sheet's own name as Risks2.
      update(c, "ALTER TABLE " + risks + " RENAME TO " + risks + "2");
      assertTrue(c.getMetaData().getTables(null, null, risks + "2", null).next());
      assertTrue(StubServer.rows(c, "SELECT Name FROM Info_Sheets").contains("Risks2"));
    }
  }
}
