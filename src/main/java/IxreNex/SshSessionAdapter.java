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
      // When no client is given, the adapter itself is passed as the client argument.
      session = new SshClient(this, client == null ? this : client);
      // failsafeDisconnect is on only while the defaults are set. It is switched off afterwards
      // even if the setup threw Asn1Exception.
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

  public String readValue(String property) {
    String result = null;
    try {
      result = session.getProperty(property);
    }
    catch (Asn1Exception ex) {
      // The checked Asn1Exception is wrapped in StoreException.
      throw new StoreException(ex);
    }

    return result;
  }

  @Override
  public void onInfo(int level, String value) {
    // Every event is forwarded to the listener. With no listener, events are dropped.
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
  public void onBanner(String[] arg1) {
    if (notify != null) {
      notify.onBanner(arg1);
    }
  }

  @Override
  public void onPrompt(String arg1, String arg2, String arg3, String[] arg4, boolean arg5) {
    if (notify != null) {
      notify.onPrompt(arg1, arg2, arg3, arg4, arg5);
    }
  }

  @Override
  public void onHostKey(byte[] arg1, String arg2, String arg3, String arg4, String arg5, String arg6, boolean[] arg7) {
    if (notify != null) {
      notify.onHostKey(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }
  }

  @Override
  public void onServerVersion(String arg1) {
    if (notify != null) {
      notify.onServerVersion(arg1);
    }
  }

  @Override
  public void onSent(byte[] arg1) {
    if (notify != null) {
      notify.onSent(arg1);
    }
  }

  @Override
  public void onReceived(byte[] arg1) {
    if (notify != null) {
      notify.onReceived(arg1);
    }
  }

}
