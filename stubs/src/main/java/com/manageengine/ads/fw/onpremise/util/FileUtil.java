// Stand-in for the product framework's on-premise FileUtil: reads a text file.
package com.manageengine.ads.fw.onpremise.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * The file's lines joined with the separator and trimmed, or null when it cannot be read.
	 */
	public static String getFileContent(String path, String lineSeparator)
	{
		try
		{
			List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
			return String.join(lineSeparator == null ? "" : lineSeparator, lines).trim();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + path, e);
		}
		return null;
	}
}
