/*
 * Builds a BaseFunction from two arguments, then sets mode 0.
 */
package IxreNex;

public class PairedFunction extends BaseFunction {
    public PairedFunction(Object arg1, Object arg2) {
        super(arg1, arg2);
        this.setMode(0);
    }
}
