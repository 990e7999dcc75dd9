package IxreNex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Keeps bytes of a response body, read back as UTF-8 text. */
public class ResponseBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void append(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public int getLength() {
        return bytes.size();
    }

    public String getText() {
        // Decodes the whole body on every call; malformed UTF-8 becomes replacement characters.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
