// Stand-in for the host framework's DB synchronizer: delivers the logged DB-sync events to each
// subscriber named in dbsync-modules.json (SUBSCRIBERS: NAME, URL) by POSTing {"EVENTS":[...]} as
// JSON, remembering per subscriber the last event delivered (<server.home>/dbsync/<NAME>.delivered);
// and applies events received from peers through the configured executor. As the host's persistence
// does, rows of synced tables written through it in a DataObject are published (publishWrittenRows) and delivered at
// once in the background; rows written while a peer's event is applied are not published back.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer
{
	private static final Logger LOGGER = Logger.getLogger(DBSynchronizer.class.getName());

	private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private DBSynchronizer()
	{
	}

	public static synchronized void syncWithSubscribers()
	{
		JSONArray subscribers = DBSyncModulesContainer.getConfiguration().optJSONArray("SUBSCRIBERS");
		if (subscribers == null || subscribers.length() == 0)
		{
			LOGGER.log(Level.FINE, "No DB-sync subscribers configured");
			return;
		}
		for (int i = 0; i < subscribers.length(); i++)
		{
			JSONObject subscriber = subscribers.getJSONObject(i);
			String name = subscriber.optString("NAME", "subscriber" + i).replaceAll("[^A-Za-z0-9_.-]", "_");
			String url = subscriber.optString("URL", "");
			if (url.isEmpty())
			{
				continue;
			}
			File marker = new File(DBSyncLogHandler.getDirectory(), name + ".delivered");
			try
			{
				long delivered = marker.isFile() ? Long.parseLong(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim()) : 0L;
				List<JSONObject> events = DBSyncLogHandler.readEvents(delivered);
				if (events.isEmpty())
				{
					continue;
				}
				post(url, new JSONObject().put("EVENTS", new JSONArray(events)));
				long last = events.get(events.size() - 1).getLong("SEQ");
				marker.getParentFile().mkdirs();
				Files.write(marker.toPath(), String.valueOf(last).getBytes(StandardCharsets.UTF_8));
				LOGGER.log(Level.INFO, "Delivered {0} DB-sync events to {1}", new Object[] { events.size(), name });
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "DB-sync delivery to " + name + " (" + url + ") failed; it is retried on the next sync", e);
			}
		}
	}

	/**
	 * Applies an event from a peer: each of its ROWS through the configured executor. Returns the
	 * executor's answer per row ("success" or the reason it was not applied).
	 */
	public static JSONArray executeEvent(JSONObject event)
	{
		JSONArray results = new JSONArray();
		JSONArray rows = event.optJSONArray("ROWS");
		ExecutorImpl executor = DBSyncModulesContainer.getExecutor();
		APPLYING.set(Boolean.TRUE);
		try
		{
			for (int i = 0; rows != null && i < rows.length(); i++)
			{
				results.put(executor.execute(rows.getJSONObject(i)));
			}
		}
		finally
		{
			APPLYING.remove();
		}
		return results;
	}

	/**
	 * Called by the persistence with the rows of each committed write: those of synced tables go
	 * through the configured publisher into one event of the DB-sync log, which is then delivered.
	 */
	public static void publishWrittenRows(List<Row> rows)
	{
		Map<String, String> tableModules = DBSyncModulesContainer.getTableModuleMap();
		if (APPLYING.get() || tableModules.isEmpty())
		{
			return;
		}
		Publisher publisher = null;
		for (Row row : rows)
		{
			if (!tableModules.containsKey(row.getOriginalTableName()))
			{
				continue;
			}
			publisher = publisher == null ? DBSyncModulesContainer.getPublisher() : publisher;
			try
			{
				publisher.addRow(row);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot publish a written row of " + row.getOriginalTableName(), e);
			}
		}
		JSONObject event = publisher == null ? null : publisher.getEventToPublish();
		if (event != null)
		{
			DBSyncLogHandler.addEvent(event);
			new Thread(DBSynchronizer::syncWithSubscribers, "DBSync-delivery").start();
		}
	}

	private static void post(String url, JSONObject body) throws Exception
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(120000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(bytes);
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				in.close();
			}
			if (status < 200 || status >= 300)
			{
				throw new Exception("HTTP " + status + " from " + url);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
