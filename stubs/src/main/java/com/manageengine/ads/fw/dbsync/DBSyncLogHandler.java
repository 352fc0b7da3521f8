// Stand-in for the host framework's DB-sync event log: events to publish are appended, one JSON line
// each with a sequence number (SEQ), to <server.home>/dbsync/events.jsonl, from where DBSynchronizer
// delivers them to the subscribers.
package com.manageengine.ads.fw.dbsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBSyncLogHandler
{
	private static final Logger LOGGER = Logger.getLogger(DBSyncLogHandler.class.getName());

	private DBSyncLogHandler()
	{
	}

	static File getDirectory()
	{
		return new File(System.getProperty("server.home") + File.separator + "dbsync");
	}

	static File getLogFile()
	{
		return new File(getDirectory(), "events.jsonl");
	}

	/**
	 * Appends the event; null (nothing to publish) is ignored.
	 */
	public static synchronized void addEvent(JSONObject event)
	{
		if (event == null)
		{
			return;
		}
		try
		{
			List<JSONObject> existing = readEvents(0);
			long seq = existing.isEmpty() ? 1 : existing.get(existing.size() - 1).optLong("SEQ", existing.size()) + 1;
			JSONObject entry = new JSONObject(event.toString());
			entry.put("SEQ", seq);
			File file = getLogFile();
			file.getParentFile().mkdirs();
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8))
			{
				writer.write(entry.toString() + System.lineSeparator());
			}
			LOGGER.log(Level.INFO, "DB-sync event {0} logged with {1} rows", new Object[] { seq, event.optJSONArray("ROWS") == null ? 0 : event.getJSONArray("ROWS").length() });
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot log DB-sync event", e);
		}
	}

	/**
	 * The logged events with SEQ above the given one, oldest first.
	 */
	static synchronized List<JSONObject> readEvents(long afterSeq) throws Exception
	{
		List<JSONObject> events = new ArrayList<JSONObject>();
		File file = getLogFile();
		if (!file.isFile())
		{
			return events;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			if (line.trim().isEmpty())
			{
				continue;
			}
			JSONObject event = new JSONObject(line);
			if (event.optLong("SEQ") > afterSeq)
			{
				events.add(event);
			}
		}
		return events;
	}
}
