package IxreNex;

/** A SELECT DISTINCT over a metadata table, listing the catalogs and schemas it holds. */
class CatalogQueryBuilder extends SelectBuilder {
    CatalogQueryBuilder(String table) {
        super(table);
    }

    @Override
    public String toString() {
        // Cuts six characters, so the SelectBuilder text must start with SELECT.
        return "SELECT DISTINCT" + super.toString().substring("SELECT".length());
    }
}
