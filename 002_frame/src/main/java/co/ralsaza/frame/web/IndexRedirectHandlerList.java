/*
 * Handler list that answers any target ending in a slash with a 301 redirect to the index file in
 * that directory and passes other targets to its handlers in order.
 */
package co.ralsaza.frame.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerList;

public class IndexRedirectHandlerList extends HandlerList {
	private final String filename;
	public IndexRedirectHandlerList(String filename) { this.filename = filename; }
	public void handle(String target, Request baseRequest,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (target.endsWith("/")) {
			baseRequest.setHandled(true);
			response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			// With default.html, /docs/ redirects to /docs/default.html.
			response.setHeader("Location", target + filename);
		} else super.handle(target, baseRequest, request, response);
	}
}
