package IxreNex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Base of handlers of a JSON token stream. Tokens are "{", "[" and member names (onToken),
 * scalar values (onValue) and "}", "]" (onTokenEnd). The handler keeps the path of member names
 * (position; array items add no segment), and a collector gathers the values a subclass writes
 * into records, one per object inside an array; the subclass turns the records into rows
 * (processRecords) and hands them on through the bag pool.
 */
public abstract class JsonStreamHandler {
    protected final CommandContext context;
    /** Member names from the document root ("json") to the current token. */
    protected final List<String> position = new ArrayList<String>();
    protected final PathFormatter pathFormatter = new PathFormatter();
    protected final RecordCollector collector = new RecordCollector();
    protected final RecordPool bagPool = new RecordPool();
    /** The text of the scalar value being handled. */
    protected String output;
    /** An error met while handling a token; reported when the document ends. */
    protected Exception lastError;

    private final Deque<boolean[]> containers = new ArrayDeque<boolean[]>();
    private boolean namePending;
    private int recordDepth;

    protected JsonStreamHandler(CommandContext context) {
        this.context = context;
        position.add("json");
    }

    /** Writes the current value (output) at the current position into the collector. */
    protected abstract void writeRecord(String name, boolean inArray) throws SqlException;

    /** Turns the records the collector holds into rows. */
    protected abstract void processRecords() throws SqlException;

    public void onToken(String value) {
        if (value.equals("{") || value.equals("[")) {
            boolean arrayItem = !containers.isEmpty() && !containers.peek()[0] && !namePending;
            boolean record = value.equals("{") && arrayItem;
            containers.push(new boolean[]{value.equals("{"), namePending, record});
            namePending = false;
            if (record) {
                collector.endBatch();
                recordDepth++;
            }
        } else {
            position.add(value);
            namePending = true;
        }
    }

    public void onValue(String value) {
        output = value;
        boolean inArray = !namePending;
        try {
            writeRecord(position.get(position.size() - 1), inArray);
        } catch (Exception e) {
            lastError = e;
        }
        if (namePending) {
            position.remove(position.size() - 1);
            namePending = false;
        }
    }

    public void onTokenEnd(String value) {
        boolean[] container = containers.pop();
        if (container[2]) {
            collector.endBatch();
            recordDepth--;
        }
        if (container[1]) {
            position.remove(position.size() - 1);
        }
    }

    /** Hands on the records left at the end of the document and reports a stored error. */
    public void endDocument() throws SqlException {
        collector.endBatch();
        processRecords();
        if (lastError != null) {
            throw ErrorHandler.wrap(lastError);
        }
    }

    /** Formats a position as a path: "/json/workspaces/folders". */
    protected static class PathFormatter {
        public String format(List<String> position) {
            StringBuilder sb = new StringBuilder();
            for (String name : position) {
                sb.append('/').append(name);
            }
            return sb.toString();
        }
    }

    /**
     * Gathers name/value lines (String[2]) into records. A record starts with the first value
     * written inside an array item object and ends with that object or an endBatch; values
     * written outside every such object are headers, shared by all records.
     */
    protected class RecordCollector {
        private boolean collecting;
        private String basePath = "/json";
        private Vector<String[]> current;
        private final LinkedList<Vector<String[]>> records = new LinkedList<Vector<String[]>>();
        private final Vector<String[]> headers = new Vector<String[]>();

        public void setCollecting(boolean collecting) {
            this.collecting = collecting;
        }

        public char getSeparator() {
            return '.';
        }

        /** Writes a value under a name when collecting and the path lies under the base path. */
        public void write(String path, String name, String value) {
            if (!collecting || !path.startsWith(basePath)) {
                return;
            }
            if (recordDepth == 0) {
                headers.add(new String[]{name, value});
                return;
            }
            if (current == null) {
                current = new Vector<String[]>();
            }
            current.add(new String[]{name, value});
        }

        /** Closes the record being gathered. */
        public void endBatch() {
            if (current != null) {
                records.add(current);
                current = null;
            }
        }

        /** Drops the gathered records and collects under a new base path. */
        public void reset(String path) {
            basePath = path;
            records.clear();
            current = null;
        }

        public boolean hasRecords() {
            return !records.isEmpty();
        }

        public Vector<String[]> nextRecord() {
            return records.removeFirst();
        }

        public Vector<String[]> getHeaders() {
            return headers;
        }
    }

    /**
     * Bags for records: acquire takes one for a record, release hands it to the context as a
     * response record and frees it; create makes a bag that is kept, not handed on.
     */
    protected class RecordPool {
        private PropertyBag taken;

        public PropertyBag acquire() {
            taken = new PropertyBag();
            return taken;
        }

        public void release() throws SqlException {
            PropertyBag record = taken;
            taken = null;
            context.deliver(record);
        }

        public PropertyBag create() {
            return new PropertyBag();
        }
    }
}
