/*
 * Abstract supplier of string values, with a check for whether more values remain.
 */
package IxreNex;

abstract class ValueSource
{
  public abstract String getValue(String s) throws Exception;

  public abstract boolean hasMore() throws Exception;
}
