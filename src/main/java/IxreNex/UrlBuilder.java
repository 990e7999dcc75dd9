package IxreNex;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A URL with query parameters added one by one, values URL-encoded; a null value adds nothing. A
 * base that already ends in "?" or "&" (an empty query part) gets no second separator.
 */
public class UrlBuilder {
    private final StringBuilder url;

    public UrlBuilder(String base) {
        this.url = new StringBuilder(base);
    }

    public void addParameter(String name, String value) {
        if (value == null) {
            return;
        }
        // The base must not be empty, since charAt(-1) throws.
        char last = url.charAt(url.length() - 1);
        if (last != '?' && last != '&') {
            // The first parameter gets "?" and later ones "&": base "a?x=1" plus y gives
            // "a?x=1&y=...".
            url.append(url.indexOf("?") < 0 ? '?' : '&');
        }
        // Only the value is encoded, and a space becomes "+".
        url.append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
