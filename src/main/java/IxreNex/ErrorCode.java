package IxreNex;

/** The categories of the driver's errors. */
public enum ErrorCode {
    /**
     * ErrorFactory.create without a category uses SQL.
     */
    SQL,
    BULK,
    DATA_SOURCE,
    METADATA,
    CONNECTION,
    FUNCTION,
    INTERNAL
}
