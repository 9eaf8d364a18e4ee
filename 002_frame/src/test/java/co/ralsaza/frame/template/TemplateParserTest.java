/*
 * Checks TemplateParser through a resolver that looks up include names under inc and returns null
 * for a missing file, so the parser itself must raise the error.
 */
package co.ralsaza.frame.template;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateParserTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String parse(String page) throws IOException {
    final File inc = new File(folder.getRoot(), "inc");
    File file = new File(folder.getRoot(), "page.html");
    FileUtils.write(file, page, UTF_8);
    TemplateParser parser = new TemplateParser(new TemplateParser.FileResolver() {
      @Override
      public File file(String path) {
        File file = new File(inc, path);
        // Returning null for a name that is not a file is what makes parse throw its
        // include-not-found IOException.
        return file.isFile() ? file : null;
      }
    }, UTF_8);
    parser.parse(file);
    return parser.content();
  }

  @Test
  public void includeParsesTheFileInPlace() throws Exception {
    FileUtils.write(new File(folder.getRoot(), "inc/head.html"), "<head><%@include title.html%></head>", UTF_8);
    FileUtils.write(new File(folder.getRoot(), "inc/title.html"), "<title><%= path %></title>", UTF_8);
    // Nested includes expand in place, while expression and script tags pass through unchanged for
    // the page script.
    assertEquals("<html><head><title><%= path %></title></head><% var x = 1; %></html>",
        parse("<html><%@include head.html%><% var x = 1; %></html>"));
  }

  @Test
  public void extendMovesWhatCameBeforeToBase() throws Exception {
    FileUtils.write(new File(folder.getRoot(), "inc/layout.html"), "<body><%@base%></body>", UTF_8);
    // Spaces inside the directive are allowed. The text before extend is rendered where the
    // layout's base appears, not where it stood in the page.
    assertEquals("<html><body><p>page</p></body></html>",
        parse("<p>page</p><% @ extend %><html><% @include layout.html %></html>"));
  }

  @Test
  public void missingIncludeFails() throws Exception {
    try {
      parse("<%@include missing.html%>");
      fail("parsed a missing include");
    } catch (IOException exception) {
      // The message carries the include name as written.
      assertTrue(exception.getMessage().contains("missing.html"));
    }
  }
}
