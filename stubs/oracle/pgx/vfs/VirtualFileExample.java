package oracle.pgx.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.pgx.vfs.lob.LobVirtualFileProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example start doing the host's (PGX's) part: takes the provider of the path's scheme, resolves the
 * path with name=value attributes and runs one command on the file.
 * Usage: exists|write|read PATH [name=value ...]; write copies stdin in, read copies out to stdout.
 */
public final class VirtualFileExample {

  private static final Logger LOG = LoggerFactory.getLogger(VirtualFileExample.class);

  private VirtualFileExample() {
  }

  public static void main(String[] args) throws IOException {
    final String path = args[1];
    final Map<String, String> attributes = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      final String[] attribute = args[i].split("=", 2);
      attributes.put(attribute[0], attribute[1]);
    }
    final VirtualFileProvider provider = new LobVirtualFileProvider();
    final String scheme = path.substring(0, path.indexOf(':'));
    if (!provider.getSchemes().contains(scheme)) {
      throw new IllegalArgumentException("no provider for scheme " + scheme);
    }
    final VirtualFile file = provider.resolve(path, attributes);
    LOG.debug("{} {}", args[0], path);
    switch (args[0]) {
      case "exists":
        System.out.println(file.exists());
        break;
      case "write":
        try (OutputStream out = file.getOutputStream()) {
          copy(System.in, out);
        }
        break;
      case "read":
        try (InputStream in = file.getInputStream()) {
          copy(in, System.out);
        }
        System.out.flush();
        break;
      default:
        throw new IllegalArgumentException("unknown command " + args[0]);
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    final byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
  }

}
