package IxreNex;

/** Runs a {@link ResultCollector} for a connection and reports its failures as SQL errors. */
public class FetchRunner {
    private final Connection2 connection;
    private final ResultCollector collector;

    public FetchRunner(Connection2 connection, ResultCollector collector) {
        this.connection = connection;
        this.collector = collector;
    }

    /** @param processResults whether the gathered results are handed to processRow after collect */
    public void run(boolean processResults) throws SqlException {
        try {
            collector.collect();
            if (processResults) {
                // Rows are processed only after collect has gathered all of them.
                for (PropertyBag row : collector.getResults()) {
                    collector.processRow(row);
                }
            }
        } catch (SqlException e) {
            // SQL errors pass unchanged; only other exceptions get the source and catalog added.
            throw e;
        } catch (Exception e) {
            // Without a named source, the collector's simple class name is reported.
            String source = collector.getSource() == null ? collector.getClass().getSimpleName() : collector.getSource();
            throw ErrorFactory2.wrap(e, "Failed to fetch {0} for catalog {1}: {2}", source, connection.getCatalog(), e.getMessage());
        }
    }
}
