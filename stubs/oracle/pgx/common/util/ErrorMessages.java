package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for PGX's (the host's) error messages: readable text for each key the plug-in uses.
 */
public final class ErrorMessages {

  private static final Logger LOG = LoggerFactory.getLogger(ErrorMessages.class);
  private static final Map<String, String> MESSAGES = new HashMap<>();

  static {
    MESSAGES.put("INVALID_SNAPSHOT_ID_TYPE", "snapshot_id must be of type {0}");
    MESSAGES.put("COULD_NOT_OPEN_CONNECTION", "could not open a connection to the database");
  }

  private ErrorMessages() {
  }

  public static String getMessage(String key, Object... args) {
    return MessageFormat.format(MESSAGES.get(key), args);
  }

  public static <T> T requireNonNull(T value, String name) {
    return Objects.requireNonNull(value, name + " must not be null");
  }

}
