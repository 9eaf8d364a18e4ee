/*
 * Contract for renderers: configure after creation, render returns whether the path was handled,
 * and dispose releases resources.
 */
package co.ralsaza.frame.renderer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;

public interface Renderer {
	
	public void configure(Configuration config);
	public boolean render(RendererContext context, File file) throws IOException;
	public void dispose();

}
