package IxreNex;

import java.util.HashSet;

/** What a data source accepts in a column definition of CREATE TABLE or ALTER TABLE. */
public interface ColumnTypeRules {
    /** The accepted data type names, or null when every type is accepted. */
    HashSet<String> supportedTypes();

    /**
     * Whether a length, as in VARCHAR(50), may be given.
     */
    boolean supportsLength();

    /**
     * Whether a scale, as in DECIMAL(10, 2), may be given.
     */
    boolean supportsScale();

    /** Whether NOT NULL may be given. */
    boolean supportsNullable();

    /**
     * Whether PRIMARY KEY may be given.
     */
    boolean supportsPrimaryKey();

    /** Whether a named constraint (CHECK, FOREIGN KEY ...) may be given. */
    boolean supportsConstraint();

    boolean supportsDefault();

    boolean supportsUnique();
}
