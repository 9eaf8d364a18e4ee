/*
 * Jetty handler that serves targets produced by a RendererManager. configure() stores the
 * settings, doStart() builds the manager and MIME table from them, handle() has the manager write
 * the target into memory and sends it, and doStop() disposes of the manager. configure() must
 * therefore run before the server starts.
 */
package co.ralsaza.frame.web;

import co.ralsaza.frame.renderer.RendererManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RendererManagerHandler
    extends AbstractHandler
    implements ConfigurableHandler
{
    private File base;
    private Configuration config;
    private String architecture;
    private String environment;
    private MimeTypes mimeTypes;
    private RendererManager manager;
    
    public void configure(File base, Configuration config, String architecture, String environment) {
        this.base = base;
        this.config = config;
        this.architecture = architecture;
        this.environment = environment;
    }
        
    public void doStart() throws Exception {
        mimeTypes = new MimeTypes();
        manager = new RendererManager(base, config, architecture, environment);
        super.doStart();
    }
    
    public void handle(String target, Request baseRequest,
            HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The whole body is buffered in memory so its length is known before the headers go out.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        OutputStream output = new BufferedOutputStream(buffer);
        // When dispatch returns false the request stays unhandled for the next handler, and
        // anything written is discarded.
        if (!manager.dispatch(target, output)) return;
        // Closing flushes the BufferedOutputStream into the byte array; without it, buffer.size()
        // could miss trailing bytes.
        output.close();
        
        baseRequest.setHandled(true);
        response.setStatus(HttpServletResponse.SC_OK);
        
        // The content type comes from the target's extension, e.g. .html gives text/html; an
        // unknown extension leaves it unset.
        Buffer mimeType = mimeTypes.getMimeByExtension(target);
        if (mimeType != null) response.setContentType(mimeType.toString());
        
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        // An Expires of 0 is a date in the past, so together with the no-cache headers clients
        // fetch the resource again on every request.
        response.setDateHeader("Expires", 0L);
        
        response.setHeader("Content-Length", Long.toString(buffer.size()));
        
        IOUtils.write(buffer.toByteArray(), response.getOutputStream());
    }
    
    public void doStop() throws Exception {
        super.doStop();
        manager.dispose();
        manager = null;
        mimeTypes = null;
    }
}
