package IxreNex;

import java.util.HashSet;

/**
 * The column rules of a Smartsheet sheet: any type is taken (toSmartsheetType maps it to DATE,
 * CHECKBOX or TEXT_NUMBER) and a length or scale is ignored, but a sheet column carries no NOT
 * NULL, key, constraint, default or unique rule.
 */
public class RuleSet implements ColumnTypeRules {
    /**
     * A null type list; the class comment says every type is taken and mapped by toSmartsheetType.
     */
    public HashSet<String> supportedTypes() {
        return null;
    }

    /**
     * True, so a length or scale in a column definition is accepted; the sheet column ignores it.
     */
    public boolean supportsLength() {
        return true;
    }

    public boolean supportsScale() {
        return true;
    }

    public boolean supportsNullable() {
        return false;
    }

    public boolean supportsPrimaryKey() {
        return false;
    }

    public boolean supportsConstraint() {
        return false;
    }

    public boolean supportsDefault() {
        return false;
    }

    public boolean supportsUnique() {
        return false;
    }
}
