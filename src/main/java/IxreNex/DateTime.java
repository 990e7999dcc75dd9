package IxreNex;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * A date and time without zone (local time), changed in place by addDays/addMonths. Ticks count
 * 100 ns units from 0001-01-01 00:00; the day of the week runs from 0 (Sunday) to 6 (Saturday).
 * The mode tells how the value is shown: 0 timestamp, 1 date, 2 time.
 */
public class DateTime implements Cloneable {
    /** Ticks at 1970-01-01 00:00. */
    private static final long EPOCH_TICKS = 621355968000000000L;

    /** Dates as yyyy-M-d or M/d/yyyy, an optional time (T or space) and an optional offset. */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("[uuuu-M-d][M/d/uuuu]")
            .optionalStart().appendPattern("['T'][' ']H:mm[:ss]")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalEnd()
            .appendPattern("[' '][XXX][X]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .parseDefaulting(ChronoField.NANO_OF_SECOND, 0)
            .toFormatter();

    /**
     * Not final, because addDays and addMonths replace it. LocalDateTime is immutable, so a clone
     * may share it.
     */
    private LocalDateTime value;
    /**
     * 0 by default, so a new value shows as a timestamp.
     */
    private int mode;

    /** The current local date and time. */
    public DateTime() {
        this(LocalDateTime.now());
    }

    /** The date and time of the given tick count. */
    public DateTime(long ticks) {
        // For example, EPOCH_TICKS itself gives t = 0, which is 1970-01-01 00:00.
        long t = ticks - EPOCH_TICKS;
        // floorDiv and floorMod keep the nanoseconds in 0..999,999,900 before 1970: EPOCH_TICKS -
        // 1 gives second -1 and 999,999,900 ns. UTC here is only a fixed offset, not a zone shift.
        this.value = LocalDateTime.ofEpochSecond(Math.floorDiv(t, 10000000L),
                (int) Math.floorMod(t, 10000000L) * 100, ZoneOffset.UTC);
    }

    public DateTime(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this(year, month, day, hour, minute, second, 0);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        // Milliseconds become nanoseconds. Fields out of range, such as month 13, throw
        // DateTimeException.
        this(LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000));
    }

    /** The local date and time of the given instant; a Timestamp keeps its nanoseconds. */
    public DateTime(Date date) {
        // Timestamp is checked first to keep the nanoseconds that getTime cuts to milliseconds. A
        // null date throws NullPointerException.
        this(date instanceof java.sql.Timestamp ? ((java.sql.Timestamp) date).toLocalDateTime()
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()));
    }

    private DateTime(LocalDateTime value) {
        this.value = value;
    }

    public static DateTime now() {
        return new DateTime();
    }

    /**
     * Reads a date or date-time such as 2024-01-15, 2021-03-04 10:00, 2021-03-04T10:00:00.5Z or
     * 1/15/2024. A value with an offset is moved to UTC when utc is set, else to local time.
     * Unreadable text throws when strict is set and gives null otherwise.
     */
    public static DateTime parse(String text, boolean utc, boolean strict) throws SqlException {
        try {
            // Null is parsed as empty text, so it fails like any other unreadable text.
            TemporalAccessor t = PARSER.parse(text == null ? "" : text.trim());
            // The parse defaults make the time 00:00:00 when the text holds only a date.
            LocalDateTime ldt = LocalDateTime.of(LocalDate.from(t), LocalTime.from(t));
            // Only text with an offset such as Z or +02:00 is moved. Text without one is kept as
            // local time unchanged.
            if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
                OffsetDateTime odt = ldt.atOffset(ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS)));
                // For example, 2021-03-04T10:00+02:00 becomes 08:00 when utc is set.
                ldt = utc ? odt.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
                        : odt.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return new DateTime(ldt);
        } catch (DateTimeParseException e) {
            if (strict) {
                throw new SqlException("The value [" + text + "] is not a valid date.", e);
            }
            return null;
        }
    }

    public int getYear() {
        return value.getYear();
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDay() {
        return value.getDayOfMonth();
    }

    public int getHour() {
        return value.getHour();
    }

    public int getMinute() {
        return value.getMinute();
    }

    public int getSecond() {
        return value.getSecond();
    }

    public int getMillisecond() {
        return value.getNano() / 1000000;
    }

    /** Nanoseconds within the second. */
    public int getNanos() {
        return value.getNano();
    }

    /** 0 for Sunday up to 6 for Saturday. */
    public int getDayOfWeek() {
        // DayOfWeek runs from 1 (Monday) to 7 (Sunday), so % 7 turns Sunday into 0 and leaves the
        // other days as they are.
        return value.getDayOfWeek().getValue() % 7;
    }

    public long getTicks() {
        // This is the inverse of the tick constructor: the local value is read as UTC, and
        // nanoseconds below 100 ns are dropped.
        return value.toEpochSecond(ZoneOffset.UTC) * 10000000L + value.getNano() / 100 + EPOCH_TICKS;
    }

    /** The instant of this local date and time in the default time zone. */
    public Date toDate() {
        // A time in a daylight-saving gap moves later by the gap's length, and a time in an
        // overlap takes the earlier offset.
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    /** Adds months; a day past the end of the new month becomes its last day. */
    public void addMonths(int months) {
        // For example, 2024-01-31 plus one month is 2024-02-29.
        value = value.plusMonths(months);
    }

    /** Sets how the value is shown: 0 timestamp, 1 date, 2 time. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Formats with a java.text.SimpleDateFormat pattern in the default time zone. */
    public String format(String pattern) {
        // Each call makes its own SimpleDateFormat, so no formatter is shared between threads.
        // Nanoseconds below milliseconds are lost through Date.
        return new SimpleDateFormat(pattern).format(toDate());
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy is enough, because LocalDateTime is immutable and the mode is a
            // primitive.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /** yyyy-MM-dd for mode 1, HH:mm:ss for mode 2, else yyyy-MM-dd HH:mm:ss with any fraction. */
    @Override
    public String toString() {
        if (mode == 1) {
            // Mode 1 shows only the date, even when the time is not midnight.
            return value.toLocalDate().toString();
        }
        String time = String.format("%02d:%02d:%02d", getHour(), getMinute(), getSecond());
        if (mode == 2) {
            return time;
        }
        String text = value.toLocalDate() + " " + time;
        if (value.getNano() != 0) {
            // Only trailing zeros are trimmed. For example, 500,000,000 ns prints as .5.
            text += String.format(".%09d", value.getNano()).replaceAll("0+$", "");
        }
        return text;
    }
}
