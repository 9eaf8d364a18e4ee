/*
 * Checks Option.parse, which writes problems to the given stream and returns false, for help and
 * unknown options, the requirements of batch mode, and the "!" architecture value.
 */
package co.ralsaza.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * One buffer collects messages across the parse calls of a test, so later checks use contains
   * rather than equality.
   */
  private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

  private boolean parse(Option option, String... arguments) {
    return option.parse(new PrintStream(messages, true), arguments);
  }

  @Test
  public void rejectsHelpAndUnknownOptions() {
    // -help also makes parse return false, but it writes nothing here: after trimming, the buffer
    // holds only the -verbose error.
    assertFalse(parse(new Option(), "-batch", "-help"));
    assertFalse(parse(new Option(), "-verbose"));
    assertEquals("invalid option -verbose", messages.toString().trim());
  }

  @Test
  public void batchNeedsBaseAndPortOrOutput() throws Exception {
    assertFalse(parse(new Option(), "-batch", "-port", "8080"));
    assertTrue(messages.toString().contains("option -base required"));

    String base = folder.getRoot().getPath();
    assertFalse(parse(new Option(), "-batch", "-base", base));
    assertTrue(messages.toString().contains("option -port or -output required"));

    Option option = new Option();
    // With -base pointing at an existing folder and with -port given, batch mode is accepted and
    // the port is read as a number.
    assertTrue(parse(option, "-batch", "-base", base, "-port", "8080"));
    assertEquals(8080, option.port());
  }

  @Test
  public void bangMeansNoArchitecture() {
    Option option = new Option();
    // "!" as the -arch value yields a null architecture, and without -batch the option is not in
    // batch mode.
    assertTrue(parse(option, "-arch", "!", "-env", "dev"));
    assertNull(option.architecture());
    assertEquals("dev", option.environment());
    assertFalse(option.batch());
  }
}
