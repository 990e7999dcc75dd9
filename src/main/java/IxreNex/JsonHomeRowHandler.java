package IxreNex;

/**
 * Keeps, from the records of the home listing, those of the listed object type (folders, sheets,
 * ...) and passes on only the table's columns: a column takes the object's field of its name
 * ("folders.name" for Name), else the record value of its name; WorkspaceId and FolderId take the
 * id of the enclosing workspace and folder.
 */
public class JsonHomeRowHandler extends RowHandler {
    private final ColumnInfo[] columns;
    private final String objectKey;

    public JsonHomeRowHandler(RowHandler next, ColumnInfo[] columns, String infoType) {
        super(next);
        this.columns = columns;
        // The text up to the first underscore is dropped and the rest lowercased: "x_Folders"
        // gives "folders". Without an underscore, indexOf is -1 and the whole name is kept.
        String type = StringUtil.isEmpty(infoType) ? "" : infoType.substring(infoType.indexOf('_') + 1).toLowerCase();
        this.objectKey = type.equals("dashboards") ? "sights" : type;
    }

    @Override
    protected void handle(PropertyBag row) {
        // A record's own fields come first ("sheets.id", ...); inherited folder and workspace fields
        // follow, so the first name tells the object type.
        String first = row.keys().isEmpty() ? "" : row.keys().get(0);
        // Records of other types, and empty ones, are emptied rather than passed on with their
        // values.
        if (!first.toLowerCase().startsWith(objectKey + ".")) {
            row.clear();
            return;
        }
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String name = columns[i].getName();
            // The contains check lets an object field that is present with a null value win over
            // the record value of the same name.
            String value = row.contains(objectKey + "." + name) ? row.get(objectKey + "." + name) : row.get(name);
            if (value == null && name.equalsIgnoreCase("WorkspaceId")) {
                value = row.get("workspaces.id");
            } else if (value == null && name.equalsIgnoreCase("FolderId")) {
                value = row.get("folders.id");
            }
            values[i] = value;
        }
        // Values are read before the clear because they come from the same bag. The result holds
        // exactly the columns, in column order.
        row.clear();
        for (int i = 0; i < columns.length; i++) {
            row.set(columns[i].getName(), values[i]);
        }
    }
}
