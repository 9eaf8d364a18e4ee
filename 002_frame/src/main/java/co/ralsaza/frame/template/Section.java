/*
 * Template pieces implement this to append their output to a shared builder.
 */
package co.ralsaza.frame.template;

public interface Section {
    public void render(StringBuilder sb);
}
