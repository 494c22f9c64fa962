package oracle.pgx.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for PGX's (the host's) VirtualFile: a file that a VirtualFileProvider resolved.
 */
public interface VirtualFile {

  String getPath();

  String getParent();

  long getLastModifiedTimestamp();

  boolean exists() throws IOException;

  void createFile() throws IOException;

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

}
