package IxreNex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The context one provider command runs in: its input properties, the shared objects
 * ("connection", "query", "pageprovider", streams), and its output rows. A command runs a
 * sub-command (an HTTP request, a collector) in a child context; the records that child brings
 * back reach a receiver, or, without one, pass on as output rows of this context. Output rows of a
 * child without receiver pass up; those of the top context are kept for the caller (getRows).
 */
public class CommandContext implements RequestRunner {
    /**
     * Null for the top context; object lookups, cancellation and rows without receiver climb this
     * chain.
     */
    private final CommandContext parent;
    private final PropertyBag properties;
    /**
     * A Hashtable, so setObject with a null name or value throws; an object cannot be cleared by
     * storing null.
     */
    private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
    private final ConnectionAware receiver;
    /**
     * True only for contexts made by pipe.
     */
    private final boolean piped;
    private final List<PropertyBag> rows = new ArrayList<PropertyBag>();
    private PropertyBag settings;
    /**
     * The row put writes into; deliver in a child with a receiver points it at the record being
     * handled.
     */
    private PropertyBag row = new PropertyBag();
    private boolean cancelled;

    public CommandContext(PropertyBag properties) {
        this(null, properties, null, false);
    }

    private CommandContext(CommandContext parent, PropertyBag properties, ConnectionAware receiver, boolean piped) {
        this.parent = parent;
        this.properties = properties == null ? new PropertyBag() : properties;
        this.receiver = receiver;
        this.piped = piped;
    }

    /** A child context that passes its rows up to this one. */
    public CommandContext createChild(PropertyBag childProperties) {
        return new CommandContext(this, childProperties, null, false);
    }

    public void setObject(String name, Object value) {
        objects.put(name, value);
    }

    /** A shared object of this context or of the contexts it runs in. */
    public Object getObject(String name) {
        Object value = objects.get(name);
        // A name not set here falls to the parent, so a child sees the connection and query of the
        // contexts above it.
        return value == null && parent != null ? parent.getObject(name) : value;
    }

    public Connection2 getConnection() {
        return (Connection2) getObject("connection");
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public int getCount(String name) {
        return properties.valueCount(name);
    }

    public String getIndexedProperty(String name, int index) {
        return properties.getValueAt(name, index);
    }

    /** The settings a command builds for the requests it runs; one bag per context. */
    public PropertyBag getSettings() {
        // Made on first use and not shared with the parent or child contexts.
        if (settings == null) {
            settings = new PropertyBag();
        }
        return settings;
    }

    /** Runs a command whose response records go to the receiver's processRow. */
    @Override
    public void execute(MetadataQueryHandler command, PropertyBag commandSettings, ConnectionAware receiver) throws SqlException {
        // The child has a receiver, so rows the child emits itself stay in the child's own list
        // and do not reach this context.
        command.execute(new CommandContext(this, commandSettings, receiver, false));
    }

    /** Runs a command whose records become output rows of this context. */
    public void execute(MetadataQueryHandler command, PropertyBag commandSettings) throws SqlException {
        command.execute(createChild(commandSettings));
    }

    /** Hands this command's work to a listing command; its rows become output rows of this context. */
    public void run(MetadataQueryHandler command, PropertyBag commandSettings) throws SqlException {
        command.prepare(createChild(commandSettings));
    }

    /**
     * Runs a command whose records go to the receiver's onRow first and then, unless the run was
     * cancelled or the receiver emptied the record, out as rows of this context.
     */
    public void pipe(MetadataQueryHandler command, PropertyBag commandSettings, ConnectionAware receiver) throws SqlException {
        command.execute(new CommandContext(this, commandSettings, receiver, true));
    }

    /** Takes one response record of this context's command (parsers call it). */
    public void deliver(PropertyBag record) throws SqlException {
        if (isCancelled()) {
            return;
        }
        if (receiver == null) {
            emit(record);
            return;
        }
        // The parent's current row becomes the record, so put calls on the parent while the
        // receiver handles it write into the record.
        parent.row = record;
        if (piped) {
            receiver.onRow(record);
            // A cancel during onRow, or a record the receiver emptied, is dropped; otherwise the
            // parent's current row is emitted as its output.
            if (!parent.isCancelled() && !record.keys().isEmpty()) {
                parent.endRow();
            }
        } else {
            receiver.processRow(record);
            // Reset only when the receiver left the record in place, so a later put or endRow on
            // the parent neither writes into the record nor emits it again.
            if (parent.row == record) {
                parent.row = new PropertyBag();
            }
        }
    }

    /** Sets a value of the output row being built (the record being handled, during a run). */
    public void put(String name, String value) {
        row.set(name, value);
    }

    public void writeProperty(String name, String value) {
        put(name, value);
    }

    /** Emits the output row being built and starts a new one. */
    public void endRow() {
        emit(row);
        row = new PropertyBag();
    }

    private void emit(PropertyBag out) {
        // Climbs to the first context that has a receiver, or to the top, and keeps the row there.
        if (parent != null && receiver == null) {
            parent.emit(out);
        } else {
            rows.add(out);
        }
    }

    /** Stops the run: no more records are taken and no more pages are read. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        // Cancelling any ancestor stops this context too; deliver then drops records without
        // error.
        return cancelled || (parent != null && parent.isCancelled());
    }

    /** The output rows kept by this context. */
    public List<PropertyBag> getRows() {
        return rows;
    }
}
