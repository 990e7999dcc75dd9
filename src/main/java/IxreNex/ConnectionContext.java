package IxreNex;

/** The connection as the owner of conditional expressions (the connection decides the date format). */
public interface ConnectionContext extends ConditionalExpression {
}
