package IxreNex;

import java.util.Vector;

/**
 * Handler for candidate JSON folder objects found underneath the "/sheets",
 * "/reports", "/templates", "/folders", "/workspaces" or "/sights" paths in the SmartSheet
 * tree.
 */
public class JsonFolderHandler extends JsonStreamHandler {
  /**
   * Paths to consider when adding folders.
   */
  private static final String[] PATHS =
      { "/sheets", "/reports", "/templates", "/folders", "/workspaces", "/sights" };

  /**
   * Maintains a stack of folders.
   */
  private ObjectStack folders = new ObjectStack();

  /**
   * Depth of folders to return to.
   */
  private int closeDepth = 0;

  /**
   * Maintains the currently built-up workspace's ID and name.
   */
  private String[] workspaceInfo = new String[2];

  /**
   * Turns on collecting from the start, so records under the container paths are gathered before
   * the first token arrives.
   */
  public JsonFolderHandler(CommandContext context) throws SqlException {
    super(context);

    collector.setCollecting(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onToken(String value) {
    // The base class advances the position first, so the path formatted below already includes
    // this token.
    super.onToken(value);

    try {
      String path = pathFormatter.format(position);

      // If this contains the appropriate nodes then process appropriately.
      for (String containerType : PATHS) {
        if (StringUtil.endsWith(path, containerType, true)) {
          // Each time a container path is reached, the pending batch is closed and flushed. The
          // collector is then reset to "/json" so the next container starts from an empty
          // collection.
          collector.endBatch();

          processRecords();

          // Reset the parser handling.
          collector.reset("/json");

          // Pops one stack entry for every "/folders" object closed since the last flush, and
          // never pops past an empty stack. closeDepth is left at zero, or at whatever is left
          // once the stack runs out.
          while (closeDepth > 0 && !folders.isEmpty()) {
            folders.pop();

            closeDepth--;
          }
          break;
        }
      }
    } catch (Exception e) {
      // Just continue.
      lastError = e;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeRecord(String name, boolean inArray) throws SqlException {
    // For each path, write out a JSON object.
    String path = pathFormatter.format(position);

    // Determine the node as the second last entry.
    String containerType =
        path.substring(path.lastIndexOf("/", path.lastIndexOf("/") - 1) + 1);

    // Iterate through the list to determine whether this is a parent folder.
    for (String parent : PATHS) {
      // Compares the second-last path segment with each container name without its leading slash,
      // ignoring case. Only the first match is written.
      if (StringUtil.startsWith(containerType, parent.substring(1), true)) {
        // Just write out the object.
        collector.write(path, StringUtil.replace(containerType, "/", collector.getSeparator() + ""),
            output);

        break;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  protected void processRecords() throws SqlException {
    // Determine whether there are any collections available.
    while (collector.hasRecords()) {
      // Empty records are skipped and never reach the pool, so nothing has to be released for
      // them.
      Vector<String[]> lines = collector.nextRecord();
      if (lines.isEmpty()) {
        continue;
      }

      // Fill in a property bag for each record.
      PropertyBag record = bagPool.acquire();

      Character sep = collector.getSeparator();
      String parent = "workspaces" + sep;

      // Loads the record lines first and the collector headers second, into a multi-valued bag.
      record.setMultiValued(true);

      record.load(lines);
      record.load(collector.getHeaders());

      // If an ID value exists.
      if (!StringUtil.isEmpty(record.get("folders" + sep + "id"))) {
        // This is a folder. So add to the folder collection.
        setFolderPath(record, parent);
      } else

      // Handle workspaces.
      if (!StringUtil.isEmpty(record.get(parent + "id"))) {
        // A workspace record replaces the current workspace ID and name. It also clears the folder
        // stack, so folders from an earlier workspace never become parents here.
        workspaceInfo[0] = record.get(parent + "id");
        workspaceInfo[1] = record.get(parent + "name");

        // Clear the stack of the current workspace.
        folders.clear();
      } else {
        // Neither a folder ID nor a workspace ID is present, so the record is treated as a child
        // item. It inherits from the enclosing folder and workspace.
        applyWorkspace(record, parent);
      }

      // Releases the bag taken by acquire() once for every non-empty record handled.
      bagPool.release();
    }
  }

  /**
   * Sets the folder path on the folder.
   */
  private void setFolderPath(PropertyBag record, String parent)
      throws SqlException {
    String name = record.get("folders" + collector.getSeparator() + "name");

    char sep = collector.getSeparator();
    String folderSet = "folders" + sep;
    String key = folderSet + "Path";

    // Determine whether there is a parent folder object or workspace.
    if (!folders.isEmpty()) {
      PropertyBag parentRecord = (PropertyBag) folders.peek();

      // For children within folders, add the parent folder's name and path.
      record.set(key, parentRecord.get(key) + "/" + name);

      // Example: if the parent's Path is "WS/A" and this name is "B", the Path becomes "WS/A/B".
      record.set("ParentFolderId", parentRecord.get(folderSet + "id"));
    } else {
      // Otherwise, prefix with the workspace name if there is one.
      String prefix = "";

      if (!StringUtil.isEmpty(workspaceInfo[1])) {
        // A top-level folder gets "workspaceName/" as a prefix, or nothing when no workspace name
        // has been seen.
        prefix = workspaceInfo[1] + "/";
      }
      record.set(key, prefix + name);
    }

    // Add a copy of this folder PropertyBag to the stack.
    PropertyBag copy = bagPool.create();
    copy.setMultiValued(true);
    // The stack holds a copy, so the workspace ID and isFolderObject flag set later on this record
    // never reach the parent entry.
    StringUtil.copyProperties(record, copy, true);

    folders.push(copy);

    // Add in a workspace ID if available.
    if (!StringUtil.isEmpty(workspaceInfo[0])) {
      record.set(parent + "id",
          workspaceInfo[0]);
    }

    record.set("isFolderObject", "true");
  }

  /**
   * Fill with information about the currently processed workspace and its
   * child folders.
   */
  private void applyWorkspace(PropertyBag record, String parent)
      throws SqlException {
    // Copy the enclosing folder's fields onto the record, if there is one.
    if (!folders.isEmpty()) {
      PropertyBag parentRecord = (PropertyBag) folders.peek();

      copyMissingFolders(parentRecord, record);
    }

    // Fill in the workspace ID as long as one existed.
    if (!StringUtil.isEmpty(workspaceInfo[0])) {
      record.set(parent + "id",
          workspaceInfo[0]);
    }
  }

  /**
   * Copy missing folders from parent bag to the child.
   */
  private void copyMissingFolders(PropertyBag parent, PropertyBag child)
      throws SqlException {
    for (String key : parent.keys()) {
      // Only keys starting with "folders" plus the separator are copied. A key the child already
      // has is left alone, so the child's own values win.
      if (child.valueCount(key) != 0) {
        continue;
      }

      for (int j = 0; j < parent.valueCount(key); j++) {
        if (!key.startsWith("folders" + collector.getSeparator())) {
          continue;
        }

        child.setValueAt(key, parent.getValueAt(key, j), j);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onTokenEnd(String value) {
    String path = pathFormatter.format(position);

    // The path is formatted before the base class handles the end token, so it still names the
    // object being closed.
    super.onTokenEnd(value);

    // Increase the depth if the path contains folders.
    if (value.equals("}") && StringUtil.endsWith(path, "/folders", true)) {
      // Every "}" closing a "/folders" object counts one folder still to pop. The pop happens at
      // the next container flush in onToken.
      closeDepth++;
    }
  }
}
