/*
 * A per-query event consumer. addToQueue pushes events into a queue bounded at 5000. run loops
 * until MLPreProcessor.stopAnomalyDetection is set, draining the queue in batches into
 * realTimeAnalytics and sleeping 300 ms while paused or idle. The completed flag shows whether the
 * queue was empty after the last batch. equals and hashCode use only queryMapId, so collections
 * treat two instances for the same query as one.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class RealTimeMLAnalytics implements Runnable
{
	private long queryMapId;
	/**
	 * With capacity 5000, put blocks the producer while the queue is full.
	 */
	private final ArrayBlockingQueue<JSONObject> eventsQueue = new ArrayBlockingQueue<>(5000);
	private boolean completed;
	private Analytics analytics;
	private long threadId;

	public RealTimeMLAnalytics(AnalyticsReport analyticsReport)
	{
		setRealTimeAnalyticsReport(analyticsReport);
	}

	@Override
	public void run()
	{
		startML();
	}

	private void startML()
	{
		// The stop flag is checked only between batches or naps, so an idle thread notices it
		// within about 300 ms.
		while (!MLPreProcessor.stopAnomalyDetection.get())
		{
			if (MLPreProcessor.pauseAnomalyDetection.get() || eventsQueue.isEmpty())
			{
				try
				{
					Thread.sleep(300);
				}
				catch (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				continue;
			}
			List<JSONObject> eventsList = new ArrayList<>();
			// drainTo takes everything queued at this moment. For example, 1200 waiting events
			// become one batch of 1200.
			eventsQueue.drainTo(eventsList);
			analytics.realTimeAnalytics(eventsList);
			// Marked completed only if no events arrived while the batch was being analyzed.
			if (eventsQueue.isEmpty())
			{
				completed = true;
			}
		}
	}

	public void addToQueue(List<JSONObject> events) throws InterruptedException
	{
		// Cleared before enqueuing so that pending work is reported as not completed.
		completed = false;
		for (JSONObject object : events)
		{
			// put waits while the queue is full. An interrupt surfaces as InterruptedException,
			// leaving the events already put from this list in the queue.
			eventsQueue.put(object);
		}
	}

	public long getQueryMapId()
	{
		return queryMapId;
	}

	/**
	 * Replaces the analytics and the query id. Because queryMapId drives equals and hashCode,
	 * calling this on an instance held in a hashed collection changes its identity there.
	 */
	public void setRealTimeAnalyticsReport(AnalyticsReport analyticsReport)
	{
		analytics = analyticsReport.queryMappingReport.isML() ? new ML(analyticsReport, RealTimeADManager.getInstance().getAnalyticsInfo(),
				LogWriter.ML_RT) : new NonML(analyticsReport, RealTimeADManager.getInstance().getAnalyticsInfo(), LogWriter.ML_RT);
		queryMapId = analyticsReport.queryMappingReport.getQueryId();
	}

	public void setThreadId(long threadId)
	{
		this.threadId = threadId;
	}

	public long getThreadId()
	{
		return threadId;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public static boolean isStopped()
	{
		return MLPreProcessor.stopAnomalyDetection.get();
	}

	@Override
	public String toString()
	{
		return "RealTimeMLAnalytics{" + "queryMapId=" + queryMapId + '}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		RealTimeMLAnalytics object = (RealTimeMLAnalytics) o;
		return queryMapId == object.queryMapId;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(queryMapId);
	}
}
