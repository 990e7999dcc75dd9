/*
 * Sends one HTTP request built from command context properties and streams the response body into
 * one of two JSON parsers. execute configures the request and the chosen parser, registers this
 * object as listener, then issues GET, POST, DELETE, PUT or a multipart file upload, closing the
 * request in every case. onTransfer feeds received bytes to a UTF-8 decoder that calls back
 * onCharacters, which writes into the parser; it also keeps the early body text for not-found
 * checks. Errors caught in that callback are stored and rethrown by execute after the request
 * closes, and only then is the parser finished.
 */
package IxreNex;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Executes an HTTP request and parses the JSON response.
 */
public class HttpRequestExecutor implements MetadataQueryHandler, HttpEventListener, CharacterSink
{
    /**
     * Tag under which the lastKey path is mapped in the element map and later looked up in the
     * parser values.
     */
    private static final String LAST_KEY_NAME = StringUtil.toTagName("LastKey");

    public HttpRequestExecutor()
    {
        // With this false, a not-found on DELETE or PUT is rethrown as is, without the
        // row-not-found message.
        throwOnMissing = false;
    }

    public HttpRequestExecutor(boolean throwOnMissing)
    {
        this.throwOnMissing = throwOnMissing;
    }

    @Override
    public void execute(CommandContext context) throws SqlException
    {
        // A new decoder is made per call; it hands decoded characters back through onCharacters.
        charDecoder = new CharDecoder("UTF8", this);

        HttpConfig cfg = new HttpConfig(context.getConnection(), TypeDetection.getRequestSettings(context));
        cfg.setAllowedErrorCodes(new int[]{500});
        httpRequest = new HttpClientRequest(cfg);
        httpRequest.setListener(this);

        cfg.setContentType("application/json");
        // The bearer header is set only when accesstoken is non-empty.
        if (!StringUtil.isEmpty(context.getProperty("accesstoken")))
        {
            cfg.setAuthorization("Bearer " + context.getProperty("accesstoken"));
        }

        String postData = context.getProperty("postdata");
        if (!StringUtil.isEmpty(postData))
        {
            httpRequest.setPostData(postData);
        }

        boolean useTokenPagination = StringUtil.toBoolean(context.getProperty("UseTokenPagination"), false);
        useHomeParser = StringUtil.toBoolean(context.getProperty("useJsonHomeParser"), false);

        if (useHomeParser)
        {
            homeParser = new JsonHomeParser(context);
            homeParser.setRootPath("");
        }
        else
        {
            jsonParser = new JsonParser(context);
            jsonParser.setIncludeRoot(false);
            if (StringUtil.toBoolean(context.getProperty("isinfo"), false))
            {
                jsonParser.setMode(JsonParser.INFO_MODE);
            }
            jsonParser.setTrimValues(true);
            boolean useVectorItems = StringUtil.toBoolean(context.getProperty("UseVectorItems"), true);
            jsonParser.setUseVectorItems(useVectorItems);
            // Aggregate paths come from indexed property pairs, plus one fixed entry for
            // linksOutToCells.
            Hashtable<String, String> pathToTag = buildTagMap(context, "aggregatexpaths", "aggregatenames");
            pathToTag.put("/json/rows/cells/linksOutToCells", "LinksOutToCells");
            jsonParser.setAggregatePaths(pathToTag);
            jsonParser.setDetectTypes(true);
            jsonParser.setContentType("application/json;charset=UTF-8");
            if (!StringUtil.isEmpty(context.getProperty("subJsonPath")))
            {
                jsonParser.setSubPath(context.getProperty("subJsonPath"));
            }

            if (context.getProperty("jsonpath") != null)
            {
                boolean getAllRepeatElementTags = StringUtil.toBoolean(context.getProperty("GetAllRepeatElementTags"), true);
                Hashtable<String, String> elementMap = buildTagMap(context, "elementmap:path", "elementmap:name");
                if (useTokenPagination)
                {
                    // Mapping the lastKey path lets execute read its value from the parser after
                    // finish.
                    elementMap.put("/json/lastKey", LAST_KEY_NAME);
                }
                // jsonpath is split on semicolons and each part trimmed, so "a; b" yields a and b.
                jsonParser.setElementMap(elementMap, StringUtil.trimAll(StringUtil.split(context.getProperty("jsonpath"), ";")), getAllRepeatElementTags);
            }
        }

        boolean result = true;
        // requesttype must be non-null, since equals is called on it; an unmatched type sends
        // nothing but still finishes the parser.
        String requestType = context.getProperty("requesttype");

        if (requestType.equals("GET"))
        {
            try
            {
                httpRequest.get();
            }
            catch (SqlException e)
            {
                // A not-found is tolerated unless UseIdAsTableName is true; result then turns
                // false so the parser is not finished.
                if (!StringUtil.toBoolean(context.getProperty("UseIdAsTableName"), false) && isNotFound())
                {
                    result = false;
                }
                else
                {
                    throw e;
                }
            }
            finally
            {
                httpRequest.close();
            }
        }
        else if (requestType.equals("POST"))
        {
            httpRequest.setPostData(postData);
            try
            {
                httpRequest.post();
            }
            finally
            {
                httpRequest.close();
            }
        }
        else if (requestType.equals("DELETE"))
        {
            try
            {
                httpRequest.delete();
            }
            catch (SqlException ex)
            {
                // Only a not-found with throwOnMissing set is rethrown with the row-not-found
                // message; every other error passes through unchanged.
                if (isNotFound() && throwOnMissing)
                {
                    throw ErrorFactory2.withMessage(ex, "A row with that key was not found");
                }
                throw ex;
            }
            finally
            {
                httpRequest.close();
            }
        }
        else if (requestType.equals("PUT"))
        {
            try
            {
                httpRequest.put();
            }
            catch (SqlException ex)
            {
                if (isNotFound() && throwOnMissing)
                {
                    throw ErrorFactory2.withMessage(ex, "A row with that key was not found");
                }
                throw ex;
            }
            finally
            {
                httpRequest.close();
            }
        }
        else if (requestType.equals("FileUpload"))
        {
            MultipartContent multipart = new MultipartContent();

            String name = context.getProperty("Name");
            String fileName = context.getProperty("FilePath");
            InputStream content = (InputStream)context.getObject("stream:Content");
            boolean hasName = !StringUtil.isEmpty(fileName);
            boolean hasContent = content != null;
            
            // Exactly one of FilePath and Content must be given; both or neither is rejected.
            if ((hasName && hasContent) || (!hasName && !hasContent))
            {
                throw ErrorFactory2.create("Invalid configuration for executing the stored procedure." +
                        " Either the '{0}' parameter or the '{1}' parameter (only one of them) must be specified.", "FilePath", "Content");
            }

            if (!StringUtil.isEmpty(fileName))
            {
                multipart.addFile(fileName).setName("file", name);
            }
            else if (content != null)
            {
                multipart.addStream(content).setName("file", name);
            }

            try
            {
                // The multipart body is applied to the shared configuration before the request is
                // sent with the post method.
                multipart.applyTo(cfg);
                httpRequest.send("post");
            }
            finally
            {
                httpRequest.close();
            }
        }

        // An error stored by onTransfer surfaces only here, after close, so a failed stream never
        // reaches finish.
        if (pendingError != null)
        {
            throw pendingError;
        }

        if (result)
        {
            if (useHomeParser)
            {
                homeParser.finish();
            }
            else
            {
                jsonParser.finish();
            }
        }

        // The last key is collected by jsonParser only; the home parser has none.
        if (useTokenPagination && !useHomeParser)
        {
            // Only the first collected lastKey value is kept; if none was collected, lastKeyValue
            // keeps whatever an earlier execute left.
            Vector<String> lastKey = jsonParser.getValues().get(LAST_KEY_NAME);
            if (lastKey != null)
            {
                lastKeyValue = lastKey.get(0);
            }
        }
    }

