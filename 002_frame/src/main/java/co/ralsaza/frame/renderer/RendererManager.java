/*
 * Maps request paths to files under a document root and to the renderers that produce them. Each
 * Mapping pairs a renderer with a request extension and a source file extension. dispatch tries
 * the mappings in registration order and stops at the first render that reports handled. File
 * lookup prefers architecture and environment variants of a name before the plain one. paths walks
 * the document root and turns variant and source names back into request names, and renderAll
 * writes each of those paths through dispatch into a directory.
 */
package co.ralsaza.frame.renderer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;

public class RendererManager {
	
	public static class Mapping {
		
		protected final Renderer renderer;
		protected final String urlExtension;
		protected final String fileExtension;
		
		public Mapping(Renderer renderer, String urlExtension, String fileExtension) {
			this.renderer = renderer;
			// Null extensions become empty strings, which every path ends with, so such a mapping
			// accepts any request and looks up the path unchanged.
			this.urlExtension = urlExtension != null ? urlExtension : "";
			this.fileExtension = fileExtension != null ? fileExtension : "";
		}
		
	}
	
	private static final Pattern PATTERN_FILE_NAME = Pattern.compile("^(.*\\.)?(.*?)@(.*?)\\.(.*?)$");
	
	private final File base;
	private final File documentRoot;
	private final File includeRoot;
	/**
	 * Tested with find against each bare file or directory name during lookup, so a match anywhere
	 * in the name excludes it; null excludes nothing.
	 */
	private final Pattern excludes;
	private final Charset defaultInputCharset;
	private final Charset defaultOutputCharset;
	/**
	 * Order matters, because dispatch and lookup both take the first matching entry.
	 */
	private final List<Mapping> mapping;
	private final String architecture;
	private final String environment;
	
	/**
	 * Both roots must be existing directories. Renderer types come from keys
	 * "file.<type>.<property>". The type keeps its leading dot and doubles as the extension:
	 * "file.less.class" gives type ".less", configured from the subset "file.less". Configured
	 * renderers are tried in key order, and the pass-through is tried last. If one fails, those
	 * already registered are disposed.
	 */
	public RendererManager(File base, Configuration config, String architecture, String environment) {
		this.base = base;
		this.documentRoot = new File(base, config.getString("path.document", "web"));
		if (!this.documentRoot.isDirectory()) { throw new RuntimeException(String.format("document path %s is not a directory", this.documentRoot)); }
		this.includeRoot = new File(base, config.getString("path.include", "inc"));
		if (config.containsKey("path.excludes")) { this.excludes = Pattern.compile(config.getString("path.excludes")); }
		else { this.excludes = null; }
		if (!this.includeRoot.isDirectory()) { throw new RuntimeException(String.format("include path %s is not a directory", this.includeRoot)); }
		this.defaultInputCharset = Charset.forName(config.getString("charset.input", "UTF-8"));
		this.defaultOutputCharset = Charset.forName(config.getString("charset.output", "UTF-8"));
		this.mapping = new ArrayList<Mapping>();
		Set<String> renderers = new LinkedHashSet<String>();
		// Strips the "file" prefix, then the second dot ends the type; a bare key such as
		// file.less has no second dot and is skipped. The set keeps one entry per type when keys
		// such as file.less.class and file.less.source both exist.
		for (Iterator<String> i = config.getKeys("file"); i.hasNext(); ) {
			String key = i.next().substring(4);
			int index = key.indexOf('.', 1);
			if (index < 0) { continue; }
			renderers.add(key.substring(0, index));
		}
		try {
			for (String renderer : renderers) {
				register(renderer, config.subset("file" + renderer));
			}
		} catch (RuntimeException throwable) {
			dispose();
			throw throwable;
		}
		// Registered outside the try and after the configured renderers, so it is the fallback
		// when none of them handles a path.
		register(new PassThroughRenderer(), null, null);
		this.architecture = architecture;
		this.environment = environment;
	}
	
	public File base() { return this.base; }
	public File documentRoot() { return this.documentRoot; }
	public File includeRoot() { return this.includeRoot; }
	public Charset defaultInputCharset() { return this.defaultInputCharset; }
	public Charset defaultOutputCharset() { return this.defaultOutputCharset; }
	public String architecture() { return this.architecture; }
	public String environment() { return this.environment; }
	
	public void register(Mapping mapping) {
		synchronized (this.mapping) {
			this.mapping.add(mapping);
		}
	}
	public void register(Renderer renderer, String urlExtension, String fileExtension) {
		register(new Mapping(renderer, urlExtension, fileExtension));
	}
	
	/**
	 * Loads the class with this class's loader, creates it through its no-argument constructor and
	 * configures it with the subset. A renderer that was created but then fails is disposed before
	 * the wrapped exception propagates. The source extension defaults to the type; for example,
	 * source=.less under type .css maps /a.css to /a.less.
	 */
	public void register(String type, Configuration config) {
		String classname = config.getString("class");
		if (classname == null) { throw new RuntimeException(String.format("configuration: class missing for renderer %s", type)); }
		Renderer renderer = null;
		try {
			Class<?> target = Class.forName(classname, true, getClass().getClassLoader());
			renderer = (Renderer)target.newInstance();
			renderer.configure(config);
		} catch (Exception throwable) {
			if (renderer != null) {
				renderer.dispose();
			}
			throw new RuntimeException(String.format("failed on create %s for renderer %s", classname, type), throwable);
		}
		register(renderer, type, config.getString("source", type));
	}
	
