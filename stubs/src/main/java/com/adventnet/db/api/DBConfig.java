// Stand-in for the host framework's database layer (com.adventnet.db.api): connection settings from <server.home>/conf/database_params.conf.
package com.adventnet.db.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class DBConfig
{
	private DBConfig()
	{
	}

	public static File getParamsFile()
	{
		return new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
	}

	/** Keys drivername, url, username, password (Java properties format, as ChangeDBServer writes it). */
	public static Properties load() throws IOException
	{
		Properties p = new Properties();
		File f = getParamsFile();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		for (String key : p.stringPropertyNames())
		{
			p.setProperty(key, p.getProperty(key).trim());
		}
		if (p.getProperty("url") == null)
		{
			throw new IOException("No url in " + f);
		}
		return p;
	}
}
