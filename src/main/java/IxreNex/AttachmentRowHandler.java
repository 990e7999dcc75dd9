package IxreNex;

/** Fills SheetId, RowId or CommentId of an attachment from its parent type and parent id. */
public class AttachmentRowHandler extends RowHandler {
    public AttachmentRowHandler(RowHandler next) {
        super(next);
    }

    @Override
    protected void handle(PropertyBag row) {
        String parentType = row.get("parentType");
        String target = "SHEET".equalsIgnoreCase(parentType) ? "SheetId"
                : "ROW".equalsIgnoreCase(parentType) ? "RowId"
                : "COMMENT".equalsIgnoreCase(parentType) ? "CommentId" : null;
        if (target != null && StringUtil.isEmpty(row.get(target))) {
            row.set(target, row.get("parentId"));
        }
    }
}
