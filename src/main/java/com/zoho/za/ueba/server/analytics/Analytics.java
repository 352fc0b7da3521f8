/*
 * Declares what an analytics engine provides: scheduled analysis and training, real-time analysis
 * of event lists, a catch-up pre-check, bottleneck events, analyze timing and its report.
 */
package com.zoho.za.ueba.server.analytics;

import java.util.List;

import org.json.JSONObject;

public interface Analytics 
{

	public void scheduledAnalyze(String time);
	public void startRealTime(List<JSONObject> eventsList) throws Exception;
	public void realTimeAnalytics(List<JSONObject> resultList);
	public void scheduledTraining(String time, boolean forOneProduct);
	public void catchUpPreCheck();
	public List<JSONObject> fetchBottleNeckEvents();
	public long getAnalyzeMillis();
	public AnalyticsReport getAnalyticsReport();
}
