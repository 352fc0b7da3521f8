// Stand-in for the usage-telemetry library. It sends nothing anywhere: records are kept in
// <conf>/metrack/records.json (table name -> last record and its time), and while running it calls
// the registered data handler once per interval. The handler is the one given to the constructor
// or the class named by "handler" in <conf>/metrack.properties; "interval.minutes" there sets the
// schedule (default 1440).
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrack implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());
	private static final Object RECORDS_LOCK = new Object();

	private static volatile String confDir;
	private static volatile boolean stopped;
	private static volatile Thread runner;

	private final String serverHome;
	private final String productName;
	private ZCDataHandler handler;

	public METrack(String confDirectory, String serverHome, String productName, ZCDataHandler handler)
	{
		confDir = confDirectory;
		this.serverHome = serverHome;
		this.productName = productName;
		this.handler = handler;
		stopped = false;
	}

	public static String getConfDir()
	{
		return confDir;
	}

	public static void setConfDir(String directory)
	{
		confDir = directory;
	}

	private static Properties settings()
	{
		Properties settings = new Properties();
		File file = new File(confDir, "metrack.properties");
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "metrack.properties unreadable", e);
			}
		}
		return settings;
	}

	@Override
	public void run()
	{
		runner = Thread.currentThread();
		Properties settings = settings();
		if (handler == null && settings.getProperty("handler") != null)
		{
			try
			{
				handler = (ZCDataHandler) Class.forName(settings.getProperty("handler").trim()).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "METrack data handler not loaded", e);
			}
		}
		long intervalMillis = Long.parseLong(settings.getProperty("interval.minutes", "1440").trim()) * 60000L;
		try
		{
			if (handler != null)
			{
				Properties installation = handler.getInstallationDetails();
				installation.setProperty("product", productName == null ? "" : productName);
				installation.setProperty("serverHome", serverHome == null ? "" : serverHome);
				updateRecord(installation, "InstallationDetails", null);
			}
			while (!stopped)
			{
				Thread.sleep(intervalMillis);
				if (!stopped && handler != null)
				{
					handler.uploadData();
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "METrack stopped on an error", e);
		}
	}

	/**
	 * Keeps the record as the table's latest one in the records file.
	 */
	public static void updateRecord(Properties data, String tableName, String uniqueKey)
	{
		if (confDir == null || data == null)
		{
			return;
		}
		synchronized (RECORDS_LOCK)
		{
			try
			{
				File file = new File(confDir, "metrack" + File.separator + "records.json");
				file.getParentFile().mkdirs();
				JSONObject records = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
				JSONObject record = new JSONObject();
				for (String name : data.stringPropertyNames())
				{
					record.put(name, data.getProperty(name));
				}
				for (Object name : data.keySet())
				{
					if (!record.has(String.valueOf(name)))
					{
						record.put(String.valueOf(name), String.valueOf(data.get(name)));
					}
				}
				records.put(tableName, new JSONObject().put("updatedTime", System.currentTimeMillis()).put("uniqueKey", uniqueKey == null ? JSONObject.NULL : uniqueKey).put("data", record));
				File temp = new File(file.getParentFile(), "records.json.tmp");
				Files.write(temp.toPath(), records.toString(1).getBytes(StandardCharsets.UTF_8));
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "METrack record " + tableName + " not kept", e);
			}
		}
	}

	public static void shutdown()
	{
		stopped = true;
		Thread thread = runner;
		if (thread != null)
		{
			thread.interrupt();
		}
	}
}
