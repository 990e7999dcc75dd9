package IxreNex;

/**
 * The handler a ParserEventForwarder hands the parser callbacks to; the same callbacks as
 * ParserListener.
 */
public interface ParserHandler extends ParserListener {
}
