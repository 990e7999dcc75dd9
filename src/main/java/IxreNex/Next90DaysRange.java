/*
 * Date operand named NEXT_90_DAYS: evaluate gives midnight at the start of today, and
 * getDefaultValue gives midnight 90 days ahead, both converted by the owner's date converter.
 */
package IxreNex;

/**
 * Range from the start of today to 90 days ahead.
 */
class Next90DaysRange extends AbstractOperand
{
    public Next90DaysRange(ConnectionContext owner)
    {
        super(owner);
    }

    @Override
    public String getName()
    {
        return "NEXT_90_DAYS";
    }

    @Override
    public OperandValue evaluate()
    {
        // Each call reads the clock anew, so two calls on either side of midnight give different
        // days.
        DateTime now = new DateTime();

        DateTime dt = new DateTime(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
        return new OperandValue(ValueType.DATETIME, ((Connection2)owner).getDateConverter().convert(dt));
    }

    @Override
    public OperandValue getDefaultValue()
    {
        DateTime endDT = new DateTime();
        endDT.addDays(90);

        DateTime endDTTmp = new DateTime(endDT.getYear(), endDT.getMonth(), endDT.getDay(), 0, 0, 0);
        return new OperandValue(ValueType.DATETIME, owner.getDateConverter().convert(endDTTmp));
    }
}
