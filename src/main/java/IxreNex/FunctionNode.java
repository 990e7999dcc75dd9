package IxreNex;

/** A node of a function tree under the name the window functions use; the function nodes are ones. */
public abstract class FunctionNode extends SubExpression {
}
