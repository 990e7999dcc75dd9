/*
 * Runs prepared statements against the Project Plan sheet over one connection. SELECTs are rerun
 * with new bindings, and @name markers are bound by position. INSERTs carry quotes and semicolons
 * in their values. UPDATE and DELETE then target the RowId the insert produced, and every change
 * is checked by rerunning a find query. The second test inspects ParameterMetaData, whose types
 * follow the column each marker is compared with or assigned to, and the SQLState codes for
 * unbound parameters and indexes out of range.
 */
package cdata.jdbc.smartsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Prepared statements with ? and @name parameters, and their parameter metadata. */
class PreparedStatementTest {
  private static final String SHEET = "[Sheet_Project Plan]";

  @Test
  void preparedSelectInsertUpdateDeleteRunWithNewValues() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      PreparedStatement select = c.prepareStatement("SELECT RowId, Task FROM " + SHEET + " WHERE Status = ? AND Hours > ?");
      select.setString(1, "Open");
      select.setInt(2, 1);
      // With 'Open' and Hours > 1, both Open rows qualify: Build driver has 40 hours and Ship has
      // 2.
      assertEquals(List.of("4001|Build driver", "4003|Ship"), StubServer.rows(select.executeQuery()));
      // Rebinding replaces both values without preparing again; only Write spec, Closed with 8
      // hours, matches.
      select.setString(1, "Closed");
      select.setDouble(2, 0.5);
      assertEquals(List.of("4000|Write spec"), StubServer.rows(select.executeQuery()));

      // Named markers are bound by position in the order they appear, @t as 1 and @s as 2; rows
      // come back in sheet order, not binding order.
      PreparedStatement named = c.prepareStatement("SELECT Task FROM " + SHEET + " WHERE Task = @t OR Status = @s");
      named.setString(1, "Ship");
      named.setString(2, "Blocked");
      assertEquals(List.of("Test driver", "Ship"), StubServer.rows(named.executeQuery()));

      PreparedStatement insert = c.prepareStatement("INSERT INTO " + SHEET + " (Task, Due, Done, Hours) VALUES (?, ?, ?, ?)");
      // The quotes must reach the sheet unchanged, which the later find with the same string
      // confirms.
      insert.setString(1, "It's 'A'");
      insert.setDate(2, Date.valueOf("2025-01-02"));
      insert.setBoolean(3, true);
      insert.setLong(4, 7);
      assertEquals(1, insert.executeUpdate());
      // The semicolon and DELETE stay part of the text value: one row is inserted and it reads
      // back with the whole string.
      insert.setString(1, "B; DELETE");
      // A Timestamp bound to the DATE column Due reads back as the date 2025-02-03 only.
      insert.setTimestamp(2, Timestamp.valueOf("2025-02-03 00:00:00"));
      insert.setObject(3, false);
      // setNull leaves Hours empty, so it reads back as null.
      insert.setNull(4, Types.INTEGER);
      assertEquals(1, insert.executeUpdate());

      // This one find statement is rerun for both inserted rows and after each later change.
      PreparedStatement find = c.prepareStatement("SELECT RowId, Due, Done, Hours FROM " + SHEET + " WHERE Task = ?");
      find.setString(1, "It's 'A'");
      List<String> a = StubServer.rows(find.executeQuery());
      assertEquals(1, a.size());
      // The RowId is not known in advance, so only the part from the first '|' on is compared.
      assertEquals("|2025-01-02|true|7", a.get(0).substring(a.get(0).indexOf('|')));
      find.setString(1, "B; DELETE");
      String b = StubServer.rows(find.executeQuery()).get(0);
      // The new row's id is the text before the first '|', and it targets the UPDATE and DELETE
      // below.
      String id = b.substring(0, b.indexOf('|'));
      assertEquals(id + "|2025-02-03|false|null", b);

      PreparedStatement update = c.prepareStatement("UPDATE " + SHEET + " SET Hours = ? WHERE RowId = ?");
      update.setInt(1, 99);
      // RowId is bound as a string here and as a long in the DELETE.
      update.setString(2, id);
      assertEquals(1, update.executeUpdate());
      assertEquals(List.of(id + "|2025-02-03|false|99"), StubServer.rows(find.executeQuery()));
      PreparedStatement delete = c.prepareStatement("DELETE FROM " + SHEET + " WHERE RowId = ?");
      delete.setLong(1, Long.parseLong(id));
      assertEquals(1, delete.executeUpdate());
      assertEquals(List.of(), StubServer.rows(find.executeQuery()));
    }
  }

  @Test
  void parametersFollowTheirColumnsAndMustBeBound() throws SQLException {
    try (Connection c = DriverManager.getConnection(StubServer.url())) {
      // Four markers in order: ? for Due, @d for Done, ? for Hours and @id for RowId; the '?'
      // inside quotes is a literal, not a marker.
      PreparedStatement p = c.prepareStatement("UPDATE " + SHEET + " SET Due = ?, Done = @d, Hours = ? WHERE RowId = @id AND Task <> '?'");
      ParameterMetaData md = p.getParameterMetaData();
      assertEquals(4, md.getParameterCount());
      int[] types = {Types.DATE, Types.BOOLEAN, Types.INTEGER, Types.VARCHAR};
      for (int i = 0; i < types.length; i++) {
        assertEquals(types[i], md.getParameterType(i + 1));
        assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(i + 1));
      }
      // A value being set, here Due, may be null, while RowId in the WHERE may not.
      assertEquals(ParameterMetaData.parameterNullable, md.isNullable(1));
      assertEquals(ParameterMetaData.parameterNoNulls, md.isNullable(4));

      // A parameter compared with no column takes its type from the value set.
      PreparedStatement e = c.prepareStatement("SELECT Task FROM " + SHEET + " WHERE Hours + ? > 6 AND (Task = @x OR Status = @x)");
      // @x appears twice but counts once, which gives 2 parameters.
      assertEquals(2, e.getParameterMetaData().getParameterCount());
      e.setLong(1, 5);
      // The ? in Hours + ? has no column to follow, so it reports BIGINT once setLong has been
      // called.
      assertEquals(Types.BIGINT, e.getParameterMetaData().getParameterType(1));
      assertEquals(Types.VARCHAR, e.getParameterMetaData().getParameterType(2));

      // 07001 is raised while @x is unbound, even though parameter 1 is set.
      assertEquals("07001", assertThrows(SQLException.class, e::executeQuery).getSQLState());
      e.setString(2, "Open");
      assertEquals(List.of("Build driver", "Ship"), StubServer.rows(e.executeQuery()));
      // clearParameters unbinds both parameters, so the same error comes back.
      e.clearParameters();
      assertEquals("07001", assertThrows(SQLException.class, e::executeQuery).getSQLState());
      // Index 3 is past the two parameters, and the error, 07009, comes when the value is set.
      assertEquals("07009", assertThrows(SQLException.class, () -> e.setInt(3, 1)).getSQLState());
      // A prepared statement refuses executeQuery when given its own SQL string.
      assertThrows(SQLException.class, () -> e.executeQuery("SELECT 1"));
    }
  }
}
