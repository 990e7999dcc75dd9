package IxreNex;

/** One change of an ALTER TABLE statement; the subclass holds its operands. */
public abstract class AlterAction {
    private final AlterActionType actionType;

    protected AlterAction(AlterActionType actionType) {
        this.actionType = actionType;
    }

    public AlterActionType getActionType() {
        return actionType;
    }
}
