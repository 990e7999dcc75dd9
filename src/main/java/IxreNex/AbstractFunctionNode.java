/*
 * Base for function expression nodes that keep a ValueBuffer as working state. bindContext stores
 * the evaluation context and builds that state through the subclass's createState. evaluate and
 * evaluateRange then pass the same state to evaluateValue and evaluateRow. resolveState allocates
 * the buffer on demand when none exists and resizes it when the requested size changes. Child
 * expressions live in a lazily created list that replaceChild edits in place.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFunctionNode extends ExpressionNode
{

  private ValueBuffer state;
  /** list of child nodes */
  private List<SubExpression> children;

  private EvaluationContext context;

  AbstractFunctionNode(ColumnSpec cs, final String function, final Expression column)
  {
    super(function, column);

    applyColumnSpec(cs);
  }

  protected abstract ValueBuffer createState(EvaluationContext ctx)
    throws Exception;

  protected abstract Value evaluateValue(EvalInput arg, ValueBuffer state)
    throws Exception;

  protected abstract Value evaluateRow(EvalInput arg, ValueBuffer state)
    throws Exception;

  protected EvaluationContext getContext()
  {
    return context;
  }

  @Override
  protected ValueBuffer resolveState(final int size, final int colIdx)
  {

    // Before bindContext has run, the buffer is allocated here. Afterwards a size mismatch, for
    // example 10 stored against 20 requested, produces a resized buffer.
    if (state == null)
    {
      state = allocateState(size);
    }
    else
    {
      // already initialized, check size
      if (state.size() != size)
      {
        state = ValueBuffer.resize(size, state);
      }
    }

    return state;
  }

  @Override
  public int getSize()
  {
    // Reports the buffer size once state exists, and the base size before that.
    return state != null ? state.size() : super.getSize();
  }

  @Override
  public void replaceChild(SubExpression oldChild, SubExpression newChild)
  {
    List<SubExpression> children = getChildren();

    // A null oldChild appends newChild. Otherwise only the first child that is the same object is
    // replaced, and nothing changes when no child matches.
    if (oldChild == null)
    {
      children.add(newChild);
    }
    else
    {
      for (int i = 0; i < children.size(); i++)
      {
        SubExpression child = children.get(i);
        if (child == oldChild)
        {
          children.set(i, newChild);
          break;
        }
      }
    }
  }

  @Override
  public List<SubExpression> getChildren()
  {
    if (children == null)
    {
      children = new ArrayList<SubExpression>();
    }
    return children;
  }

  @Override
  public boolean isConstant()
  {
    // every parameter must be a constant
    for (Expression col : getChildren())
    {
      if (!col.isConstant())
      {
        return false;
      }
    }

    // we can compute it
    return true;
  }

  @Override
  public void bindContext(EvaluationContext ctx)
    throws Exception
  {
    context = ctx;
    // Replaces any buffer that resolveState allocated earlier.
    state = createState(ctx);
  }

  @Override
  protected Value evaluate(final EvalInput arg)
    throws Exception
  {
    return evaluateValue(arg, state);
  }

  @Override
  public Value evaluateRange(final EvalInput arg)
    throws Exception
  {
    return evaluateRow(arg, state);
  }
}
