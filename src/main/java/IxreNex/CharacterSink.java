package IxreNex;

/** Takes decoded characters, as {@link CharDecoder} hands them on. */
public interface CharacterSink {
    /**
     * Only buffer[start, start + count) holds the characters; the array may be longer.
     */
    void onCharacters(char[] buffer, int start, int count) throws Exception;
}
