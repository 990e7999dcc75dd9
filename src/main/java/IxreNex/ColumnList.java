package IxreNex;

import java.util.ArrayList;

/**
 * Columns of a metadata table: name, SQL type name and size, and for an INSERT the value
 * given to each; renders as the INSERT of one row.
 */
class ColumnList extends ArrayList<ColumnList.Column> {
    /**
     * Written into the INSERT exactly as given.
     */
    private final String table;

    ColumnList(String table) {
        this.table = table;
    }

    /** A column with its value in the row (for an INSERT). */
    static class Column {
        final String name;
        final String typeName;
        final String size;
        final Object value;

        Column(String name, String typeName, String size, Object value) {
            this.name = name;
            this.typeName = typeName;
            this.size = size;
            this.value = value;
        }
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            names.append(i > 0 ? ", " : "").append(get(i).name);
            // Values are appended through toString without quoting, so a string value must carry
            // its own quotes: a=1, b='x' give INSERT INTO t (a, b) VALUES (1, 'x'). A null prints
            // as null, and typeName and size are not rendered.
            values.append(i > 0 ? ", " : "").append(get(i).value);
        }
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")";
    }
}
