/*
 * Checks scalar and aggregate SQL functions on one sheet by turning each query into a list: first
 * its JDBC column type names, then one '|'-joined string per row. The run helper builds that list
 * from ResultSetMetaData and StubServer.rows. The single test sends several SELECTs over one
 * connection, covering date functions, POSITION, the JSON helpers, EXPR, POWER, GROUP BY with
 * ORDER BY, aggregates over functions, and functions in WHERE.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The SQL functions and GROUP BY in a SELECT on a sheet, through JDBC. */
class FunctionsTest {
  /** The column types and then the rows of a query, each as "value|value|...". */
  private static List<String> run(Connection c, String sql) throws SQLException {
    // Only the Statement is closed by try-with-resources, and the type line is built before the
    // rows are read, so the types always come first in the list.
    try (Statement s = c.createStatement()) {
      ResultSet rs = s.executeQuery(sql);
      ResultSetMetaData md = rs.getMetaData();
      StringBuilder types = new StringBuilder();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        // JDBC column indexes start at 1, and the separator goes before every name but the first,
        // so three columns give "VARCHAR|DATE|DATE".
        types.append(i > 1 ? "|" : "").append(md.getColumnTypeName(i));
      }
      // List.of is immutable, so it is copied into an ArrayList before the rows are appended.
      List<String> out = new ArrayList<>(List.of(types.toString()));
      out.addAll(StubServer.rows(rs));
      return out;
    }
  }

  @Test
  void functionsAndGroupByOnASheet() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // CURRENT_DATE() is compared with the date on the running machine, so that expected value is
      // built at run time.
      String today = LocalDate.now().toString();
      // Traced on the first row: Due 2024-01-15 gives EOMONTH one month on as 2024-02-29 and a
      // quarter start of 2024-01-01. 'r' is at 1-based position 2 of 'Write spec'. JSON_SUM of
      // Hours 8 and Hours_1 gives 9.5, so Hours_1 is 1.5 and its square is 2.25. POSITION gives 0
      // when the text is absent, as for 'Ship'.
      assertEquals(List.of("VARCHAR|DATE|DATE|DATE|TIMESTAMP|DATE|INTEGER|VARCHAR|DOUBLE|BIGINT|INTEGER|DOUBLE",
          "Write spec|" + today + "|2024-01-15|2024-02-29|2024-01-01 00:00:00.0|2024-01-01|2|8|9.5|16|64|2.25",
          "Build driver|" + today + "|2024-02-20|2024-03-31|2024-02-01 00:00:00.0|2024-01-01|8|40|42.25|80|1600|5.0625",
          "Test driver|" + today + "|2024-03-05|2024-04-30|2024-03-01 00:00:00.0|2024-01-01|7|12|12.0|24|144|0.0",
          "Ship|" + today + "|2024-04-30|2024-05-31|2024-04-01 00:00:00.0|2024-04-01|0|2|12.0|4|4|100.0"),
          run(c, "SELECT Task, CURRENT_DATE(), DATE(Due), EOMONTH(Due, 1), DATE_TRUNC(Due, 'MM'), FDQUARTER(Due),"
              + " POSITION('r', Task), JSON_EXTRACT('{\"h\":' || Hours || '}', '$.h'),"
              + " JSON_SUM('[' || Hours || ',' || Hours_1 || ']'), EXPR('*', Hours, 2), POWER(Hours, 2), POWER(Hours_1, 2)"
              + " FROM [Sheet_Project Plan] WHERE Due IS NOT NULL"));

      // Groups are sorted by count descending, then by Status, and the null Status sorts before
      // 'Blocked' and 'Closed' among the one-row groups. For Open, SUM(Hours) is 40 + 2 = 42 and
      // the largest square is 40 × 40 = 1600.
      assertEquals(List.of("VARCHAR|INTEGER|BIGINT|INTEGER", "Open|2|42|1600", "null|1|1|1", "Blocked|1|12|144",
          "Closed|1|8|64"),
          run(c, "SELECT Status, COUNT(*) AS n, SUM(Hours), MAX(POWER(Hours, 2)) FROM [Sheet_Project Plan]"
              + " GROUP BY Status ORDER BY n DESC, Status"));
      // Aggregates over DATE keep the DATE type; EOMONTH without an offset on the earliest Due,
      // 2024-01-15, gives 2024-01-31.
      assertEquals(List.of("DATE|DATE", "2024-04-30|2024-01-31"),
          run(c, "SELECT MAX(Due), MIN(EOMONTH(Due)) FROM [Sheet_Project Plan]"));
      assertEquals(List.of("VARCHAR", "Alice Admin", "Bob Builder", "null"),
          run(c, "SELECT Owner FROM [Sheet_Project Plan] GROUP BY Owner"));
      // Only 'Build driver' and 'Test driver' have a first-quarter Due and contain 'driver'. EXPR
      // with a single string evaluates it with precedence, so 1 + 2 * 3 = 7, typed BIGINT.
      assertEquals(List.of("VARCHAR|BIGINT", "Build driver|7", "Test driver|7"),
          run(c, "SELECT Task, EXPR('1 + 2 * 3') FROM [Sheet_Project Plan]"
              + " WHERE FDQUARTER(Due) = '2024-01-01' AND POSITION('driver', Task) > 0"));
    }
  }
}
