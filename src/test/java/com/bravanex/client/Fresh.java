package com.bravanex.client;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/** Loads a class of the launcher anew, so that its static start runs again with the present system properties. */
final class Fresh {

	private Fresh() {
	}

	static Class<?> load(String simpleName) throws Exception {
		URL classes = new File("target/classes").toURI().toURL();
		// Above the application loader, so target/classes is defined anew by each loader and its
		// static start runs again.
		ClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getSystemClassLoader().getParent());
		return loader.loadClass("com.bravanex.client." + simpleName);
	}
}
