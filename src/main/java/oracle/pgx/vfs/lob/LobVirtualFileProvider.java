/*
 * Registers for the jdbc scheme and turns a path plus attributes into a LOB virtual file, choosing
 * the class from the lob_type attribute.
 */
package oracle.pgx.vfs.lob;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.AbstractPlugin;
import oracle.pgx.vfs.VirtualFile;
import oracle.pgx.vfs.VirtualFileProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobVirtualFileProvider extends AbstractPlugin implements VirtualFileProvider {

  private static final Logger LOG = LoggerFactory.getLogger(LobVirtualFileProvider.class);

  @Override
  public List<String> getSchemes() {
    return Collections.singletonList("jdbc");
  }

  @Override
  public VirtualFile resolve(String path, Map<String, String> attributes) throws IOException {
    if (attributes == null) {
      attributes = Collections.emptyMap();
    }
    // Works on a copy, since lob_type is removed here and the file constructors remove more keys.
    final Map<String, String> attrs = new HashMap<>(attributes);
    final String lobType = attrs.remove("lob_type");
    if (lobType == null) {
      throw new IllegalArgumentException("LobType argument missing in " + path);
    }

    LOG.debug("creating new {} virtual file", lobType);
    // Matching is case-insensitive: "blob" or "Blob" both give a BlobVirtualFile. Any other value
    // falls through to the exception below.
    switch (lobType.toUpperCase()) {
      case "BLOB": return new BlobVirtualFile(path, attrs);
      case "BFILE": return new BfileVirtualFile(path, attrs);
    }
    throw new UnsupportedOperationException("unsupported LobType: " + lobType + "; supported types are "
        + "BLOB" + " and " + "BFILE");
  }

  @Override
  public VirtualFile resolve(String parent, String relative) throws IOException {
    throw new UnsupportedOperationException("resolving relative URIs not supported in LOB virtual file system");
  }

}
