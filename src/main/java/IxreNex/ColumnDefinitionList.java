package IxreNex;

import java.util.ArrayList;

/** The column definitions of a CREATE TABLE or ALTER TABLE statement, in statement order. */
public class ColumnDefinitionList<T extends ColumnDefinition> extends ArrayList<T> {
}
