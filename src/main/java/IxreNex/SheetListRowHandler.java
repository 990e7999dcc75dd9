package IxreNex;

import java.util.Hashtable;

/** The location handler over sheet and report lists, keyed by the ids of the listed tables. */
public class SheetListRowHandler extends LocationRowHandler {
    public SheetListRowHandler(RowHandler next, Hashtable<String, String[]> locations) {
        // Adds nothing to LocationRowHandler; the locations table is handed on unchanged.
        super(next, locations);
    }
}
