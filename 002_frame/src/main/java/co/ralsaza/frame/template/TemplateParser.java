package co.ralsaza.frame.template;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Reads a template into one NestedSection. Only the include, extend and base directives are
 * handled here; all other text, script tags included, is kept for the page script.
 */
public class TemplateParser {
    public interface FileResolver {
        public File file(String path);
    }
    /*field*/ private static final Pattern PATTERN_DIRECTIVE = Pattern.compile("<%\\s*@\\s*(?:include\\s+(.+?)|(extend)|base)\\s*%>");
    /*field*/ private final FileResolver resolver;
    /*field*/ private final Charset charset;
    /*field*/ private final NestedSection root = new NestedSection();
    /*init*/  public TemplateParser(FileResolver resolver, Charset charset) {
        this.resolver = resolver;
        this.charset = charset;
    }
    /**
     * An included file is parsed in place into the same section, so its own directives apply.
     */
    /*mutator*/ public void parse(File file) throws IOException {
        String text = FileUtils.readFileToString(file, charset);
        Matcher m = PATTERN_DIRECTIVE.matcher(text);
        int last = 0;
        while (m.find()) {
            root.append(new TextSection(text.substring(last, m.start())));
            last = m.end();
            if (m.group(1) != null) {
                File included = resolver.file(m.group(1));
                if (included == null) throw new IOException("include not found: " + m.group(1));
                parse(included);
            } else if (m.group(2) != null) root.extend();
            else root.base();
        }
        root.append(new TextSection(text.substring(last)));
    }
    /*method*/  public String content() {
        StringBuilder sb = new StringBuilder();
        root.render(sb);
        return sb.toString();
    }
}
