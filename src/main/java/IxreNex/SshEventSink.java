/*
 * Callbacks for one SSH session's events; SshSessionListener inherits them all unchanged, and
 * SshClient holds one sink per session.
 */
package IxreNex;

/**
 * Receives the events of an SSH session.
 */
public interface SshEventSink {
    void onInfo(int level, String value);

    void onWarning(int level, String value);

    void onError(int level, String value);

    void onErrorDetail(int level, String value, String domain);

    void onBanner(String[] lines);

    /**
     * answers is the caller's own array, so any element the receiver writes is still there for the
     * caller after return.
     */
    void onPrompt(String name, String instruction, String prompt, String[] answers, boolean echo);

    /**
     * accept is likewise the caller's array, so a value the receiver stores in it is seen by the
     * caller.
     */
    void onHostKey(byte[] key, String fingerprint, String fingerprintSha1, String fingerprintSha256,
                   String algorithm, String certSubject, boolean[] accept);

    void onServerVersion(String version);

    void onSent(byte[] data);

    void onReceived(byte[] data);
}
