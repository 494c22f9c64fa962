package oracle.pg.rdbms;

import oracle.jdbc.OracleConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Oracle graph library's handle of a database connection.
 */
public class Oracle {

  private static final Logger LOG = LoggerFactory.getLogger(Oracle.class);
  private final OracleConnection connection;

  public Oracle(OracleConnection connection) {
    this.connection = connection;
  }

  public OracleConnection getConnection() {
    return connection;
  }

}
