package IxreNex;

/**
 * A filter the data source takes: the name the column is sent under, the value, the operator
 * and the column.
 */
public class FilterEntry {
    private final String name;
    private final String value;
    private final FilterOperator operator;
    private final ColumnInfo column;

    /**
     * All fields are final, so an entry never changes after it is built.
     */
    public FilterEntry(String name, String value, FilterOperator operator, ColumnInfo column) {
        this.name = name;
        this.value = value;
        this.operator = operator;
        this.column = column;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public ColumnInfo getColumn() {
        return column;
    }
}
