package IxreNex;

/** A condition together with the clause it belongs to. */
public class ClauseEntry {
    private final Condition condition;
    /**
     * ClauseType has only Where, so every entry is a WHERE condition.
     */
    private final ClauseType type;

    public ClauseEntry(Condition condition, ClauseType type) {
        this.condition = condition;
        this.type = type;
    }

    public Condition getCondition() {
        return condition;
    }

    public ClauseType getType() {
        return type;
    }
}
