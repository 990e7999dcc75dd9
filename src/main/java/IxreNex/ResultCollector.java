package IxreNex;

import java.util.List;

/**
 * A fetch run by {@link FetchRunner}: collect does the requests; rows it gathers instead of
 * handing on at once come back from getResults, each then given to processRow.
 */
public interface ResultCollector {
    /**
     * Runs first; rows that it hands on at once do not appear in getResults.
     */
    void collect() throws Exception;

    List<PropertyBag> getResults() throws Exception;

    /** What is fetched, named in errors. */
    String getSource();

    void processRow(PropertyBag row) throws SqlException;
}
