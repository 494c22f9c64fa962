package oracle.pgx.vfs.lob;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * For LOBs we're always using a PipedInputStream for reading. Data is copied from the LOB into
 * the PipedInputStream. While doing so we need to make sure that any potential exception is
 * passed to the reading thread as well so we need to monitor the progress of the producer thread
 * and also transfer the exception.
 */
public class AsyncInputStream extends PipedInputStream {

  private boolean producerDone = false;
  private Throwable exception;

  synchronized void setException(Throwable exception) {
    this.exception = exception;
  }

  synchronized void setProducerDone() {
    producerDone = true;
  }

  /**
   * We override close() in order to make sure that exceptions occurring in the producer thread
   * are reported to the consuming thread.
   */
  @Override
  public synchronized void close() throws IOException {
    // Closing first makes a producer blocked on a full pipe fail instead of waiting forever, so
    // the loop below can end.
    super.close();

    // wait until the producer thread is done
    try {
      while (true) {
        if (producerDone) {
          break;
        }
        // Releases the monitor so the synchronized setters can run; nothing calls notify, so the
        // 100 ms timeout drives the recheck.
        wait(100);
      }
    } catch (InterruptedException e) {
      throw new IOException("got interrupted", e);
    }

    // if we got an exception in the producer thread, we pass it along to the reading thread
    if (exception != null) {
      throw new IOException(exception);
    }
  }

}
