package co.ralsaza.frame.boot.classpath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// The path keeps its leading slash, so lookup starts at the classpath root rather than
		// this package.
		URL resource = getClass().getResource(url.getPath());
		if (resource == null) {
			throw new FileNotFoundException("resource not found: " + url);
		}
		return resource.openConnection();
	}

}
