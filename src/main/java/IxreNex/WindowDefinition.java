package IxreNex;

/** A window function as a statement names it, e.g. TumblingWindow; the column spec of its result. */
public class WindowDefinition implements ColumnSpec {
    /**
     * Only the name is kept. The window's arguments are not part of this column spec.
     */
    private final String name;

    public WindowDefinition(String name) {
        this.name = name;
    }

    /** The window function's name. */
    @Override
    public String getName() {
        return name;
    }
}
