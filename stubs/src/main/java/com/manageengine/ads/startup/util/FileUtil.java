// Stand-in for the product launcher's FileUtil: file checks and copies used while changing the
// server's settings files.
package com.manageengine.ads.startup.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * True when the file or folder exists and can be read and written.
	 */
	public static boolean isEveryThingOk(File file)
	{
		return file != null && file.exists() && file.canRead() && file.canWrite();
	}

	/**
	 * Copies the file into the destination folder (or onto the destination file), replacing it.
	 */
	public static boolean copy(String source, String destination)
	{
		try
		{
			File src = new File(source);
			File dest = new File(destination);
			File target = dest.isDirectory() ? new File(dest, src.getName()) : dest;
			Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot copy " + source + " to " + destination, e);
		}
		return false;
	}
}
