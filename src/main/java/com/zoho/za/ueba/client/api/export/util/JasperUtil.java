package com.zoho.za.ueba.client.api.export.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

/**
 * Page virtualizers for large exports: a filled report keeps only a few pages in memory and swaps
 * the rest to a file under the server's temp folder. Each export gets its own swap file, deleted
 * again by cleanupVitrualizer once the file is written.
 */
public class JasperUtil
{
	private static final Logger LOGGER = Logger.getLogger(JasperUtil.class.getName());

	/**
	 * Pages kept in memory per report.
	 */
	private static final int MAX_PAGES_IN_MEMORY = 50;
	/**
	 * Block size of the swap file, in bytes.
	 */
	private static final int SWAP_BLOCK_SIZE = 4096;
	/**
	 * The swap file grows by at least this many blocks at a time: 100 × 4096 = 409600 bytes.
	 */
	private static final int SWAP_MIN_GROW_COUNT = 100;

	private JasperUtil()
	{
	}

	public static JRAbstractLRUVirtualizer createNewJasperVitualizer()
	{
		String swapDirectory = getSwapDirectory();
		JRSwapFile swapFile = new JRSwapFile(swapDirectory, SWAP_BLOCK_SIZE, SWAP_MIN_GROW_COUNT);
		// The virtualizer owns the swap file, so its cleanup disposes of the file too.
		return new JRSwapFileVirtualizer(MAX_PAGES_IN_MEMORY, swapFile, true);
	}

	/**
	 * Releases the virtualizer's swapped pages and files; null is ignored.
	 */
	public static void cleanupVitrualizer(JRAbstractLRUVirtualizer virtualizer)
	{
		if (virtualizer == null)
		{
			return;
		}
		try
		{
			// Other virtualizer types are left as they are.
			if (virtualizer instanceof JRSwapFileVirtualizer)
			{
				((JRSwapFileVirtualizer) virtualizer).cleanup();
			}
			else if (virtualizer instanceof JRFileVirtualizer)
			{
				((JRFileVirtualizer) virtualizer).cleanup();
			}
			else if (virtualizer instanceof JRGzipVirtualizer)
			{
				((JRGzipVirtualizer) virtualizer).cleanup();
			}
		}
		catch (Exception e)
		{
			// A failed cleanup is logged and not rethrown, so the export that calls it still
			// finishes.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * server.home/temp/jasper, else the JVM's temp folder; created when missing.
	 */
	private static String getSwapDirectory()
	{
		String serverHome = System.getProperty("server.home");
		// With server.home unset, the JVM temp folder is used directly.
		File directory = (serverHome != null) ? new File(serverHome + File.separator + "temp" + File.separator + "jasper") : new File(System.getProperty("java.io.tmpdir"));
		// An existing folder is used as is. When the folder is missing and cannot be made, the
		// swap file goes to the JVM temp folder instead.
		if (!directory.exists() && !directory.mkdirs())
		{
			LOGGER.warning("Cannot create " + directory + "; using the JVM temp folder");
			directory = new File(System.getProperty("java.io.tmpdir"));
		}
		return directory.getAbsolutePath();
	}
}
