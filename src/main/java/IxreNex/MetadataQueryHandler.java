package IxreNex;

/**
 * A provider command run through a {@link CommandContext}. The three entry points are one: a
 * command writes the one it has (a statement or request writes execute, a listing writes prepare,
 * a column description writes loadMetadata) and the others lead to it.
 */
public interface MetadataQueryHandler {
    /**
     * A handler that overrides none of the three ends in loadMetadata's error, so every command
     * must override at least one.
     */
    default void execute(CommandContext context) throws SqlException {
        prepare(context);
    }

    default void prepare(CommandContext context) throws SqlException {
        loadMetadata(context);
    }

    default void loadMetadata(CommandContext context) throws SqlException {
        throw ErrorFactory2.create("The '{0}' command cannot be run.", getStatementName());
    }

    default String getStatementName() {
        return getClass().getSimpleName();
    }

    /** The last error the command recorded without failing; commands that keep none report null. */
    default String getLastError() {
        return null;
    }
}
