package IxreNex;

import java.util.List;

/**
 * Rule of type EmptyGroupBy, applied to queries with a single GROUP BY entry.
 */
public final class EmptyGroupByRule
    extends CatalogRule {

  /**
   * Creates the group-by rule.
   * 
   * @param cat catalog used by the rule
   * @param errs collection of errors
   */
  public EmptyGroupByRule(Catalog cat, List<Exception> errs) {
    super(RuleType.EmptyGroupBy, cat, errs);
  }

  /**
   * Applies this rule to the query.
   * 
   * @param query object that is being rewritten
   * @param replacement replacements to take into account
   */
  @Override
  public void apply(Session query, ReplacementSet replacement

  ) {

    // The rewriter is created with no parent rule and shares this rule's error list.
    GroupByRewriter rewriter = new GroupByRewriter(null, errors);

    rewriter.rewrite(query, catalog, replacement);
  }

  /**
   * Determines if 'query' is a select query with exactly one GROUP BY entry
   * 
   * @param query statement which might be a query
   * @return true if the rule applies to the query
   */
  @Override
  protected boolean isApplicable(Session query) {
    // Applies only to select queries whose GROUP BY has exactly one entry. No GROUP BY, or several
    // entries, leaves the query untouched.
    return isSelectQuery(query)

        && ((GroupedQuery) query).getGroupBy() != null
        && ((GroupedQuery) query).getGroupBy().size() == 1;
  }
}
