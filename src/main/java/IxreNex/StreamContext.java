package IxreNex;

/**
 * The context a StreamTransform works in.
 */
interface StreamContext {
}
