package co.ralsaza.frame;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Class that implements a program that supports only a server.
 */
public class ServerProgram extends Program {

    /**
     * Setup logging, then apply a configuration file if found.
     * @throws IOException
     */
    protected void loggingSetup() throws IOException {
        File path = new File(option().base(), "log");

        if (!path.isDirectory()) {
            // mkdir creates only the last directory, so the base directory must already exist.
            path.mkdir();
        }

        // The true flag appends to base/log/server.log across runs instead of truncating it.
        BasicConfigurator.configure(new FileAppender(new PatternLayout(DEFAULT_LOG_FORMAT), new File(path, "server.log").getAbsolutePath(), true));

        // Set the default log level to INFO.
        Logger.getRootLogger().setLevel(Level.INFO);

        // Check for and load a Log4j configuration file.
        path = new File(path, "log4j.properties");
        if (path.exists() && path.canRead()) {
            // Loaded after the defaults so its settings override the INFO root level.
            PropertyConfigurator.configure(path.getAbsolutePath());
        }
    }

    @Override
    public void run() {
        // Use a shutdown hook to stop the program when the JVM terminates.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    // Shutdown hooks also run after System.exit(2) below, so stop is called even
                    // when logging setup or start failed.
                    ServerProgram.this.stop();
                } catch (Exception throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        try {
            // Setup logging.
            loggingSetup();

            // A non-null output option takes precedence, and the port is then not used.
            if (option().output() != null) {
                // For the output option, produce the output instead of starting the server.
                output(option().base(), option().output(), option().architecture(), option().environment());
            } else {
                start(option().base(), option().port(), option().architecture(), option().environment());
            }
        } catch (Exception throwable) {
            // Send the exception to standard error.
            throwable.printStackTrace();

            // Abort execution of the program.
            System.exit(2);
        }
    }
}
