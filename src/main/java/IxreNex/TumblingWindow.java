package IxreNex;

import java.util.List;

/** TumblingWindow(timestamp, size): windows of size seconds that follow each other without overlap. */
public class TumblingWindow extends HoppingWindow {
    public TumblingWindow(WindowDefinition function, WindowContext context) {
        super(function, "TumblingWindow", context);
    }

    /** The windows hop by their size. */
    @Override
    protected long hop(List<Value> params) throws SqlException {
        // Parameter 1 is the size, so each window starts exactly where the previous one ends.
        return seconds(params, 1);
    }
}
