package com.zoho.za.ueba.common.db.dbmanager.dbchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the change-database tool, which runs on its own, outside the server.
 */
public class ChangeDBUtil
{
	private static final Logger LOGGER = Logger.getLogger("changedb");

	private ChangeDBUtil()
	{
	}

	/**
	 * Records a step or error of the tool in the change-database log.
	 */
	public static void logger(String message)
	{
		LOGGER.log(Level.INFO, message);
	}

	/**
	 * True while the data migration of an upgrade is pending: conf/product.conf still holds
	 * product.has_data_migration=true (the migration removes the key when it finishes). The home
	 * folder is server.home, else SERVER_HOME, else the parent of the working folder.
	 */
	public static boolean hasPPMDataMigration()
	{
		// With neither property set, ".." makes the path ../conf/product.conf, which is relative
		// to the working folder.
		String home = System.getProperty("server.home", System.getProperty("SERVER_HOME", ".."));
		File productConf = new File(home + File.separator + "conf" + File.separator + "product.conf");
		if (!productConf.exists())
		{
			return false;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(productConf))
		{
			properties.load(in);
			// trim lets a value such as "true " count; any value other than "true" (in any case)
			// reads as false.
			return Boolean.parseBoolean(properties.getProperty("product.has_data_migration", "false").trim());
		}
		catch (Exception e)
		{
			// A file that cannot be read counts as no pending migration, so the error appears only
			// in the log.
			logger("ChangeDBUtil.hasPPMDataMigration: " + e);
		}
		return false;
	}
}
