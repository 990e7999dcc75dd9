package IxreNex;

import java.util.List;

/**
 * What the provider, the engine and functions ask the connection about its catalog, schema,
 * tables, procedures and log; as a Catalog it gives the columns of a table.
 */
public interface ConnectionMetadata extends Catalog {
    String getCatalog();

    String getSchema();

    MessageLog getMessageLog();

    /**
     * The tables (sheets, reports and Info_ tables) whose names match the patterns (null matches
     * all); refresh lists them again instead of taking the cached list.
     */
    TableList getTables(String catalog, String schema, String table, boolean refresh) throws SqlException;

    /** The stored procedures whose names match the patterns, with the type PROCEDURE. */
    TableList getProcedures(String catalog, String schema, String procedure) throws SqlException;

    /** The parameters and result columns of the procedures whose names match the patterns. */
    ProcedureColumn[] getProcedureColumns(String catalog, String schema, String procedure) throws SqlException;

    /** The tables a listing found. */
    final class TableList {
        private final List<ObjectContext> items;

        public TableList(List<ObjectContext> items) {
            // The list is stored as given and not copied, so a caller's later changes show through
            // getItems.
            this.items = items;
        }

        /**
         * Returns the stored list itself.
         */
        public List<ObjectContext> getItems() {
            return items;
        }
    }
}
