/*
 * Operand named LAST_WEEK that yields a date at midnight, converted through the owner's date
 * system. evaluate steps back by the current day-of-week count plus seven days. The default value
 * steps back by the day-of-week count only, so the two results land exactly seven days apart.
 */
package IxreNex;

class LastWeekPeriod extends AbstractOperand {
    //-------------------------------------------------------
    // Constructors
    //-------------------------------------------------------

    public LastWeekPeriod(FormulaContext context) {
        super(context);
    }

    //-------------------------------------------------------
    // Implementation
    //-------------------------------------------------------

    @Override
    public String getName() {
        return "LAST_WEEK";
    }

    @Override
    public OperandValue evaluate() {
        DateTime dt = new DateTime();
        // For example, if getDayOfWeek returns 3, the date moves back 10 days; the default value
        // below moves back 3.
        dt.addDays(-1 * (dt.getDayOfWeek() + 7));

        // Rebuilding from year, month and day drops the time of day, leaving midnight of that
        // date.
        dt = new DateTime(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
        return new OperandValue(ValueType.DATETIME, owner.getDateSystem().convert(dt));
    }

    @Override
    public OperandValue getDefaultValue() {
        DateTime dt = new DateTime();
        dt.addDays(-1 * dt.getDayOfWeek());

        dt = new DateTime(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
        return new OperandValue(ValueType.DATETIME, owner.getDateSystem().convert(dt));
    }
}
