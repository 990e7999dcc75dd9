package IxreNex;

import java.util.Vector;

public class JsonSumFunction
extends DateFunction {
  public JsonSumFunction() {
    // Registers JSON_SUM with one or two arguments.
    super("JSON_SUM", java.sql.Types.DOUBLE, 1, 2);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args)
  throws Exception {
    LineWriter jsonDoc = null;

    validateArguments(args);

    String[] values = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      // A LineWriter as the first argument selects path-based summing. Otherwise every argument is
      // converted to text.
      if (i == 0 && args[i] instanceof LineWriter) {
        jsonDoc = (LineWriter)args[i];
        continue;
      }
      values[i] = converter.toText(args[i], null);
    }

    Double d = null;

    // get the value (by path) from the LineWriter
    if (jsonDoc != null) {
      // get the path; with no path argument the document root is summed
      String path = JsonPaths.normalize(values.length > 1 ? values[1] : null);

      try {
        // Failures on the writer path are logged as notices, and the function returns null instead
        // of throwing.
        return JsonSumFunction.sumJsonPath(jsonDoc, path);
      } catch (Exception e) {
        ConnectionMetadata conn = context.getConnection();

        if (conn != null) {
          MessageLog notices = conn.getMessageLog();
          if (notices != null) {
            notices.log(3, MessageCodes.FUNCTION_ERROR, "{0}: {1}",
                "JSON_SUM", ExceptionUtil.getMessage(e));
          }
        }
        d = null;
      }

    }
    // get the value (by path) from the string
    else {
      // A null element is skipped. d stays null unless at least one value was summed, so an empty
      // match gives null, not 0.
      Vector<String> vector = extractValues(values);
      double dSum = 0.0;
      for (String operand : vector) {
        if (operand == null)
          continue;

        try {
          dSum += Double.parseDouble(operand.trim());
        } catch (Exception e) {
          throw FunctionErrors.create("Function", FunctionErrors.format("The value {0} is not a numeric.", new Object[]{operand}), new Object[0]);
        }

        // indicate that the calculation ran
        d = dSum;
      }
    }

    return d;
  }

  public static Vector<String> extractValues(String[] values)
      throws SqlException {

    try {
      String inputString = values[0];
        if (StringUtil.isEmpty(inputString)) {
            return new Vector<String>();
        }
        // Obtain the JSON path if supplied otherwise just attempt basic conversion.
        String jsonPath = "";
        if (values.length >= 2) {
            jsonPath = values[1];
        }
        boolean zeroBased = false;

        // A path without a leading "/" uses zero-based indexes. For example, "a[0]" selects the
        // first element, while "/a[1]" does.
        if (!jsonPath.startsWith("/")) {
            zeroBased = true;
        }

        // If path starts with '$', need to strip that off as well.
        if (jsonPath.startsWith("$")) {
            jsonPath = jsonPath.substring(1);
        }

        // Extract the array's index value.
        StringBuffer sbPrefix = new StringBuffer();
        StringBuffer sbSuffix = new StringBuffer();
        String index = "";

        // Maintain the prefix portion.
        sbPrefix.append("/json/");

        // Only the first [...] is used. Example: "a.b[2..4].c" gives the prefix "/json/a/b/", the
        // suffix "/c" and the index "2..4".
        int beginIndex = jsonPath.indexOf("[");
        int endIndex = jsonPath.indexOf("]");

        // Extract the various sections.
        if (beginIndex != -1 && endIndex != -1) {
            // Prefix path.
            String path = jsonPath.substring(0, beginIndex)
                    .replace('.', '/');

            sbPrefix.append(path);

            if (!path.endsWith("/") && path.length() > 0) {
                sbPrefix.append("/");
            }

            // Suffix path.
            path = jsonPath.substring(endIndex + 1).replace('.', '/');

            if (!path.startsWith("/") && path.length() > 0) {
                sbSuffix.append("/");
            }

            sbSuffix.append(path);

            index = jsonPath.substring(beginIndex + 1, endIndex);
        }

        boolean range = false;
        boolean wildCard = false;

        int rangeBegin = -1;
        int rangeEnd = -1;

        // Parse through to determine the array value or
        // range (in the case of open ended range).
        try {
            if (index.length() > 0) {
                int deltaIndex = index.indexOf("..");
                if (deltaIndex > -1) {
                    range = true;

                    // A missing or unparsable bound becomes -1. An end of -1 leaves the range
                    // open, so "2.." matches from 2 onward.
                    rangeBegin = StringUtil.toInt(
                            index.substring(0, deltaIndex), -1);
                    rangeEnd = StringUtil.toInt(
                            index.substring(deltaIndex + 2), -1);
                } else {
                    if (index.equalsIgnoreCase("x")) {
                        wildCard = true;
                    } else {
                        rangeBegin = StringUtil.toInt(index, -1);
                    }
                }
            } else {
                // With no brackets, or with an "x" index, every child element under the prefix
                // matches.
                wildCard = true;
            }
        } catch (RuntimeException e) {
            throw FunctionErrors.create("Function",
                     FunctionErrors.format("Invalid path :{0}, {1}.",
                             new Object[]{jsonPath, ExceptionUtil.getMessage(e)}),
                     new Object[0]);
        }

        JsonTextReader reader = new JsonTextReader(null, new Object());

        reader.setJsonMode(true);

        reader.load(inputString);
        reader.setZeroBased(zeroBased);

        Vector<String> list = new Vector<String>();

        // Recover the values under the prefix path.
        TextNode node = reader.find(sbPrefix.toString());

        if (node != null) {
            int count = node.getChildCount();

            for (int i = 0; i < count; i++) {
                int current = i;
                if (!zeroBased) {
                    current++;
                }

                // Iterate through the range.
                boolean match = false;

                if (range) {
                    if (current >= rangeBegin
                            && (current <= rangeEnd || rangeEnd == -1)) {
                        match = true;
                    }
                } else {
                    if (wildCard) {
                        match = true;
                    } else {
                        if (current == rangeBegin) {
                            match = true;
                        }
                    }
                }

                if (match) {
                    String keyValue = null;

                    // Now recover the actual data portion
                    node = reader.find(sbPrefix.toString() + "["
                            + current + "]" + sbSuffix.toString());

                    if (node != null) {
                        keyValue = node.getText();
                    }

                    list.add(keyValue);
                }
            }
        }

        // A prefix with no node yields an empty list. A matched element without the suffix node
        // adds null.
        return list;
    } catch (Exception e) {
        throw FunctionErrors.create("Function",
                ExceptionUtil.getMessage(e), new Object[0]);
    }
  }

  /**
   * This function will take a path to a set of objects in a json file and a
   * key name for the value that will be retrieved to calculate the sum. It will
   * be able to handle a path to a single value or  path that resolves to an array.
   */
  private static double sumJsonPath(LineWriter jsonWriter, String path) throws Exception
  {

    // if the path does not contain the "x" then the path will return a single
    // line item that contains the value.  Therefore, return the value of this line item
    // as the result of the function
    if (!path.contains("[x]"))
    {
      // get the value
      if (jsonWriter.hasPath(path))
      {
        // A single path that is absent contributes 0, not an error.
        jsonWriter.moveTo(path);
        return StringUtil.toDouble(jsonWriter.getValue(), 0.0);
      }
      else
        return 0.0;

    }

    // if the path does contain the x, then the path will resolve to an array
    else
    {
      double dblSum = 0.0;

      // Set the boundaries to capture the path leading to the array
      int pathLength = path.length();
      int indexToFoundIndicator = path.indexOf("[x]");
      String candidate_path = path.substring(0, indexToFoundIndicator);
      // Only the first "[x]" is expanded here. Further "[x]" in the remainder are handled by the
      // recursive call on each element.
      String curr_path_ending = path.substring(indexToFoundIndicator + "[x]".length(), pathLength);

      // Load the line writer
      jsonWriter.moveTo(candidate_path);

      // determine the number of array elements
      int arrayCount = jsonWriter.getCount();

      for (int i = 0; i < arrayCount; i++)
      {
        StringBuilder new_path = new StringBuilder();

        // Recreate the path into with the appropriate indexed element
        new_path.append(candidate_path);
        new_path.append("[");
        new_path.append(i);
        new_path.append("]");
        new_path.append(curr_path_ending);

        dblSum += JsonSumFunction.sumJsonPath(jsonWriter, new_path.toString());
      }
      return dblSum;
    }
  }
}
