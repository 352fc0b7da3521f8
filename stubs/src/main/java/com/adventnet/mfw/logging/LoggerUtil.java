// Stand-in for the host framework's logging helper over java.util.logging: initLog sends the logs
// of a stand-alone tool run to a file under <server.home>/logs, setLoggerLevel changes a named
// logger's level at run time.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil
{
	/** Keeps the loggers whose level was set, so that java.util.logging does not drop them. */
	private static final Map<String, Logger> CONFIGURED = new ConcurrentHashMap<String, Logger>();

	private LoggerUtil()
	{
	}

	/**
	 * Writes all further log records of this JVM to <server.home>/logs/<logName>N.txt as well.
	 */
	public static void initLog(String logName) throws IOException
	{
		File logDir = new File(System.getProperty("server.home", "."), "logs");
		if (!logDir.exists() && !logDir.mkdirs())
		{
			throw new IOException("Cannot create the log directory " + logDir);
		}
		FileHandler handler = new FileHandler(new File(logDir, logName + "%g.txt").getPath(), 5 * 1024 * 1024, 5, true);
		handler.setFormatter(new SimpleFormatter());
		handler.setLevel(Level.ALL);
		Logger.getLogger("").addHandler(handler);
	}

	/**
	 * Sets the level of the named logger; with applyToHandlers the logger's own handlers get the
	 * same level, so that the records the new level lets through are also written.
	 */
	public static void setLoggerLevel(String loggerName, Level level, boolean applyToHandlers)
	{
		Logger logger = Logger.getLogger(loggerName);
		CONFIGURED.put(loggerName, logger);
		logger.setLevel(level);
		if (applyToHandlers)
		{
			for (Handler handler : logger.getHandlers())
			{
				handler.setLevel(level);
			}
		}
	}
}
