/*
 * Runs one SQL query on a statement opened from the connection and returns each row as a property
 * bag keyed by column label, with every value read as text and database errors rethrown as the
 * provider's exception type.
 */
package IxreNex;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/** Runs a SQL query on the connection and gives its rows as named values (column labels). */
public final class QueryRunner {
    private QueryRunner() {
    }

    public static PropertyBag[] execute(String sql, Connection2 connection) throws SqlException {
        ArrayList<PropertyBag> rows = new ArrayList<PropertyBag>();
        // Try-with-resources closes the statement and the result set, even when reading fails.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                PropertyBag row = new PropertyBag();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), rs.getString(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw ErrorHandler.wrap(e);
        }
        // A query with no rows gives a zero-length array.
        return rows.toArray(new PropertyBag[0]);
    }
}
