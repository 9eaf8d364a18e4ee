package co.ralsaza.frame.template;

import java.util.List;

/**
 * Renders the sections collected before an extend(), in their order.
 */
public class BaseSection implements Section {
    /*field*/ private final List<Section> list;
    /*init*/  public BaseSection(List<Section> list) { this.list = list; }
    /*method*/public void render(StringBuilder sb) {
        for (Section s : list) s.render(sb);
    }
}
