/*
 * Implements POSITION(search, text). It returns null when either argument is null; otherwise it
 * turns the 0-based index from TextSearch.indexOf, in the connection's encoding, into a 1-based
 * one.
 */
package IxreNex;

public class PositionFunction
extends DateFunction {
  public PositionFunction() {
    super("POSITION", java.sql.Types.INTEGER, 2, 2);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args)
  throws Exception {
    validateArguments(args);
    if (isNull(args[0]) || isNull(args[1])) {
      return null;
    }
    String text = converter.toText(args[1], null);
    String search = converter.toText(args[0], null);

    // 0 selects character units instead of bytes
    return Integer.valueOf(TextSearch.indexOf(context.getEncoding(), text, search, 0) + 1);
  }
}
