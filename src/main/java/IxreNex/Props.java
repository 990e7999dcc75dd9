package IxreNex;

import java.util.List;

/** The column values that a statement's criteria fix, read by column name. */
public interface Props {
    /** The value fixed by "name = value" in the AND-joined criteria, or null. */
    String getValue(String name);

    /** Adds every value compared equal to the column, in AND and OR branches alike. */
    void collectValues(String name, List<String> values);
}
