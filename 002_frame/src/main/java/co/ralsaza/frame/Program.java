/*
 * Shared base for the batch and graphical front ends. main parses options, picks BatchProgram or
 * GraphicalProgram by the -batch flag, stores the options and calls run(). Subclasses call start()
 * and stop() to run a HandlerManager on a port, or output() to precompile through a
 * RendererManager. A class loader set through loader() is passed to each HandlerManager created
 * afterwards.
 */
package co.ralsaza.frame;

import co.ralsaza.frame.renderer.RendererManager;
import co.ralsaza.frame.web.HandlerManager;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public abstract class Program implements Runnable {

  public static final String DEFAULT_LOG_FORMAT = "%d{yyyy-MMM-dd}T%d{HH:mm:ss.SSS} [%t] %p %c %x - %m%n";

  /**
   * Shared by all instances; stays null unless loader() is called before start().
   */
  private static ClassLoader loader = null;

  private Option option;

  private Logger logger;

  private HandlerManager manager;

  public Option option() {
    return option;
  }

  public Logger logger() {
    synchronized (this) {
      // Created lazily under the lock, so the first caller from any thread sets it up once.
      if (this.logger == null) {
        this.logger = Logger.getLogger(Program.class);
      }
      return this.logger;
    }
  }

  /**
   * The manager is claimed and started under the lock, so a second start() fails and a stop() from
   * another thread waits until the startup is done.
   */
  public void start(File base, int port, String architecture, String environment) throws Exception {
    synchronized (this) {
      if (this.manager != null) { throw new RuntimeException("already started"); }
      this.manager = new HandlerManager(base, port, architecture, environment, loader);
      logger().info("starting");
      this.manager.start();
      logger().info("started");
    }
  }

  public void stop() throws Exception {
    HandlerManager manager;
    synchronized (this) {
      manager = this.manager;
      this.manager = null;
    }
    // The manager is taken and cleared under the lock, so a second stop(), or one with nothing
    // started, returns here.
    if (manager == null) { return; }

    logger().info("stopping");
    manager.stop();
    logger().info("stopped");
  }

  public void output(File base, File output, String architecture, String environment) throws Exception {
    logger().info("precompile start");
    logger().info("output: " + output.getAbsolutePath());

    // An existing output directory is deleted with its contents, so each precompile starts empty.
    if (output.exists()) {
      FileUtils.deleteDirectory(output);
    }
    output.mkdirs();

    RendererManager manager = new RendererManager(
      base,
      new PropertiesConfiguration(new File(base, "consoliframe.project.properties")).subset("renderer"),
      architecture,
      environment
    );
    try {
      manager.renderAll(output);
    } finally {
      manager.dispose();
    }
    logger().info("precompile completed");
  }

  public static void loader(ClassLoader instance) {
    synchronized (Program.class) {
      loader = instance;
    }
  }

  public static void main(String[] arguments) {
    Option option = new Option();
    if (!option.parse(System.err, arguments)) {
      option.usage(System.err);
      System.exit(1);
    }

    Program program = option.batch() ? new BatchProgram() : new GraphicalProgram();
    program.option = option;
    program.run();
  }
}
