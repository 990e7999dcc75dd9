package IxreNex;

/**
 * Passes every handler callback straight to the delegate with its arguments unchanged, adding no
 * logic of its own.
 */
class ForwardingHandler extends BaseHandler {

    /**
     * The connection that receives every callback; set by the constructor.
     */
    private ClientConnection delegate;

    ForwardingHandler(ClientConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void putString(String action, int index, String type) {
        delegate.forwardMessage(action, index, type);
    }

    @Override
    protected void putBooleanArray(String action, int presence, boolean[] levels) {
        delegate.onFlagsReceived(action, presence, levels);
    }

    @Override
    protected void putBytes(String action, byte[] label, boolean flags) {
        delegate.processBytes(action, label, flags);
    }

    @Override
    protected void putStringAt(String action, int lines, String description) {
        delegate.forwardError(action, lines, description);
    }

    @Override
    protected void putStringIfAbsent(String action, int direction, String input) {
        delegate.logConnectionError(action, direction, input);
    }

    @Override
    public void setCharset(String charset) {
        // The charset value goes to the delegate's status callback.
        delegate.onStatus(charset);
    }

    @Override
    public void putObjectBytes(Object handle, byte[] label, String action, String type, String input,
                               boolean[] levels) {
        delegate.processObjectPacket(handle, label, action, type, input, levels);
    }

    @Override
    public void putObjectString(Object handle, String action) {
        delegate.logObject(handle, action);
    }

    @Override
    public void putObjectArrays(Object handle, String action, String type, int[] indices,
                                String[] labels, String[] refs,
                                String[] details) {
        delegate.onResultSet(handle, action, type, indices, labels, refs, details);
    }
}
