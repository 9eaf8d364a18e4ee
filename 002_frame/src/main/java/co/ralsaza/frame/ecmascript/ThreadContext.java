/*
 * Gives one thread its own scope that sees the root scope's names through its prototype, keeping
 * new globals local.
 */
package co.ralsaza.frame.ecmascript;

import org.mozilla.javascript.Scriptable;

public class ThreadContext extends ScriptContext {

  private final Scriptable scope;

  public ThreadContext(RootContext root) {
    scope = context().newObject(root.scope());
    scope.setPrototype(root.scope());
    scope.setParentScope(null);
  }

  @Override
  protected Scriptable scope() {
    return scope;
  }
}
