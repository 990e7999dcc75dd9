/*
 * Holds one column's definition as public mutable fields, with getters over some of them and a
 * table of extra named properties. The first constructor fills the name, type, length, filter
 * flag, default and description, and leaves table, schema and catalog null. The second fills the
 * name and location, and leaves dataType null and the string fields at their empty initializers.
 * Fields that neither constructor sets keep their initializers, so columnSize stays -1 and
 * nullable stays true.
 */
package IxreNex;

import java.util.Hashtable;

/**
 * One column as a schema script or a CREATE/ALTER TABLE statement defines it, with the metadata
 * written for it in a column listing.
 */
public class ColumnDefinition {
    public String name;
    public String dataType;
    public String description = "";
    public String tableName;
    public String schemaName;
    public String catalogName;
    public boolean key;
    public boolean readOnly;
    public boolean required;
    public boolean hidden;
    public boolean pseudoColumn;
    public boolean filterable;
    public boolean input;
    public String internalName = "";
    public String filterName = "";
    public String references = "";
    public String values = "";
    public String precision = "";
    public String scale = "";
    public String length = "";
    /**
     * Starts at -1 and neither constructor sets it, so getColumnSize gives -1 until the public
     * field is assigned.
     */
    public int columnSize = -1;
    public boolean nullable = true;
    public boolean primaryKey;
    public boolean unique;
    public String constraint = "";
    public String defaultValue = "";
    /**
     * Hashtable rejects null, so putExtra throws NullPointerException when the name or the value
     * is null.
     */
    private final Hashtable<String, String> extraProperties = new Hashtable<String, String>();

    /**
     * The arguments may carry null into length, defaultValue and description, replacing their
     * empty-string initializers.
     */
    public ColumnDefinition(String name, String dataType, String length, boolean filterable, String defaultValue, String description) {
        this.name = name;
        this.dataType = dataType;
        this.length = length;
        this.filterable = filterable;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public ColumnDefinition(String name, String tableName, String schemaName, String catalogName) {
        this.name = name;
        this.tableName = tableName;
        this.schemaName = schemaName;
        this.catalogName = catalogName;
    }

    /** Adds a property written as it is in the column record (an other:* attribute). */
    public void putExtra(String name, String value) {
        extraProperties.put(name, value);
    }

    public Hashtable<String, String> getExtraProperties() {
        // Returns the live table, not a copy, so changes made through it show in this definition.
        return extraProperties;
    }

    public String getColumnName() {
        return name;
    }

    public String getDataTypeName() {
        return dataType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    /**
     * Returns the key flag only; primaryKey and unique are separate fields that this getter does
     * not read.
     */
    public boolean getKey() {
        return key;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Input columns (values the request takes, never read back) are pseudo columns too. */
    public boolean isPseudoColumn() {
        return pseudoColumn || input;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getDescription() {
        return description;
    }

    public String getValues() {
        return values;
    }

    public String getReferences() {
        return references;
    }

    public String getPrecision() {
        return precision;
    }

    public String getScale() {
        return scale;
    }

    public int getColumnSize() {
        return columnSize;
    }
}
