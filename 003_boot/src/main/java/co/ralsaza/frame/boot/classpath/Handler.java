package co.ralsaza.frame.boot.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// The path is given a leading slash where it lacks one, so lookup starts at the classpath
		// root rather than this package.
		String path = url.getPath();
		URL resource = getClass().getResource(path.startsWith("/") ? path : "/" + path);
		if (resource == null) {
			throw new FileNotFoundException("resource not found: " + url);
		}
		return resource.openConnection();
	}

}
