/*
 * Starts the boot jar named by the boot.jar system property in a separate JVM in batch mode
 * against a temporary project. It waits until the port accepts connections, then fetches a static
 * page and a project servlet loaded from the project's bin folder. A second test reads a
 * classpath: URL through the launcher's Handler.
 */
package co.ralsaza.frame.boot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import co.ralsaza.frame.boot.classpath.Handler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged launcher jar as the README does.
 */
public class ProgramIT {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static final String SERVLET = "co/ralsaza/frame/web/EchoServlet.class";

  @Test
  public void servesDocumentAndProjectServlet() throws Exception {
    File base = folder.getRoot();
    new File(base, "lib").mkdir();
    new File(base, "inc").mkdir();
    FileUtils.write(new File(base, "web/page.txt"), "page", UTF_8);
    FileUtils.write(new File(base, "consoliframe.project.properties"),
        "servlet.echo.class=co.ralsaza.frame.web.EchoServlet\nservlet.echo.pattern=/echo\n", UTF_8);
    // The compiled EchoServlet is copied from the test classpath into bin under its package path,
    // so the launched process can load it as a project class.
    FileUtils.copyURLToFile(getClass().getClassLoader().getResource(SERVLET), new File(base, "bin/" + SERVLET));

    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    // Output and errors from the child JVM go to console.log in the project folder for reading
    // after a failure.
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", System.getProperty("boot.jar"),
        "-batch", "-base", base.getPath(), "-port", Integer.toString(port), "-env", "dev")
        .redirectErrorStream(true).redirectOutput(new File(base, "console.log")).start();
    try {
      waitFor(port, process);
      assertEquals("page", get(port, "/page.txt"));
      assertEquals("dev", get(port, "/echo"));
    } finally {
      // Destroying and then waiting for the child in finally keeps it from holding the port and
      // the temporary folder after the test, even when an assertion fails.
      process.destroy();
      process.waitFor();
    }
  }

  @Test
  public void classpathUrlWithoutSlashStartsAtTheRoot() throws Exception {
    // The Handler is passed directly to the URL constructor. A path with no leading slash is still
    // resolved from the classpath root, and the list file is expected to name exactly one jar
    // followed by a newline.
    URL list = new URL(null, "classpath:co/ralsaza/frame/boot/lib/export/list", new Handler());
    assertEquals("javax.servlet-3.0.0.v201112011016.jar\n", IOUtils.toString(list, UTF_8));
  }

  private static void waitFor(int port, Process process) throws Exception {
    // Tries a TCP connect every 100 ms, up to 300 times, and stops early if the process has died;
    // both cases end in the same exception.
    for (int i = 0; i < 300 && process.isAlive(); i++) {
      try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
        return;
      } catch (IOException exception) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("launcher did not listen on " + port);
  }

  private static String get(int port, String path) throws Exception {
    return IOUtils.toString(new URL("http://127.0.0.1:" + port + path), UTF_8);
  }
}
