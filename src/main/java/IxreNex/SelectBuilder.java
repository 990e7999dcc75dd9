package IxreNex;

/**
 * Builds the text of a SELECT over one table: select list, FROM, one WHERE condition (rendered
 * through its toString) and ORDER BY columns. Values are referenced as @name parameters.
 */
class SelectBuilder {
    private String selectList = "*";
    private String fromClause;
    private Object where;
    private String[] orderBy;

    SelectBuilder(String table) {
        this.fromClause = table;
    }

    String getSelectList() {
        return selectList;
    }

    void setSelectList(String selectList) {
        this.selectList = selectList;
    }

    String getFromClause() {
        return fromClause;
    }

    void setFromClause(String fromClause) {
        this.fromClause = fromClause;
    }

    String[] getOrderBy() {
        return orderBy;
    }

    /** Sets the ORDER BY columns. */
    void apply(String[] orderColumns) {
        this.orderBy = orderColumns;
    }

    /** Sets the WHERE condition. */
    void apply(Object condition) {
        this.where = condition;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ").append(selectList);
        // With a null FROM clause, the FROM is left out.
        if (fromClause != null) {
            sql.append(" FROM ").append(fromClause);
        }
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        // An empty column array writes no ORDER BY.
        if (orderBy != null && orderBy.length > 0) {
            sql.append(" ORDER BY ").append(String.join(", ", orderBy));
        }
        return sql.toString();
    }
}
