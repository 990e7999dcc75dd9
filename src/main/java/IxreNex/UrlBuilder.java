package IxreNex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A URL with query parameters added one by one, values URL-encoded; a null value adds nothing. */
public class UrlBuilder {
    private final StringBuilder url;

    public UrlBuilder(String base) {
        this.url = new StringBuilder(base);
    }

    public void addParameter(String name, String value) {
        if (value == null) {
            return;
        }
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
