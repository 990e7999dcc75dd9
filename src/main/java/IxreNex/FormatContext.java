package IxreNex;

import java.time.ZoneId;

/** Settings applied when values are converted for output: the zone of date-times without one. */
public class FormatContext {
    private final ZoneId zone;

    public FormatContext(ZoneId zone) {
        this.zone = zone;
    }

    public ZoneId getZone() {
        return zone;
    }
}
