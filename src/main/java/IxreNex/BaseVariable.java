package IxreNex;

/** Base of the script variables: the variable's name. */
abstract class BaseVariable implements VariableNode {
    /**
     * Set by subclasses; null until one assigns it.
     */
    protected String name;

    public String getName() {
        return name;
    }
}
