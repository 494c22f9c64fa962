/*
 * Holds the connection settings shared by the LOB virtual files. The constructor takes graph_name,
 * snapshot_id, table_owner and data_source_id out of the attribute map, and subclasses call
 * getConnection and getTableOwner to reach the database. A connection comes from the named data
 * source when one is given, otherwise from DriverManager using the file's path, which is the JDBC
 * URL.
 */
package oracle.pgx.vfs.lob;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.vfs.VirtualFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract VirtualFile implementation for LOBs
 * This class groups methods and fields that are common to all LOB storage types
 */
public abstract class AbstractLobVirtualFile implements VirtualFile {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractLobVirtualFile.class);
  /**
   * Pipe buffer of 2 * 1024 * 1024 = 2,097,152 bytes, used by subclasses for the pipe that feeds
   * LOB writes.
   */
  protected static final int PIPE_SIZE = 1024 * 1024 * 2;

  protected final String jdbcUrl;
  protected final String dataSourceId;
  protected final String graphName;
  protected final long snapshotId;
  private final String tableOwner;

  @Override
  public String getParent() {
    throw new UnsupportedOperationException("LOBs don't have parents");
  }


  @Override
  public long getLastModifiedTimestamp() {
    // always return the current time as "last modified" time
    return System.nanoTime();
  }

  /**
   * Removes each key it reads from attrs, so the given map is changed. A missing snapshot_id
   * reaches Long.parseLong as null, which throws NumberFormatException and so becomes the
   * IllegalArgumentException below.
   */
  protected AbstractLobVirtualFile(String jdbcUrl, Map<String, String> attrs) {
    this.jdbcUrl = jdbcUrl;
    this.dataSourceId = attrs.remove("data_source_id");
    this.graphName = attrs.remove("graph_name");
    this.tableOwner = attrs.remove("table_owner");
    try {
      this.snapshotId = Long.parseLong(attrs.remove("snapshot_id"));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_SNAPSHOT_ID_TYPE", new Object[]{Long.class}), e);
    }

    ErrorMessages.requireNonNull(graphName, "graph_name");
    ErrorMessages.requireNonNull(snapshotId, "snapshot_id");
  }


  @Override
  public final String getPath() {
    return this.jdbcUrl;
  }

  /**
   * A NamingException from the data source lookup is rethrown unchecked as
   * IllegalArgumentException; the caller owns the returned connection and must close it.
   */
  protected Connection getConnection() throws SQLException {
    Connection conn;
    if (dataSourceId != null) {
      LOG.debug("get connection by data source: {}", dataSourceId);
      try {
        conn = getDataSourceConnection(dataSourceId);
      } catch (NamingException e) {
        throw new IllegalArgumentException(e);
      }
    } else {
      LOG.debug("get connection via JDBC url");
      conn = DriverManager.getConnection(jdbcUrl);
    }
    return conn;
  }

  private Connection getDataSourceConnection(String dataSourceId) throws SQLException, NamingException {
    DataSource ds = getDataSource(dataSourceId);
    Connection conn = ds.getConnection();
    // Pooled or proxied connections are unwrapped here, since the cast below requires an
    // OracleConnection.
    if (!(conn instanceof OracleConnection)) {
      conn = conn.unwrap(OracleConnection.class);
    }
    Oracle oracle = new Oracle((OracleConnection) conn);
    return oracle.getConnection();
  }

  /**
   * Overridable lookup hook; the default delegates to OraclePropertyGraphUtils.
   */
  protected DataSource getDataSource(String dataSourceId) throws SQLException, NamingException {
    return OraclePropertyGraphUtils.getDataSource(dataSourceId);
  }

  protected String getTableOwner(Connection conn) throws SQLException {
    // query the DB for the user if the tableOwner is not set
    return tableOwner != null ? tableOwner :
        conn.getMetaData().getUserName();
  }

}
