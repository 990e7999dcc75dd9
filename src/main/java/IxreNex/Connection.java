package IxreNex;

/** The JDBC connection as the engine keeps it (e.g. in MetadataCache). */
public interface Connection extends java.sql.Connection {
}
