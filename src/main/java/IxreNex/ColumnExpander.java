package IxreNex;

import java.util.HashMap;
import java.util.List;

/**
 * A rule that expands a star (*) with the list of all columns from the current rowset or within the specified star (*)
 * with the qualifier.
 */
final class ColumnExpander
    extends ChainedRule {
  /**
   * Defines whether to resolve star (*) columns using the catalog
   */
  private final boolean resolveColumns;

  /**
   * Filter used to collect the tables of a query.
   */
  private static final NodeFilter TABLE_FILTER = new TableFilter(false);

  /**
   * Creates a column expander
   *
   * @param parent the parent rule that will be tried subsequent to this one
   * @param errs collection of errors
   */
  public ColumnExpander(ChainedRule parent, List<Exception> errs) {
    // Star columns that name a base table are not looked up in the catalog unless resolveColumns
    // is true.
    this(parent, errs, false);
  }

  public ColumnExpander(ChainedRule parent, List<Exception> errs,
      boolean doResolveColumns) {

    super(parent, errs);
    resolveColumns = doResolveColumns;
  }

  /**
   * Expand the column into the output list.
   * The catalog is needed to check if a column is a pseudo column.
   *
   * @param column star column to expand
   * @param output list receiving the expanded columns
   * @param catalog catalog used to look up table columns
   * @param orderedTables tables of the query, may be null
   */
  private void expand(StarColumn column, SqlList<ColumnSpec> output, Catalog catalog, SqlList<DateParser> orderedTables) throws Exception {
    // Do not handle empty columns.
    if (column.getTable() == null)
    {
      return;
    }

    // A derived table without its own star is expanded from its select list. A repeated column
    // name there is reported as ambiguous.
    if (column.getTable().isDerived() && !column.getTable().getQuery().hasStarColumn())
    {
      // Ensure this column does not exist more than once.
      SqlList columns = column.getTable().getQuery().getColumns();
      SqlList duplicates = new SqlList();

      // Distinct returns 0 only for the second and later uses of a name, so the list holds just
      // the duplicates.
      QueryUtil.filter(columns, duplicates, new Distinct());

      if (duplicates.size() > 0)
      {
        throw ErrorHandler.create(new ErrorInfo.Builder().code(0).category(ErrorCategory.SQL)
            .message("Column \'{0}\' is ambiguous.", new Object[]{((ColumnSpec) duplicates.get(0)).getName()})
            .property("exception.code", "Column Ambiguous Exception").build());
      }

      for (int i = 0; i < columns.size(); ++i) {
        ColumnSpec selectColumn = (ColumnSpec) columns.get(i);
        output.add(new QualifiedColumn(column.getTable(), selectColumn.getName()));
      }

    }
    else if (column.getTable().isTable() && catalog != null && resolveColumns) {
      DateParser tbl = column.getTable();
      // Retrieve the matching table of the query, if there is one.
      for (int i = 0; orderedTables != null && i < orderedTables.size(); ++i)
      {
        DateParser ct = orderedTables.get(i);
        // Uses the query's own table object with the same alias, ignoring case, so the catalog
        // lookup sees its catalog, schema and name.
        if (StringUtil.equalsIgnoreCase(tbl.getAlias(), ct.getAlias()))
        {
          tbl = ct;
          break;
        }
      }

      ColumnInfo[] new_cols = catalog.getColumns(tbl.getCatalog(), tbl.getSchema(), tbl.getName());

      // Qualify all star (*) columns that are returned.
      for (int i = 0; i < new_cols.length; ++i) {
        // Pseudo columns are left out of the expansion.
        boolean isPseudoColumn = StringUtil.toBoolean(new_cols[i].getProperty("IsPseudoColumn"), false);
        if (!isPseudoColumn) {
          ColumnSpec retcol = new QualifiedColumn
              (column.getTable(), new_cols[i].getName());
          output.add(retcol);
        }
      }
    }
    else {
      // Cases it cannot expand keep the original star column unchanged.
      output.add(column);
    }
  }

  /**
   * Expands star (*) columns with the list of columns from the current rowset.
   *
   * @param query to be analyzed
   * @param catalog from which the rowset can be expanded
   * @param replacement replacements to take into account
   * @throws Exception if star (*) expansion cannot be done
   */
  @Override
  public void apply(Session query, Catalog catalog, ReplacementSet replacement)
      throws Exception {

    // Set operations are handled by expanding each side.
    if (query instanceof SetQuery)
    {
      // Each side of a set operation is expanded on its own, and the set query itself is not
      // rewritten.
      apply(((SetQuery) query).getLeft(), catalog, replacement);
      apply(((SetQuery) query).getRight(), catalog, replacement);
      return;
    }

    ScopeResolver resolver = new ScopeResolver(this, errors, catalog, replacement);

    resolver.resolve(query);

    SelectQuery dbQuery = (SelectQuery) query;
    // If select list is virtual return.
    if ((query.getColumnEntries() != null) && (query.getColumnEntries().getVirtualSource() != null))
    {
      return;
    }

    if (!dbQuery.hasStarColumn())
    {
      return;
    }

    // Retrieve the tables of the query
    SqlList<DateParser> tables = null;

    if (resolveColumns) {
      tables = QueryUtil.collectTables(query, TABLE_FILTER);
    }

    // Retrieve all select columns
    SqlList columnSet = query.getColumns();

    final int size = columnSet.size();
    SqlList expandedSet = new SqlList();

    // Iterate through the list and perform the expansion if necessary.
    for (int i = 0; i < size; ) {
      ColumnSpec column= (ColumnSpec) columnSet.get(i);

      // Handle the non-star (*) columns.
      if (!(column instanceof StarColumn)) {
        i++;

        expandedSet.add(column);
        continue;
      }

      // At this point, we should have a star (*) column to expand.
      // To expand, we must replace the star (*) column with explicit
      // columns using the list above

      if (column.getTable() == null)
      {
        // The table list is collected lazily here when resolveColumns did not collect it up front.
        if (null == tables) {
          tables = QueryUtil.collectTables(query, TABLE_FILTER);
        }

        int countNoExpansion = tables.size();

        if (countNoExpansion == 0) {
          expandedSet.add(column);
        } else {
          for (int j = 0; j < countNoExpansion; j++) {
            DateParser t = tables.get(j);

            // New column (possibly qualified, e.g. orders.*, orders.id).
            StarColumn qualNewCol = new StarColumn(t);

            if (Replacements.isReplaced
                (t.getName(), replacement)) {
              // A replaced table keeps an unexpanded star, unqualified when it is the only table.
              // Other tables have their star expanded.
              if (countNoExpansion == 1)
              {
                StarColumn noQualNewCol = new StarColumn();

                expandedSet.add(noQualNewCol);
              }
              else {
                expandedSet.add(qualNewCol);
              }
            }
            else {
              expand(qualNewCol, expandedSet, catalog, null);
            }
          }
        }

        i++;
        continue;
      }
      else
      {
        if (Replacements.isReplaced(
            column.getTableName(), replacement))
        {
          i++;
          expandedSet.add(column);
        }
        else {
          expand((StarColumn) column, expandedSet, catalog, tables);
          i++;
        }
      }

    }

    // The whole select list is replaced, with non-star columns kept in their original order.
    dbQuery.setColumns(expandedSet);
  }

  /**
   * Returns 0 for a name already seen and -1 otherwise. Null columns and null names are never
   * counted.
   */
  class Distinct<T extends ColumnSpec> implements NodeMatcher<T>
  {
    private HashMap<String, String> dupMap = new HashMap<String, String>();

    @Override
    public int match(T cs)
    {
      if (null == cs)
      {
        return -1;
      }

      if (null == cs.getName())
      {
        return -1;
      }

      if (dupMap.containsKey(cs.getName()))
      {
        return 0;
      }

      dupMap.put(cs.getName(), cs.getName());
      return -1;
    }
  }
}
