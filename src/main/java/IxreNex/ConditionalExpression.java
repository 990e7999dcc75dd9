package IxreNex;

/** The owner of the operands of a conditional expression: it converts their dates. */
public interface ConditionalExpression {
    /** The converter that turns operand dates into values. */
    default TypeConverter getDateConverter() {
        return TypeConverter.DEFAULT;
    }

    /** The date system of formulas; the same converter. */
    default TypeConverter getDateSystem() {
        // An owner that overrides only getDateConverter changes both methods, so the two agree
        // unless this one is overridden too.
        return getDateConverter();
    }
}
