package IxreNex;

/** The type of an expression's value: a java.sql.Types code and, for decimals, the scale. */
public class ExprInfo {
    public final int type;
    /**
     * FunctionParam always sets this to 0, whatever the type.
     */
    public final int scale;

    public ExprInfo(int type, int scale) {
        this.type = type;
        this.scale = scale;
    }
}
