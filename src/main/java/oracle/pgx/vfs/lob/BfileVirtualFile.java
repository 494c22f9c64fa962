/*
 * Placeholder LOB virtual file for the BFILE type. The inherited constructor still parses and
 * checks the attributes, so graph_name and a numeric snapshot_id are required, but every file
 * operation throws NotImplementedException.
 */
package oracle.pgx.vfs.lob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BfileVirtualFile extends AbstractLobVirtualFile {

  private static final Logger LOG = LoggerFactory.getLogger(BfileVirtualFile.class);

  /**
   * Package-private; LobVirtualFileProvider creates it when lob_type is BFILE.
   */
  BfileVirtualFile(String jdbcUrl, Map<String, String> attrs) {
    super(jdbcUrl, attrs);
  }

  @Override
  public final boolean exists() throws IOException {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public void createFile() throws IOException {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public InputStream getInputStream() throws IOException {
    throw new NotImplementedException("not implemented");
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    throw new NotImplementedException("not implemented");
  }

}
