package IxreNex;

import java.sql.Types;
import java.util.List;

/**
 * Lookups the Smartsheet commands share: how column types are detected, the tables and columns
 * the connection knows, the values a WHERE clause fixes, and the response paths mapped to columns
 * in a command's request settings.
 */
public final class TypeDetection {
    private TypeDetection() {
    }

    /** How the types of sheet columns are found (the TypeDetectionScheme property). */
    public enum DetectionScheme {
        /** From the values of the first RowScanDepth rows. */
        ROW_SCAN,
        /** From the column types the sheet declares. */
        COLUMN_FORMAT,
        /** Every column is a string. */
        NONE
    }

    /** Reads RowScan, ColumnFormat or None in any case; anything else, or nothing, is ROW_SCAN. */
    public static DetectionScheme parseScheme(String value) {
        // Underscores are removed first, so Row_Scan, COLUMN_FORMAT and column_format all match.
        String v = value == null ? "" : value.replace("_", "").trim();
        if (v.equalsIgnoreCase("ColumnFormat")) {
            return DetectionScheme.COLUMN_FORMAT;
        } else if (v.equalsIgnoreCase("None")) {
            return DetectionScheme.NONE;
        }
        // Unknown text does not fail; it falls back to ROW_SCAN.
        return DetectionScheme.ROW_SCAN;
    }

    /** The CellFormat a value of the java.sql.Types code is written with in a JSON body. */
    public static int jsonTypeFor(int sqlType, int defaultFormat) {
        // Boolean is tested first; then the integer check comes before the decimal check.
        if (sqlType == Types.BOOLEAN || sqlType == Types.BIT) {
            return CellFormat.BOOLEAN;
        } else if (NumberFormats.isInteger(sqlType)) {
            return CellFormat.INTEGER;
        } else if (NumberFormats.isDecimal(sqlType)) {
            return CellFormat.DECIMAL;
        }
        return defaultFormat;
    }

    /** The columns of a table as the connection describes them. */
    public static ColumnMapper loadColumns(ConnectionMetadata connection, String tableName) throws SqlException {
        try {
            // The catalog and schema are null, so the lookup goes by table name alone.
            return new ColumnMapper(connection.getColumns(null, null, tableName));
        } catch (SqlException e) {
            // A SqlException passes through unchanged; any other failure is wrapped by
            // ErrorHandler.
            throw e;
        } catch (Exception e) {
            throw ErrorHandler.wrap(e);
        }
    }

    /** The columns of a table of the context's connection. */
    public static ColumnMapper resolve(CommandContext context, String tableName) throws SqlException {
        return loadColumns(context.getConnection(), tableName);
    }

    /**
     * The table the connection lists under this name (ignoring case); when none does, an error if
     * mustExist is set and null otherwise.
     */
    public static ObjectContext loadTableInfo(ConnectionMetadata connection, String tableName, boolean mustExist) throws SqlException {
        // All tables are listed (no filters) and the first case-insensitive match wins, so between
        // names that differ only in case, list order decides.
        for (ObjectContext table : connection.getTables(null, null, null, false).getItems()) {
            if (StringUtil.equalsIgnoreCase(table.getName(), tableName)) {
                return table;
            }
        }
        if (mustExist) {
            // The table name fills the {0} placeholder of the message.
            throw ErrorFactory2.tableNameError("Table '{0}' not found.", tableName);
        }
        return null;
    }

    /** loadTableInfo for the context's connection. */
    public static ObjectContext resolve(CommandContext context, String tableName, boolean mustExist) throws SqlException {
        return loadTableInfo(context.getConnection(), tableName, mustExist);
    }

    /** The request settings of the command the context runs (its properties). */
    public static PropertyBag getRequestSettings(CommandContext context) {
        return context.getProperties();
    }

    /** The value that "name = value" fixes in the AND-joined criteria, or null. */
    public static String getCriteriaValue(Condition criteria, String name) {
        return criteria == null ? null : criteria.getValue(name);
    }

    /** Adds every value the criteria compare the column equal to, in AND and OR branches. */
    public static void collectInto(Props criteria, List<String> values, String name) {
        if (criteria != null) {
            criteria.collectValues(name, values);
        }
    }

    /**
     * Maps the response path of a column (the root path followed by the column attribute, such as
     * other:outputname "/id") to the column name in the request settings.
     */
    public static void addXPathMapping(String attribute, PropertyBag settings, ColumnInfo column, String rootPath) {
        // A null root path counts as empty: root "/json/data" with attribute "/id" gives
        // "/json/data/id".
        settings.add("elementmap:path", StringUtil.valueOrDefault(rootPath, "") + column.getAttribute(attribute));
        // The name is added right after its path, so the n-th name goes with the n-th path.
        settings.add("elementmap:name", column.getName());
    }

    /**
     * Registers the column's aggregate path (kept as JSON text by the parser) under its tag name;
     * BaseMapper.getAggregateAliases maps the tag names back to the column names.
     */
    public static void addAggregateMapping(ColumnInfo column, PropertyBag settings, String attribute, String pathsKey, String namesKey, String rootPath) {
        settings.add(pathsKey, StringUtil.valueOrDefault(rootPath, "") + column.getAttribute(attribute));
        // The tag name is stored rather than the column name; the aliases map it back.
        settings.add(namesKey, StringUtil.toTagName(column.getName()));
    }
}
