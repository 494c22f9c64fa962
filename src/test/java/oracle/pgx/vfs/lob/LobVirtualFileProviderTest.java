/*
 * Checks LobVirtualFileProvider against an in-memory H2 database. Each file is resolved from a
 * JDBC path plus name/value attributes. Snapshot bytes are written through one file's output
 * stream and read back through a freshly resolved file's input stream. Failures in the background
 * copy must surface when the stream is closed. The database outlives each test, so each test uses
 * its own graph name. A proxied data source bound in JNDI plays the host's connections, with an
 * added delay.
 */
package oracle.pgx.vfs.lob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.pgx.vfs.VirtualFile;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.Test;

public class LobVirtualFileProviderTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so rows
   * written over one connection are still there for the next. The connection user sa is the owner
   * SA that keepsSnapshotsUnderTableOwnerElseConnectionUser reads from.
   */
  private static final String URL = "jdbc:h2:mem:lob;DB_CLOSE_DELAY=-1;USER=sa";

  private final LobVirtualFileProvider provider = new LobVirtualFileProvider();

  /**
   * Takes attributes as alternating name and value pairs, so ("lob_type", "BLOB") becomes
   * {lob_type=BLOB}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated name keeps
   * its last value.
   */
  private VirtualFile resolve(String path, String... attributes) throws IOException {
    final Map<String, String> attrs = new HashMap<>();
    for (int i = 0; i < attributes.length; i += 2) {
      attrs.put(attributes[i], attributes[i + 1]);
    }
    return provider.resolve(path, attrs);
  }

  private VirtualFile blob(String graphName, int snapshotId) throws IOException {
    return resolve(URL, "lob_type", "BLOB", "graph_name", graphName, "snapshot_id", String.valueOf(snapshotId));
  }

  /**
   * Bytes of a snapshot, larger than the pipes' buffers
   */
  private static byte[] snapshot(int seed) {
    // Byte i is the low eight bits of i * seed, so seed 7 at index 40 gives 280, stored as 24.
    // Different seeds give different arrays, which lets a read show which write it got.
    final byte[] bytes = new byte[5000];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) (i * seed);
    }
    return bytes;
  }

  private static void write(VirtualFile file, byte[] bytes) throws IOException {
    try (OutputStream out = file.getOutputStream()) {
      out.write(bytes);
    }
  }

  private static byte[] read(VirtualFile file) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = file.getInputStream()) {
      for (int b; (b = in.read()) != -1; ) {
        bytes.write(b);
      }
    }
    return bytes.toByteArray();
  }

  @Test
  public void servesJdbcScheme() {
    assertEquals(Collections.singletonList("jdbc"), provider.getSchemes());
  }

  @Test
  public void resolvesByLobTypeAndRefusesBadAttributes() throws IOException {
    // lob_type is matched ignoring case. A missing lob_type, a missing snapshot_id or a
    // non-numeric snapshot_id is an IllegalArgumentException, CLOB is unsupported, and a missing
    // graph_name fails as a null.
    assertTrue(resolve(URL, "lob_type", "blob", "graph_name", "G", "snapshot_id", "1") instanceof BlobVirtualFile);
    assertTrue(resolve(URL, "lob_type", "BFile", "graph_name", "G", "snapshot_id", "1") instanceof BfileVirtualFile);
    assertThrows(IllegalArgumentException.class, () -> resolve(URL, "graph_name", "G", "snapshot_id", "1"));
    assertThrows(UnsupportedOperationException.class,
        () -> resolve(URL, "lob_type", "CLOB", "graph_name", "G", "snapshot_id", "1"));
    assertThrows(IllegalArgumentException.class, () -> resolve(URL, "lob_type", "BLOB", "graph_name", "G"));
    assertThrows(IllegalArgumentException.class,
        () -> resolve(URL, "lob_type", "BLOB", "graph_name", "G", "snapshot_id", "one"));
    assertThrows(NullPointerException.class, () -> resolve(URL, "lob_type", "BLOB", "snapshot_id", "1"));
  }

  @Test
  public void writesAndReadsBackEachSnapshot() throws IOException {
    // Each call resolves a new file object, so the read-back proves the bytes reached the
    // database. It also shows that two snapshot ids of one graph keep separate rows.
    write(blob("SOCIAL", 1), snapshot(1));
    write(blob("SOCIAL", 2), snapshot(7));
    assertArrayEquals(snapshot(1), read(blob("SOCIAL", 1)));
    assertArrayEquals(snapshot(7), read(blob("SOCIAL", 2)));
  }

  @Test
  public void existsOnlyOnceWritten() throws IOException {
    // Relies on no other test writing graph ROADS, since the in-memory database is shared across
    // tests.
    assertFalse(blob("ROADS", 1).exists());
    write(blob("ROADS", 1), snapshot(1));
    assertFalse(blob("ROADS", 2).exists());
    assertTrue(blob("ROADS", 1).exists());
  }

  @Test
  public void keepsSnapshotsUnderTableOwnerElseConnectionUser() throws IOException {
    write(resolve(URL, "lob_type", "BLOB", "graph_name", "TRADE", "snapshot_id", "1", "table_owner", "GRAPHS"),
        snapshot(3));
    // Same graph and snapshot id as above but without table_owner, so this row must land under the
    // connection's user and leave the GRAPHS row intact.
    write(blob("TRADE", 1), snapshot(5));
    assertArrayEquals(snapshot(3),
        read(resolve(URL, "lob_type", "BLOB", "graph_name", "TRADE", "snapshot_id", "1", "table_owner", "GRAPHS")));
    assertArrayEquals(snapshot(5),
        read(resolve(URL, "lob_type", "BLOB", "graph_name", "TRADE", "snapshot_id", "1", "table_owner", "SA")));
  }

  /**
   * Plays the host: binds a data source over the URL whose Oracle connections take delayMillis to
   * open and to close, as over a network
   */
  private static void bindDataSource(String name, String url, long delayMillis) throws NamingException {
    final ClassLoader loader = LobVirtualFileProviderTest.class.getClassLoader();
    // Every call on this data source, whatever the method, sleeps and then opens a fresh
    // connection to url. The lambda's parameters are the proxy, the method and its arguments.
    new InitialContext().bind(name, Proxy.newProxyInstance(loader, new Class<?>[] {DataSource.class},
        (dataSource, getConnection, none) -> {
          Thread.sleep(delayMillis);
          final Connection conn = DriverManager.getConnection(url);
          // Wraps the H2 connection so it is an OracleConnection, forwarding every call to it by
          // reflection.
          return Proxy.newProxyInstance(loader, new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
              Thread.sleep(delayMillis);
            }
            try {
              return method.invoke(conn, args);
            } catch (InvocationTargetException e) {
              // Rethrows the target's own exception, such as an SQLException. Otherwise the
              // checked reflection wrapper, which no Connection method declares, would reach the
              // caller as an UndeclaredThrowableException.
              throw e.getCause();
            }
          });
        }));
  }

  private VirtualFile hosted(String dataSourceId, int snapshotId) throws IOException {
    // The connection comes from the data source named by data_source_id.
    // connectsThroughHostDataSource reads the result back over the plain H2 URL, showing the bytes
    // reached the H2 database behind it.
    return resolve("jdbc:oracle:thin:@graphs", "lob_type", "BLOB", "graph_name", "HOSTED",
        "snapshot_id", String.valueOf(snapshotId), "data_source_id", dataSourceId);
  }

  @Test
  public void connectsThroughHostDataSource() throws Exception {
    bindDataSource("graphs", URL, 0);
    write(hosted("graphs", 1), snapshot(1));
    assertTrue(hosted("graphs", 1).exists());
    assertArrayEquals(snapshot(1), read(blob("HOSTED", 1)));
  }

  /**
   * The timeout turns a stream that waits forever on its background copy into a failure rather
   * than a hung run.
   */
  @Test(timeout = 20000)
  public void passesProducerErrorsToClose() throws Exception {
    bindDataSource("slow", URL, 300);
    // Snapshot 2 of HOSTED is never written, so the copy fails. The reader only sees end of
    // stream, and the failure must come back from close.
    final InputStream in = hosted("slow", 2).getInputStream();
    while (in.read() != -1) {
      // a missing snapshot reads as an empty one
    }
    assertThrows(IOException.class, in::close);

    // This data source connects to a URL no driver accepts, so DriverManager throws an
    // SQLException. The write is still accepted, and the error appears on close.
    bindDataSource("unreachable", "jdbc:none:graphs", 300);
    final OutputStream out = hosted("unreachable", 1).getOutputStream();
    out.write(snapshot(1));
    assertThrows(IOException.class, out::close);

    // Without data_source_id the path URL itself is opened and fails the same way, and the input
    // stream then reads as empty at once.
    final VirtualFile unreachable =
        resolve("jdbc:none:graphs", "lob_type", "BLOB", "graph_name", "G", "snapshot_id", "1");
    final InputStream unopened = unreachable.getInputStream();
    assertEquals(-1, unopened.read());
    assertThrows(IOException.class, unopened::close);

    final OutputStream unread = unreachable.getOutputStream();
    // Nothing drains the pipe of a file whose connection failed, so a write one byte larger than
    // PIPE_SIZE must fail with an IOException rather than block.
    assertThrows(IOException.class, () -> unread.write(new byte[AbstractLobVirtualFile.PIPE_SIZE + 1]));
    assertThrows(IOException.class, unread::close);

    // No data source is bound under the name unbound, so the JNDI lookup fails, and again the
    // failure is reported only on close.
    final OutputStream unbound = hosted("unbound", 1).getOutputStream();
    unbound.write(snapshot(1));
    assertThrows(IOException.class, unbound::close);
  }

  @Test
  public void refusesBfileOperationsAndRelativePaths() throws IOException {
    final VirtualFile bfile = resolve(URL, "lob_type", "BFILE", "graph_name", "G", "snapshot_id", "1");
    // A BFILE resolves, but its existence, create and stream operations each throw. Blobs have no
    // parent, and relative paths cannot be resolved.
    assertThrows(NotImplementedException.class, bfile::exists);
    assertThrows(NotImplementedException.class, bfile::createFile);
    assertThrows(NotImplementedException.class, bfile::getInputStream);
    assertThrows(NotImplementedException.class, bfile::getOutputStream);
    assertThrows(UnsupportedOperationException.class, blob("G", 1)::getParent);
    assertThrows(UnsupportedOperationException.class, () -> provider.resolve(URL, "child"));
  }

}
