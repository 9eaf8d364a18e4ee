/*
 * Starts the program: it parses options, picks a concrete subclass from the server flag, stores
 * the options on it, and calls run(). It also holds operations that subclasses can call. start()
 * and stop() manage a single HandlerManager, guarded by the object's lock. output() precompiles
 * every document into a directory through a RendererManager. The logger is created lazily and
 * shared by all of these.
 */
package co.ralsaza.frame;

import co.ralsaza.frame.renderer.RendererManager;
import co.ralsaza.frame.web.HandlerManager;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public abstract class Program implements Runnable {

// -----------------------------------------------------------------------------
//  constants
// -----------------------------------------------------------------------------

    /**
     * default log format tag
     */
    public static final String DEFAULT_LOG_FORMAT = "%d{yyyy-MMM-dd}T%d{HH:mm:ss.SSS} [%t] %p %c %x - %m%n";

// -----------------------------------------------------------------------------
//  handlies
// -----------------------------------------------------------------------------

    /**
     * arguments
     */
    private Option option;

    /**
     * This stays null unless main() assigned it before run().
     */
    public Option option() { return option; }

    /**
     * logger
     */
    private Logger logger;

    /**
     * The logger is created under the object's lock, so concurrent first calls receive the same
     * instance; every Program uses the Program.class logger category.
     */
    public Logger logger() {
        synchronized (this) {
            if (logger == null) {
                logger = Logger.getLogger(Program.class);
            }
            return logger;
        }
    }

// -----------------------------------------------------------------------------
//  servlet operations
// -----------------------------------------------------------------------------

    /**
     * manager of servlet
     */
    private HandlerManager manager;

    /**
     * start servlet
     */
    public void start(File base, int port, String architecture, String environment) throws Exception {
        // Check and assignment are atomic, so two start() calls cannot both create a manager.
        // manager.start() runs inside the lock too, so a concurrent stop() waits for it. If it
        // throws, the field stays set and later start() calls fail until stop().
        synchronized (this) {
            if (manager != null) {
                throw new RuntimeException("already started");
            }
            manager = new HandlerManager(base, port, architecture, environment);
            logger().info("starting");
            manager.start();
            logger().info("started");
        }
    }

    /**
     * stop servlet
     */
    public void stop() throws Exception {
        HandlerManager manager;
        synchronized (this) {
            manager = this.manager;
            this.manager = null;
        }
        // The field is cleared under the lock, but the old manager is stopped outside it, so a new
        // start() can proceed while the previous manager is still stopping. A stop() without a
        // running manager, or a repeated stop(), returns quietly.
        if (manager == null) {
            return;
        }
        logger().info("stopping");
        manager.stop();
        logger().info("stopped");
    }

// -----------------------------------------------------------------------------
//  precompile
// -----------------------------------------------------------------------------

    /**
     * FILE: precompile templates to output directory
     */
    public void output(File base, File output, String architecture, String environment) throws Exception {
        logger().info("precompile start");
        logger().info("output: " + output.getAbsolutePath());

        // The whole existing output directory is removed with its contents before it is recreated,
        // so nothing from an earlier run remains.
        if (output.exists()) {
            FileUtils.deleteDirectory(output);
        }
        output.mkdirs();

        // create manager
        RendererManager manager = new RendererManager(
            base,
            new PropertiesConfiguration(
                new File(base, "consoliframe.project.properties")).subset(
                    "renderer"),
            architecture, environment);

        // create all
        try {
            // The manager reads base/consoliframe.project.properties, keeping only keys under
            // "renderer.", so "renderer.path.document" becomes "path.document". dispose() runs in
            // finally, so the renderers are released even when rendering throws.
            manager.renderAll(output);
        } finally {
            manager.dispose();
        }

        logger().info("precompile completed");
    }

// -----------------------------------------------------------------------------
//  startup sequence
// -----------------------------------------------------------------------------

    /**
     * main
     */
    public static void main(String [] arguments) {

        // parse arguments
        Option option = new Option();
        // A false result, including the -help case, prints usage to stderr and exits with status
        // 1.
        if (!option.parse(System.err, arguments)) {
            option.usage(System.err);
            System.exit(1);
        }

        // create this
        Program program = (option.server()) ? new ServerProgram() : new GraphicalProgram();
        // The option is set before run() so that the subclass can read it there.
        program.option = option;

        // run
        program.run();

    }

}
