/*
 * Holds an ordered list of sections and renders them in sequence; extend() moves everything
 * appended so far into a BaseSection, which base() later re-inserts at the current point.
 */
package co.ralsaza.frame.template;

import java.util.ArrayList;
import java.util.List;

public class NestedSection implements Section {
    /*field*/ 	private BaseSection base = null;
    /*field*/ 	private List<Section> list = new ArrayList<>();
    /*mutator*/ public void append(Section s) { list.add(s); }
    /*mutator*/ public void extend() {
        base = new BaseSection(list);
        list = new ArrayList<>();
    }
    /*mutator*/ public void base() {
        if (base == null) return;
        append(base);
    }
    /*method*/  public void render(StringBuilder sb) {
        for (Section s : list) s.render(sb);
    }
}
