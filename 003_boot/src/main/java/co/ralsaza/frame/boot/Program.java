package co.ralsaza.frame.boot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Program
{
    // Builds a class loader over the nested jars named in the "list" resource under path
    private static ClassLoader loader(String path, ClassLoader parent)
        throws MalformedURLException, IOException
    {
        List<URL> urls = new ArrayList<URL>();

        if(!path.endsWith("/"))
            path += "/";

        InputStream istream =
            Program.class.getResourceAsStream(path + "list");

        if(istream == null)
            throw new RuntimeException("list file not found in " + path);

        BufferedReader reader = new BufferedReader(
            new InputStreamReader(istream));

        for(String s; (s = reader.readLine()) != null;)
        {
            if(s.isEmpty())
                continue;

            StringBuilder builder = new StringBuilder();
            builder.append("jar:classpath:");
            builder.append(path);
            // For example, the line "a.jar" gives
            // "jar:classpath:/co/ralsaza/frame/boot/lib/export/a.jar!/".
            builder.append(s);
            builder.append("!/");

            urls.add(new URL(builder.toString()));
        }

        reader.close();

        return new URLClassLoader(
            urls.toArray(new URL[urls.size()]), parent);
    }

    public static void main(String[] args)
        throws Exception
    {
        // Register this package so the "classpath:" URL protocol resolves
        String key = "java.protocol.handler.pkgs";
        String val = System.getProperty(key, "");

        // Entries in this property are separated by "|", so one is added only when an existing
        // value lacks it; "a.b" becomes "a.b|co.ralsaza.frame.boot".
        if(!val.isEmpty() && !val.endsWith("|"))
            val += "|";

        val += "co.ralsaza.frame.boot";
        // This must be set before loader() runs, because new URL rejects the "jar:classpath:" URLs
        // it builds if no handler is registered.
        System.setProperty(key, val);

        ClassLoader export = loader("/co/ralsaza/frame/boot/lib/export/",
            Program.class.getClassLoader());
        // Internal jars resolve export classes through the parent, but not the other way round.
        ClassLoader internal = loader("/co/ralsaza/frame/boot/lib/internal/", export);

        Class<?> program = Class.forName("co.ralsaza.frame.Program", true, internal);

        Method m = program.getMethod("loader", ClassLoader.class);
        m.invoke(null, export);

        m = program.getMethod("main", String[].class);
        // The cast passes args as one argument rather than spreading it as varargs.
        m.invoke(null, (Object)args);
    }
}
