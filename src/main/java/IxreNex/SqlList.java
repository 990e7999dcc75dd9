package IxreNex;

import java.util.ArrayList;
import java.util.Collection;

/** A list of nodes of a parsed statement (columns, tables, GROUP BY entries, ...). */
public class SqlList<T> extends ArrayList<T> {
    /**
     * Holds nodes in order. Duplicates and nulls are kept, as in ArrayList.
     */
    public SqlList() {
    }

    /**
     * Copies the given items into the new list.
     */
    public SqlList(Collection<? extends T> items) {
        super(items);
    }
}
