package IxreNex;

/**
 * The connection as the provider sees it: properties, catalog and schema, the JDBC connection,
 * and the owner whose converter turns operand dates into values. BaseConnection is its one
 * implementation.
 */
public interface Connection2 extends Connection, ConnectionProperties, ConnectionMetadata, ConditionalExpression {
    /** A reader of the JSON rows a write statement sends. */
    SheetReader createReader();
}
