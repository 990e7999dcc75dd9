/*
 * Holds one stored-procedure parameter or result column as an immutable record. Every field is
 * public and final and is assigned once by the constructor, with no checks or defaults, so callers
 * read the fields directly.
 */
package IxreNex;

import java.util.Map;

/** One parameter or result column of a stored procedure, as read from the metadata table. */
public class ProcedureColumn {
    public final int ordinal;
    public final String id;
    public final String catalogName;
    public final String schemaName;
    public final String procedureName;
    public final String columnName;
    /** A DatabaseMetaData.procedureColumn* code. */
    public final int columnType;
    public final int dataType;
    public final int columnSize;
    public final int precision;
    public final int scale;
    public final boolean nullable;
    public final boolean required;
    public final String dataTypeName;
    public final String description;
    /**
     * Kept as the very map the caller passed, so later changes to that map show through here, and
     * it is null when null was passed.
     */
    public final Map<String, String> extraInfo;

    /**
     * Takes the values in the order the fields are declared and stores each one unchanged;
     * nullable and required are separate flags.
     */
    public ProcedureColumn(int ordinal, String id, String catalogName, String schemaName, String procedureName,
                    String columnName, int columnType, int dataType, int columnSize, int precision, int scale,
                    boolean nullable, boolean required, String dataTypeName, String description,
                    Map<String, String> extraInfo) {
        this.ordinal = ordinal;
        this.id = id;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.procedureName = procedureName;
        this.columnName = columnName;
        this.columnType = columnType;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.required = required;
        this.dataTypeName = dataTypeName;
        this.description = description;
        this.extraInfo = extraInfo;
    }
}
