package IxreNex;

/** The table types the driver reports (e.g. TABLE, VIEW) and other names accepted for them. */
public class MetadataNames {
    private final String[] tableTypes;
    private final String[] tableAliases;

    /**
     * Both arrays are kept as given, not copied, and the getters hand out the same arrays.
     */
    public MetadataNames(String[] tableTypes, String[] tableAliases) {
        this.tableTypes = tableTypes;
        this.tableAliases = tableAliases;
    }

    public String[] getTableTypes() {
        return tableTypes;
    }

    public String[] getTableAliases() {
        return tableAliases;
    }
}
