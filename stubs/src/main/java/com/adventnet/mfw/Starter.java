// Stand-in for the host framework's launcher (com.adventnet.mfw.Starter). This file holds only the
// static helper that the application's stand-alone tools call; the launcher itself is added by the
// host-launcher work.
package com.adventnet.mfw;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class Starter
{
	private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

	/**
	 * Makes the jars under <server.home>/lib (and its sub-folders) loadable by the current thread:
	 * they are put on a class loader that becomes the thread's context class loader, in front of
	 * nothing (the previous context loader stays the parent).
	 */
	public static void LoadJars() throws MalformedURLException
	{
		File libDir = new File(System.getProperty("server.home", "."), "lib");
		List<URL> jars = new ArrayList<URL>();
		collectJars(libDir, jars);
		LOGGER.info("Loading " + jars.size() + " jars from " + libDir);
		if (jars.isEmpty())
		{
			return;
		}
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
		{
			parent = Starter.class.getClassLoader();
		}
		Thread.currentThread().setContextClassLoader(new URLClassLoader(jars.toArray(new URL[0]), parent));
	}

	private static void collectJars(File dir, List<URL> jars) throws MalformedURLException
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				collectJars(file, jars);
			}
			else if (file.getName().toLowerCase().endsWith(".jar"))
			{
				jars.add(file.toURI().toURL());
			}
		}
	}
}
