package IxreNex;

/**
 * Three size steps: small, medium and large.
 */
public class SizeSettings {
    /**
     * Nothing sets these here, so all three stay 0 until a subclass or caller sets them.
     */
    protected int smallSize;
    protected int mediumSize;
    protected int largeSize;
}
