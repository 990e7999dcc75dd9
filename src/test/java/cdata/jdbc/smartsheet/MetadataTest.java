/*
 * Reads DatabaseMetaData.getTables and getColumns into insertion-ordered maps of name to type,
 * opening a new connection for each call with URL options passed through StubServer.url. The table
 * tests check how sheets, reports and info tables are named and typed under the naming options.
 * The column tests cover types detected from cell data, the None and ColumnFormat schemes, the
 * Header option, and info tables described by scripts. One test first creates and fills a sheet
 * through SQL, then reads its metadata on a second connection.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Listing tables and describing columns through DatabaseMetaData. */
class MetadataTest {
  /**
   * Maps TABLE_NAME to TABLE_TYPE for every table matching '%'; the LinkedHashMap keeps the order
   * the driver returns.
   */
  private static Map<String, String> tables(String... options) throws SQLException {
    Map<String, String> found = new LinkedHashMap<>();
    try (Connection c = DriverManager.getConnection(StubServer.url(options))) {
      ResultSet rs = c.getMetaData().getTables(null, null, "%", null);
      while (rs.next()) {
        found.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
      }
    }
    return found;
  }

  private static Map<String, String> columns(String table, String... options) throws SQLException {
    return columnsAt(StubServer.url(options), table);
  }

  /**
   * Takes a ready URL so a caller can append options to a URL it has already used; the column
   * order from getColumns is kept, because one test compares it as a list.
   */
  private static Map<String, String> columnsAt(String url, String table) throws SQLException {
    Map<String, String> found = new LinkedHashMap<>();
    try (Connection c = DriverManager.getConnection(url)) {
      ResultSet rs = c.getMetaData().getColumns(null, null, table, null);
      while (rs.next()) {
        found.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
      }
    }
    return found;
  }

  @Test
  void listsSheetsReportsAndInfoTables() throws SQLException {
    Map<String, String> tables = tables();
    // Sheets and the Info_Users table are reported as TABLE, while the report and Info_Sheets are
    // reported as VIEW.
    assertEquals("TABLE", tables.get("Sheet_Project Plan"));
    assertEquals("TABLE", tables.get("Sheet_Risks"));
    assertEquals("VIEW", tables.get("Report_Open Work"));
    assertEquals("TABLE", tables.get("Info_Users"));
    assertEquals("VIEW", tables.get("Info_Sheets"));
    assertEquals(1, tables.keySet().stream().filter("Info_Folders"::equals).count());
  }

  @Test
  void namingOptions() throws SQLException {
    // With UseIdAsTableName the sheet's numeric id, 2001, takes the place of its name after the
    // Sheet_ prefix.
    assertTrue(tables("UseIdAsTableName=true").containsKey("Sheet_2001"));
    // Both expected names have their spaces replaced by underscores, and the path-based name
    // carries no Sheet_ prefix.
    Map<String, String> paths = tables("UseSimpleNames=true", "UseFullFilePathsAsTableNames=true");
    assertTrue(paths.containsKey("Sheet_Project_Plan"));
    assertTrue(paths.containsKey("Operations_Planning_Old_Sheet_Archive"));
  }

  @Test
  void describesSheetColumns() throws SQLException {
    Map<String, String> columns = columns("Sheet_Project Plan");
    // Compared in order: RowId first, ToTop last, and the sheet's own columns in between,
    // including Hours_1 and Task_hyperlink.
    assertEquals("[RowId, Task, Due, Done, Status, Owner, Tags, Hours, Hours_1, Task_hyperlink, ToTop]",
        columns.keySet().toString());
    assertEquals("DATE", columns.get("Due"));
    assertEquals("BOOLEAN", columns.get("Done"));
    // Hours holds whole numbers and Hours_1 holds fractions such as 1.5 and 2.25, hence INTEGER
    // versus DOUBLE.
    assertEquals("INTEGER", columns.get("Hours"));
    assertEquals("DOUBLE", columns.get("Hours_1"));
    // The report exposes its columns by title too.
    assertTrue(columns("Report_Open Work").containsKey("Task"));
  }

  @Test
  void typeDetectionSchemes() throws SQLException {
    // With None, even Due and Hours fall back to VARCHAR.
    Map<String, String> none = columns("Sheet_Project Plan", "TypeDetectionScheme=None");
    assertEquals("VARCHAR", none.get("Due"));
    assertEquals("VARCHAR", none.get("Hours"));
    // ColumnFormat still types Due as DATE, but no Task_hyperlink column is listed.
    Map<String, String> format = columns("Sheet_Project Plan", "TypeDetectionScheme=ColumnFormat");
    assertEquals("DATE", format.get("Due"));
    assertTrue(!format.containsKey("Task_hyperlink"));
  }

  @Test
  void headerRowNamesTheColumnsAndRowsBelowItTypeThem() throws SQLException {
    // With Header=true the first data row supplies the titles, so the first Due value 2024-01-15
    // and the Hours value 8 become column names, typed from the rows below.
    Map<String, String> plan = columns("Sheet_Project Plan", "Header=true");
    assertEquals("DATE", plan.get("2024-01-15"));
    assertEquals("INTEGER", plan.get("8"));
    String url = StubServer.url();
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      // The sheet is made and filled on the first connection, giving a title row 'Qty', NULL and
      // one data row '3', 'x'.
      s.executeUpdate("CREATE TABLE Sheet_H (A VARCHAR, B VARCHAR)");
      s.executeUpdate("INSERT INTO Sheet_H (A, B) VALUES ('Qty', NULL)");
      s.executeUpdate("INSERT INTO Sheet_H (A, B) VALUES ('3', 'x')");
    }
    // The title 'Qty' is no value of its column; the empty title cell keeps the column's own title.
    assertEquals("{RowId=VARCHAR, Qty=INTEGER, B=VARCHAR, ToTop=VARCHAR}", columnsAt(url + "Header=true", "Sheet_H").toString());
  }

  @Test
  void describesInfoColumnsFromScripts() throws SQLException {
    Map<String, String> users = columns("Info_Users");
    // Info tables take their columns from scripts; here Admin is typed BOOLEAN.
    assertEquals("BOOLEAN", users.get("Admin"));
    assertTrue(users.containsKey("Email"));
    // RootFolderId is looked for with UseLegacyAPI=false.
    assertTrue(columns("Info_Folders", "UseLegacyAPI=false").containsKey("RootFolderId"));
  }
}