    /**
     * Requires both status 404 and Not Found in the buffered body text; chunks arriving after the
     * buffer reached 1024 bytes are not checked.
     */
    private boolean isNotFound() throws SqlException
    {
        String errorMessage = responseBuffer.getText();
        return httpRequest.getStatusCode() == 404 &&
                StringUtil.contains(errorMessage, "Not Found", true);
    }

    /**
     * Pairs the i-th path with the i-th name for each index below the count of pathProperty; a
     * repeated path keeps its last name.
     */
    private Hashtable<String, String> buildTagMap(CommandContext context, String pathProperty, String nameProperty) throws SqlException
    {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < context.getCount(pathProperty); i++)
        {
            String path = context.getIndexedProperty(pathProperty, i);
            String tag = context.getIndexedProperty(nameProperty, i);
            map.put(path, tag);
        }
        return map;
    }

    /**
     * Null until an execute using token pagination with jsonParser collects a lastKey value.
     */
    public String getLastKey()
    {
        return lastKeyValue;
    }
    @Override
    public String getName()
    {
        return null;
    }
    @Override
    public void onConnected(int statusCode, String description)
    {
    }
    @Override
    public void onStatus(String version, int statusCode, String description)
    {
    }
    @Override
    public void onDisconnected(int statusCode, String description)
    {
    }
    @Override
    public void onEndTransfer(int direction)
    {
    }
    @Override
    public void onError(int errorCode, String description)
    {
    }
    @Override
    public void onHeader(String field, String value)
    {
    }
    @Override
    public void onLog(int level, String message, String logType)
    {
    }
    @Override
    public void onRedirect(String location, boolean[] accept)
    {
    }
    @Override
    public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
    {
    }
    @Override
    public void onServerAuthentication(byte[] rawData, String subject, String issuer, String status, boolean[] accept)
    {
    }
    @Override
    public void onSecureStatus(String message)
    {
    }
    @Override
    public void onStartTransfer(int direction)
    {
    }
    @Override
    public void onConnectionStatus(String event, int statusCode, String description)
    {
    }
    @Override
    public void onTransfer(int direction, long offset, int chunkSize, byte[] chunk)
    {
        // Chunks for any other direction are ignored.
        if (direction == 1)
        {
            try
            {
                // Appending stops once the buffer holds 1024 bytes, but the last chunk appended
                // may push it past that size.
                if (responseBuffer.getLength() < 1 * 1024)
                {
                    responseBuffer.append(chunk);
                }
                charDecoder.write(chunk, 0, chunk.length);
            }
            catch (Exception e)
            {
                // The exception cannot leave this callback, so it is stored, replacing any earlier
                // one, and later chunks are still decoded.
                pendingError = ErrorHandler.wrap(e);
            }
        }
    }

    @Override
    public void onCharacters(char[] buffer, int start, int count) throws Exception
    {
        // Characters go to whichever parser execute created; both start null, so execute must
        // configure one first.
        if (useHomeParser)
        {
            homeParser.write(buffer, start, count);
        }
        else
        {
            jsonParser.write(buffer, start, count);
        }
    }

    private JsonParser jsonParser = null;
    private JsonDocumentParser homeParser = null;
    private boolean useHomeParser;
    private HttpClientRequest httpRequest = null;
    private SqlException pendingError = null;
    private CharDecoder charDecoder;
    private final boolean throwOnMissing;
    /**
     * Created once per instance and never cleared, so a second execute appends to the text kept
     * from the first.
     */
    private ResponseBuffer responseBuffer = new ResponseBuffer();
    private String lastKeyValue;
}
