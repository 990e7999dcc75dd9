/*
 * SQL POWER function: it evaluates through the base SqlFunction, then converts any non-null result
 * to the type and scale of its first parameter's expression. That expression info is looked up
 * once and cached.
 */
package IxreNex;

import java.util.List;

/**
 * POWER function.
 */
public final class PowerFunction extends SqlFunction
{
    /**
     * The power expression, cached after the first lookup.
     */
    private ExprInfo m_cachedPowerExpr;

    /**
     * ctor
     * 
     * @param ctx
     * @param pList
     */
    public PowerFunction(final ParserContext ctx, List<FunctionParam> pList)
    {
        super(ctx, "POWER", pList);
    }

    @Override
    public Object evaluate(final QueryContext ctx, final ResultCursor cursor) throws Exception
    {
        Object result = super.evaluate(ctx, cursor);

        if (result == null)
        {
            // A null result is returned unconverted.
            return null;
        }

        ExprInfo powerExpr = getExpr(ctx);
        // The last argument to the converter is passed as null.
        return ctx.getConverter().convert(result, powerExpr.type, powerExpr.scale, null);
    }

    @Override
    public ExprInfo getExpr(final QueryContext ctx) throws Exception
    {
        // The cache is filled on the first successful lookup and reused for every later context.
        // With no parameter, or a null expression, each call raises the "Invalid POWER expression"
        // SQL error until a lookup succeeds.
        if (m_cachedPowerExpr == null)
        {
            if (getParamCount() > 0)
            {
                m_cachedPowerExpr = getParam(0).getExpr(ctx);
            }

            if (m_cachedPowerExpr == null)
            {
                throw SqlErrors.create(ErrorCode.SQL, "Invalid {0} expression.", new Object[] { "POWER" });
            }
        }

        return m_cachedPowerExpr;
    }
}
