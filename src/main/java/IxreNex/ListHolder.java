package IxreNex;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an ordered list of items; subclasses read them back with the type they expect.
 */
class ListHolder {
    protected final List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }
}
