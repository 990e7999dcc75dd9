package IxreNex;

/**
 * Reads one output value of a query. Accessors that are not backed by a column (such as
 * attribute resolvers) are not direct and have no column or text of their own.
 */
interface ValueAccessor {
    /** True when the value is read straight from a column of the cursor. */
    default boolean isDirect() {
        return false;
    }

    /** The value converted to the given java.sql.Types code; by default the text form. */
    default Object getValue(ResultCursor rs, int type) throws Exception {
        // An accessor that overrides only getText still answers getValue, with the type ignored.
        return getText(rs);
    }

    default String getText(ResultCursor rs) throws Exception {
        // Null by default, which getValue then returns as well.
        return null;
    }

    default ColumnInfo getColumn() {
        return null;
    }
}
