package IxreNex;

/**
 * The connection settings of an SSH session.
 */
interface SshConnection {
    void setCompression(String algorithms);

    void setCiphers(String algorithms);

    void setUserName(String user);

    void setPort(int port);
}
