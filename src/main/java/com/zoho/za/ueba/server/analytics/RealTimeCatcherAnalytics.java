/*
 * A Runnable that performs one catch-up pass for a single query mapping. The constructor builds
 * the report and picks ML or NonML analytics from the mapping, sharing RealTimeCatcher's
 * AnalyticsInfo and the real-time logger. run performs a pre-check, fetches bottleneck events and
 * hands them to startRealTime. RealTimeCatcher sets the in-progress flag before submission, and
 * run clears it on success and on exception, so a new pass for the query can be started
 * afterwards.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;

import java.util.Map;

public class RealTimeCatcherAnalytics implements Runnable
{
	public static int minLagTime = 60000;
	private final Analytics analytics;
	private boolean inProgress = false;

	public RealTimeCatcherAnalytics(QueryMapping queryMapping, Map<String, Object> analyticsConf, Map<String, String> fields) throws Exception
	{
		LogWriter.ML_RT.info("RealTimeCatcherAnalytics object created for queryId : " + queryMapping.getQueryId());
		AnalyticsReport analyticsReport = new AnalyticsReport(queryMapping, analyticsConf, fields);
		analytics = queryMapping.isML() ?
				new ML(analyticsReport, RealTimeCatcher.getInstance().getAnalyticsInfo(), LogWriter.ML_RT) :
				new NonML(analyticsReport, RealTimeCatcher.getInstance().getAnalyticsInfo(), LogWriter.ML_RT);
	}

	@Override
	public void run()
	{
		try
		{
			LogWriter.ML_RT.info("RealTimeCatcherAnalytics started for report : " + getAnalyticsReport().queryMappingReport.toString() +
					" Params : " + getAnalyticsReport().queryMappingReport.getParams());
			// The pre-check runs before events are fetched. fetchBottleNeckEvents is evaluated
			// first, and its result is the input to startRealTime.
			analytics.catchUpPreCheck();
			analytics.startRealTime(analytics.fetchBottleNeckEvents());
			inProgress = false;
			LogWriter.ML_RT.info("RealTimeCatcherAnalytics analyzeMillis " + analytics.getAnalyzeMillis());
			LogWriter.ML_RT.info(
					"RealTimeCatcherAnalytics completed for : " + getAnalyticsReport().queryMappingReport.toString() + " Params : " +
							getAnalyticsReport().queryMappingReport.getParams());
		}
		catch (Exception e)
		{
			// Clearing the flag here as well keeps a failed pass from blocking every later
			// catch-up for this query id.
			inProgress = false;
			LogWriter.ML_RT.severe("Exception in RealTimeCatcherAnalytics for : " + analytics.getAnalyticsReport().queryMappingReport.toString());
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public AnalyticsReport getAnalyticsReport()
	{
		return analytics.getAnalyticsReport();
	}

	public void setInProgress()
	{
		inProgress = true;
	}

	public boolean isInProgress()
	{
		return inProgress;
	}
}
