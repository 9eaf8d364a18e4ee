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

/**
 * RendererManager
 *
 */
public class RendererManager {

// -----------------------------------------------------------------------------
//  which renderer exchange pair of files
// -----------------------------------------------------------------------------
    public static class Mapping {

        /**
         * The URL extension is matched as a suffix of the request path, and the file extension
         * replaces it to find the source file. A null extension becomes "", so the pass-through
         * mapping matches every path and leaves the name unchanged. With "file.css.source=.less",
         * for example, "/a.css" is looked up as "/a.less".
         */
        protected final Renderer renderer;
        protected final String urlExtension;
        protected final String fileExtension;

        public Mapping(Renderer renderer, String urlExtension, String fileExtension) {
            this.renderer = renderer;
            this.urlExtension = (urlExtension != null) ? urlExtension : "";
            this.fileExtension = (fileExtension != null) ? fileExtension : "";
        }

    }

// -----------------------------------------------------------------------------
//  radicals
// -----------------------------------------------------------------------------

    // tagged file name "[name.]architecture@environment.extension":
    // group 1 is the leading name with dot, group 4 the extension
    private static final Pattern PATTERN_FILE_NAME = Pattern.compile("^(.*\\.)?(.*?)@(.*?)\\.(.*?)$");

// -----------------------------------------------------------------------------
//  handles
// -----------------------------------------------------------------------------

    /**
     * base directory
     */
    private final File base;

    public File base() { return base; }

    /**
     * document root: ${base}/web
     */
    private final File documentRoot;

    public File documentRoot() { return documentRoot; }

    /**
     * include root: ${base}/inc
     */
    private final File includeRoot;

    public File includeRoot() { return includeRoot; }

    /**
     * default input file charset
     */
    private final Charset defaultInputCharset;

    public Charset defaultInputCharset() { return defaultInputCharset; }

    /**
     * default output text charset
     */
    private final Charset defaultOutputCharset;

    public Charset defaultOutputCharset() { return defaultOutputCharset; }

    /**
     * list of mapping
     */
    private final List<Mapping> mapping;

    /**
     * architecture tag
     */
    private final String architecture;

    public String architecture() { return architecture; }

    /**
     * environment tag
     */
    private final String environment;

    public String environment() { return environment; }

// -----------------------------------------------------------------------------
//  table operations
// -----------------------------------------------------------------------------

    /**
     * constructor
     */
    public RendererManager(File base, Configuration config, String architecture, String environment) {

        this.base = base;

        // document root
        documentRoot = new File(base, config.getString("path.document", "web"));
        // Both roots are resolved relative to base, defaulting to "web" and "inc", and must exist
        // as directories when the manager is constructed.
        if (!documentRoot.isDirectory()) {
            throw new RuntimeException(String.format("document path %s is not a directory", documentRoot));
        }

        // include root
        includeRoot = new File(base, config.getString("path.include", "inc"));
        if (!includeRoot.isDirectory()) {
            throw new RuntimeException(String.format("include path %s is not a directory", includeRoot));
        }

        // charset
        defaultInputCharset = Charset.forName(config.getString("charset.input", "UTF-8"));
        // Charset.forName throws for an unknown or unsupported name, which aborts construction.
        defaultOutputCharset = Charset.forName(config.getString("charset.output", "UTF-8"));

        // mapping list
        mapping = new ArrayList<Mapping>();

        // determine renderers
        final Set<String> renderers = new LinkedHashSet<String>();
        {
            final Iterator<String> keys = config.getKeys("file");
            while (keys.hasNext()) {
                // "file" is stripped from each key, and the type ends at the first dot after
                // position 1: "file.css.class" gives ".css.class", the dot is at index 4, and the
                // type is ".css". A key with no second dot is skipped. The set merges the class
                // and source keys of one type into a single entry and keeps the configuration
                // order.
                String key = keys.next().substring(4);

                // find first dot as start of extension
                final int index = key.indexOf('.', 1);
                if (index < 0) {
                    continue;
                }
                key = key.substring(0, index);

                // append to list
                renderers.add(key);
            }
        }

        // register from the config data
        try {
            for (String type : renderers) {
                // "file" + ".css" selects the subset with keys "class" and "source". Configured
                // renderers are registered before the pass-through default, so dispatch() tries
                // them first. If one fails, those already registered are disposed.
                register(type, config.subset("file" + type));
            }
        } catch (RuntimeException exception) {
            // dispose() releases the renderers registered so far and clears the list before the
            // exception propagates.
            dispose();
            throw exception;
        }

        // default pass-through renderer
        register(new PassThroughRenderer(), null, null);

        // configure architecture/environment tags
        this.architecture = architecture;
        this.environment = environment;

    }

