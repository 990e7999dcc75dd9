package IxreNex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A multipart/form-data body made of files and streams, set on an {@link HttpConfig}. */
public class MultipartContent {
    /**
     * Each body gets its own boundary: "----" plus the 32 hex digits of a random UUID with its
     * dashes dropped, which makes a clash with file data unlikely.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<Part> parts = new ArrayList<Part>();

    /** One part: a file read from a path, or a stream. */
    public static class Part {
        private final String path;
        private final InputStream stream;
        private String fieldName = "file";
        private String fileName;

        Part(String path, InputStream stream) {
            this.path = path;
            this.stream = stream;
            // A stream part has no name of its own, so "file" is sent unless setName gives one.
            this.fileName = path == null ? "file" : Paths.get(path).getFileName().toString();
        }

        /** Sets the form field name and the file name sent (the file's own name when empty). */
        public Part setName(String fieldName, String fileName) {
            this.fieldName = fieldName;
            if (!StringUtil.isEmpty(fileName)) {
                this.fileName = fileName;
            }
            return this;
        }
    }

    public Part addFile(String path) {
        Part part = new Part(path, null);
        parts.add(part);
        return part;
    }

    public Part addStream(InputStream stream) {
        Part part = new Part(null, stream);
        parts.add(part);
        return part;
    }

    /** Reads every part and sets the body and its content type on the request configuration. */
    public void applyTo(HttpConfig config) throws SqlException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Part part : parts) {
                // Every part is sent as application/octet-stream whatever its file type; field and
                // file names go inside the quotes as they stand.
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.fieldName
                        + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                // The whole content is read into memory; a stream part is read to its end and not
                // closed here.
                out.write(part.path != null ? Files.readAllBytes(Paths.get(part.path)) : part.stream.readAllBytes());
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter ends in two dashes; an empty part list gives a body made of
            // this line alone.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ErrorFactory2.wrap(e, "Failed to read the content to upload: {0}", e.getMessage());
        }
        // Content type and body are set only after every part has been read, so a read failure
        // leaves config unchanged.
        config.setContentType("multipart/form-data; boundary=" + boundary);
        config.setBody(out.toByteArray());
    }
}
