package IxreNex;

/** The type of a CellData value. */
public enum CellType {
    /**
     * Seven kinds; NULL is a type of its own, not a flag on the other kinds.
     */
    NULL, STRING, INTEGER, NUMBER, BOOLEAN, DATETIME, OBJECT
}
