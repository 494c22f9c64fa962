package oracle.pg.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.pg.common.OraclePropertyGraphException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Oracle graph library's snapshot calls, doing the work with plain JDBC: one table
 * per graph in the owner's schema, a row per snapshot id with the snapshot's bytes in a BLOB.
 */
public final class OraclePropertyGraphUtils {

  private static final Logger LOG = LoggerFactory.getLogger(OraclePropertyGraphUtils.class);

  private OraclePropertyGraphUtils() {
  }

  /**
   * The host's data source of that JNDI name
   */
  public static DataSource getDataSource(String dataSourceId) throws NamingException {
    return (DataSource) new InitialContext().lookup(dataSourceId);
  }

  public static boolean checkSnapshotTableExist(String graphName, String tableOwner, Connection conn)
      throws SQLException {
    try (ResultSet rs = conn.getMetaData().getTables(null, tableOwner, tableName(graphName), null)) {
      return rs.next();
    }
  }

  public static boolean checkSnapshotExist(String graphName, String tableOwner, Connection conn,
      long snapshotId) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT 1 FROM " + table(graphName, tableOwner) + " WHERE SNAPSHOT_ID = ?")) {
      ps.setLong(1, snapshotId);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /**
   * Copies the snapshot into the first stream and closes all of them, on failure too
   */
  public static void readBinaryInMemGraphSnapshot(String graphName, String tableOwner, Connection conn,
      OutputStream[] outputStreams, long snapshotId, int dop) throws SQLException {
    LOG.debug("reading snapshot {} of {} with dop {}", snapshotId, graphName, dop);
    try {
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT DATA FROM " + table(graphName, tableOwner) + " WHERE SNAPSHOT_ID = ?")) {
        ps.setLong(1, snapshotId);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            throw new OraclePropertyGraphException("no snapshot " + snapshotId + " of graph " + graphName, null);
          }
          outputStreams[0].write(rs.getBytes(1));
        }
      } finally {
        for (OutputStream out : outputStreams) {
          out.close();
        }
      }
    } catch (IOException e) {
      throw new OraclePropertyGraphException("could not copy the snapshot", e);
    }
  }

  /**
   * Reads the stream to its end into the snapshot's row, creating schema and table when missing
   */
  public static void storeBinaryInMemGraphSnapshot(String graphName, String tableOwner, Connection conn,
      InputStream inputStream, long snapshotId, int dop) throws SQLException {
    LOG.debug("storing snapshot {} of {} with dop {}", snapshotId, graphName, dop);
    try (InputStream in = inputStream; Statement st = conn.createStatement()) {
      st.execute("CREATE SCHEMA IF NOT EXISTS \"" + tableOwner + "\"");
      st.execute("CREATE TABLE IF NOT EXISTS " + table(graphName, tableOwner)
          + " (SNAPSHOT_ID BIGINT PRIMARY KEY, DATA BLOB)");
      try (PreparedStatement ps = conn.prepareStatement(
          "MERGE INTO " + table(graphName, tableOwner) + " KEY (SNAPSHOT_ID) VALUES (?, ?)")) {
        ps.setLong(1, snapshotId);
        ps.setBinaryStream(2, in);
        ps.executeUpdate();
      }
    } catch (IOException e) {
      throw new OraclePropertyGraphException("could not read the snapshot", e);
    }
  }

  private static String tableName(String graphName) {
    return graphName + "_SNAPSHOTS";
  }

  private static String table(String graphName, String tableOwner) {
    return "\"" + tableOwner + "\".\"" + tableName(graphName) + "\"";
  }

}
