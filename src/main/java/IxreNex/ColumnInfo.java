package IxreNex;

import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

/**
 * Metadata of one result or table column, kept as the property record the metadata handlers
 * write (ColumnName, DataTypeName, TableName, IsKey, IsReadOnly, OTHER:* and other:* keys from
 * the schema scripts, ...). Keys are matched ignoring case.
 */
public class ColumnInfo {
    private final int index;
    /**
     * Case-insensitive keys make IsKey and ISKEY one entry; a null key throws
     * NullPointerException.
     */
    private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /** A column at the given position with the given property record. */
    public ColumnInfo(int index, Map<String, String> properties) {
        this.index = index;
        if (properties != null) {
            // Entries are copied, so later changes to the given map do not reach this column.
            this.properties.putAll(properties);
        }
    }

    /** A copy of another column placed at a new position. */
    public ColumnInfo(int index, ColumnInfo column) {
        // Copies the record, so changing either column leaves the other as it was.
        this(index, column.properties);
    }

    /** A column with a name and a type name (string, int, datetime, ...). */
    public ColumnInfo(int index, String name, String dataTypeName) {
        this(index, (Map<String, String>) null);
        setProperty("ColumnName", name);
        setProperty("DataTypeName", dataTypeName);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return getProperty("ColumnName");
    }

    public void setProperty(String name, String value) {
        if (value == null) {
            // A null value removes the key, so the map never holds null and a null from
            // getProperty means absent.
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /** The value of a property such as "OTHER:COLUMNID" or "IsPseudoColumn", or null. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /** Same as getProperty; the schema scripts call their column properties attributes. */
    public String getAttribute(String name) {
        return getProperty(name);
    }

    /** The type name as the schema gives it: string, int, long, double, boolean, datetime, ... */
    public String getDataTypeName() {
        // The fallback "string" maps to VARCHAR, which getColumnSize sizes at 2000.
        return StringUtil.defaultIfEmpty(getProperty("DataTypeName"), "string");
    }

    /** The java.sql.Types code of the column. */
    public int getType() {
        return toSqlType(getDataTypeName());
    }

    /** The declared ColumnSize, or the usual size of the type when none is declared. */
    public int getColumnSize() {
        int size = StringUtil.toInt(getProperty("ColumnSize"), -1);
        // Zero counts as a declared size; only a result below zero falls to the type defaults.
        if (size >= 0) {
            return size;
        }
        // The defaults are display widths: 10 digits for 2147483647, 19 for 9223372036854775807,
        // 23 for yyyy-MM-dd HH:mm:ss.SSS, 10 for a date and 8 for a time.
        switch (getType()) {
            case Types.BOOLEAN: return 1;
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.DOUBLE: return 15;
            case Types.DECIMAL: return 38;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            case Types.TIMESTAMP: return 23;
            default: return 2000;
        }
    }

    public int getPrecision() {
        // Without NumericPrecision the column size is used, so an int column gives 10.
        return StringUtil.toInt(getProperty("NumericPrecision"), getColumnSize());
    }

    public int getScale() {
        return StringUtil.toInt(getProperty("NumericScale"), 0);
    }

    public boolean isKey() {
        return StringUtil.toBoolean(getProperty("IsKey"), false);
    }

    /** Key columns are not null; other columns allow null unless AllowDBNull says otherwise. */
    public boolean isNullable() {
        // The default follows IsKey, so setting IsKey changes nullability unless AllowDBNull is
        // set.
        return StringUtil.toBoolean(getProperty("AllowDBNull"), !isKey());
    }

    public boolean isReadOnly() {
        return StringUtil.toBoolean(getProperty("IsReadOnly"), false);
    }

    public String getTableName() {
        return getProperty("TableName");
    }

    public String getCatalogName() {
        return getProperty("BaseCatalogName");
    }

    public String getSchemaName() {
        return getProperty("BaseSchemaName");
    }

    public String getDescription() {
        return getProperty("Description");
    }

    /** Maps a schema type name to its java.sql.Types code; unknown names are VARCHAR. */
    public static int toSqlType(String dataTypeName) {
        // Null becomes VARCHAR and case is ignored, so "DateTime" gives TIMESTAMP. getColumnSize
        // sizes by these codes, so a new code here needs a size there.
        String t = dataTypeName == null ? "" : dataTypeName.toLowerCase();
        switch (t) {
            case "bool":
            case "boolean":
            case "bit":
                return Types.BOOLEAN;
            case "int":
            case "integer":
            case "short":
                return Types.INTEGER;
            case "long":
            case "bigint":
                return Types.BIGINT;
            case "double":
            case "float":
                return Types.DOUBLE;
            case "decimal":
                return Types.DECIMAL;
            case "date":
                return Types.DATE;
            case "time":
                return Types.TIME;
            case "datetime":
            case "timestamp":
                return Types.TIMESTAMP;
            default:
                return Types.VARCHAR;
        }
    }
}
