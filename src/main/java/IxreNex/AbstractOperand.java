package IxreNex;

/**
 * Base class for conditional expression operand.
 */
abstract class AbstractOperand
{
    /**
     * Creates this object.
     * @param owner The conditional expression.
     */
    protected AbstractOperand(ConditionalExpression owner)
    {
        this.owner = owner;
    }

    /**
     * Sets the index of this operand.
     * @param index The index of this operand.
     */
    protected void setIndex(int index)
    {
        // The index is set after construction, so it holds 0 until setIndex is called.
        this.index = index;
    }

    /**
     * Gets the name of this operand.
     */
    public abstract String getName();

    /**
     * Evaluates the operand.
     */
    public abstract OperandValue evaluate();

    /**
     * Gets the default value of this operand.
     */
    public abstract OperandValue getDefaultValue();

    protected ConditionalExpression owner;

    protected int index;
}
