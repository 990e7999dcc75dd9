/*
 * A value entry whose kind is always set to 3 on construction.
 */
package IxreNex;

public class FixedTypeCell
    extends ValueEntry
{

    public FixedTypeCell(Object value, Object entry)
    {
        super(value, entry);
        setKind(3);
    }
}
