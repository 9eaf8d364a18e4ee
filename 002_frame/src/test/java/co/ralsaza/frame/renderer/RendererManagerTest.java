/*
 * Builds one project shared by all tests, with a template renderer for html and a Less renderer
 * for css fed from .less sources, and renders through dispatch into a byte buffer. The tests cover
 * extend, base and include with page script, Less compilation with an import and url rewriting,
 * and a syntax error.
 */
package co.ralsaza.frame.renderer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RendererManagerTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static RendererManager manager;

  private static void write(String path, String text) throws Exception {
    FileUtils.write(new File(folder.getRoot(), path), text, UTF_8);
  }

  @BeforeClass
  public static void configure() throws Exception {
    // Under renderer.file.<ext>, class picks the renderer and source gives the extension that is
    // read in place of the requested one, so /sub/style.css comes from web/sub/style.less.
    write("consoliframe.project.properties",
        "renderer.file.html.class=co.ralsaza.frame.renderer.TemplateRenderer\n"
        + "renderer.file.css.class=co.ralsaza.frame.renderer.LessCssRenderer\n"
        + "renderer.file.css.source=.less\n");
    PropertiesConfiguration config = new PropertiesConfiguration(new File(folder.getRoot(), "consoliframe.project.properties"));
    // The title comes before extend and lands where layout.html, included from inc, places base.
    // The expected output shows that the page script can call capitalize and sortBy and can read
    // the requested path as path.
    write("web/page.html", "<title><%= 'hello'.capitalize() %></title><%@extend%><%@include layout.html%>");
    write("inc/layout.html", "<html><%@base%><ul><% [3, 1, 2].sortBy().forEach(function (n) { %><li><%= n %></li><% }); %></ul><p><%= path %></p></html>");
    write("web/sub/style.less", "@import \"colors.less\";\n@pad: 4px;\n.box { padding: @pad; .title { color: @main; background: url(\"img/bg.png\"); } }\n");
    write("inc/colors.less", "@main: #336699;\n");
    // An unclosed block, used by the error test.
    write("web/broken.less", ".box { color: red;\n");
    // Only the renderer subset of the configuration is passed, and the last two arguments are null
    // here.
    manager = new RendererManager(folder.getRoot(), config.subset("renderer"), null, null);
  }

  /**
   * On another thread than the one that made it, as a server stopped by a shutdown hook.
   */
  @AfterClass
  public static void dispose() throws Exception {
    // Disposing from a new executor thread checks release from a thread other than the creating
    // one, and get() rethrows any failure.
    Executors.newSingleThreadExecutor().submit(manager::dispose).get();
  }

  private static String render(String path) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Every test path is expected to be handled, so dispatch must return true.
    assertTrue(manager.dispatch(path, output));
    return output.toString("UTF-8");
  }

  @Test
  public void rendersTemplate() throws Exception {
    assertEquals("<html><title>Hello</title><ul><li>1</li><li>2</li><li>3</li></ul><p>/page.html</p></html>", render("/page.html"));
  }

  @Test
  public void compilesLessAndRewritesUrls() throws Exception {
    String css = render("/sub/style.css");
    // Nested rules are flattened, the variable and the import are resolved, and the relative url
    // is rewritten against the requested folder sub with a numeric query appended.
    assertTrue(css, css.matches("\\.box \\{\n  padding: 4px;\n\\}\n\\.box \\.title \\{\n  color: #336699;\n"
        + "  background: url\\('\\.\\./img/bg\\.png\\?\\d+'\\);\n\\}\n"));
  }

  @Test
  public void failsOnLessSyntaxError() throws Exception {
    try {
      render("/broken.css");
      fail("rendered a broken stylesheet");
    } catch (RuntimeException exception) {
      // The error message names the requested css path.
      assertTrue(exception.getMessage(), exception.getMessage().contains("broken.css"));
    }
  }
}
