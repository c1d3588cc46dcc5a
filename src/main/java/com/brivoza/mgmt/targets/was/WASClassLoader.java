package com.brivoza.mgmt.targets.was;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

public class WASClassLoader extends URLClassLoader {
	
	public WASClassLoader(URL[] urls,
            ClassLoader parent,
            URLStreamHandlerFactory factory) {
		super(urls, parent, factory);
	}
	
	public WASClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
	
	public WASClassLoader(URL[] urls) {
		super(urls);
	}
	
	/**
	 * First attempt to load the class using the assigned url, if that fails fallover to using 
	 * the parent classloader (the function exhibited in URLClassLoader).
	 */
	public synchronized Class loadClass(String name) throws ClassNotFoundException {
		
		Class clazz = findLoadedClass(name);
		
		if (clazz == null) {
			try {
				clazz = this.findClass(name);
			} catch (ClassNotFoundException cnfe) {
				//do nothing, look in the parent
			}
			if (clazz == null) {
				clazz = super.loadClass(name);
			}
		}
		
		return clazz;
	}
}
