package IxreNex;

/**
 * Forwards parser callbacks to an optional handler, and each callback does nothing while the
 * handler is null.
 */
public class ParserEventForwarder
    implements ParserListener
{
    private XmlParser parser = null;
    private ParserHandler listener = null;

    public ParserEventForwarder()
    {
        this(null);
    }

    public ParserEventForwarder(ParserHandler rc)
    {
        this(rc, null);
    }

    public ParserEventForwarder(ParserHandler rc, Object st)
    {
        listener = rc;

        try
        {
            // When no state object is given, this forwarder serves as one.
            parser = new XmlParser(this, st == null? this : st);
            // configuring is set while the parser is set up and cleared afterwards.
            parser.configuring = true;
            parser.setStrict(false);
            parser.setMode(0);
            parser.setTagStart('<');
        }
        catch (Asn1Exception re){}

        // This runs even when setup threw, but it fails if the parser constructor itself threw,
        // because parser is then still null.
        parser.configuring = false;
    }

    /**
     * Decode errors come out as the unchecked StoreException.
     */
    public String unescapeText(String sSrc)
    {
        try
        {
            return parser.decode(sSrc);
        }
        catch (Asn1Exception ex)
        {
            throw new StoreException(ex);
        }
    }

    @Override
    public void onText(int elementType, String elementText)
    {
        if(listener != null)
        {
            listener.onText(elementType, elementText);
        }
    }

    @Override
    public void onEndElement(int elementType, String elementName, String arrayid)
    {
        if(listener != null)
        {
            listener.onEndElement(elementType, elementName, arrayid);
        }
    }

    @Override
    public void onStartElement(int elementType, String threadid, int lastKey, String uid, boolean writeAppData)
    {
        if(listener != null)
        {
            listener.onStartElement(elementType, threadid, lastKey, uid, writeAppData);
        }
    }

    @Override
    public void onData(String subrequest, int streamMyID, byte[] recentRequests, 
        String nodeLabel, String attrValue, String attrOpts, 
        boolean[] isComplete)
    {
        if(listener != null)
        {
            listener.onData(subrequest, streamMyID, recentRequests, nodeLabel, 
                attrValue, attrOpts, isComplete);
        }
    }

    @Override
    public void onError(String lpszMessage, int villainIP, String nullConnID)
    {
        if(listener != null)
        {
            listener.onError(lpszMessage, villainIP, nullConnID);
        }
    }
}
