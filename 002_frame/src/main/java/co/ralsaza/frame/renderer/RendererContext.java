/*
 * Immutable per-request holder of the manager, the request path and the output stream. dispatch
 * creates one and hands it to each mapping it tries.
 */
package co.ralsaza.frame.renderer;

import java.io.OutputStream;

public class RendererContext {
	
	private final RendererManager manager;
	private final String path;
	private final OutputStream output;
	
	public RendererContext(RendererManager manager, String path, OutputStream output) {
		this.manager = manager;
		this.path = path;
		this.output = output;
	}
	
	public RendererManager manager() { return this.manager; }
	public String path() { return this.path; }
	public OutputStream output() { return this.output; }

}
