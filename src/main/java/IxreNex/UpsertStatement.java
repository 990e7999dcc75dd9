package IxreNex;

/** An UPSERT: an INSERT that updates the rows that already exist. */
public class UpsertStatement extends InsertStatement {
    public UpsertStatement(String sql, DateParser target) {
        // The same as InsertStatement except for the UPSERT type passed up.
        super(StatementType.UPSERT, sql, target);
    }
}
