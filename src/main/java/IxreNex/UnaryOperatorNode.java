/*
 * Formula node that applies one unary operator to the value its operand node computes from a row
 * of string values. A numeric operand is turned into a double, and the op code picks negation,
 * logical not or bitwise inversion. In boolean mode, logical not also flips the text "true" or
 * "false". Every other combination yields the text "#Error!".
 */
package IxreNex;

/**
 * Formula node consisting of one operator and one operand, for example, "-x".
 */
class UnaryOperatorNode extends FormulaNode
{
    private int m_opCode;

    private FormulaNode m_operand;

    /**
     * ctor
     *
     * @param opType
     * @param operand
     * @param size
     */
    public UnaryOperatorNode(final int opType, final FormulaNode operand, final int size)
    {
        super(size);
        m_opCode = opType;
        m_operand = operand;
    }

    @Override
    protected Object evaluate(final String[] rowValues) throws FormulaException
    {
        final Object operand = m_operand.evaluate(rowValues);

        if (isNumeric(operand))
        {
            double dblOperand = toDouble(operand);
            switch (m_opCode)
            {
                // Subtracting from 0.0 makes an operand of 0.0 give 0.0 rather than -0.0; 2.5
                // gives -2.5.
                case 11:
                    // negation
                    return 0.0 - dblOperand;

                // The result is an integer 0 or 1: 5 gives 0 and 0 gives 1.
                case 12:
                    // logical not
                    return dblOperand != 0 ? 0 : 1;

                // The cast truncates toward zero before the bits are inverted, so 2.7 becomes 2
                // and then -3.
                case 13:
                    // bitwise inversion
                    return ~(int) dblOperand;
                    
                // A numeric operand with an unknown op code falls through to the error text.
                default:
                	break;
            }
        }
        else if (m_opCode == 12 && isBooleanMode())
        {
            // logical not of a boolean text value
            if (operand != null)
            {
                // A non-numeric operand is cast to String and compared ignoring case, so "TRUE"
                // gives FALSE; any other text ends in the error text.
                String strOp = (String) operand;
                if (StringUtil.equalsIgnoreCase(strOp, Boolean.TRUE.toString()))
                {
                    return Boolean.FALSE;
                }
                if (StringUtil.equalsIgnoreCase(strOp, Boolean.FALSE.toString()))
                {
                    return Boolean.TRUE;
                }
            }
        }

        return "#Error!";
    }

    @Override
    public int getArgCount()
    {
        // The argument count is the operand's own count.
        return m_operand.getArgCount();
    }
}
