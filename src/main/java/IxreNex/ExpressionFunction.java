/*
 * Implements EXPR in two call forms: three arguments apply an operator symbol to two values, while
 * any other count evaluates a string argument as an expression or passes a non-string through.
 * Whatever result comes out is then formatted when the evaluation context carries a format,
 * including a null result.
 */
package IxreNex;

/**
 * Function EXPR: evaluates an expression or applies a binary operator to two values.
 */
public class ExpressionFunction extends BaseFunction
{
    /**
     * Returned by isEnabled; the no-argument constructor leaves it false.
     */
    private  boolean enabled=false;

    public ExpressionFunction()
    {
        this(false);
    }

    public ExpressionFunction(boolean enabled)
    {
        super("EXPR", -99, 1, 3);
        this.enabled=enabled;
    }

    @Override
    public  boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Matches the symbol exactly and case-sensitively, for example "||" gives CONCAT; any other
     * symbol, including an empty string, throws an invalid-syntax error.
     */
    public static Operator parseOperator(String sym)throws Exception
    {
        if( sym.equals("||") ) return Operator.CONCAT;
        if( sym.equals("+") ) return Operator.PLUS;
        if( sym.equals("-") ) return Operator.MINUS;
        if( sym.equals("*") ) return Operator.MULTIPLY;
        if( sym.equals("/") ) return Operator.DIVIDE;
        if( sym.equals("%") ) return Operator.MODULUS;
        if( sym.equals( "&") )return Operator.BitwiseAND;

        throw FunctionErrors.create("Function", FunctionErrors.format("Invalid expression syntax {0}.", new Object[]{sym}), new Object[0]);
    }

    @Override
    public Object  evaluate(EvalContext ctx, Object[] args) throws Exception
    {
    
        validateArguments(args);
        Object result = null;

        if( args.length == 3 )
        {
            // A null operator argument becomes an empty string, which parseOperator rejects.
            Operator op = parseOperator( (args[0] != null)?(args[0]+""):"" );
            // Null operands are wrapped as NULL-typed cells so the evaluator always receives two
            // cells.
            CellData arg1 = isNull(args[1])?new CellData(CellType.NULL,null):CellDataFactory.fromObject(args[1]);
            CellData arg2 = isNull(args[2])?new CellData(CellType.NULL,null):CellDataFactory.fromObject(args[2]);

            CellData cdResult = OperatorEvaluator.apply(op, arg1, arg2);
            // A NULL-typed cell is returned as Java null rather than as a cell.
            if(cdResult.getType() == CellType.NULL)
            {
                result = null;
            }
            else
            {
                result = cdResult.getValue();
            }
        }
        else if(args[0] instanceof String) 
        {
            String expr = (String) args[0];

            if(StringUtil.isEmpty(expr))
            {
                result = expr;
            }
            else
            {
                try
                {
                    result = Expression.parse(expr).evaluate(null);
                }
                catch(ExpressionSyntaxException e)
                {
                    // The message repeats the expression on its own line with a caret beneath the
                    // error; for position 5, four spaces precede the caret, and a position of zero
                    // or less leaves the message empty.
                    String msg = "";
                    if( e.getPosition() > 0 )
                    {
                        msg += StringUtil.LINE_SEPARATOR+expr+StringUtil.LINE_SEPARATOR;
                        for( int i=0; i< e.getPosition() - 1; i++ )
                        {
                            msg += " ";
                        }
                        msg += "^";
                    }
                    throw FunctionErrors.create("Function", FunctionErrors.format("Invalid expression syntax {0}.", new Object[]{msg}), new Object[0]);
                }
            }
        }
        else
        {
            // Non-string arguments, including null, are returned unchanged.
            result = args[0];
        }
        
        // apply formatter on the results
        FormatInfo formatInfo = ctx.getFormat();
        if(formatInfo != null )
        {
            return formatter.format(result,formatInfo.pattern,  formatInfo.options,null);
        }
        else
        {
            return result;
        }
    }
}
