package IxreNex;

import java.util.HashMap;

/**
 * The settings of a request handler, by name.
 */
public class HandlerConfig extends HashMap<String, String> {
}
