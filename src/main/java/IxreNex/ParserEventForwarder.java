/*
 * Adapts parser callbacks to a ParserHandler: it builds its own non-strict XmlParser with itself
 * as listener, forwards each text, element, data and error event to the handler, and exposes the
 * parser's decoding through unescapeText. With no handler, as from the no-argument constructor,
 * every event is dropped.
 */
package IxreNex;

public class ParserEventForwarder
    implements ParserListener
{
    private XmlParser parser = null;
    private ParserHandler listener = null;

    public ParserEventForwarder()
    {
        this(null);
    }

    public ParserEventForwarder(ParserHandler handler)
    {
        this(handler, null);
    }

    public ParserEventForwarder(ParserHandler handler, Object state)
    {
        listener = handler;

        // The configuring flag is true only while the setup calls run; an Asn1Exception during
        // setup is swallowed and construction goes on.
        try
        {
            // When no state is given, the forwarder itself is passed as the parser's state object.
            parser = new XmlParser(this, state == null? this : state);
            parser.configuring = true;
            parser.setStrict(false);
            parser.setMode(0);
            parser.setTagStart('<');
        }
        catch (Asn1Exception re){}

        parser.configuring = false;
    }

    public String unescapeText(String text)
    {
        // Decoding failures are rethrown as a StoreException that wraps the Asn1Exception.
        try
        {
            return parser.decode(text);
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
    public void onStartElement(int elementType, String elementName, int lastKey, String uid, boolean writeAppData)
    {
        if(listener != null)
        {
            listener.onStartElement(elementType, elementName, lastKey, uid, writeAppData);
        }
    }

    @Override
    public void onData(String subrequest, int streamId, byte[] data, 
        String nodeLabel, String attrValue, String attrOpts, 
        boolean[] isComplete)
    {
        if(listener != null)
        {
            listener.onData(subrequest, streamId, data, nodeLabel, 
                attrValue, attrOpts, isComplete);
        }
    }

    @Override
    public void onError(String message, int code, String id)
    {
        if(listener != null)
        {
            listener.onError(message, code, id);
        }
    }
}
