/*
 * Drains its queue once and indexes each JSON record into Elasticsearch. For the anomaly prefix,
 * each event's index name comes from its own TIME through LogIndexer; other prefixes get the date
 * passed in, if any. Document IDs come from UEBA_INDEX_DOC_ID when present and are generated
 * otherwise. After indexing, anomalies honour MLPreProcessor's pause and stop flags and go to the
 * user, risk and alert handlers. A failing event is logged and skipped, while an interruption ends
 * the run.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.es.LogIndexer;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertAnomalyProcessor;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;
import com.zoho.za.ueba.server.users.UIMProcessor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class EventProcessor implements Runnable
{

	private ArrayBlockingQueue<JSONObject> queue;
	private EsIndices index;
	private ESIndexer indexer;
	private String date = null;

	public EventProcessor(ArrayBlockingQueue<JSONObject> eventsQueue, EsIndices index, String date, ESIndexer indexer)
	{
		this.queue = eventsQueue;
		this.index = index;
		this.indexer = indexer;
		this.date = date;
	}

	@Override
	public void run()
	{
		try
		{
			if (!queue.isEmpty())
			{
				ArrayList<JSONObject> events = new ArrayList<>();
				// Takes everything queued at this moment; records added afterwards wait for a
				// later processor.
				this.queue.drainTo(events);

				String indexName = "";
				for (JSONObject event : events)
				{
					try
					{
					if (index.getIndexName().equals("ueba_anomalies_"))
					{
						// TIME must be a string of digits. The resulting date overwrites the date
						// field for the rest of this run.
						Long time = Long.parseLong((String) event.get("TIME"));
						date = DateTimeUtil.formatDate(time, "MM-dd-yyyy");
						indexName = LogIndexer.getAnomalyIndexName(date, index.getIndexName());
					}
					else
					{
						indexName = index.getIndexName();
						if (date != null)
						{
							indexName += date;
						}
					}

					// isADUser is removed so it is not indexed, but kept to pass to the user
					// processor below.
					Object isADUser = event.remove("isADUser");

					long docId;

					// A supplied document ID is removed from the source so it is not stored as a
					// field.
					if (event.has("UEBA_INDEX_DOC_ID"))
					{
						docId = event.getLong("UEBA_INDEX_DOC_ID");
						event.remove("UEBA_INDEX_DOC_ID");
					}
					else
					{
						docId = index.generateUniqueId();
					}

					indexer.indexDocument(new ESIndexer.Document(indexName, "_doc", Long.toString(docId)).setSource(event));

					if (!index.getIndexName().equals("ueba_anomalies_"))
					{
						continue;
					}

					// Polls every 300 ms while paused. A stop ends the loop, so the remaining
					// drained events are neither indexed nor handled.
					while (MLPreProcessor.pauseAnomalyDetection.get())
					{
						LogWriter.ML.info("Event Processor anomaly processing paused");
						Thread.sleep(300L);
					}
					if (MLPreProcessor.stopAnomalyDetection.get())
					{
						LogWriter.ML.info("Event Processor anomaly processing stopped");
						break;
					}

					event.put("ANOMALY_ID", docId);
					
					UIMProcessor.getInstance().processADEntityDetails(event, isADUser);

					AnomalyHandler.getInstance().addAnomaly(event);
					
					AlertAnomalyProcessor.getInstance().addAnomaly(event);
					}
					catch (InterruptedException e)
					{
						// Rethrown past the per-event catch so the outer catch logs it and the run
						// ends.
						throw e;
					}
					catch (Exception e)
					{
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}
				}

				if (index.getIndexName().equals("ueba_anomalies_"))
				{
					ESUtil.deleteArchivedIndexRow(indexName);
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

}
