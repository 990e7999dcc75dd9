package IxreNex;

/**
 * Marker interface with no members.
 */
interface ExtensionMarker {
    // Marker interface.
}
