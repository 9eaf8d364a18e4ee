/*
 * Parses command-line arguments of the form "-key [value]" into launch settings that callers then
 * read through the accessor methods. parse() first collects every recognized key into a map keyed
 * by the Parameter enum. It then applies the map entries to fields in a fixed order and checks the
 * server-mode requirements. usage() prints help text built from the same enum. Accessors return
 * their defaults until parse() has run, and a false result from parse() tells the caller to show
 * usage instead of launching.
 */
package co.ralsaza.frame;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class Option {

// -----------------------------------------------------------------------------
//  data types
// -----------------------------------------------------------------------------

    /**
     * parameters from command-line arguments
     */
    public enum Parameter {

        /**
         * A null value marks a flag that takes no argument. A non-null value is the placeholder
         * name shown by usage(), and it tells parse() to consume the next argument as this
         * option's value.
         */
        HELP(null, "show usage and exit"),
        SERVER(null, "launch server mode"),

        /**
         * The lowercased constant name is the command-line key, so BASE is typed as -base; parse()
         * uppercases its input, so -Base matches as well.
         */
        BASE("PATH", "set base path", "server mode required"),
        OUTPUT("PATH", "precompile to PATH and exit", "server mode only"),
        PORT("NUMBER", "set port number", "server mode only"),
        ARCH("ARCHITECTURE", "set architecture", "default: none"),
        ENV("ENVIRONMENT", "set environment", "default: none");

        private String value;
        private String[] description;

        Parameter(String value, String ... description) {
            this.value = value;
            this.description = description;
        }

        public String value() { return value; }

        public String[] description() { return description; }

    }

// -----------------------------------------------------------------------------
//  properties
// -----------------------------------------------------------------------------

    /**
     * launch type
     */
    private boolean server;

    public boolean server() { return server; }

    /**
     * base directory
     */
    private File base = null;

    public File base() { return base; }

    /**
     * output directory
     */
    private File output = null;

    public File output() { return output; }

    /**
     * port number
     */
    private int port = -1;

    /**
     * -1 means the option was not given. The server-mode check treats any negative port this way,
     * including an explicit "-port -5".
     */
    public int port() { return port; }

    /**
     * architecture tag
     */
    private String architecture = null;

    public String architecture() { return architecture; }

    /**
     * environment tag
     */
    private String environment = null;

    public String environment() { return environment; }

// -----------------------------------------------------------------------------
//  operations
// -----------------------------------------------------------------------------

    /**
     * parse arguments
     */
    public boolean parse(PrintStream output, String [] arguments) {

        // map of Parameter to values
        Map<Parameter, String> map = new HashMap<Parameter, String>();

        // parse arguments into map
        int index = 0;
        // The loop index is also advanced inside the body when an option consumes its value, so
        // the next pass starts at the following key.
        for (index = 0; index < arguments.length; index++) {

            // get parameter key (starting with '-')
            String argument = arguments[index];
            // An empty string, or any token not starting with '-', stops parsing; for example
            // "8080" given without -port is rejected here.
            if ((argument.length() < 1) || (argument.charAt(0) != '-')) {
                output.println("expected parameter key instead of " + argument);
                return false;
            }

            // check parameter key
            Parameter parameter;
            try {
                // valueOf throws for an unknown name, so "-foo", or "-" alone (which gives an
                // empty name), ends up in the catch block and is reported as invalid.
                parameter = Parameter.valueOf(argument.substring(1).toUpperCase());
            } catch (Exception exception) {
                output.println("invalid option " + argument);
                return false;
            }

            // check option values
            if (parameter.value() == null) {
                // A flag is stored with a null value; containsKey still sees it. A key given twice
                // keeps the later value, so "-port 1 -port 2" yields 2.
                map.put(parameter, null);
            } else {
                // The next argument is taken as the value even if it starts with '-', so "-base
                // -server" sets base to the text "-server".
                index++;
                if (arguments.length <= index) {
                    output.println("missing value for option " + argument);
                    return false;
                }
                map.put(parameter, arguments[index]);
            }
        }

        // handle HELP parameter
        if (map.containsKey(Parameter.HELP)) {
            // Help wins over every other option and returns before any field is set, so the caller
            // prints usage.
            return false;
        }

        // configure launch type
        if (map.containsKey(Parameter.SERVER)) {
            // Fields are assigned before validation, so a later false return leaves the earlier
            // fields set.
            server = true;
        }

        // check ARCHITECTURE
        if (map.containsKey(Parameter.ARCH)) {
            architecture = map.get(Parameter.ARCH);
        }

        // check ENVIRONMENT
        if (map.containsKey(Parameter.ENV)) {
            environment = map.get(Parameter.ENV);
        }

        // configure base directory
        if (map.containsKey(Parameter.BASE)) {
            base = new File(map.get(Parameter.BASE));
            // The base path must already exist as a directory. The output path is not checked
            // here, because Program.output() deletes and recreates it.
            if (!base.isDirectory()) {
                output.println("invalid directory for option -base");
                return false;
            }
        }

        // configure output directory
        if (map.containsKey(Parameter.OUTPUT)) {
            // The field is written through this because the PrintStream parameter shadows it.
            this.output = new File(map.get(Parameter.OUTPUT));
        }

        // check port if specified
        if (map.containsKey(Parameter.PORT)) {
            try {
                // A non-numeric value such as "80a" fails here; negative numbers parse without
                // error.
                port = Integer.parseInt(map.get(Parameter.PORT));
            } catch (Exception exception) {
                output.println("invalid value for option -port");
                return false;
            }
        }

        // if server mode, validate configurated parameters
        if (server) {
            // These checks run only in server mode; without -server, the base, port and output
            // values are kept but not required.
            if (base == null) {
                output.println("option -base required");
                return false;
            }
            // Either option is enough: a port leads to serving, an output directory leads to
            // precompiling.
            if ((port < 0) && (this.output == null)) {
                output.println("option -port or -output required");
                return false;
            }
        }

        return true;
    }

    /**
     * print usage to output stream
     */
    public void usage(PrintStream output) {
        output.println("options:");
        for (Parameter parameter : Parameter.values()) {
            // Each entry prints as, for example, "  -port NUMBER", followed by its description
            // lines indented by four spaces.
            output.print("  -" + parameter.name().toLowerCase());
            if (parameter.value() != null) {
                output.print(" " + parameter.value());
            }
            output.println();
            for (String description : parameter.description) {
                output.println("    " + description);
            }
        }
    }

}
