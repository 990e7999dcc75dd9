package IxreNex;

import java.util.ArrayList;

/**
 * A synchronized list of named entries.
 */
final class NamedEntryRegistry
{

    /**
     * The registered entries.
     */
    public final ArrayList<NamedEntry> entries = new ArrayList<NamedEntry>();

    /**
     * Finds an entry by name. /thread-safe
     * @param name The name of the entry.
     * @return The entry or <c>null</c> for failure.
     */
    public synchronized NamedEntry findEntry(String name)
    {
        // StringUtil.matches decides name equality, so the first matching entry in insertion order
        // wins.
        for(NamedEntry entry : entries)
        {
            if(StringUtil.isEqual(name, entry.name))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds an entry. /thread-safe
     * @param name The name of the entry. If the name already exists, the value of the existing entry is replaced.
     * @param value The value.
     */
    public synchronized void putEntry(String name, EntryValue value)
    {
        // findEntry is re-entered under the same lock, so the lookup and the insert cannot
        // interleave with another put.
        NamedEntry existing = findEntry(name);
        if(existing != null)
        {
            // An existing entry keeps its position and original name; only the value changes.
            existing.value = value;
        }
        else
        {
            NamedEntry e = new NamedEntry();
            e.name = name;
            e.value = value;
            entries.add(e);
        }
    }
}
