package IxreNex;

/** Gives the columns of the tables that statements name. */
public interface Catalog {
    /**
     * Any failure arrives as a plain Exception, so callers must handle every kind.
     */
    ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;
}
