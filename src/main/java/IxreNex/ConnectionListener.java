/*
 * Declares callbacks keyed by server and port for trace, debug, info and warning text, for packets
 * with their request, result and part ids and flags, and for events carrying only a level.
 */
package IxreNex;

/**
 * Receives the events of a ClientConnection.
 */
interface ConnectionListener {
    void onTrace(String server, int port, int level, String text);

    void onDebug(String server, int port, int level, String text);

    void onInfo(String server, int port, String text);

    void onPacket(String server, int port, byte[] packet, String requestId, String resultId, String partId,
                  boolean[] flags);

    void onRawPacket(String server, int port, byte[] packet, String requestId, String resultId, String partId,
                     boolean[] flags);

    void onWarning(String server, int port, String text);

    void onEvent(int level, String text);
}
