package IxreNex;

/**
 * function JSON_EXTRACT(json, jpath)
 */
public class JsonExtractFunction extends BaseFunction
{
    public JsonExtractFunction()
    {
        super("JSON_EXTRACT", java.sql.Types.VARCHAR, 2, 2);
    }

    /**
     * Evaluates a json path on a json document
     * @param ctx - evaluation context
     * @param args - arguments
     */
    @Override
    public Object evaluate(EvalContext ctx, Object[] args) throws Exception
    {
        validateArguments(args);
        try
        {
            JsonNode node;
            if(args[0] instanceof JsonElement)
            {
                node = JsonNode.fromElement((JsonElement)args[0]);
            }
            else if(args[0] == null)
            {
                // A null document yields null before any path is parsed.
                return null;
            }
            else
            {
                String json = (String)args[0];
                node = JsonNode.parse(json);
            }

            String path = (String)args[1];

            return node.select(path);
       }
        catch(Exception e)
        {
            // if error, simply make the result NULL
            if (ctx.getOwner() != null && ctx.getOwner().getLogger() != null)
            {
                ctx.getOwner().getLogger().log(3, LogTopics.EVALUATION, "{0}: {1}", "JSON_EXTRACT", ExceptionUtil.getMessage(e));
            }
            return null;
        }
    }
}
