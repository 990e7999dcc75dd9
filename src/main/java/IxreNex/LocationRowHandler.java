package IxreNex;

import java.util.Hashtable;

/** Fills FolderId and WorkspaceId of a row from a map of object id to {folder id, workspace id}. */
public class LocationRowHandler extends RowHandler {
    private final Hashtable<String, String[]> locations;

    public LocationRowHandler(RowHandler next, Hashtable<String, String[]> locations) {
        super(next);
        this.locations = locations;
    }

    @Override
    protected void handle(PropertyBag row) {
        String id = row.get("id");
        String[] location = id == null ? null : locations.get(id);
        if (location != null) {
            if (StringUtil.isEmpty(row.get("FolderId"))) {
                row.set("FolderId", location[0]);
            }
            if (StringUtil.isEmpty(row.get("WorkspaceId"))) {
                row.set("WorkspaceId", location[1]);
            }
        }
    }
}
