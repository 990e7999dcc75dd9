package IxreNex;

import java.util.Hashtable;

/** Fills the WorkspaceId of a folder row from the folder-to-workspace map of the listing. */
public class FolderRowHandler extends RowHandler {
    private final Hashtable<String, String> folderWorkspaces;

    public FolderRowHandler(RowHandler next, Hashtable<String, String> folderWorkspaces) {
        super(next);
        this.folderWorkspaces = folderWorkspaces;
    }

    @Override
    protected void handle(PropertyBag row) {
        String id = row.get("id");
        // The id is checked first because Hashtable.containsKey throws on a null key; only an
        // empty WorkspaceId is filled, and ids not in the map are left alone.
        if (id != null && StringUtil.isEmpty(row.get("WorkspaceId")) && folderWorkspaces.containsKey(id)) {
            row.set("WorkspaceId", folderWorkspaces.get(id));
        }
    }
}
