package IxreNex;

/**
 * The user's side of {@link EventListener}: the listener a {@link KeyStoreHandle} forwards to.
 */
public interface Listener extends EventListener {
}
