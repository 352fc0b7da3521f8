// Stand-in for the product framework's CompressLogFiles: zips the server's logs folder (<home>/logs,
// without the archive folder itself) into <zipDir>/<time>_logs.zip for a support request.
package com.manageengine.ads.fw.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressLogFiles
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * @return the name of the zip file (in zipDir), or null when there is nothing to zip or it fails
	 */
	public static String compress(String homeDir, String zipDir)
	{
		File logsDir = new File(homeDir, "logs");
		File archiveDir = new File(zipDir.replace('\\', File.separatorChar));
		if (!logsDir.isDirectory())
		{
			return null;
		}
		archiveDir.mkdirs();
		File zipFile = new File(archiveDir, System.currentTimeMillis() + "_logs.zip");
		Path logsPath = logsDir.toPath().toAbsolutePath().normalize();
		Path archivePath = archiveDir.toPath().toAbsolutePath().normalize();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> files = Files.walk(logsPath))
		{
			for (Path path : (Iterable<Path>) files::iterator)
			{
				if (Files.isRegularFile(path) && !path.startsWith(archivePath))
				{
					zip.putNextEntry(new ZipEntry(logsPath.relativize(path).toString().replace(File.separatorChar, '/')));
					Files.copy(path, zip);
					zip.closeEntry();
				}
			}
			return zipFile.getName();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot zip " + logsDir, e);
			zipFile.delete();
		}
		return null;
	}
}
