/*
 * Holds the top-level script scope with the standard objects; fork() makes ThreadContext children
 * that see it.
 */
package co.ralsaza.frame.ecmascript;

import org.mozilla.javascript.Scriptable;

public class RootContext extends ScriptContext {

  private final Scriptable scope = context().initStandardObjects();

  public ThreadContext fork() {
    return new ThreadContext(this);
  }

  @Override
  protected Scriptable scope() {
    return scope;
  }
}
