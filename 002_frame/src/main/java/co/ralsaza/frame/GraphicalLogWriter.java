/*
 * Sends Log4j output to the project window once one is set, and to standard error until then. Each
 * write copies the characters into a string and hands it to the frame on the Swing event thread,
 * running it directly when already on that thread.
 */
package co.ralsaza.frame;

import co.ralsaza.frame.graphical.ProjectMainFrame;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.SwingUtilities;

public class GraphicalLogWriter extends Writer {

  private ProjectMainFrame frame;

  private Writer alternative = new OutputStreamWriter(System.err);

  public void setFrame(ProjectMainFrame frame) {
    synchronized (this) {
      this.frame = frame;
    }
  }

  @Override
  public void write(final char[] buffer, final int offset, final int length) throws IOException {
    ProjectMainFrame frame;
    synchronized (this) {
      // The frame is read once under the lock, so a concurrent setFrame cannot change it between
      // the null check and the log call.
      frame = this.frame;
    }

    if (frame == null) {
      alternative.write(buffer, offset, length);
      return;
    }

    final String message = new String(buffer, offset, length);
    Runnable job = new Runnable() {
      @Override
      public void run() {
        frame.log(message);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      job.run();
    } else {
      SwingUtilities.invokeLater(job);
    }
  }

  @Override
  public void flush() throws IOException {
    alternative.flush();
  }

  @Override
  public void close() throws IOException { }
}
