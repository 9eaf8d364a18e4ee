/*
 * Drives Program.main through its Swing windows against a temporary home folder and project,
 * finding windows by class and controls by type and label. It polls throughout, because windows
 * open and the server starts away from the test thread. One test covers the project selection
 * window. Another covers the main window's start, stop and output buttons over real HTTP, and a
 * third checks that closing the main window stops the server before the program calls exit. Tests
 * leave frames open, so tearDown disposes every frame on the event thread.
 */
package co.ralsaza.frame;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.ralsaza.frame.graphical.ProjectMainFrame;
import co.ralsaza.frame.graphical.ProjectSelectFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the desktop windows as a user does, on the display that the test command provides.
 */
public class GraphicalProgramTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File project;

  @Before
  public void setUp() throws Exception {
    // Pointing user.home at the temporary folder keeps the user settings file, which the select
    // test writes and then reads back, inside the test.
    System.setProperty("user.home", folder.newFolder("home").getPath());
    project = folder.newFolder("project");
    // The project gets lib and inc folders, one page under web holding the text "page", and a
    // project properties file that defines the dev environment; later GETs and the output copy are
    // compared against that text.
    new File(project, "lib").mkdir();
    new File(project, "inc").mkdir();
    FileUtils.write(new File(project, "web/page.txt"), "page", UTF_8);
    FileUtils.write(new File(project, "consoliframe.project.properties"), "environment.dev=development\n", UTF_8);
  }

  @After
  public void tearDown() throws Exception {
    // invokeAndWait blocks until every frame is disposed, so the next test's window() probe cannot
    // match a frame still showing from this one.
    SwingUtilities.invokeAndWait(() -> {
      for (Frame frame : Frame.getFrames()) {
        frame.dispose();
      }
    });
  }

  /**
   * Polls up to 300 times with a 100 ms sleep, about 30 seconds in all, and returns the first
   * value that is neither null nor Boolean.FALSE. This lets one helper wait for a frame as well as
   * for a boolean condition such as a button becoming enabled; an exception from the probe ends
   * the wait at once.
   */
  private static <T> T waitFor(Callable<T> probe) throws Exception {
    for (int i = 0; i < 300; i++) {
      T value = probe.call();
      if (value != null && !Boolean.FALSE.equals(value)) { return value; }
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }

  private static <T extends Frame> T window(Class<T> type) throws Exception {
    return waitFor(() -> {
      for (Frame frame : Frame.getFrames()) {
        // Only a showing frame counts, so a frame that exists but is not yet visible keeps the
        // wait going.
        if (type.isInstance(frame) && frame.isShowing()) { return type.cast(frame); }
      }
      return null;
    });
  }

  /**
   * Depth-first search that returns the first match in component order. When text is given, the
   * match is cast to AbstractButton to compare its label; null text takes the first component of
   * the type.
   */
  private static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type, text);
        if (found != null) { return found; }
      }
    }
    return null;
  }

  /**
   * A refused connection surfaces here as an IOException, which the stop check relies on.
   */
  private static String get(int port) throws IOException {
    return IOUtils.toString(new URL("http://127.0.0.1:" + port + "/page.txt"), UTF_8);
  }

  @Test
  public void selectWindowChecksTheFolderAndOpensTheProject() throws Exception {
    File plain = folder.newFolder("plain");
    File settings = new File(System.getProperty("user.home"), "consoliframe.user.properties");
    // The history lists two folders joined by the path separator: plain, which has no project
    // properties file, then project.
    FileUtils.write(settings, "project_select_frame.history = " + plain + File.pathSeparator + project + "\n", UTF_8);

    Program.main(new String[0]);
    ProjectSelectFrame frame = window(ProjectSelectFrame.class);
    AbstractButton ok = find(frame, AbstractButton.class, "決定");
    @SuppressWarnings("unchecked")
    JComboBox<File> history = find(frame, JComboBox.class, null);
    // The OK button "決定" starts disabled and becomes enabled only after index 1, the project
    // folder, is selected.
    assertFalse(ok.isEnabled());
    SwingUtilities.invokeAndWait(() -> history.setSelectedIndex(1));
    assertTrue(ok.isEnabled());

    SwingUtilities.invokeAndWait(ok::doClick);
    // Opening the project shows the main window titled with its absolute path and moves that path
    // to the front of the saved history, ahead of plain.
    assertEquals("consoliframe - " + project.getAbsolutePath(), window(ProjectMainFrame.class).getTitle());
    assertEquals(project.getAbsolutePath() + File.pathSeparator + plain.getAbsolutePath(),
        new PropertiesConfiguration(settings).getString("project_select_frame.history"));
  }

  /**
   * Binding port 0 on loopback lets the system choose a port, which is freed when the socket
   * closes so the program's server can bind it.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Opens the project's main window and starts its server with 開始 on the given port. */
  private ProjectMainFrame openAndStart(int port) throws Exception {
    // With -base the program opens the main window for that project, which window() then waits
    // for.
    Program.main(new String[] { "-base", project.getPath() });
    ProjectMainFrame frame = window(ProjectMainFrame.class);
    // The spinner change and the clicks run on the event thread. Start completes in the
    // background, so an enabled "停止" stop button is taken as the sign that the server is up.
    SwingUtilities.invokeAndWait(() -> find(frame, JSpinner.class, null).setValue(port));
    SwingUtilities.invokeAndWait(find(frame, AbstractButton.class, "開始")::doClick);
    waitFor(find(frame, AbstractButton.class, "停止")::isEnabled);
    return frame;
  }

  @Test
  public void mainWindowStartsStopsAndPrecompiles() throws Exception {
    int port = freePort();
    ProjectMainFrame frame = openAndStart(port);
    AbstractButton start = find(frame, AbstractButton.class, "開始");
    AbstractButton stop = find(frame, AbstractButton.class, "停止");
    AbstractButton output = find(frame, AbstractButton.class, "実行");
    // After start the page is served; after stop, the start button is enabled again and a further
    // GET must be refused.
    assertEquals("page", get(port));
    SwingUtilities.invokeAndWait(stop::doClick);
    waitFor(start::isEnabled);
    try {
      get(port);
      fail("still served after stop");
    } catch (IOException expected) {
      // refused
    }

    // The "実行" button writes the project output into out in the background. The wait therefore
    // needs both the copied file and the button enabled again before the file is read.
    SwingUtilities.invokeAndWait(output::doClick);
    File page = new File(project, "out/page.txt");
    waitFor(() -> page.isFile() && output.isEnabled());
    assertEquals("page", FileUtils.readFileToString(page, UTF_8));
  }

  @Test
  @SuppressWarnings("removal")
  public void closingTheMainWindowStopsTheServerBeforeExit() throws Exception {
    int port = freePort();
    ProjectMainFrame frame = openAndStart(port);

    // Completed with whether the port still accepted a connection at the moment the program called
    // exit.
    CompletableFuture<Boolean> servingAtExit = new CompletableFuture<>();
    // This security manager permits everything except exit. checkExit probes the port, records the
    // result, then throws so the test JVM keeps running.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) { }

      @Override
      public void checkExit(int status) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
          servingAtExit.complete(true);
        } catch (IOException refused) {
          servingAtExit.complete(false);
        }
        throw new SecurityException("exit " + status);
      }
    });
    try {
      // The close event is posted without waiting, so the test thread stays free to wait up to 30
      // seconds on the future that checkExit completes.
      SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
      assertFalse("still served when the program exits", servingAtExit.get(30, TimeUnit.SECONDS));
    } finally {
      // Clearing the manager in finally restores normal exit for the rest of the run even when the
      // assertion fails.
      System.setSecurityManager(null);
    }
  }
}
