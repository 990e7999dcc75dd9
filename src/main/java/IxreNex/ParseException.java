package IxreNex;

/**
 * A stream stage failed to read or write its data.
 */
class ParseException extends Exception {
}
