/*
 * Holds four sinks that reset clears together; clone is Object's shallow copy, so a clone shares
 * the same four Sink objects.
 */
package IxreNex;

public class FourSlotState
    implements Cloneable
{
    private Sink _h0 = new Sink();
    private Sink _h1 = new Sink();
    private Sink _h2 = new Sink();
    private Sink _h3 = new Sink();

    public void reset()
    {
        _h0.clear();
        _h1.clear();
        _h2.clear();
        _h3.clear();
    }

    @Override
    public Object clone() 
        throws CloneNotSupportedException
    {
        return super.clone();
    }
}
