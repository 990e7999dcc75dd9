package IxreNex;

import java.util.ArrayList;
import java.util.List;

/** Collects the procedure columns read from a result. */
class RowCollector {
    private final List<ProcedureColumn> rows = new ArrayList<ProcedureColumn>();

    void add(ProcedureColumn row) {
        rows.add(row);
    }

    ProcedureColumn[] toArray() {
        // Returns a new array in insertion order; an empty collector gives an empty array.
        return rows.toArray(new ProcedureColumn[0]);
    }
}
