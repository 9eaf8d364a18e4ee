/*
 * Wraps a Rhino Context entered when the object is built, and evaluates scripts against the scope
 * a subclass supplies. Source comes from strings, readers, files or classpath resources read as
 * UTF-8. set() exposes Java values to scripts as global names, and call() invokes a named global
 * function. dispose() exits the context at most once.
 */
package co.ralsaza.frame.ecmascript;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class ScriptContext {

  private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");

  /**
   * Context.enter() ties the context to the thread that constructs this object.
   */
  private Context context = Context.enter();

  protected Context context() {
    return context;
  }

  protected abstract Scriptable scope();

  protected Object evaluate(Reader reader, String filename, int lineno) throws IOException {
    return context.evaluateReader(scope(), reader, filename, lineno, null);
  }

  protected Object evaluate(Reader reader, String filename) throws IOException {
    return evaluate(reader, filename, 1);
  }

  protected Object evaluate(Reader reader) throws IOException {
    return evaluate(reader, "unknown", 1);
  }

  protected Object evaluate(String script, String filename, int lineno) {
    return context.evaluateString(scope(), script, filename, lineno, null);
  }

  protected Object evaluate(String script, String filename) {
    return evaluate(script, filename, 1);
  }

  protected Object evaluate(String script) {
    return evaluate(script, "unknown", 1);
  }

  protected void include(InputStream stream, String filename) throws IOException {
    Reader reader = null;
    try {
      reader = new InputStreamReader(new BufferedInputStream(stream), CHARSET_UTF_8);
      evaluate(reader, filename);
    } finally {
      // Closing the reader also closes the underlying stream, including the one opened by
      // include(File) or include(String).
      if (reader != null) { reader.close(); }
    }
  }

  public void include(File file) throws IOException {
    include(new FileInputStream(file), file.getAbsolutePath());
  }

  public void include(String resource) throws IOException {
    URL url = getClass().getResource(resource);
    if (url == null) { throw new FileNotFoundException(resource); }
    include(url.openStream(), url.toString());
  }

  public void set(String name, Object value) {
    ScriptableObject.putProperty(scope(), name, Context.javaToJS(value, scope()));
  }

  public Object call(String reference, Object... arguments) {
    // If the name is undefined, Rhino returns NOT_FOUND, and the cast fails with
    // ClassCastException, as it does for any non-function value.
    Function function = (Function) scope().get(reference, scope());
    return function.call(context, scope(), function, arguments);
  }

  public void dispose() {
    Context context;
    synchronized (this) {
      context = this.context;
      // Clearing the field under the lock makes any later dispose() return early.
      this.context = null;
    }
    if (context == null) { return; }
    // A context entered on another thread, as when a shutdown hook stops the server, is left to
    // that thread.
    if (Context.getCurrentContext() != context) { return; }

    Context.exit();
  }
}
