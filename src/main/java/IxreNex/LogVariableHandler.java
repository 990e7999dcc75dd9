package IxreNex;

import java.util.Vector;

/**
 * A special variable used to write logging information out to the remote agent.
 */
class LogVariableHandler
    extends BaseVariable {
  /**
   * The name of the _log variable
   */
  public static String LOG_NAME = "_log";
  /**
   * Connection to the remote transport which serves as the logging target
   */
  LogTarget target = null;
  /**
   * logTarget is read lazily on the first write, so a target set after construction is still
   * picked up.
   */
  ExecutionContext context = null;

  /**
   * Caches the most recently logged info or error values so that we can use these in response to requests for the
   * special defined sub-attributes.
   */
  String infoText = "";
  String errorText = "";
  String warningText = "";

  /**
   * Creates the log variable, which writes log information to the remote app.
   */
  public LogVariableHandler(ExecutionContext ctx) {
    name = LOG_NAME;
    context = ctx;
  }

  /**
   * Returns this object itself.
   */
  @Override
  public VariableNode getChild(String name, boolean readOnly) {
    // Any child name resolves to this same variable, so _log.info and similar names all reach
    // these handlers.
    return this;
  }

  /**
   * Implements a calculated field for the "info", "error" and "warning" sub-attributes of the logging
   */
  @Override
  public String getAttribute(String attributeName, boolean readOnly) {
    // Handle special sub-attribute types

    // Information
    if (attributeName.toLowerCase().equals("info")) {
      // Sub-attribute names match without regard to case. Unknown names give null.
      return infoText;
    }
    // Error
    else if (attributeName.toLowerCase().equals("error")) {
      return errorText;
    }
    // Warning
    else if (attributeName.toLowerCase().equals("warning")) {
      return warningText;
    }

    return null;
  }

  /**
   * Writes the log entry out to the remote client.
   */
  @Override
  public void setAttribute(String attributeName, String value) {
    // Without a log target, the call returns before caching, so later reads still show the
    // previous text.
    if (null == target) {
      target = context.logTarget;
    }

    // If no target can be found, just return.
    if (target == null) {
      return;
    }

    if (attributeName.toLowerCase().equals("info")) {
      infoText = value;
      // The value is cached and then sent, tagged with the current request's ID.
      target.log(context.request.id, "info", value);
    } else if (attributeName.toLowerCase().equals("error")) {
      errorText = value;
      target.log(context.request.id, "error", value);
    } else if (attributeName.toLowerCase().equals("warning")) {
      warningText = value;
      target.log(context.request.id, "warning", value);
    }
  }

  /**
   * Always returns error, info and warning special sub-variables when this is called.
   */
  @Override
  public Vector getAttributeNames(String levelText, boolean readOnly) {
    Vector vector = new Vector();

    vector.add("error");
    vector.add("info");
    vector.add("warning");

    return vector;
  }
}
