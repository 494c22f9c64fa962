package oracle.pgx.vfs;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for PGX's (the host's) VirtualFileProvider: the host picks a provider by a path's scheme.
 */
public interface VirtualFileProvider {

  List<String> getSchemes();

  VirtualFile resolve(String path, Map<String, String> attributes) throws IOException;

  VirtualFile resolve(String parent, String relative) throws IOException;

}
