package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ESConstants;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;
import com.zoho.za.ueba.server.report.AnomalyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Analytics of a report whose query mapping is not ML (a plain report): nothing is learnt; the
 * report's query at the product already selects the events to flag, so every event it returns
 * (fetched on schedule or pushed in real time) that its base models flag through nonMLAnalyze
 * becomes a plain anomaly.
 */
public class NonML extends ML
{
	public NonML(AnalyticsReport analyticsReport, AnalyticsInfo analyticsInfo, Logger logger)
	{
		super(analyticsReport, analyticsInfo, logger);
	}

	/**
	 * A plain report has no model to learn.
	 */
	@Override
	public void scheduledTraining(String params, boolean forOneProduct)
	{
		logger.fine("No training for the plain report " + queryMapping);
	}

	/**
	 * Nothing to catch up before real time: a plain report has no training.
	 */
	@Override
	public void catchUpPreCheck()
	{
		logger.fine("No catch-up training for the plain report " + queryMapping);
	}

	@Override
	protected void updateTrainedTill(int eventsCount, long lastEventTime)
	{
		// nothing is learnt
	}

	/**
	 * Flags the events: each base model of the report scores an event with nonMLAnalyze, and an
	 * event with a score is a plain anomaly of that model.
	 */
	@Override
	protected void analyzeEvents(List<Event> events, boolean learn)
	{
		Map<Integer, Integer> anomalyCounts = new HashMap<>();
		SubCategory subCategory = getSubCategory();
		// With no subcategory nothing is flagged, and countAnomalies is not called either.
		if (subCategory == null)
		{
			return;
		}
		// The values are copied first so that a change to the subcategory's model map during this
		// pass cannot disturb the loop.
		for (UEBAModelObject model : new ArrayList<>(subCategory.getBaseModelMap().values()))
		{
			if (model == null)
			{
				continue;
			}
			for (EntityEvents entityEvents : groupByEntity(events, model).values())
			{
				for (Event event : entityEvents.events)
				{
					// A failure on one event is logged, and the loop goes on with the next event
					// and the remaining models.
					try
					{
						float score = model.nonMLAnalyze(event, null);
						// Only a positive score flags the event. NonMLObject gives 1 for any event
						// and 0 for a null one.
						if (score > 0)
						{
							JSONObject anomaly = newAnomaly(model, entityEvents, event, AnomalyType.PLAIN.getType());
							anomaly.put(ESConstants.UEBA_SCORE, (double) score);
							anomaly.put(ESConstants.UEBA_ANOMALY_MESSAGE, "<b>{ENTITY_TYPE} :</b> {UEBA_ENTITY_NAME}<br>{ueba.dashboard.anomaly_detected_txt}</p></div>");
							DBServerUtil.dumpAnomalyData(anomaly);
							// Every anomaly here is counted under the PLAIN type, one per flagged
							// event.
							anomalyCounts.merge(AnomalyType.PLAIN.getType(), 1, Integer::sum);
						}
					}
					catch (Exception e)
					{
						logger.severe("Flagging failed for base model " + model.getBaseModelID() + " of " + queryMapping);
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}
				}
			}
		}
		// Counts are reported once per call, after all models have run. The map is empty when
		// nothing was flagged.
		countAnomalies(anomalyCounts);
	}
}
