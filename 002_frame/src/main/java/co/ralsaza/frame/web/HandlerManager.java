/*
 * Builds and runs an embedded Jetty server for a project directory. The constructor loads
 * consoliframe.project.properties from the base and builds a class loader over the project's jar
 * and class directories. It then fills an IndexRedirectHandlerList in a fixed order: handlers
 * named under handler.*, the renderer handler, one ServletHandler for all servlet.* entries, then
 * Jetty's DefaultHandler. That list is wrapped in a session handler whose cookie name carries the
 * port, and start() and stop() only delegate to the server.
 */
package co.ralsaza.frame.web;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HandlerManager {
    /*field*/ 	private final File base;
    /*field*/ 	private final String architecture;
    /*field*/ 	private final String environment;
    /*field*/  	private final Configuration config;
    /*field*/  	private final ClassLoader loader;
    /*field*/	private final Server server;
    /*field*/	private final HandlerList handlers;
    
    public HandlerManager(File base, int port, String architecture, String environment, ClassLoader parent) {
        this.base = base;
        this.architecture = architecture;
        this.environment = environment;
        // Config must load first, since the library path, the classes path and the index file name
        // all come from it.
        this.config = config(base);
        // The paths default to lib and bin under base; with a null parent the loader falls back to
        // the one that loaded this class.
        this.loader = loader(
        		new File(base, config.getString("path.library", "lib")),
        		new File(base, config.getString("path.classes", "bin")),
        		parent != null ? parent : getClass().getClassLoader());

        /* 0. spawn base infra-structure */
        this.server = new Server(port);
        this.handlers = new IndexRedirectHandlerList(this.config.getString("file.index", "default.html"));
        
        /* 1. config implemented handlers */
        handlers();
        
        /* 2. register implemented handlers in order */
        register(new RendererManagerHandler(), config.subset("renderer"));
        // Order matters: each request reaches earlier handlers first, so configured handlers can
        // intercept before rendering and servlets, and DefaultHandler answers whatever is left.
        servlets();
        register(new DefaultHandler(), null);
        
        HashSessionManager sm = new HashSessionManager();
        // Cookies are not kept apart by port, so the port in the name separates sessions of
        // servers on one host, e.g. port 8080 gives CO_RALSAZA_SESSION_8080.
        sm.setSessionCookie("CO_RALSAZA_SESSION_" + Integer.toString(port));
        SessionHandler sh = new SessionHandler(sm);
        sh.setHandler(this.handlers);
        this.server.setHandler(sh);
    }
    /*accessor*/ public String architecture() { return architecture; }
    /*accessor*/ public String environment() { return environment; }
    
    /*method*/	private Configuration config(File base) {
    	PropertiesConfiguration config = new PropertiesConfiguration();
    	try {
    		// Any load failure, including a missing file, becomes an unchecked exception naming
    		// the base directory.
    		config.load(new File(base, "consoliframe.project.properties"));
    		return config;
    	} catch (Exception e) {
    		throw new RuntimeException(
    				String.format("failed on load config in %s", base.getAbsolutePath()),
    				e);
    	}
    }
    
    /*accessor*/public Configuration config() { return config; }
    
    /*method*/	private ClassLoader loader(File library, File classes, ClassLoader parent) {
    	// The library directory is required; the classes directory is optional, but if it exists
    	// it must be a directory.
    	if (!library.isDirectory())
    		throw new RuntimeException(String.format("library path: %s is not a directory", library.getAbsolutePath()));
    	if (classes != null && classes.exists() && !classes.isDirectory())
    		throw new RuntimeException(String.format("classes path: %s is not a directory", classes.getAbsolutePath()));
    	
    	List<URL> urls = new ArrayList<URL>();
    	try {
	    	// Only readable regular files ending in .jar are added, each as a jar URL to its root;
	    	// lookup order follows the listing order.
	    	for (File file : library.listFiles())
	    		if (file.isFile() && file.canRead() && file.getName().endsWith(".jar"))
	    			urls.add(new URL("jar:" + file.toURI() + "!/"));
	    	
	    	// The trailing slash makes URLClassLoader treat the URL as a directory rather than a
	    	// jar.
	    	if (classes != null && classes.exists())
	    		urls.add(new URL(classes.toURI().toString() + '/'));
    	} catch (RuntimeException e) {
    		// Unchecked exceptions pass through unchanged; checked ones such as
    		// MalformedURLException are wrapped.
    		throw e;
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
    	
    	// With the default parent-first delegation, classes visible to the parent win over the
    	// same names in project jars.
    	return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
    }
    
    /*accessor*/public ClassLoader loader() { return loader; }
    
    /*method*/	public void register(Handler handler, Configuration config) {
    	// Configuration happens before the handler joins the list; non-configurable handlers never
    	// see the config argument, which callers pass as null for them.
    	if (handler instanceof ConfigurableHandler)
    		((ConfigurableHandler)handler).configure(base, config, architecture, environment);
    	// Locking the list keeps register() calls from several threads from interleaving their
    	// additions.
    	synchronized(handlers) { handlers.addHandler(handler); }
    }
    
    /*method*/	private void handlers() {
    	/* keys start with the 'handler.' prefix, which is stripped off */
    	Set<String> names = new LinkedHashSet<String>();
    	Iterator<String> keys = config.getKeys("handler");
    	while (keys.hasNext()) {
    		// substring(8) drops the 8-character handler. prefix: handler.auth.class gives auth; a
    		// key with no further dot is skipped, and the set keeps first-seen order without
    		// duplicates.
    		String key = keys.next().substring(8);
    		int x = key.indexOf('.');
    		if (x < 0) continue;
    		names.add(key.substring(0, x));
    	}
    	for (String name : names) {
    		Configuration config = this.config.subset("handler." + name);
    		Handler handler;
    		try {
    			// Handler classes load through this class's loader, not the project loader, so
    			// they must be on the framework classpath; servlets below use the project loader.
    			Class<?> hc = Class.forName(config.getString("class"), true, getClass().getClassLoader());
    			handler = (Handler) hc.newInstance();
    		} catch (Throwable e) {
    			// Any failure, including a missing class key or a class that is not a Handler,
    			// aborts construction.
    			throw new RuntimeException("failed on create handler " + name, e);
    		}
    		register(handler, config);
    	}
    }
    
    /*method*/	private void servlets() {
    	/* keys start with the 'servlet.' prefix, which is stripped off */
    	Set<String> names = new LinkedHashSet<String>();
    	Iterator<String> keys = config.getKeys("servlet");
    	while (keys.hasNext()) {
    		// servlet. is also 8 characters, so the same name extraction applies:
    		// servlet.hello.pattern yields hello.
    		String key = keys.next().substring(8);
    		int x = key.indexOf('.');
    		if (x < 0) continue;
    		names.add(key.substring(0, x));
    	}
    	ServletHandler handler = new ServletHandler();
    	for (String name : names) {
    		Configuration config = this.config.subset("servlet." + name);
    		ServletHolder holder;
    		try {
    			// Each servlet is mapped to its own pattern key, and all of them share one
    			// ServletHandler.
    			holder = handler.addServletWithMapping(
    					Class.forName(config.getString("class"), true, loader).asSubclass(javax.servlet.Servlet.class),
    					config.getString("pattern"));
    		} catch (Throwable e) {
    			throw new RuntimeException("failed on create servlet " + name, e);
    		}
    		// Every key in the subset, class and pattern included, becomes an init parameter; the
    		// framework's own parameters are set afterwards, so they override same-named entries.
    		Iterator<String> init = config.getKeys();
    		while (init.hasNext()) {
    			String key = init.next();
    			holder.setInitParameter(key, config.getString(key));
    		}
    		holder.setInitParameter("co.ralsaza.frame", "true");
    		holder.setInitParameter("co.ralsaza.frame.base", base.getAbsolutePath());
    		holder.setInitParameter("co.ralsaza.frame.architecture", architecture);
    		holder.setInitParameter("co.ralsaza.frame.environment", environment);
    	}
    	// The ServletHandler is registered even when no servlet is configured.
    	register(handler, null);
    }
    
    /*method*/	public void start() throws Exception { server.start(); }
    /*method*/	public void stop() throws Exception { server.stop(); }
}
