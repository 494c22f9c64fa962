/*
 * Reads and writes a graph snapshot stored as a BLOB by streaming it through a pipe. A background
 * task started with Parallel.runAsync moves the bytes to or from the database on its own
 * connection. The task records any failure on the returned Async stream and marks it done in a
 * finally block, so the caller's close() waits for the task and rethrows the failure as an
 * IOException.
 */
package oracle.pgx.vfs.lob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.Parallel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobVirtualFile extends AbstractLobVirtualFile {

  private static final Logger LOG = LoggerFactory.getLogger(BlobVirtualFile.class);

  // degree of parallelism
  private final int dop = 1;

  BlobVirtualFile(String jdbcUrl, Map<String, String> attrs) {
    super(jdbcUrl, attrs);
  }

  @Override
  public boolean exists() throws IOException {
    try {
      try (Connection conn = getConnection()) {
        final String tableOwner = getTableOwner(conn);
        LOG.debug("exists graphName = {}", graphName);
        LOG.debug("exists tableOwner = {}", tableOwner);
        // The snapshot table is checked first, so the snapshot lookup only runs against a table
        // that exists.
        boolean tableExists = OraclePropertyGraphUtils.checkSnapshotTableExist(
            graphName, tableOwner, conn);
        LOG.debug("tableExists = {}", tableExists);
        if (!tableExists) {
          return false;
        }
        boolean snapshotExists = OraclePropertyGraphUtils.checkSnapshotExist(
            graphName, tableOwner, conn, snapshotId);
        LOG.debug("snapshotExists = {}", snapshotExists);
        return snapshotExists;
      }
    } catch (SQLException e) {
      throw new IOException(ErrorMessages.getMessage("COULD_NOT_OPEN_CONNECTION"), e);
    }
  }

  /**
   * No-op: the snapshot is stored when data is written through getOutputStream.
   */
  @Override
  public void createFile() throws IOException {
  }

  @Override
  public InputStream getInputStream() throws IOException {
    final AsyncInputStream pipedInputStream = new AsyncInputStream();
    // The read utility takes an array of output streams; this one has a single slot, alongside the
    // dop of 1.
    final PipedOutputStream[] pipedOutputStreams = new PipedOutputStream[1];
    pipedOutputStreams[0] = new PipedOutputStream(pipedInputStream);

    Parallel.runAsync(() -> {
      try {
        // Closing the pipe's output end here signals end of stream to the reader once the snapshot
        // has been copied.
        try (OutputStream out = pipedOutputStreams[0]; Connection conn = getConnection()) {
          final String tableOwner = getTableOwner(conn);
          OraclePropertyGraphUtils.readBinaryInMemGraphSnapshot(graphName, tableOwner,
              conn, pipedOutputStreams, snapshotId, dop);
          LOG.debug("readBinaryInMemGraphSnapshot done");
        }
      } catch (IOException | SQLException | RuntimeException e) {
        LOG.debug("got exception {}", e.getMessage());
        pipedInputStream.setException(e);
      } finally {
        // Runs after setException, so close() sees the failure once it stops waiting.
        pipedInputStream.setProducerDone();
      }
    });
    return pipedInputStream;
  }


  @Override
  public OutputStream getOutputStream() throws IOException {
    final AsyncOutputStream pipedOutputStream = new AsyncOutputStream();
    // The larger PIPE_SIZE buffer lets the caller write up to 2 MiB ahead before blocking on the
    // database task.
    final PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream, PIPE_SIZE);

    Parallel.runAsync(() -> {
      try {
        try (InputStream in = pipedInputStream; Connection conn = getConnection()) {
          final String tableOwner = getTableOwner(conn);
          LOG.debug("storeBinaryInMemGraphSnapshot graphName = {}", graphName);
          LOG.debug("storeBinaryInMemGraphSnapshot tableOwner = {}", tableOwner);
          OraclePropertyGraphUtils.storeBinaryInMemGraphSnapshot(graphName, tableOwner,
              conn, pipedInputStream, snapshotId, dop);
          LOG.debug("storeBinaryInMemGraphSnapshot done");
        }
      } catch (IOException | SQLException | RuntimeException e) {
        LOG.debug("got exception {}", e.getMessage());
        pipedOutputStream.setException(e);
      } finally {
        pipedOutputStream.setProducerDone();
      }
    });
    // The caller must close this stream. Closing ends the pipe so the store can finish, then waits
    // for the task and surfaces its error.
    return pipedOutputStream;
  }

}
