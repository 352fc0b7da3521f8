/*
 * A Runnable for one scheduled training or analysis job over a query mapping. The constructor
 * expands the mapping's params into a product-specific list, then builds the report and ML or
 * NonML analytics with AnalyticsTask's shared AnalyticsInfo and the ML logger. run performs one
 * training or analysis per entry in that list, then clears the in-progress flag that callers set
 * through setInProgress.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;

import java.util.Map;

public class ScheduledAnalytics implements Runnable
{
	private final AnalyticsReport analyticsReport;
	private final Analytics analytics;
	private final boolean isTrain, isSchedule;
	private boolean inProgress = false;

	public ScheduledAnalytics(QueryMapping queryMapping, Map<String, Object> analyticsConf, Map<String, String> fields, boolean isTrain, boolean isSchedule) throws Exception
	{
		// The params list is replaced on the passed QueryMapping before the report is built, so
		// run iterates the product-specific list.
		queryMapping.setParamsList(MLUtil.getProductBasedReportParams(queryMapping.getParams(), queryMapping.getProductId()));
		analyticsReport = new AnalyticsReport(queryMapping, analyticsConf, fields);
		analytics = queryMapping.isML() ? new ML(analyticsReport, AnalyticsTask.getInstance().getAnalyticsInfo(), LogWriter.ML) : new NonML(analyticsReport, AnalyticsTask.getInstance().getAnalyticsInfo(), LogWriter.ML);
		this.isTrain = isTrain;
		this.isSchedule = isSchedule;
	}

	@Override
	public void run()
	{
		LogWriter.ML.fine("going to start : " + (isTrain ? "training" : "analyze"));
		if (isTrain)
		{
			for (String params : analyticsReport.queryMappingReport.getParamsList())
			{
				LogWriter.ML.info("for report : " + analyticsReport.queryMappingReport + " Params : " + params);
				// isSchedule is passed only to training; the analyze branch does not use it.
				analytics.scheduledTraining(params, isSchedule);
			}
		}
		else
		{
			for (String params : analyticsReport.queryMappingReport.getParamsList())
			{
				LogWriter.ML.info("for report : " + analyticsReport.queryMappingReport + " Params : " + params);
				analytics.scheduledAnalyze(params);
			}
		}
		LogWriter.ML.info("ScheduledAnalytics analyzeMillis " + analytics.getAnalyzeMillis());
		LogWriter.ML.info("ScheduledAnalytics completed for " + analyticsReport.queryMappingReport);
		// There is no try or finally around the loops. If a training or analyze call throws, this
		// line is not reached and isInProgress keeps returning true.
		inProgress = false;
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
