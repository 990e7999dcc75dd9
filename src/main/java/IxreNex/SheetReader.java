package IxreNex;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a JSON document as text values: an array of objects gives one row per object
 * (a single object is one row), and the member names, in the order they first appear, are the
 * columns. A member missing from a row, or a JSON null, reads as null.
 */
public class SheetReader {

    public RowReader readRows(JsonElement root) {
        List<JsonElement> items = new ArrayList<JsonElement>();
        // A null root gives no rows and no columns; a root that is not an array is the only item.
        if (root != null && root.getKind() == JsonElement.Kind.ARRAY) {
            for (int i = 0; i < root.getChildCount(); i++) {
                items.add((JsonElement) root.getChild(i));
            }
        } else if (root != null) {
            items.add(root);
        }
        List<String> names = new ArrayList<String>();
        List<String[]> rows = new ArrayList<String[]>();
        for (JsonElement item : items) {
            // An item that is not an object adds no names, but it still gives a row below with
            // every value null.
            if (item.getKind() != JsonElement.Kind.OBJECT) {
                continue;
            }
            for (int i = 0; i < item.getChildCount(); i++) {
                if (indexOf(names, item.getChild(i).getName()) < 0) {
                    names.add(item.getChild(i).getName());
                }
            }
        }
        // This second pass runs only once every name is known, so rows have a fixed width:
        // [{a:1},{b:2}] gives columns a, b and rows [1, null], [null, 2].
        for (JsonElement item : items) {
            String[] row = new String[names.size()];
            for (int i = 0; item.getKind() == JsonElement.Kind.OBJECT && i < item.getChildCount(); i++) {
                JsonElement member = (JsonElement) item.getChild(i);
                // Names match ignoring case, so a later member that differs only in case
                // overwrites the earlier value in the same slot.
                row[indexOf(names, member.getName())] = member.getKind() == JsonElement.Kind.NULL ? null : member.getText();
            }
            rows.add(row);
        }
        return new Rows(names.toArray(new String[0]), rows);
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The rows read, with a cursor before the first row. */
    private static final class Rows extends RowReader {
        private final String[] names;
        private final List<String[]> rows;
        private int current = -1;

        Rows(String[] names, List<String[]> rows) {
            this.names = names;
            this.rows = rows;
        }

        public int findColumnIndex(String columnName) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(columnName)) {
                    return i;
                }
            }
            return -1;
        }

        public boolean next() {
            // The cursor stops one past the last row, so calls after the end keep returning false.
            if (current < rows.size()) {
                current++;
            }
            return current < rows.size();
        }

        public String[] getColumnNames() {
            return names.clone();
        }

        /** The member names are distinct (matched ignoring case), so these are all the columns. */
        public String[] getUniqueColumns() {
            return getColumnNames();
        }

        public int getRowCount() {
            return rows.size();
        }

        public boolean deleteRow(int rowIndex) {
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                return false;
            }
            rows.remove(rowIndex);
            // Deleting an earlier row keeps the cursor on the same row. Deleting the current row
            // moves the cursor back, so next() lands on the row that followed.
            if (current >= rowIndex) {
                current--;
            }
            return true;
        }

        /** The value of the current row; null for an unknown column or before the first row. */
        public String getString(int columnIndex) {
            if (current < 0 || current >= rows.size() || columnIndex < 0 || columnIndex >= names.length) {
                return null;
            }
            return rows.get(current)[columnIndex];
        }

        public void closeResources() {
            // After this the reader holds no rows, and getRowCount is 0.
            rows.clear();
        }
    }
}