	public File file(String path, File root) {
		String parent, name, namedot, extension;
		int offset = path.lastIndexOf('/');
		if (offset < 0) {
			parent = "";
			name = path;
		} else {
			parent = path.substring(0, offset);
			name = path.substring(offset + 1);
		}
		offset = name.lastIndexOf('.');
		if (offset < 0) {
			namedot = "";
			extension = name;
		} else {
			namedot = name.substring(0, offset + 1);
			extension = name.substring(offset + 1);
		}
		File file;
		if (this.environment != null && this.architecture != null) {
			file = new File(root, String.format("%s/%s%s@%s.%s", parent, namedot, this.architecture, this.environment, extension));
        	if (within(root, file) && file.isFile() && file.canRead()) { return file; }
		}
		if (this.architecture != null) {
            file = new File(root, String.format("%s/%s%s@.%s", parent, namedot, this.architecture, extension));
        	if (within(root, file) && file.isFile() && file.canRead()) { return file; }
		}
		if (this.environment != null) {
            file = new File(root, String.format("%s/%s@%s.%s", parent, namedot, this.environment, extension));
        	if (within(root, file) && file.isFile() && file.canRead()) { return file; }
		}
        file = new File(root, String.format("%s/%s%s", parent, namedot, extension));
    	if (within(root, file) && file.isFile() && file.canRead()) { return file; }
    	return null;
	}
	
	/**
	 * Compares normalized absolute paths element by element, so a candidate that climbs out with
	 * .. fails, and a sibling such as web2 does not count as inside web.
	 */
	private static boolean within(File root, File file) {
		Path base = root.getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base);
	}
	
	/**
	 * Returns false when the path lacks the mapping's request extension or no source file
	 * resolves, which lets dispatch try the next mapping. For example, with .css mapped to .less,
	 * /a.css is looked up as /a.less.
	 */
	protected boolean render(Mapping mapping, RendererContext context) throws IOException {
		String path = context.path();
		if (!path.endsWith(mapping.urlExtension)) { return false; }
		path = path.substring(0, path.length() - mapping.urlExtension.length());
		path = path + mapping.fileExtension;
        File file = file(path, this.documentRoot);
		if (file == null) { return false; }
		return mapping.renderer.render(context, file);
	}
	
	/**
	 * One context is shared by every mapping tried; the result is false when no mapping handles
	 * the path.
	 */
	public boolean dispatch(String path, OutputStream output) throws IOException {
		RendererContext context = new RendererContext(this, path, output);
		for (Mapping mapping : this.mapping) {
			if (render(mapping, context)) { return true; }
		}
		return false;
	}
	
	private void lookup(Set<String> set, String parent) {
		// Excluded and unreadable entries are skipped, directories included, so nothing below them
		// is listed.
		for (String name : new File(this.documentRoot, parent).list()) {
			if (this.excludes != null) {
				if (this.excludes.matcher(name).find()) { continue; }
			}
			String path = parent + "/" + name;
			File file = new File(this.documentRoot, path);
			if (!file.canRead()) { continue; }
			if (file.isDirectory()) {
				lookup(set, path);
			} else {
				// strip the architecture/environment variant from the file name
				Matcher matcher = PATTERN_FILE_NAME.matcher(name);
				if (matcher.find()) {
					name = (matcher.group(1) == null ? "" : matcher.group(1)) + matcher.group(4);
				}
				for (Mapping mapping : this.mapping) {
					if (name.endsWith(mapping.fileExtension)) {
						name = name.substring(0, name.length() - mapping.fileExtension.length());
						name = name + mapping.urlExtension;
						break;
					}
				}
				// Paths start with /, and the set collapses all variants of one name into a single
				// request path.
				set.add(parent + "/" + name);
			}
		}
	}
	
	/**
	 * LinkedHashSet keeps the order in which lookup finds the paths.
	 */
	public Set<String> paths() {
		Set<String> set = new LinkedHashSet<String>();
		lookup(set, "");
		return set;
	}

	/**
	 * Each path is written under root, and parent directories are created as needed. A file that
	 * no renderer handled, or whose render failed, is deleted after closing.
	 */
	public void renderAll(File root) throws IOException {
		// The stream is closed before any delete. A failure is rethrown with the path in its
		// message, which stops the remaining paths.
		for (String path : paths()) {
			File file = new File(root, path);
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			final OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
			boolean handled = false; 
			try {
				handled = dispatch(path, output);
			} catch (Exception throwable) {
				output.close();
				file.delete();
				throw new RuntimeException("render failed on " + path, throwable);
			}
			output.close();
			if (!handled) { file.delete(); }
		}
	}
	
	/**
	 * Clearing the list makes a second call do nothing; the constructor also calls this when a
	 * configured renderer fails.
	 */
	public void dispose() {
		synchronized (this) {
			for (Mapping mapping : this.mapping) {
				mapping.renderer.dispose();
			}
			this.mapping.clear();
		}
	}
	
	/**
	 * Demonstration: reads test/consoliframe.properties, uses its renderer subset with no
	 * architecture and environment dev, lists the paths and renders three requests to standard
	 * output.
	 */
	public static void main(String[] arguments) throws Exception {
		File base = new File("test");
		PropertiesConfiguration config = new PropertiesConfiguration();
		config.load(new File(base, "consoliframe.properties"));
		RendererManager manager = new RendererManager(base, config.subset("renderer"), null, "dev");
		System.out.println("[paths()]");
		for (String path : manager.paths()) {
			System.out.println(path);
		}
		System.out.println("[dispatch()]");
		if (!manager.dispatch("/default.css", System.out)) {
			System.out.println("not found");
		}
		if (!manager.dispatch("/sub/default.css", System.out)) {
			System.out.println("not found");
		}
		if (!manager.dispatch("/default.html", System.out)) {
			System.out.println("not found");
		}
		manager.dispose();
	}

}