    /**
     * add renderer
     */
    public void register(Mapping mapping) {
        // Mappings added after construction go to the end of the list, behind the pass-through
        // default, so dispatch() tries them last.
        synchronized (this.mapping) {
            this.mapping.add(mapping);
        }
    }

    /**
     * add renderer
     */
    public void register(Renderer renderer, String urlExtension, String fileExtension) {
        register(new Mapping(renderer, urlExtension, fileExtension));
    }

    /**
     * register from configuration
     */
    public void register(String type, Configuration config) {

        // class name
        String classname = config.getString("class");
        // Every configured type must name a renderer class.
        if (classname == null) {
            throw new RuntimeException(
                String.format("configuration: class missing for renderer %s", type));
        }

        Renderer renderer = null;
        try {
            // The class is loaded and initialized through this class's loader. newInstance() needs
            // an accessible no-argument constructor, and a class that is not a Renderer fails on
            // the cast.
            final Class<?> target = Class.forName(classname, true, getClass().getClassLoader());
            renderer = (Renderer) target.newInstance();
            renderer.configure(config);
        } catch (Exception exception) {
            // A renderer that was created but failed in configure() is disposed before the error
            // is wrapped.
            if (renderer != null) {
                renderer.dispose();
            }
            throw new RuntimeException(
                String.format("failed on create %s for renderer %s", classname, type),
                exception);
        }

        // Without a "source" key the file extension equals the URL extension, so ".css" requests
        // are read from ".css" files.
        register(renderer, type, config.getString("source", type));
    }

// -----------------------------------------------------------------------------
//  file operations
// -----------------------------------------------------------------------------

    /**
     * @return null if any file is not found
     */
    public File file(String path, File root) {

        // dissect path into file name part and basedir part
        final String parent, name;
        // "/sub/a.css" splits into parent "/sub" and name "a.css"; a path with no slash has an
        // empty parent.
        final int offset = path.lastIndexOf('/');
        if (offset < 0) {
            parent = "";
            name = path;
        } else {
            parent = path.substring(0, offset);
            name = path.substring(offset + 1);
        }

        // name and extension
        int index = name.lastIndexOf('.');
        final String namedot, extension;
        // For "a.css", namedot is "a." and extension is "css". A name without a dot, such as
        // "README", is treated entirely as the extension.
        if (index < 0) {
            namedot = "";
            extension = name;
        } else {
            namedot = name.substring(0, index + 1);
            extension = name.substring(index + 1);
        }

        // evaluate in order of priority

        // 1. most precise match
        if ((environment != null) && (architecture != null)) {
            File file = new File(root, String.format("%s/%s%s@%s.%s", parent, namedot, architecture, environment, extension));
            // A candidate must stay inside root after normalization, so a path like "/../other" is
            // not returned; directories are skipped because isFile() is required.
            if (contains(root, file) && file.isFile() && file.canRead()) {
                return file;
            }
        }

        // 2. architecture-specific resource
        if (architecture != null) {
            File file = new File(root, String.format("%s/%s%s@.%s", parent, namedot, architecture, extension));
            if (contains(root, file) && file.isFile() && file.canRead()) {
                return file;
            }
        }

        // 3. environment-specific resource
        if (environment != null) {
            File file = new File(root, String.format("%s/%s@%s.%s", parent, namedot, environment, extension));
            if (contains(root, file) && file.isFile() && file.canRead()) {
                return file;
            }
        }

        // 4. generic resource
        {
            File file = new File(root, String.format("%s/%s%s", parent, namedot, extension));
            if (contains(root, file) && file.isFile() && file.canRead()) {
                return file;
            }
        }

        return null;
    }

    /**
     * @return true if the file lies within the root directory
     */
    private static boolean contains(File root, File file) {
        // normalize() removes "." and ".." lexically, and Path.startsWith compares whole name
        // components, so "/base/web2" does not count as inside "/base/web".
        final Path rootPath = root.getAbsoluteFile().toPath().normalize();
        final Path filePath = file.getAbsoluteFile().toPath().normalize();
        return filePath.startsWith(rootPath);
    }

    /**
     * @return false if not found
     */
    protected boolean render(Mapping mapping, RendererContext context) throws IOException {

        final String path = context.path();
        // For a ".css"→".less" mapping, "/a.css" becomes "/a.less" and is then resolved in the
        // document root; a path without the URL extension is not handled here.
        if (!path.endsWith(mapping.urlExtension)) {
            return false;
        }

        // replace extension
        String filename = path.substring(0, path.length() - mapping.urlExtension.length());
        filename += mapping.fileExtension;

        // resolve file
        File file = file(filename, documentRoot);
        // Returning false lets dispatch() try the next mapping.
        if (file == null) {
            return false;
        }

        return mapping.renderer.render(context, file);
    }

// -----------------------------------------------------------------------------
//  dispatcher operaiton
// -----------------------------------------------------------------------------

