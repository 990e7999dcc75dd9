package IxreNex;

/**
 * The listener an SshSessionAdapter hands the session events to; the same events as SshEventSink.
 */
public interface SshSessionListener extends SshEventSink {
}
