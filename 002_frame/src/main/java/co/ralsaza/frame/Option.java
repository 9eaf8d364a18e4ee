/*
 * Turns command-line arguments of the form -key or -key value into the settings Program reads.
 * parse() first collects every argument into a map keyed by Parameter and stops at the first
 * malformed token. It then applies each entry and checks what batch mode requires. usage() prints
 * the same Parameter list as help text.
 */
package co.ralsaza.frame;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class Option {

  /**
   * The lowercased name prefixed with '-' is the flag; a non-null value names the argument it
   * takes, and description holds its help lines.
   */
  public static enum Parameter {
    HELP(null, "show usage and exit"),
    BATCH(null, "launch batch mode"),
    BASE("PATH", "set base path", "batch mode: required"),
    OUTPUT("PATH", "precompile to PATH and exit", "batch mode only"),
    PORT("NUMBER", "set port number", "batch mode only"),
    ARCH("ARCHITECTURE", "set architecture", "default or '!': none"),
    ENV("ENVIRONMENT", "set environment", "default or '!': none");

    private String value;
    private String[] description;

    private Parameter(String value, String... description) {
      this.value = value;
      this.description = description;
    }

    public String value() {
      return value;
    }

    public String[] description() {
      return description;
    }
  }

  private boolean batch = false;
  private File base = null;
  private File output = null;
  /**
   * -1 means no port was given; batch mode then needs -output.
   */
  private int port = -1;
  private String architecture = null;
  private String environment = null;

  public boolean batch() {
    return batch;
  }

  public File base() {
    return base;
  }

  public File output() {
    return output;
  }

  public int port() {
    return port;
  }

  public String architecture() {
    return architecture;
  }

  public String environment() {
    return environment;
  }

  public boolean parse(PrintStream output, String[] arguments) {
    Map<Parameter,String> map = new HashMap<Parameter,String>();

    int index = 0;
    for(index = 0; index < arguments.length; index ++) {
      String argument = arguments[index];
      if (argument.length() < 1 || argument.charAt(0) != '-') {
        output.println("expected parameter key instead of " + argument);
        return false;
      }

      Parameter parameter;
      try {
        // Matching ignores case, so -Base selects BASE; an unknown name makes valueOf throw.
        parameter = Parameter.valueOf(argument.substring(1).toUpperCase());
      } catch (Exception exception) {
        output.println("invalid option " + argument);
        return false;
      }

      // A repeated flag replaces its earlier map entry, so the last value wins.
      if (parameter.value == null) {
        map.put(parameter, null);
      } else {
        // The next argument is taken as-is even if it starts with '-', so -base -port sets the
        // base path to "-port".
        index ++;
        if (arguments.length <= index) {
          output.println("missing value for option " + argument);
          return false;
        }
        map.put(parameter, arguments[index]);
      }
    }

    // Help gives false only after the whole list has been checked, so main prints usage and exits
    // with status 1.
    if (map.containsKey(Parameter.HELP)) {
      return false;
    }

    if (map.containsKey(Parameter.BATCH)) {
      this.batch = true;
    }

    if (map.containsKey(Parameter.ARCH)) {
      String value = map.get(Parameter.ARCH);
      // An empty value or '!' clears the setting, so -arch ! means no architecture.
      if ((value == null) || (value.isEmpty()) || (value.equals("!"))) {
        this.architecture = null;
      } else {
        this.architecture = value;
      }
    }

    if (map.containsKey(Parameter.ENV)) {
      String value = map.get(Parameter.ENV);
      if ((value == null) || (value.isEmpty()) || (value.equals("!"))) {
        this.environment = null;
      } else {
        this.environment = value;
      }
    }

    if (map.containsKey(Parameter.BASE)) {
      this.base = new File(map.get(Parameter.BASE));
      // The base must be an existing directory; -output gets no such check.
      if (!this.base.isDirectory()) {
        output.println("invalid directory for option -base");
        return false;
      }
    }

    if (map.containsKey(Parameter.OUTPUT)) {
      this.output = new File(map.get(Parameter.OUTPUT));
    }

    if (map.containsKey(Parameter.PORT)) {
      try {
        // No range check is done here; a negative value counts as no port in the batch check
        // below.
        this.port = Integer.parseInt(map.get(Parameter.PORT));
      } catch (Exception exception) {
        output.println("invalid value for option -port");
        return false;
      }
    }

    if (this.batch) {
      if (this.base == null) {
        output.println("option -base required");
        return false;
      }

      // A port to serve on or an output path to precompile to is needed; when both are given,
      // BatchProgram uses the output path.
      if ((this.port < 0) && (this.output == null)) {
        output.println("option -port or -output required");
        return false;
      }
    }

    return true;
  }

  public void usage(PrintStream output) {
    output.println("options:");
    for (Parameter parameter : Parameter.values()) {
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
