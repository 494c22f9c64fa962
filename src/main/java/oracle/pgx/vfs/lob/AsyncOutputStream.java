package oracle.pgx.vfs.lob;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * For LOBs we're always using a PipedOutputStream for writing. Data is copied from that stream to
 * the LOB. While doing so we need to make sure that any potential exception is passed to the
 * writing thread as well so we need to monitor the progress of the producer thread and transfer
 * exceptions.
 */
public class AsyncOutputStream extends PipedOutputStream {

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
   * are reported to the writing thread.
   */
  @Override
  public synchronized void close() throws IOException {
    // Closing first signals end of data to the thread copying into the LOB; without it that thread
    // never finishes and producerDone is never set.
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

    // if we got an exception in the producer thread, we pass it along to the writing thread
    if (exception != null) {
      throw new IOException(exception);
    }
  }

}
