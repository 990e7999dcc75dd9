package IxreNex;

/** One side of a matched comparison: the column it names and the text of its value. */
public class ParamHolder {
    /**
     * Both fields are public and assigned directly; they are null until set.
     */
    public ColumnInfo column;
    public String value;
}
