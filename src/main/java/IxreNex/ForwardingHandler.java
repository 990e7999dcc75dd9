/*
 * Relays each handler callback to the ClientConnection given at construction and passes the
 * arguments through unchanged. The handler keeps no state beyond that reference. Every trace,
 * flag, data, error, status, object and result-set event is handled by the delegate method of
 * matching purpose. Several of those methods have names that differ from the callbacks they serve.
 */
package IxreNex;

class ForwardingHandler extends BaseHandler {

    /**
     * The connection that receives every callback; set by the constructor.
     */
    private ClientConnection delegate;

    ForwardingHandler(ClientConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onTrace(String id, int port, String text) {
        // Trace text reaches the delegate as a forwarded message.
        delegate.forwardMessage(id, port, text);
    }

    @Override
    protected void onFlagsReceived(String id, int port, boolean[] flags) {
        delegate.onFlagsReceived(id, port, flags);
    }

    @Override
    protected void onDataReceived(String id, byte[] data, boolean pending) {
        // The received bytes and the pending flag go to the delegate's byte processing in one
        // call.
        delegate.processBytes(id, data, pending);
    }

    @Override
    protected void onError(String id, int port, String message) {
        delegate.forwardError(id, port, message);
    }

    @Override
    protected void onConnectionError(String id, int port, String message) {
        // Connection errors are logged by the delegate, while errors arriving at onError are
        // forwarded instead.
        delegate.logConnectionError(id, port, message);
    }

    @Override
    public void onStatus(String status) {
        // The status value goes to the delegate's status callback.
        delegate.onStatus(status);
    }

    @Override
    public void onObjectPacket(Object handle, byte[] data, String requestId, String resultId, String partId,
                               boolean[] flags) {
        delegate.processObjectPacket(handle, data, requestId, resultId, partId, flags);
    }

    @Override
    public void onObjectWarning(Object handle, String text) {
        delegate.logObject(handle, text);
    }

    @Override
    public void onResultSet(Object handle, String name, String requestId, int[] typeCodes,
                            String[] typeNames, String[] columnNames,
                            String[] values) {
        delegate.onResultSet(handle, name, requestId, typeCodes, typeNames, columnNames, values);
    }
}
