package IxreNex;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/** Converts java.time local date-times into the engine's DateTime values. */
final class LocalDateTimeConverter {
    private LocalDateTimeConverter() {
    }

    static DateTime toDateTime(LocalDateTime value) {
        return new DateTime(Timestamp.valueOf(value));
    }
}
