package IxreNex;

/** The parts a date is truncated to (DATE_TRUNC); NONE is an unknown part. */
public enum DatePart {
    /**
     * Declaration order sets ordinal() and compareTo, so reordering the constants changes both.
     */
    FIRST_YEAR_OF_THE_CENTURY, YEAR, QUARTER, MONTH, WEEKDAY_OF_THE_YEAR, WEEKDAY_OF_THE_MONTH, DAY, WEEK,
    FIRST_DAY_OF_WEEK, HOUR, MINUTE, SECOND, MILLISECOND, NONE
}
