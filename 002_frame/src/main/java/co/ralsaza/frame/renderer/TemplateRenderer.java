/*
 * Renders a template file in two stages. TemplateParser parses it first, and its file resolver
 * finds included files under the include root through the manager's variant lookup. The parsed
 * content, the request path and the current time in seconds then go to the script's main function,
 * in a context forked from a root that loaded helper scripts at construction. The result is
 * written in the output charset, and the render always reports handled unless it throws.
 */
package co.ralsaza.frame.renderer;

import co.ralsaza.frame.ecmascript.RootContext;
import co.ralsaza.frame.ecmascript.ThreadContext;
import co.ralsaza.frame.template.TemplateParser;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;

public class TemplateRenderer implements Renderer {

	private final RootContext root = new RootContext();
	
	public TemplateRenderer() {
		try {
			root.include("/co/ralsaza/frame/renderer/script/at.pkgs.js");
			root.include("/co/ralsaza/frame/renderer/script/sugar-1.4.1.js");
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
		TemplateParser parser = new TemplateParser(new TemplateParser.FileResolver() {
			
			@Override
			public File file(String path) {
				return context.manager().file(path, context.manager().includeRoot());
			}
			
		}, context.manager().defaultInputCharset());
		parser.parse(file);
		
		ThreadContext script = root.fork();
		String output;
		try {
			script.include("/co/ralsaza/frame/renderer/script/at.pkgs.template.main.js");
			output = script.call("main", parser.content(), context.path(), Long.toString(System.currentTimeMillis() / 1000L)).toString();
		} finally {
			script.dispose();
		}
		
		IOUtils.write(output, context.output(), context.manager().defaultOutputCharset());
		
		return true;
	}
	
	@Override
	public void dispose() {
		this.root.dispose();
	}

}
