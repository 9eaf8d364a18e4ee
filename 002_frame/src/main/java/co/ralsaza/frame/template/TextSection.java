/*
 * Section holding fixed text, rendered by appending it unchanged to the builder.
 */
package co.ralsaza.frame.template;

public class TextSection implements Section {
    /*field*/ private final String s;
    /*init*/  public TextSection(String s) { this.s = s; }
    /*method*/public void render(StringBuilder sb) { sb.append(s); }
}
