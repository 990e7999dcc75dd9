package IxreNex;

import java.util.Hashtable;

/**
 * Manages a connection that receives line-based or length-prefixed messages.
 */
class ClientConnection
{
    /**
     * Sets whether the protocol and the transport work in synchronous or asynchronous mode.
     * @param block True for synchronous operation, false for asynchronous.
     */
    public void setBlocking(boolean block)
    {
        // The protocol is switched before the transport, so both always end up in the same mode.
        protocol.setBlocking(block);
        transport.setBlocking(block);
    }

    public void setTransportBlocking(boolean block)
    {
        transport.setTransportBlocking(block);
    }


    /**
     * Set the callback object
     * @param callback The callback object
     */
    public void setCallback(StoreArgs callback)
    {
        protocol.setCallback(callback);
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Activate or deactivate this connection.
     * @param value Set to true to activate this connection, or false to deactivate it.
     */
    public void setActive(boolean value)
    {
        // Re-activating an active connection throws, but deactivating an inactive one is allowed
        // and resets the protocol again.
        if (isActive() && value)
        {
            throw new Asn1Exception(104, "Control is already Active.");
        }

        if (value)
        {
            // The configured host and port are handed to the transport before listening starts, so
            // the listener binds to them.
            transport.setLocalHost(settings.getLocalHost());
            transport.setLocalPort(settings.getLocalPort());
            transport.setListening(true);
            // Port 0 lets the transport pick a port; the chosen port is copied back so settings
            // report the real one.
            if (settings.getLocalPort() == 0)
            {
                settings.setLocalPort(transport.getLocalPort());
            }
            // An empty local host is likewise replaced by the address the transport actually
            // bound.
            if(StringUtil.isEmpty(settings.getLocalHost()))
            {
                settings.setLocalHost(transport.getLocalHost());
            }
        }
        else
        {
            transport.setListening(false);
            resetProtocol(false);
        }

        this.active = value;
        // Every activation change drops all partially received messages for every server.
        pendingBuffers=new Hashtable ();
    }

    /**
     * Execute the request and return the response
     * @param  request The request object
     * @return The response from the server
     * @throws Asn1Exception
     */
    public String executeRequest(ControlRequest request) throws Asn1Exception
    {
        String result = "";

        // With "UseIPv6", a non-local request is sent through the transport before the protocol
        // runs it; otherwise only the protocol runs it.
        if(request.hasOption("UseIPv6"))
        {
            if(request.isLocal())
                 result = protocol.execute(request);
            else
            {
                transport.send(request);
                result = protocol.execute(request);
            }
        }
        else
        {
            result = protocol.execute(request);
        }

        return result;
    }

    public void setLogLevel(int value)
    {
        protocol.setLogLevel(value);
    }

    /**
     * Reset the internal protocol state.
     * @param all set true if all properties (like column mappings) shall be reset or false if only the state data shall
     * be reset.
     */
    private void resetProtocol(boolean all)
    {
        // A fixed 60 second timeout covers the reset itself; the configured timeout is restored
        // after it.
        protocol.setTimeout(60);
        protocol.reset(all);
        protocol.setTimeout(settings.getTimeout());
    }

    /**
     * Process all complete messages in the read buffer and pass each completed message to the line handler.
     */
    private void processReceivedData(byte[] buffer, String server, int port)
    {
        // Partial data is buffered per "host:port", so interleaved input from several servers
        // never mixes.
        String srvKey = server + ":" + port;
        ReceiveBuffer inputBuffer=null;

        if (!pendingBuffers.containsKey(srvKey))
        {
            inputBuffer = new ReceiveBuffer();
            TableUtil.put(pendingBuffers, srvKey, inputBuffer);
        }
        else
        {
            inputBuffer = (ReceiveBuffer)TableUtil.get(pendingBuffers, srvKey);
        }

        inputBuffer.append(buffer);
        byte[] inBuf = inputBuffer.getBuffer();
        int bytes = inputBuffer.getLength();
        int savePos;
        int cur = 0;

        // A message starting with 1-9 is length-prefixed as "<digits> <payload>", for example "5
        // hello"; anything else is read as a line.
        for (; cur < bytes; )
        {
            // read messages based on length prefix
            if ((inBuf[cur] >= '1') && (inBuf[cur] <= '9'))
            {
                savePos = cur;
                int count = 0;
                for(; cur < bytes; cur++)
                {
                    if ((inBuf[cur] >= '0') && (inBuf[cur] <= '9'))
                    {
                        // The length accumulates in an int with no upper bound, so a very long
                        // digit run can overflow.
                        count = (count*10)+(inBuf[cur]-'0');
                    }
                    else if (inBuf[cur] == ' ')
                    {
                        cur++;
                        break;
                    }
                    else
                    {
                        // not a length-prefixed message
                        logEvent(-1,"Received invalid log message '" + ByteUtils.toPrintableString(inBuf,0,bytes)
                            + "', ignore it.");
                        inputBuffer.clear();
                        return;
                    }
                }

                // An incomplete prefix or payload keeps the unread bytes, starting at the prefix,
                // until more data arrives.
                if (cur >= bytes || bytes - cur < count)
                {
                    // not enough content, wait for more data to come
                    if (savePos > 0)
                    {
                        inputBuffer.remove(0, savePos);
                    }
                    return;
                }

                String lastLine = ByteUtils.toText(inBuf,cur,count);
                settings.handleLine(lastLine,server,port);
                cur += count;
            }
            else
            {
                // read line-based messages
                for (savePos = cur; (cur < bytes) && (inBuf[cur] != '\n') && (inBuf[cur] != '\r') && (inBuf[cur]!=0); cur++);

                // An empty line, with the terminator first, carries no message; its terminator is
                // skipped.
                if ((cur < bytes) && (cur - savePos == 0))
                {
                    cur++;
                    continue;
                }
                if (cur >= bytes)
                {
                    // no end in sight, wait for the next packet.
                    if (savePos > 0)
                    {
                        inputBuffer.remove(0, savePos);
                    }

                    return;
                }

                String lastLine = ByteUtils.toText(inBuf, savePos, cur - savePos);
                settings.handleLine(lastLine,server,port);
                if (inBuf[cur] == '\r' && cur + 1 < bytes && inBuf[cur + 1] == '\n')
                {
                    // a '\n' after '\r' is skipped as well
                    cur++;
                }

                cur++;
            }
        }

        // Only fully handled bytes are removed; the rest stays for the next chunk.
        if (cur > 0)
        {
            inputBuffer.remove(0, cur);
        }
    }

    /**
     * Forward a trace message for the given server.
     */
    public void forwardMessage(String server, int port, String text)
    {
        ServerInfo srv = transport.findServer(server);
        if (srv != null)
        {
            forwardTrace(srv.getId(), srv.getPort(), port, text);
        }
    }

    /**
     * Process flags received from remote side.
     */
    public void onFlagsReceived(String server, int port, boolean[] flags)
    {
    }

    /**
     * Handle a chunk of data received from the remote system.
     */
    public void processBytes(String server, byte[] bytes, boolean dataPending)
    {
        ServerInfo srv = transport.findServer(server);
        // The server is looked up without a null check, so an unknown name throws here.
        processReceivedData(bytes, srv.getHost(), srv.getPort());
    }

    /**
     * Forward an error message for the given server.
     */
    public void forwardError(String server, int port, String errorMsg)
    {
        ServerInfo srv = transport.findServer(server);
        if (srv != null)
        {
            forwardDebug(srv.getId(), srv.getPort(), port, errorMsg);
        }
    }

    /**
     * Log an error that occurred in a connection.
     */
    public void logConnectionError(String server, int port, String errorMsg)
    {
        logEvent(port, "Connection[" + server + "]: " + errorMsg);
    }

    public void onStatus(String server)
    {
    }

    public void logMessage(int level, String msg)
    {
        forwardTrace(protocol.getId(), protocol.getPort(), level, msg);
    }

    /**
     * Log an information message.
     */
    public void forwardLog(String server, int port, String msg)
    {
        forwardInfo(server, port, msg);
    }

    /**
     * Handle a chunk of data received from the remote system.
     */
    public void processData(byte[] bytes, boolean dataPending)
    {
        processReceivedData(bytes,protocol.getHost(), protocol.getPort());
    }

    /**
     * Forward an error message of the protocol.
     */
    public void logError(int level, String text)
    {
        forwardDebug(protocol.getId(), protocol.getPort(), level, text);
    }

    /**
     * Log an information message.
     */
    public void logInfo(int level, String text)
    {
        logEvent(level, text);
    }

    public void onStart()
    {
    }

    /**
     * Logs a warning message.
     */
    public void logWarning(String msg)
    {
        forwardWarning(protocol.getId(), protocol.getPort(), msg);
    }

    public void onResultSet(Object resultSet,
                            String resultName,
                            String requestId,
                            int[] columnTypeCodes,
                            String[] columnTypeNames,
                            String[] columnNames,
                            String[] values)
    {
    }

    /**
     * Receive a binary packet from the remote side.
     */
    public void processPacket(byte[] packet, String requestId, String resultId, String partId, boolean[] flags)
    {
        forwardPacketRaw(protocol.getHost(), protocol.getPort(), packet, requestId, resultId, partId, flags);
    }

    /**
     * Forward a binary packet for the server identified by the key.
     */
    public void processObjectPacket(Object key, byte[] packet, String requestId, String resultId, String partId, boolean[] flags)
    {
        ServerInfo srv = transport.findServer(key);
        if (srv != null)
        {
            forwardPacket(srv.getId(),srv.getPort(), packet,  requestId, resultId, partId, flags);
        }
    }

    public void logObject(Object key, String warning)
    {
        ServerInfo srv = transport.findServer(key);
        if (srv != null)
        {
            forwardWarning(srv.getId(),srv.getPort(), warning);
        }
    }

    public void forwardTrace(String server, int port, int level, String text)
    {
        if (listener != null)
        {
            listener.onTrace(server, port, level, text);
        }
    }

    public void forwardDebug(String server, int port, int level, String text)
    {
        if (listener != null)
        {
            listener.onDebug(server, port, level, text);
        }
    }

    public void forwardInfo(String server, int port, String text)
    {
        if (listener != null)
        {
            listener.onInfo(server, port, text);
        }
    }

    public void forwardPacket(String server, int port, byte[] packet, String requestId, String resultId, String partId, boolean[] flags)
    {
        if (listener != null)
        {
            listener.onPacket(server, port, packet, requestId, resultId, partId, flags);
        }
    }

    public void forwardPacketRaw(String server, int port, byte[] packet, String requestId, String resultId, String partId, boolean[] flags)
    {
        if (listener != null)
        {
            listener.onRawPacket(server, port, packet, requestId, resultId, partId, flags);
        }
    }

    public void forwardWarning(String server, int port, String text)
    {
        if (listener != null)
        {
            listener.onWarning(server, port, text);
        }
    }

    public void logEvent(int level, String payload)
    {
        if (listener != null)
        {
            listener.onEvent(level, payload);
        }
    }

    // Internal Vars
    private ConnectionSettings settings;
    private ForwardingHandler transport;
    private ProtocolHandler protocol;
    private boolean active;
    private ConnectionListener listener;
    private Hashtable pendingBuffers;

}
