/*
 * Wraps an SshClient and relays its events to an optional listener. The constructor builds the
 * client with this adapter as its event sink and sets defaults: protocol version 2, port 22, a
 * connect timeout of 60, compression none or zlib, a fixed cipher list, and an empty host, user
 * and password. Each event callback forwards to the listener when one is set and does nothing
 * otherwise.
 */
package IxreNex;

public class SshSessionAdapter
implements SshEventSink {
  private SshClient session = null;
  private SshSessionListener notify = null;

  /**
   * Create a new session adapter with no client and no listener object.
   */
  public SshSessionAdapter() {
    this(null);
  }

  /**
   * Create a new session adapter with no client but using the given listener.
   */
  public SshSessionAdapter(SshSessionListener sl) {
    this(sl, null);
  }

  /**
   * Create a new session adapter with the given client using the given listener.
   */
  public SshSessionAdapter(SshSessionListener sl, Object client) {
    notify = sl;

    try {
      // When no client object is given, the adapter itself is passed in its place.
      session = new SshClient(this, client == null ? this : client);
      // failsafeDisconnect is on only while the defaults below are applied. It is turned off after
      // the block, including when a setter throws Asn1Exception, because that exception is caught.
      session.failsafeDisconnect = true;
      session.setDebug(false);
      session.setReadTimeout(0);
      session.setProtocolVersion(2);
      session.setCompression("none,zlib");
      session.setCiphers("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
      session.setUserName("");
      session.setPassword("");
      session.setPort(22);
      session.setHost("");
      session.setConnectTimeout(60);
    }
    catch (Asn1Exception ex) {
    }

    session.failsafeDisconnect = false;
  }

  /**
   * Reads a named property from the client. An Asn1Exception is rethrown wrapped in
   * StoreException, which this method does not declare.
   */
  public String readValue(String property) {
    String result = null;
    try {
      result = session.getProperty(property);
    }
    catch (Asn1Exception ex) {
      throw new StoreException(ex);
    }

    return result;
  }

  @Override
  public void onInfo(int level, String value) {
    if (notify != null) {
      notify.onInfo(level, value);
    }
  }

  @Override
  public void onWarning(int level, String value) {
    if (notify != null) {
      notify.onWarning(level, value);
    }
  }

  @Override
  public void onError(int level, String value) {
    if (notify != null) {
      notify.onError(level, value);
    }
  }

  @Override
  public void onErrorDetail(int level, String value, String domain) {
    if (notify != null) {
      notify.onErrorDetail(level, value, domain);
    }
  }

  @Override
  public void onBanner(String[] lines) {
    if (notify != null) {
      notify.onBanner(lines);
    }
  }

  @Override
  public void onPrompt(String name, String instruction, String prompt, String[] answers, boolean echo) {
    if (notify != null) {
      notify.onPrompt(name, instruction, prompt, answers, echo);
    }
  }

  /**
   * The accept array is handed to the listener unchanged, so anything the listener stores in it
   * lands in the array the client supplied.
   */
  @Override
  public void onHostKey(byte[] key, String fingerprint, String fingerprintSha1, String fingerprintSha256, String algorithm, String certSubject, boolean[] accept) {
    if (notify != null) {
      notify.onHostKey(key, fingerprint, fingerprintSha1, fingerprintSha256, algorithm, certSubject, accept);
    }
  }

  @Override
  public void onServerVersion(String version) {
    if (notify != null) {
      notify.onServerVersion(version);
    }
  }

  @Override
  public void onSent(byte[] data) {
    if (notify != null) {
      notify.onSent(data);
    }
  }

  @Override
  public void onReceived(byte[] data) {
    if (notify != null) {
      notify.onReceived(data);
    }
  }

}
