package IxreNex;

import java.util.Hashtable;

/**
 * Turns a sheet or report row (cells as indexed cells_* values) into column values: each cell goes
 * to the column with its column id (virtual column id for reports), a hyperlink column takes the
 * cell's link URL. Auto takes the display value, or the raw value when formatting characters are
 * hidden, each falling back to the other when empty.
 */
public class SheetRowHandler extends RowHandler {
    private final Hashtable<String, ColumnInfo> columnsById = new Hashtable<String, ColumnInfo>();
    private final RequestBuilder.SheetKind kind;
    private final RequestBuilder.CellMode mode;
    private final boolean hideFormatting;

    public SheetRowHandler(RowHandler next, ColumnMapper mapper, RequestBuilder.SheetKind kind,
                           RequestBuilder.CellMode mode, boolean hideFormatting) {
        super(next);
        this.kind = kind;
        this.mode = mode;
        this.hideFormatting = hideFormatting;
        for (ColumnInfo column : mapper.getColumns()) {
            // Only columns with a column id can receive cell values; the other columns are left as
            // the row has them.
            String id = column.getAttribute("OTHER:COLUMNID");
            if (!StringUtil.isEmpty(id)) {
                columnsById.put(id, column);
            }
        }
    }

    @Override
    protected void handle(PropertyBag row) {
        // Report cells are matched by virtual column id, and sheet cells by column id.
        String idKey = kind == RequestBuilder.SheetKind.REPORT ? "cells_virtualColumnId" : "cells_columnId";
        for (int i = 0; i < row.valueCount(idKey); i++) {
            String id = row.getValueAt(idKey, i);
            // Skipping a cell keeps index i, so the other cells_* lists stay aligned with it.
            if (id == null) {
                continue;
            }
            ColumnInfo column = columnsById.get(id);
            if (column != null) {
                row.set(column.getName(), cellValue(row, i, mode));
            }
            // A column registered under the id plus "_hyper" gets the link URL of the same cell,
            // alongside the value column.
            ColumnInfo link = columnsById.get(id + "_hyper");
            if (link != null) {
                row.set(link.getName(), cellValue(row, i, RequestBuilder.CellMode.Hyperlink));
            }
        }
    }

    private String cellValue(PropertyBag row, int i, RequestBuilder.CellMode cellMode) {
        String value = row.getValueAt("cells_value", i);
        String display = row.getValueAt("cells_displayValue", i);
        switch (cellMode) {
            case Hyperlink:
                return row.getValueAt("cells_hyperlink_url", i);
            case Value:
                // An empty value falls back to the other one: an empty value with display "5%"
                // reads "5%".
                return StringUtil.isEmpty(value) ? display : value;
            case DisplayValue:
                return StringUtil.isEmpty(display) ? value : display;
            default:
                // Auto resolves to one of the two other modes, so this recursion is only one level
                // deep.
                return hideFormatting ? cellValue(row, i, RequestBuilder.CellMode.Value)
                        : cellValue(row, i, RequestBuilder.CellMode.DisplayValue);
        }
    }
}