    /**
     * @return false if not found
     */
    public boolean dispatch(String path, OutputStream output) throws IOException {

        // create context
        RendererContext context = new RendererContext(this, path, output);

        // invoke appropriate renderer
        for (Mapping mapping : this.mapping) {
            // Mappings are tried in list order with one shared context; the first renderer that
            // reports success ends the search.
            if (render(mapping, context)) {
                return true;
            }
        }

        return false;
    }

// -----------------------------------------------------------------------------
//  paths operation
// -----------------------------------------------------------------------------

    /**
     * list all output file paths
     */
    private void lookup(Set<String> set, String parent) {

        for (String name : new File(documentRoot, parent).list()) {
            // Paths are built with a leading slash, so the top level yields "/a.css" and a
            // subdirectory yields "/sub/a.css".
            final String path = parent + "/" + name;

            // accept only readable file
            final File file = new File(documentRoot, path);
            // Unreadable entries are skipped, and this includes directories, whose subtree is then
            // not listed.
            if (!file.canRead()) {
                continue;
            }

            if (file.isDirectory()) {
                lookup(set, path);
            } else {

                // strip the architecture/environment tag from the file name
                Matcher matcher = PATTERN_FILE_NAME.matcher(name);
                if (matcher.find()) {
                    name = ((matcher.group(1) == null) ? "" : matcher.group(1)) + matcher.group(4);
                }

                // determine output file extension
                for (Mapping mapping : this.mapping) {
                    // The first mapping whose file extension ends the name wins. Because the
                    // pass-through mapping's extension is "", a name always matches by then. With
                    // ".less"→".css", for example, "a.less" is listed as "a.css".
                    if (name.endsWith(mapping.fileExtension)) {
                        name = name.substring(0, name.length() - mapping.fileExtension.length());
                        name = name + mapping.urlExtension;
                        break;
                    }
                }

                // success on translate file name to output name
                set.add(parent + "/" + name);
            }
        }

    }

    /**
     * list all paths
     */
    public Set<String> paths() {
        Set<String> set = new LinkedHashSet<String>();
        lookup(set, "");
        return set;
    }

    /**
     * create all output files to the directory
     */
    public void renderAll(File root) throws IOException {
        for (String path : paths()) {

            // create target file
            File file = new File(root, path);
            File parent = file.getParentFile();
            // Output directories are created to mirror the document tree.
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // create stream to the target file
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file));

            // render to the file
            final boolean handled;
            try {
                handled = dispatch(path, output);
            } catch (Exception exception) {
                // the partial file is closed and removed
                output.close();
                file.delete();
                throw new RuntimeException("render failed on " + path, exception);
            }
            output.close();

            // check update
            if (!handled) {
                file.delete();
            }

        }
    }

// -----------------------------------------------------------------------------
//  shutdown
// -----------------------------------------------------------------------------
    /**
     * dispose
     */
    public void dispose() {

        // Every renderer is disposed and the list is cleared, so a second call does nothing and a
        // disposed manager dispatches no path.
        synchronized (this) {

            // shutdown all renderers
            for (Mapping mapping : this.mapping) {
                mapping.renderer.dispose();
            }
            mapping.clear();

        }

    }

// -----------------------------------------------------------------------------
//  test
// -----------------------------------------------------------------------------

    /**
     * main
     */
    public static void main(String [] arguments) throws Exception {

        // Test driver. It reads test/consoliframe.properties with no architecture and environment
        // "dev", so file() only tries the environment-tagged and generic candidates, then prints
        // the path list and dispatches three sample paths to stdout.
        final File base = new File("test");

        // master config file
        final PropertiesConfiguration config = new PropertiesConfiguration();
        config.load(new File(base, "consoliframe.properties"));

        // create manager
        final RendererManager manager = new RendererManager(
            base,
            config.subset("renderer"),
            null, "dev");

        // print path list
        System.out.println("[paths()]");
        for (String path : manager.paths()) {
            System.out.println(path);
        }

        // output for default.css
        System.out.println("[dispatch()]");
        if (!manager.dispatch("/default.css", System.out)) {
            System.out.println("not found");
        }

        if (!manager.dispatch("/sub/default.css", System.out)) {
            System.out.println("not found");
        }

        // output for default.html
        if (!manager.dispatch("/default.html", System.out)) {
            System.out.println("not found");
        }

        manager.dispose();
    }

}
