package oracle.jdbc;

import java.sql.Connection;

/**
 * Stand-in for Oracle JDBC's connection type.
 */
public interface OracleConnection extends Connection {
}
