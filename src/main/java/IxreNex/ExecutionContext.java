package IxreNex;

/** The run of a script: the request it serves and the target its log entries go to. */
public class ExecutionContext {
    /** A request served by a script run. */
    public static class Request {
        public final String id;

        public Request(String id) {
            this.id = id;
        }
    }

    public final Request request;
    /**
     * Not final, unlike request, so the log target can be replaced during the run.
     */
    public LogTarget logTarget;

    public ExecutionContext(Request request, LogTarget logTarget) {
        this.request = request;
        this.logTarget = logTarget;
    }
}
