/*
 * Compiles a LESS stylesheet by running script code in a context forked from a root that loads the
 * script libraries once, at construction. It then rewrites every url(...) in the result relative
 * to the request path, adds a seconds timestamp, and writes the text in the output charset. The
 * nested Loader is passed to the script's main function and reads files from the include root
 * through the manager's variant lookup.
 */
package co.ralsaza.frame.renderer;

import co.ralsaza.frame.ecmascript.RootContext;
import co.ralsaza.frame.ecmascript.ThreadContext;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LessCssRenderer implements Renderer {

	public static class Loader {
		
		private RendererContext context;
		
		public Loader(RendererContext context) {
			this.context = context;
		}
		
		/**
		 * Returns a CSS comment naming the path, instead of throwing, when the manager finds no
		 * readable file under the include root.
		 */
		public String load(String path) throws IOException {
			File file = context.manager().file(path, context.manager().includeRoot());
			if (file == null) { return "/* error: " + path + " not found */"; }
			return FileUtils.readFileToString(file, context.manager().defaultInputCharset());
		}
		
	}
	
	/**
	 * Group 1 captures an optional quote, and \1 requires the same quote before the closing
	 * parenthesis; group 2 is the lazily matched address.
	 */
	private static final Pattern PATTERN_CSS_URL = Pattern.compile("url\\(([\"']?)(.*?)\\1\\)");

	private final RootContext root = new RootContext();
	
	public LessCssRenderer() {
		// If any script fails to load, the root is disposed before the failure is rethrown
		// unchecked.
		try {
			root.include("/co/ralsaza/frame/renderer/script/at.pkgs.js");
			root.include("/co/ralsaza/frame/renderer/script/sugar-1.4.1.js");
			root.include("/co/ralsaza/frame/renderer/script/less.environment.js");
			root.include("/co/ralsaza/frame/renderer/script/less-1.4.2.js");
		} catch (IOException throwable) {
			root.dispose();
			throw new RuntimeException(throwable);
		}
	}

	@Override
	public void configure(Configuration config) {
	}
	
	@Override
	public boolean render(final RendererContext context, File file) throws IOException {
		final Loader loader = new Loader(context);
		// Each render works in its own fork, which is disposed in finally even when main throws.
		ThreadContext script = root.fork();
		String output; 
		try {
			script.include("/co/ralsaza/frame/renderer/script/less.main.js");
			output = script.call("main", context.path(), FileUtils.readFileToString(file, context.manager().defaultInputCharset()), loader).toString();
		} finally {
			script.dispose();
		}

        // rewrite url(...) references relative to the request path and append a timestamp
        StringBuilder url = new StringBuilder();
        url.append("url('");
        // Adds one "../" per slash after the first character. For example, "/css/a.css" gives
        // url('../$2?<seconds>'), or '&' in place of '?' when the address has a query.
        for (int i = 0; i < context.path().length(); i++) {
        	if (i >= 1 && context.path().charAt(i) == '/') {
                url.append("../");
        	}
        }
        url.append("$2");
        String time = Long.toString(System.currentTimeMillis() / 1000) + "')";
        Matcher matcher = PATTERN_CSS_URL.matcher(output);
        StringBuffer buffer = new StringBuffer();
        // appendReplacement expands $2 to the matched address, and both quoted and unquoted forms
        // come out single-quoted. For example, /a/b/c.css has two slashes after the first
        // character and so gets two ../ prefixes.
        while (matcher.find()) {
            matcher.appendReplacement(buffer, url.toString() + (matcher.group(2).indexOf('?') < 0 ? '?' : '&') + time);
        }
        output = matcher.appendTail(buffer).toString();
		
        IOUtils.write(output, context.output(), context.manager().defaultOutputCharset());
        
        // Always reports handled; failures surface only as exceptions.
        return true;
	}
	
	@Override
	public void dispose() {
		root.dispose();
	}

}
