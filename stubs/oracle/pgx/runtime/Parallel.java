package oracle.pgx.runtime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for PGX's (the host's) task runner: a thread per task, as a producer blocked on a pipe
 * must not starve another task.
 */
public final class Parallel {

  private static final Logger LOG = LoggerFactory.getLogger(Parallel.class);

  private Parallel() {
  }

  public static void runAsync(Runnable task) {
    LOG.debug("starting async task");
    new Thread(task).start();
  }

}
