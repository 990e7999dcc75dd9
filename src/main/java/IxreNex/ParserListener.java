/*
 * Declares the five callbacks an XmlParser sends to its listener: text, element start and end, a
 * data block, and errors, each with the element's id.
 */
package IxreNex;

/**
 * Receives the callbacks of an XmlParser.
 */
public interface ParserListener {
    void onText(int type, String text);

    void onEndElement(int type, String name, String id);

    void onStartElement(int type, String name, int key, String id, boolean appData);

    void onData(String request, int streamId, byte[] data, String label, String value, String options,
                boolean[] complete);

    void onError(String message, int code, String id);
}
