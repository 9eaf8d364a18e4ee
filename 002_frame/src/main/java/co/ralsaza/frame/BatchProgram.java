/*
 * Runs the server, or a one-shot precompile, without a window and logs to a file under the base
 * directory. run() registers a shutdown hook that calls stop(), then sets up logging, then calls
 * output() when an output path was given and start() otherwise. Any failure prints the trace and
 * exits with status 2.
 */
package co.ralsaza.frame;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class BatchProgram extends Program {

  protected void loggingSetup() throws IOException {
    // make directory for log
    File directory = new File(option().base(), "log");
    // Only the last level is created, so the base directory itself must already exist.
    if (!directory.isDirectory()) { directory.mkdir(); }

    // configure Log4j
    PatternLayout format = new PatternLayout(DEFAULT_LOG_FORMAT);
    FileAppender sink = new FileAppender(format, new File(directory, "batch.log").getAbsolutePath(), true);
    // Appends to batch.log across runs at INFO level; a readable log4j.properties beside it is
    // applied afterwards and so can change this setup.
    BasicConfigurator.configure(sink);
    Logger.getRootLogger().setLevel(Level.INFO);

    File properties = new File(directory, "log4j.properties");
    if (properties.exists() && properties.canRead()) {
      PropertyConfigurator.configure(properties.getAbsolutePath());
    }
  }

  @Override
  public void run() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {
          BatchProgram.this.stop();
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      } 
    });

    try {
      loggingSetup();
      if (option().output() != null) {
        output(option().base(), option().output(), option().architecture(), option().environment());
      } else {
        start(option().base(), option().port(), option().architecture(), option().environment());
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      System.exit(2);
    }
  }
}
