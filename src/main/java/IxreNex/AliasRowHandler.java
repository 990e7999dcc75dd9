package IxreNex;

import java.util.Hashtable;
import java.util.Map;

/**
 * Copies aggregated values from the tag names they were read under to their column names (the
 * map gives tag name to column name).
 */
public class AliasRowHandler extends RowHandler {
    private final Hashtable<String, String> aliases;

    public AliasRowHandler(RowHandler next, Hashtable<String, String> aliases) {
        super(next);
        this.aliases = aliases;
    }

    @Override
    protected void handle(PropertyBag row) {
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            if (row.contains(alias.getKey())) {
                row.set(alias.getValue(), row.get(alias.getKey()));
            }
        }
    }
}
