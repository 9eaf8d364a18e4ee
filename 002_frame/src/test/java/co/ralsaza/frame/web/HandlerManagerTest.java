/*
 * Starts one HandlerManager on a free loopback port for all tests. The project has a page, a
 * basic-auth handler with one user, and a project servlet bound to /echo. Each test builds its own
 * request through get, which optionally sends alice's credentials and never follows redirects.
 */
package co.ralsaza.frame.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandlerManagerTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static int port;

  private static HandlerManager manager;

  @BeforeClass
  public static void start() throws Exception {
    File base = folder.getRoot();
    new File(base, "lib").mkdir();
    new File(base, "inc").mkdir();
    FileUtils.write(new File(base, "web/page.html"), "<p>page</p>", UTF_8);
    // handler.auth.user.<name> gives that user's password; servlet.<id>.class and
    // servlet.<id>.pattern register a servlet class and its URL pattern.
    FileUtils.write(new File(base, "consoliframe.project.properties"),
        "handler.auth.class=co.ralsaza.frame.web.AuthenticateHandler\n"
        + "handler.auth.user.alice=secret\n"
        + "servlet.echo.class=" + EchoServlet.class.getName() + "\n"
        + "servlet.echo.pattern=/echo\n", UTF_8);
    // The socket is closed before start, so the manager can bind the chosen port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    // "dev" is the environment that EchoServlet later reads from its init parameter and echoes
    // back.
    manager = new HandlerManager(base, port, null, "dev", null);
    manager.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    manager.stop();
  }

  private static HttpURLConnection get(String path, String password) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    // Without this the connection would follow the 301, and the Location header could not be
    // checked.
    connection.setInstanceFollowRedirects(false);
    if (password != null) {
      String pair = "alice:" + password;
      // The Basic credential is the Base64 of user:password in UTF-8.
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(UTF_8)));
    }
    return connection;
  }

  private static String body(HttpURLConnection connection) throws Exception {
    return IOUtils.toString(connection.getInputStream(), UTF_8);
  }

  @Test
  public void servesDocumentWithTypeAndNoCache() throws Exception {
    HttpURLConnection connection = get("/page.html", "secret");
    assertEquals(200, connection.getResponseCode());
    assertEquals("text/html", connection.getContentType());
    assertEquals("no-cache", connection.getHeaderField("Cache-Control"));
    assertEquals("no-cache", connection.getHeaderField("Pragma"));
    assertEquals("<p>page</p>", body(connection));
  }

  @Test
  public void redirectsFolderToIndex() throws Exception {
    HttpURLConnection connection = get("/", "secret");
    assertEquals(301, connection.getResponseCode());
    // A folder request is redirected with 301 to default.html in that folder.
    assertEquals("/default.html", connection.getHeaderField("Location"));
  }

  @Test
  public void asksForThePassword() throws Exception {
    // A missing password and a wrong one both get 401, and the response carries a Basic realm
    // challenge.
    assertEquals(401, get("/page.html", null).getResponseCode());
    HttpURLConnection connection = get("/page.html", "wrong");
    assertEquals(401, connection.getResponseCode());
    assertTrue(connection.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
  }

  @Test
  public void runsProjectServletWithSession() throws Exception {
    HttpURLConnection connection = get("/echo", "secret");
    assertEquals(200, connection.getResponseCode());
    assertEquals("dev", body(connection));
    // The session cookie name ends with the server's port.
    assertTrue(connection.getHeaderField("Set-Cookie").startsWith("CO_RALSAZA_SESSION_" + port + "="));
  }

  @Test
  public void answersUnknownPathWithNotFound() throws Exception {
    // An authenticated request for a path with no file still gets 404.
    assertEquals(404, get("/missing.html", "secret").getResponseCode());
  }
}
