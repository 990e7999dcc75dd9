/*
 * Abstract base for windowing functions in an expression tree. createWindow checks that a nested
 * context sits in a select clause at its outermost level, then builds TumblingWindow or
 * HoppingWindow by name and rejects any other name. For per-row evaluation the children are
 * evaluated and the values passed to evaluateWindow; the range path uses each child's
 * evaluateRange and passes the values to evaluateWindowPartition. createState only binds every
 * child to the given context and returns no buffer.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WindowFunction extends AbstractFunctionNode
{
	public static FunctionNode createWindow(WindowDefinition description, WindowContext context) throws Exception
	{
		if(context != null && context.isNested())
		{
			// Walk up to the outermost context before checking where the function is used; the
			// window itself keeps its own context
			WindowContext outer = context;
			// Empty-bodied loop that stops at the context with no parent.
			for(; outer.getParent() != null; outer = outer.getParent());
			// Any outermost clause other than select is refused, and the message names HAVING when
			// it is a having clause and WHERE otherwise.
			if(!outer.isSelectClause())
				throw ErrorHandler.create(new ErrorInfo(393217, "Window function is not allowed in " + (outer.isHavingClause() ? "HAVING clause" : "WHERE clause")));
		}
		if(Comparisons.areEqual(description.getName(), "TumblingWindow"))
			return new TumblingWindow(description, context);
		if(Comparisons.areEqual(description.getName(), "HoppingWindow"))
			return new HoppingWindow(description, context);
		else
			throw ErrorHandler.create(new ErrorInfo(393220, "Unsupported windowing function " + description.getName()));
	}

	protected abstract Value evaluateWindow(List<Value> list, Object obj) throws Exception;
	protected abstract Value evaluateWindowPartition(List<Value> list) throws Exception;

	public WindowDefinition getFunction()
	{
		return function;
	}

	protected WindowFunction(WindowDefinition function, String name, WindowContext context)
	{
		super(function, name, context);
		this.function = function;
	}

	@Override
	protected ValueBuffer createState(EvaluationContext sortRules) throws Exception
	{
		// Every child is bound to the same context before evaluation; the null return means this
		// node keeps no state buffer.
		for(Iterator iterator = getChildren().iterator(); iterator.hasNext();)
		{
			FunctionNode element = (FunctionNode)iterator.next();
			element.bindContext(sortRules);
		}

		return null;
	}

	@Override
	protected Value evaluateValue(EvalInput row, ValueBuffer context) throws Exception
	{
		ArrayList<Value> paramValues = new ArrayList<Value>();
		for(Iterator iterator = getChildren().iterator(); iterator.hasNext();)
		{
			FunctionNode child = (FunctionNode)iterator.next();
			paramValues.add(child.evaluate(row));
		}

		// The second argument is always null on this path.
		return evaluateWindow(paramValues, null);
	}

	@Override
	protected Value evaluateRow(EvalInput row, ValueBuffer context) throws Exception
	{
		ArrayList<Value> paramValues = new ArrayList<Value>();
		for(Iterator iterator = getChildren().iterator(); iterator.hasNext();)
		{
			FunctionNode child = (FunctionNode)iterator.next();
			paramValues.add(child.evaluateRange(row));
		}

		return evaluateWindowPartition(paramValues);
	}

	private WindowDefinition function;
}
