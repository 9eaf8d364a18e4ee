/*
 * Copies the resolved file's bytes unchanged to the output and always reports handled. The
 * manager's constructor registers it after the configured renderers, with empty extensions.
 */
package co.ralsaza.frame.renderer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;

public class PassThroughRenderer implements Renderer {

	@Override
	public void configure(Configuration config) {
	}
	
	@Override
	public boolean render(RendererContext context, File file) throws IOException {
		FileUtils.copyFile(file, context.output());
		return true;
	}
	
	@Override
	public void dispose() {
	}

}
