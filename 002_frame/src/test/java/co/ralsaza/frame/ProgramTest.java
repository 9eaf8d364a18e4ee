/*
 * Runs BatchProgram.output on a small project. It checks which variant of a file is copied for a
 * given architecture and environment, that excluded names are skipped, and that the output folder
 * is emptied first.
 */
package co.ralsaza.frame;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static void write(File root, String path, String text) throws Exception {
    FileUtils.write(new File(root, path), text, UTF_8);
  }

  @Test
  public void outputChoosesVariantsSkipsExcludesAndEmptiesFolder() throws Exception {
    File base = folder.getRoot();
    new File(base, "inc").mkdir();
    // The exclude pattern ^_ drops names that start with an underscore, here _draft.txt.
    write(base, "consoliframe.project.properties", "renderer.path.excludes=^_\n");
    write(base, "web/plain.txt", "plain");
    write(base, "web/_draft.txt", "draft");
    // A variant name puts the architecture before @ and the environment after it, and every
    // variant is written out as plain page.txt.
    write(base, "web/page.pc@dev.txt", "pc dev");
    write(base, "web/page.pc@.txt", "pc");
    write(base, "web/page.@dev.txt", "dev");
    write(base, "web/page.txt", "default");
    File output = new File(base, "out");
    // stale.txt must be gone after output, which shows the folder is cleared before writing.
    write(output, "stale.txt", "stale");

    Program program = new BatchProgram();
    program.output(base, output, "pc", "dev");
    String[] names = output.list();
    Arrays.sort(names);
    assertArrayEquals(new String[] { "page.txt", "plain.txt" }, names);
    assertEquals("plain", FileUtils.readFileToString(new File(output, "plain.txt"), UTF_8));

    // Each row gives architecture, environment and expected text. pc with dev takes the exact
    // pc@dev file, and pc with prod falls back to pc@. sp with dev takes @dev, and null with null
    // takes the plain file.
    String[][] choices = { { "pc", "dev", "pc dev" }, { "pc", "prod", "pc" }, { "sp", "dev", "dev" }, { null, null, "default" } };
    for (String[] choice : choices) {
      program.output(base, output, choice[0], choice[1]);
      assertEquals(choice[2], FileUtils.readFileToString(new File(output, "page.txt"), UTF_8));
    }
  }
}
