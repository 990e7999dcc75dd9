package IxreNex;

/**
 * Puts what the requests of a command need from the connection into its settings: the API base
 * URL, the access token and the connection properties the commands read from their settings.
 */
public final class ConnectionHelper {
    /** The connection properties the commands read from their settings. */
    private static final String[] SETTINGS = {"UseIdAsTableName", "UseSimpleNames", "UseLegacyAPI",
            "UseFullFilePathsAsTableNames", "Header", "HideFormattingCharacters", "ValueSource", "RowScanDepth",
            "TypeDetectionScheme", "PreferredDateFormats", "PageSize", "ReportCompatibilityLevel"};

    private ConnectionHelper() {
    }

    /**
     * Values the settings already hold are kept. The base URL is the BaseURL property when it is
     * set, otherwise the API root of the Region; the access token (OAuthAccessToken) is sent as a
     * Bearer token.
     */
    public static void configure(CommandContext context, PropertyBag settings, Connection2 connection) throws SqlException {
        // The order does not matter. Each name is copied only when the connection has a value and
        // the setting is empty.
        for (String name : SETTINGS) {
            setIfMissing(settings, name, connection.getProperty(name));
        }
        // The token is stored under the settings key accesstoken, and a value already there is
        // kept.
        setIfMissing(settings, "accesstoken", connection.getProperty("OAuthAccessToken"));
        // A base URL already in the settings wins. An empty BaseURL counts as unset, so the API
        // root of the Region is used.
        if (StringUtil.isEmpty(settings.get("baseurl"))) {
            String baseUrl = connection.getProperty("BaseURL");
            settings.set("baseurl", StringUtil.isEmpty(baseUrl) ? RequestBuilder.getApiBaseUrl(context) : baseUrl);
        }
    }

    private static void setIfMissing(PropertyBag settings, String name, String value) {
        // A null property leaves the setting alone. An empty setting counts as missing, so even an
        // empty value overwrites it.
        if (value != null && StringUtil.isEmpty(settings.get(name))) {
            settings.set(name, value);
        }
    }
}
