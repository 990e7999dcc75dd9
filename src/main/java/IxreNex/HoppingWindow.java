package IxreNex;

import java.util.List;

/**
 * HoppingWindow(timestamp, size, hop): windows of size seconds starting every hop seconds from
 * 0001-01-01. The value is the start of the latest window holding the timestamp, the partition
 * value that window's end.
 */
public class HoppingWindow extends WindowFunction {
    /**
     * Ten million ticks per second, counted from 0001-01-01.
     */
    private static final long TICKS_PER_SECOND = 10000000L;

    public HoppingWindow(WindowDefinition function, WindowContext context) {
        this(function, "HoppingWindow", context);
    }

    protected HoppingWindow(WindowDefinition function, String name, WindowContext context) {
        super(function, name, context);
    }

    /** The hop in seconds: the third parameter. */
    protected long hop(List<Value> params) throws SqlException {
        return seconds(params, 2);
    }

    protected static long seconds(List<Value> params, int index) throws SqlException {
        // A missing parameter gives 0, which fails the check below, as does a zero or negative
        // value.
        long s = params.size() > index ? TypeConverter.DEFAULT.toInt(params.get(index).getValue(), 0) : 0;
        if (s <= 0) {
            throw new SqlException("The window size and hop must be positive numbers of seconds.");
        }
        return s;
    }

    /** The start of the window, in ticks, or null when the timestamp is null. */
    private Long start(List<Value> params) throws SqlException {
        DateTime ts = TypeConverter.DEFAULT.toDateTime(params.isEmpty() ? null : params.get(0).getValue(), null);
        if (ts == null) {
            return null;
        }
        long hop = hop(params) * TICKS_PER_SECOND;
        // floorDiv rounds down for ticks before the origin too. With a 60 s hop, a timestamp at
        // 150 s gives a start of 120 s.
        return Math.floorDiv(ts.getTicks(), hop) * hop;
    }

    @Override
    protected Value evaluateWindow(List<Value> params, Object obj) throws Exception {
        Long start = start(params);
        return new Value(start == null ? null : new DateTime(start));
    }

    @Override
    protected Value evaluateWindowPartition(List<Value> params) throws Exception {
        Long start = start(params);
        // A null timestamp returns before the size is checked. The end is start plus size: with a
        // 300 s size, the window from 120 s ends at 420 s.
        return new Value(start == null ? null : new DateTime(start + seconds(params, 1) * TICKS_PER_SECOND));
    }
}
