package IxreNex;

import java.sql.Time;
import java.time.LocalTime;

/** A time of day without a date. */
class TimeValue {
    private final LocalTime time;

    TimeValue(LocalTime time) {
        this.time = time;
    }

    Time toTime() {
        // Fractions of a second are not kept in the Time.
        return Time.valueOf(time);
    }
}
