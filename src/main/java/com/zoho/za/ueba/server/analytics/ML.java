package com.zoho.za.ueba.server.analytics;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ESConstants;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.TableColumnUtil;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.analytics.ml.SubcategoryGroup;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;
import com.zoho.za.ueba.server.analytics.peergroups.ClusterPower;
import com.zoho.za.ueba.server.analytics.peergroups.ClusterTrainer;
import com.zoho.za.ueba.server.anomalydumper.DBDataDumper;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.datafetcher.FetchUtil;
import com.zoho.za.ueba.server.datafetcher.MLRunStatus;
import com.zoho.za.ueba.server.report.AnomalyType;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics of a report whose query mapping is ML: events fetched from the peer product (or pushed
 * to the real-time path) train the base models of the report's sub category per entity, and are
 * scored by them; a score above the threshold becomes an anomaly handed to the dumper.
 * <p>
 * Scheduled Training learns whole days, from LAST_TRAIN_TIME up to the start of today; scheduled
 * Analyze scores ANALYZE_HOURS hours from LAST_ANALYZE_TIME, at most up to the start of this hour;
 * real time first catches training up, then scores and learns the events as they come.
 */
public class ML implements Analytics
{
	/**
	 * A score above this is an anomaly (the models cross it exactly at their threshold).
	 */
	static final double ANOMALY_THRESHOLD = 0.2;

	/**
	 * DAY_MILLIS being long makes days * DAY_MILLIS long, so 30 days (2,592,000,000 ms, above the
	 * int range) does not overflow.
	 */
	private static final long HOUR_MILLIS = 60 * 60 * 1000L;
	private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * Used when the product's AnalyticsConfiguration has no DAYS: days of history learnt by the
	 * first training of a report.
	 */
	private static final int DEFAULT_TRAINING_DAYS = 30;

	/**
	 * Used when the product's AnalyticsConfiguration has no SPLIT_INTERVAL: a Markov model whose
	 * bulk scoring takes longer (ms) is split.
	 */
	private static final int DEFAULT_SPLIT_INTERVAL = 10 * 60 * 1000;

	/**
	 * Keeps UEBA_ANOMALY_TIME (detection time * 10000 + this) apart for anomalies of one millisecond.
	 */
	private static final AtomicInteger ANOMALY_SEQUENCE = new AtomicInteger(0);

	protected final AnalyticsReport analyticsReport;
	protected final AnalyticsInfo analyticsInfo;
	protected final Logger logger;
	protected final QueryMapping queryMapping;
	protected final int subCategoryId;
	protected final int productId;

	/**
	 * Summed over every scheduled and real-time call on this instance and never reset here.
	 */
	private long analyzeMillis = 0;

	/**
	 * Windows of this run, fixed at the first call so that every params string of the report (one
	 * per domain for some products) reads the same window.
	 */
	private long trainStart = -1, trainEnd = -1, analyzeStart = -1, analyzeEnd = -1;

	private ClusterTrainer clusterTrainer;
	/**
	 * Set by every real-time entry point and never cleared; analyzeEvents passes it to the cluster
	 * trainer.
	 */
	private boolean isRealTime = false;

	public ML(AnalyticsReport analyticsReport, AnalyticsInfo analyticsInfo, Logger logger)
	{
		this.analyticsReport = analyticsReport;
		this.analyticsInfo = analyticsInfo;
		this.logger = logger;
		this.queryMapping = analyticsReport.queryMappingReport;
		this.subCategoryId = queryMapping.getSubCategoryId();
		this.productId = queryMapping.getProductId();
	}

	@Override
	public AnalyticsReport getAnalyticsReport()
	{
		return analyticsReport;
	}

	@Override
	public long getAnalyzeMillis()
	{
		return analyzeMillis;
	}

	// ------------------------------------------------------------------------------------ scheduled

	/**
	 * Learns the report's events of the whole days since the last training (the first training
	 * learns DAYS days) and moves LAST_TRAIN_TIME to the start of today.
	 */
	@Override
	public void scheduledTraining(String params, boolean forOneProduct)
	{
		// -1 means the window is not fixed yet; later params strings of the same run skip this
		// block and reuse the window.
		if (trainEnd == -1)
		{
			// Ends at the start of today, so only whole days are learnt; at 14:30 the end is today
			// 00:00.
			trainEnd = DateTimeOpertionsUtil.floorRoundOfDay(System.currentTimeMillis());
			long lastTrainTime = queryMapping.getLastTrainTime();
			// With no earlier training, goes back DAYS days from today's start, e.g. 30 *
			// 86,400,000 ms.
			trainStart = lastTrainTime > 0 ? lastTrainTime : trainEnd - getConfInt(TableColumnUtil.DAYS, DEFAULT_TRAINING_DAYS) * DAY_MILLIS;
		}
		// A second run on the same day finds LAST_TRAIN_TIME equal to trainEnd, because train()
		// moves it there.
		if (trainStart >= trainEnd)
		{
			logger.info("Training already done till " + trainEnd + " for " + queryMapping);
			return;
		}
		train(params, trainStart, trainEnd);
	}

	/**
	 * Scores the report's events of the next ANALYZE_HOURS hours after the last analysis, never
	 * past the start of the current hour, and moves LAST_ANALYZE_TIME to the end of that window.
	 */
	@Override
	public void scheduledAnalyze(String params)
	{
		if (analyzeEnd == -1)
		{
			long hours = getAnalyzeHours();
			long currentHour = DateTimeOpertionsUtil.floorRoundOfHour(System.currentTimeMillis());
			long lastAnalyzeTime = queryMapping.getLastAnalyzeTime();
			// With no earlier analysis, only the last ANALYZE_HOURS hours before the current hour
			// are scored.
			analyzeStart = lastAnalyzeTime > 0 ? lastAnalyzeTime : currentHour - hours * HOUR_MILLIS;
			// Capped at the start of this hour so a partial hour is never scored; last analysis
			// 09:00, 3 hours, now 10:40 gives 09:00 to 10:00.
			analyzeEnd = Math.min(analyzeStart + hours * HOUR_MILLIS, currentHour);
		}
		// Equal when an earlier run already reached the current hour.
		if (analyzeStart >= analyzeEnd)
		{
			logger.info("Analyze already done till " + analyzeEnd + " for " + queryMapping);
			return;
		}
		long startTime = System.currentTimeMillis();
		List<Event> events = fetchEvents(params, analyzeStart, analyzeEnd);
		// Null means the product did not answer or lacks the report; LAST_ANALYZE_TIME is not
		// moved, so the next run retries this window.
		if (events != null)
		{
			SubCategory subCategory = getSubCategory();
			if (subCategory != null)
			{
				// The release sits in finally so a scoring exception cannot leave the sub category
				// locked.
				subCategory.lockCheck();
				try
				{
					analyzeEvents(events, false);
				}
				finally
				{
					subCategory.lockRelease();
				}
			}
			DBDataDumper.updateSubcategoryEventCount(subCategoryId, false, events.size(), true);
			AnalyticsUtil.updateTime(subCategoryId, TableColumnUtil.LAST_ANALYZE_TIME, analyzeEnd);
			// Kept both in the table and on the mapping; a later run starts its window from here.
			queryMapping.setLastAnalyzeTime(analyzeEnd);
			setRunStatus(MLRunStatus.SUCCESS);
		}
		// Counted even when the fetch gave nothing.
		analyzeMillis += System.currentTimeMillis() - startTime;
	}

	// ------------------------------------------------------------------------------------ real time

	/**
	 * Brings the training of the report up to the start of today before real time starts, in
	 * catch-up mode for the peer-group clusters.
	 */
	@Override
	public void catchUpPreCheck()
	{
		isRealTime = true;
		ClusterTrainer trainer = getClusterTrainer();
		// Both flags are set before training so the clusters are trained in real-time catch-up
		// mode; startRealTime clears catch-up.
		trainer.setRealTimeProcess(true);
		trainer.setCatchUpProcess(true);
		// Some products give one params string per domain; the first call fixes the training
		// window and the others reuse it.
		for (String params : MLUtil.getProductBasedReportParams(queryMapping.getParams(), productId))
		{
			scheduledTraining(params, false);
		}
	}

	/**
	 * The events that came after the last analysis and before real time took over, fetched until
	 * less than RealTimeCatcherAnalytics.minLagTime is left; they are analysed first when real
	 * time starts.
	 */
	@Override
	public List<JSONObject> fetchBottleNeckEvents()
	{
		isRealTime = true;
		List<JSONObject> bottleNeckEvents = new ArrayList<>();
		// Carries on from the last analysis; a report that has only been trained starts from its
		// training time.
		long from = queryMapping.getLastAnalyzeTime() > 0 ? queryMapping.getLastAnalyzeTime() : queryMapping.getLastTrainTime();
		long to = System.currentTimeMillis();
		if (from <= 0)
		{
			// Nothing analysed or learnt yet: real time starts from now.
			return bottleNeckEvents;
		}
		List<String> paramsList = MLUtil.getProductBasedReportParams(queryMapping.getParams(), productId);
		// Repeats because new events arrive while fetching; stops once the gap to now is
		// minLagTime or less.
		while (to - from > RealTimeCatcherAnalytics.minLagTime)
		{
			for (String params : paramsList)
			{
				JSONArray events = fetchEventsArray(params, from, to);
				if (events == null)
				{
					// On a product or report failure, returns the events gathered so far.
					return bottleNeckEvents;
				}
				for (int i = 0; i < events.length(); i++)
				{
					bottleNeckEvents.add(events.getJSONObject(i));
				}
			}
			// The next pass starts where this one ended, so no span is fetched twice.
			from = to;
			to = System.currentTimeMillis();
		}
		logger.info("Bottleneck events for " + queryMapping.getQueryId() + " : " + bottleNeckEvents.size());
		return bottleNeckEvents;
	}

	/**
	 * Registers the report with the product for pushed events (and queues the bottleneck events),
	 * and ends the catch-up mode.
	 */
	@Override
	public void startRealTime(List<JSONObject> eventsList) throws Exception
	{
		isRealTime = true;
		// Catch-up ends only after registration succeeds; an exception here leaves the trainer in
		// catch-up mode.
		RealTimeADManager.getInstance().startRealTime(analyticsReport, eventsList);
		if (clusterTrainer != null)
		{
			// Null when this instance has not trained or analysed yet.
			clusterTrainer.setCatchUpProcess(false);
		}
	}

	/**
	 * Scores the events with the models trained so far, then learns them; counts and times are kept
	 * on the query mapping and written by RealTimeADUtil.dumpQueryMappingDetails.
	 */
	@Override
	public void realTimeAnalytics(List<JSONObject> resultList)
	{
		isRealTime = true;
		long startTime = System.currentTimeMillis();
		try
		{
			List<Event> events = new ArrayList<>();
			for (JSONObject object : resultList)
			{
				// Events without a readable time are dropped and not counted.
				Event event = toEvent(object);
				if (event != null)
				{
					events.add(event);
				}
			}
			analyticsInfo.addEventsCount(events.size());
			// An empty batch leaves the counts, times and run status unchanged.
			if (events.isEmpty())
			{
				return;
			}
			SubCategory subCategory = getSubCategory();
			if (subCategory != null)
			{
				subCategory.lockCheck();
				try
				{
					analyzeEvents(events, true);
				}
				finally
				{
					subCategory.lockRelease();
				}
			}
			long lastEventTime = 0;
			for (Event event : events)
			{
				// Latest event time of the batch; the checks below only move the times forward, so
				// an older batch does not pull them back.
				lastEventTime = Math.max(lastEventTime, Long.parseLong(event.get(ESConstants.TIME)));
			}
			queryMapping.getAnalyzedEvents().addAndGet(events.size());
			if (lastEventTime > queryMapping.getLastAnalyzeTime())
			{
				queryMapping.setLastAnalyzeTime(lastEventTime);
			}
			// Overridable; real time learns what it scores, so the trained count and time follow
			// the analysed ones.
			updateTrainedTill(events.size(), lastEventTime);
			queryMapping.setMlRunStatus(MLRunStatus.SUCCESS);
		}
		catch (Exception e)
		{
			// Logged and swallowed so one bad batch does not stop the feed; the run status is not
			// changed.
			logger.severe("Exception in real time analytics for " + queryMapping);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		analyzeMillis += System.currentTimeMillis() - startTime;
	}

	/**
	 * Real time learns the events it scores.
	 */
	protected void updateTrainedTill(int eventsCount, long lastEventTime)
	{
		queryMapping.getTrainedEvents().addAndGet(eventsCount);
		if (lastEventTime > queryMapping.getLastTrainTime())
		{
			queryMapping.setLastTrainTime(lastEventTime);
		}
	}

	// ------------------------------------------------------------------------------------ training

	private void train(String params, long start, long end)
	{
		// Null means the product did not answer or lacks the report; LAST_TRAIN_TIME stays, so the
		// same days are retried.
		List<Event> events = fetchEvents(params, start, end);
		if (events == null)
		{
			return;
		}
		SubCategory subCategory = getSubCategory();
		// No sub category means nothing is trained and the window is not moved.
		if (subCategory == null)
		{
			return;
		}
		subCategory.lockCheck();
		try
		{
			trainModels(events);
			if (!events.isEmpty())
			{
				// Days the events span, rounded up and at least 1. Training ending at midnight
				// with the first event 36 hours earlier gives (36h + 24h - 1 ms) / 24h = 2.
				int days = (int) Math.max(1, (end - Math.max(start, firstEventTime(events)) + DAY_MILLIS - 1) / DAY_MILLIS);
				getClusterTrainer().trainAndUpdate(events, days, true);
				// Clusters are finalised before the entity mapping, whose failure below does not
				// undo them.
				getClusterTrainer().clusterFinalUpdate();
				try
				{
					MLUtil.trainEntityAndDataMaskMapping(events, analyticsReport.fields, subCategoryId, productId);
				}
				catch (Exception e)
				{
					// the entities' top-entities models and mask values only; the report's models are trained
					logger.severe("Top entities training failed for " + queryMapping);
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				// Every learnt event is also dumped for training with its sub category id.
				for (Event event : events)
				{
					JSONObject trainedEvent = new JSONObject();
					MLUtil.eventToJSON(event, trainedEvent);
					trainedEvent.put(ESConstants.UEBA_SUB_CATEGORY_ID, subCategoryId);
					DBServerUtil.dumpDataToESForTraining(trainedEvent);
				}
			}
		}
		finally
		{
			subCategory.lockRelease();
		}
		// Counts and LAST_TRAIN_TIME move after the lock is released, and only when both the fetch
		// and the sub category succeeded.
		DBDataDumper.updateSubcategoryEventCount(subCategoryId, true, events.size(), true);
		AnalyticsUtil.updateTime(subCategoryId, TableColumnUtil.LAST_TRAIN_TIME, end);
		// Equals trainEnd, so a later call in this run or a rerun today returns early.
		queryMapping.setLastTrainTime(end);
		setRunStatus(MLRunStatus.SUCCESS);
		logger.info("Trained " + events.size() + " events of " + queryMapping);
	}

	/**
	 * Trains (first time) or updates the inner model of each entity of each base model.
	 */
	private void trainModels(List<Event> events)
	{
		for (UEBAModelObject model : getModels())
		{
			for (EntityEvents entityEvents : groupByEntity(events, model).values())
			{
				// Keyed by base model and entity; a null or empty id means the entity has no inner
				// model yet.
				trainOrUpdate(model, entityEvents, DBServerUtil.getInnerModelID(model.getBaseModelID(), entityEvents.entityId, entityEvents.entityType));
			}
		}
	}

	private void trainOrUpdate(UEBAModelObject model, EntityEvents entityEvents, String innerModelId)
	{
		try
		{
			// The first training creates the inner model and records its id for later updates.
			if (innerModelId == null || innerModelId.isEmpty())
			{
				innerModelId = model.train(entityEvents.events);
				DBServerUtil.addInnerModelID(model.getBaseModelID(), entityEvents.entityId, entityEvents.entityType, innerModelId);
			}
			else
			{
				model.update(entityEvents.events, innerModelId);
			}
			// Every trained or updated model is queued for sync.
			AnalyticsInfo.addToModelsToSyncMap(innerModelId, model);
		}
		catch (Exception e)
		{
			// Only this entity is skipped; the other entities and models still train.
			logger.severe("Training failed for base model " + model.getBaseModelID() + ", entity " + entityEvents.entityId);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// ------------------------------------------------------------------------------------ scoring

	/**
	 * Scores the events with each base model's inner model of their entity. Scheduled analysis
	 * leaves the models as they are (Training learns the same days later); real time learns the
	 * events after scoring them, training a model for an entity seen the first time.
	 */
	protected void analyzeEvents(List<Event> events, boolean learn)
	{
		ClusterTrainer trainer = getClusterTrainer();
		// Follows this instance; a scheduled run keeps it false until a real-time call sets it.
		trainer.setRealTimeProcess(isRealTime);
		// finds the events' peer groups, which reviseScore uses
		trainer.trainAndUpdate(events, 0, false);
		ClusterPower clusterPower = new ClusterPower(subCategoryId);
		Map<Integer, Integer> anomalyCounts = new HashMap<>();
		// Read once per call; 600,000 ms by default.
		int splitInterval = getConfInt(TableColumnUtil.SPLIT_INTERVAL_IN_MILLI_SEC, DEFAULT_SPLIT_INTERVAL);
		for (UEBAModelObject model : getModels())
		{
			for (EntityEvents entityEvents : groupByEntity(events, model).values())
			{
				String innerModelId = DBServerUtil.getInnerModelID(model.getBaseModelID(), entityEvents.entityId, entityEvents.entityType);
				// An entity that was never trained has no model to score against; in real time its
				// events become its first training.
				if (innerModelId == null || innerModelId.isEmpty())
				{
					if (learn)
					{
						trainOrUpdate(model, entityEvents, innerModelId);
					}
					continue;
				}
				try
				{
					List<Score> scores = model.bulkAnalyze(entityEvents.events, innerModelId, subCategoryId, splitInterval);
					for (int i = 0; i < entityEvents.events.size(); i++)
					{
						Event event = entityEvents.events.get(i);
						// When bulk scoring gives null, each event is scored alone;
						// getScore(scores, i) takes scores in the order of the entity's events.
						Score score = scores != null ? model.getScore(scores, i) : model.analyze(event, innerModelId);
						// Strictly above 0.2, so a score of exactly 0.2 is not an anomaly.
						if (score != null && score.getScore() > ANOMALY_THRESHOLD)
						{
							int anomalyType = dumpAnomaly(model, innerModelId, entityEvents, event, score, trainer, clusterPower);
							if (anomalyType != -1)
							{
								anomalyCounts.merge(anomalyType, 1, Integer::sum);
							}
						}
					}
				}
				catch (Exception e)
				{
					logger.severe("Scoring failed for base model " + model.getBaseModelID() + ", entity " + entityEvents.entityId);
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				// Learns after scoring, so an event is not judged by a model that has already seen
				// it; this runs even when scoring threw.
				if (learn)
				{
					trainOrUpdate(model, entityEvents, innerModelId);
				}
			}
		}
		// Cluster updates and impact counts are written once after all models, and the cache is
		// cleared for the next batch.
		trainer.clusterFinalUpdate();
		trainer.clearClusterDetailsCache();
		clusterPower.dumpClusterImpactedAnomaliesCountToDB();
		countAnomalies(anomalyCounts);
	}

	/**
	 * Builds the anomaly of a scored event and hands it to the dumper. Returns the anomaly type, or
	 * -1 when the peer groups revised it below the threshold or the dumper already holds one of
	 * its seasonal or count bucket.
	 */
	private int dumpAnomaly(UEBAModelObject model, String innerModelId, EntityEvents entityEvents, Event event, Score score, ClusterTrainer trainer, ClusterPower clusterPower)
	{
		int anomalyType = getAnomalyType(model);
		JSONObject anomaly = newAnomaly(model, entityEvents, event, anomalyType);
		anomaly.put(ESConstants.UEBA_INNER_MODEL_ID, innerModelId);
		String breakPointField = "-";
		if (anomalyType == AnomalyType.TIME.getType())
		{
			fillTimeAnomaly(model, event, score, anomaly);
		}
		else if (anomalyType == AnomalyType.COUNT.getType())
		{
			fillCountAnomaly(model, score, anomaly);
		}
		else
		{
			breakPointField = fillPatternAnomaly(model, event, score, anomaly);
		}
		// 0 when the event has no EVENT_INDEX; passed to reviseScore as the iteration index.
		int iterationIndex = event.containsKey("EVENT_INDEX") ? Integer.parseInt(event.get("EVENT_INDEX")) : 0;
		trainer.reviseScore(model, anomalyType, entityEvents.entityId, entityEvents.entityType, event, iterationIndex, breakPointField, score, anomaly, clusterPower);
		// reviseScore may write a revised score into the anomaly; without one, the model's score
		// stands.
		double revisedScore = anomaly.optDouble(ESConstants.UEBA_SCORE, score.getScore());
		anomaly.put(ESConstants.UEBA_SCORE, revisedScore);
		// The pre-revision score is kept only when revision changed it.
		if (revisedScore != score.getScore())
		{
			anomaly.put(ESConstants.UEBA_SCORE_BEFORE_REVISION, score.getScore());
		}
		// Revision can pull a score back under the threshold, e.g. 0.35 revised to 0.15 is
		// dropped.
		if (revisedScore <= ANOMALY_THRESHOLD)
		{
			return -1;
		}
		boolean dumped = true;
		// EMA and count anomalies go through the dumper's bucket check; false means their bucket
		// already holds one, and the anomaly is not counted.
		if (model.getMLAlgorithm() == Model.MLAlgorithm.EMA)
		{
			dumped = DBServerUtil.dumpSeasonalAnomalies(innerModelId, anomaly, score.getPeriod(), (long) score.getActualValue());
		}
		else if (anomalyType == AnomalyType.COUNT.getType())
		{
			// The count bucket is the hour of the event.
			dumped = DBServerUtil.dumpCountAnomalies(innerModelId, anomaly, DateTimeOpertionsUtil.floorRoundOfHour(Long.parseLong(event.get(ESConstants.TIME))));
		}
		else
		{
			// Time and pattern anomalies are always counted.
			DBServerUtil.dumpAnomalyData(anomaly);
		}
		return dumped ? anomalyType : -1;
	}

	/**
	 * Hour of the event as a window (RPCA on time): obtained against the entity's usual hour, or the
	 * weekend text when the event came on a weekend day.
	 */
	private void fillTimeAnomaly(UEBAModelObject model, Event event, Score score, JSONObject anomaly)
	{
		// Hour 0-23 in the server's default zone.
		int eventHour = Instant.ofEpochMilli(Long.parseLong(event.get(ESConstants.TIME))).atZone(ZoneId.systemDefault()).getHour();
		anomaly.put(ESConstants.UEBA_ACTUAL_VALUE, DateTimeUtil.getTimeDuration(eventHour, model.getPriority()));
		// An actual value of -1 marks a weekend event; the expected value then becomes a bundle
		// key.
		if (score.getActualValue() == -1)
		{
			anomaly.put(ESConstants.UEBA_EXPECTED_VALUE, "ueba.dashboard.weekend_anomaly_txt");
		}
		else if (score.getExpectedValue() >= 0)
		{
			anomaly.put(ESConstants.UEBA_EXPECTED_VALUE, DateTimeUtil.getTimeDuration((int) score.getExpectedValue(), model.getPriority()));
		}
		else
		{
			// A negative expected value means there is no usual hour, so it is left empty.
			anomaly.put(ESConstants.UEBA_EXPECTED_VALUE, "");
		}
		anomaly.put(ESConstants.UEBA_ANOMALY_MESSAGE, "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}");
	}

	/**
	 * Events counted in the event's bucket against the expected count; EMA anomalies also carry
	 * their period (seasonality) and, for the interval period, its length.
	 */
	private void fillCountAnomaly(UEBAModelObject model, Score score, JSONObject anomaly)
	{
		// Actual is stored as a rounded number and expected as rounded text, so 12.6 gives 13 and
		// "13".
		anomaly.put(ESConstants.UEBA_ACTUAL_VALUE, Math.round(score.getActualValue()));
		anomaly.put(ESConstants.UEBA_EXPECTED_VALUE, String.valueOf(Math.round(score.getExpectedValue())));
		if (model.getMLAlgorithm() == Model.MLAlgorithm.EMA && score.getPeriod() != null)
		{
			EMAParameters.Period period = score.getPeriod();
			// INTERVAL, for example, gives INTERVAL_ANOMALY and the key ueba.dashboard.interval.
			anomaly.put(ESConstants.UEBA_SEASONAL_ANOMALY, period.name() + "_ANOMALY");
			// Locale.ENGLISH keeps the lowercase key the same whatever the server locale.
			anomaly.put(ESConstants.UEBA_SEASONALITY_TYPE, "ueba.dashboard." + period.name().toLowerCase(Locale.ENGLISH));
			if (period == EMAParameters.Period.INTERVAL)
			{
				anomaly.put(ESConstants.UEBA_AGGREGATION_TYPE, getIntervalKey(model.getPriority()));
			}
			anomaly.put(ESConstants.UEBA_ANOMALY_MESSAGE, "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br>{ueba.dashboard.seasonal_exceed_pre_text} {SEASONAL_TYPE} {AGGREGATION_TYPE} {ueba.dashboard.seasonal_exceed_post_text}");
		}
		else
		{
			anomaly.put(ESConstants.UEBA_ANOMALY_MESSAGE, "<b>{ENTITY_TYPE} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br>{ueba.dashboard.count_exceed}");
		}
	}

	private static String getIntervalKey(Model.Priority priority)
	{
		// Any other priority, null included, falls through to 12 hours.
		if (priority == Model.Priority.HIGH)
		{
			return "ueba.common.calendar.every_hour";
		}
		else if (priority == Model.Priority.MEDIUM)
		{
			return "ueba.common.calendar.every_6_hours";
		}
		else if (priority == Model.Priority.VERY_LOW)
		{
			return "ueba.common.calendar.every_24_hours";
		}
		return "ueba.common.calendar.every_12_hours";
	}

	/**
	 * The event's values along the model's fields up to the rare one (Markov break point; the last
	 * field for a rare combination), with the values usual there. Returns the obtained field.
	 */
	private String fillPatternAnomaly(UEBAModelObject model, Event event, Score score, JSONObject anomaly)
	{
		List<String> fieldList = model.getFieldList();
		// A break point outside the field list, such as -1, falls back to the last field.
		int breakPoint = score.getBreakPoint() >= 0 && score.getBreakPoint() < fieldList.size() ? score.getBreakPoint() : fieldList.size() - 1;
		String obtainedField = fieldList.get(breakPoint);
		JSONObject actualValue = new JSONObject();
		JSONObject conversionFields = new JSONObject();
		for (String field : fieldList)
		{
			String value = event.get(field);
			// Time field values are encoded Markov times; they are shown as an hour window and
			// marked for conversion.
			if (field.equals(model.getTimeField()) && value != null)
			{
				conversionFields.put(field, "timeConversion");
				value = toTimeDuration(MLUtil.decodeMarkovTime(value), model.getPriority());
			}
			// Missing or empty values show as "-".
			actualValue.put(field, value == null || value.isEmpty() ? "-" : value);
		}
		Object expectedValue;
		if (score.getExpectedValues() == null || score.getExpectedValues().isEmpty())
		{
			expectedValue = "ueba.dashboard.rare_pattern_txt";
		}
		else
		{
			JSONArray expectedValues = new JSONArray();
			for (String value : score.getExpectedValues())
			{
				// Expected values are converted only when the obtained field is the time field.
				if (conversionFields.has(obtainedField))
				{
					try
					{
						value = toTimeDuration(MLUtil.decodeMarkovTime(Double.parseDouble(value)), model.getPriority());
					}
					catch (NumberFormatException e)
					{
						// not an encoded time: kept as it is
					}
				}
				expectedValues.put(value);
			}
			// Stored as a JSON array string, while the rare case stores a bundle key.
			expectedValue = expectedValues.toString();
		}
		anomaly.put(ESConstants.UEBA_FIELD_LIST, new JSONArray(fieldList).toString());
		anomaly.put(ESConstants.UEBA_OBTAINED_FIELD, obtainedField);
		anomaly.put(ESConstants.UEBA_ACTUAL_VALUE, actualValue.toString());
		anomaly.put(ESConstants.UEBA_EXPECTED_VALUE, expectedValue);
		anomaly.put(ESConstants.UEBA_CONVERSION_FIELDS, conversionFields.toString());
		anomaly.put(ESConstants.UEBA_ANOMALY_MESSAGE, "<b>{ueba.dashboard.pattern} :</b> {BASE_MODEL_PATTERN}<br><b>{ueba.dashboard.obtained} :</b> {MATCHED_SEQUENCE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}");
		return obtainedField;
	}

	private static String toTimeDuration(double decodedTime, Model.Priority priority)
	{
		// % 24 wraps the decoded hour, so 26 becomes 2.
		return DateTimeUtil.getTimeDuration(((int) decodedTime) % 24, priority);
	}

	private static int getAnomalyType(UEBAModelObject model)
	{
		// EMA is tested first, so an EMA model with TIME encoding is still a count anomaly.
		if (model.getMLAlgorithm() == Model.MLAlgorithm.EMA || model.getEncodingScheme() == Model.EncodingScheme.TIME_EVENT)
		{
			return AnomalyType.COUNT.getType();
		}
		if (model.getMLAlgorithm() == Model.MLAlgorithm.RPCA && (model.getEncodingScheme() == Model.EncodingScheme.TIME || model.getEncodingScheme() == Model.EncodingScheme.TIME_PROCESS))
		{
			return AnomalyType.TIME.getType();
		}
		return AnomalyType.PATTERN.getType();
	}

	/**
	 * The anomaly document of an event: the event's fields, the report, model and entity it belongs
	 * to, the score and the detection time.
	 */
	protected JSONObject newAnomaly(UEBAModelObject model, EntityEvents entityEvents, Event event, int anomalyType)
	{
		JSONObject anomaly = new JSONObject();
		MLUtil.eventToJSON(event, anomaly);
		// Internal markers of the event are kept out of the stored anomaly.
		anomaly.remove("EVENT_INDEX");
		anomaly.remove("STATIC_PG_EXCLUDE_FIELD");
		// Copied only when the entity's first event carried it.
		if (entityEvents.isADUser != null)
		{
			anomaly.put("isADUser", entityEvents.isADUser);
		}
		SubCategory subCategory = getSubCategory();
		anomaly.put(ESConstants.UEBA_SUB_CATEGORY_ID, subCategoryId);
		anomaly.put(ESConstants.UEBA_PRODUCT_ID, productId);
		if (subCategory != null)
		{
			anomaly.put(ESConstants.UEBA_SUB_CATEGORY_NAME, subCategory.getSubCategoryName());
			SubcategoryGroup group = subCategory.getSubcategoryGroup();
			if (group != null)
			{
				anomaly.put(ESConstants.UEBA_SUB_CATEGORY_GROUP_ID, group.getGroupId());
				if (group.getCategory() != null)
				{
					anomaly.put(ESConstants.UEBA_CATEGORY_ID, group.getCategory().getCategoryId());
				}
			}
		}
		anomaly.put(ESConstants.UEBA_BASE_MODEL_ID, model.getBaseModelID());
		anomaly.put(ESConstants.UEBA_ENTITY_ID, entityEvents.entityId);
		anomaly.put(ESConstants.UEBA_ENTITY_TYPE, entityEvents.entityType);
		anomaly.put(ESConstants.UEBA_ENTITY_NAME, entityEvents.entityName);
		anomaly.put(ESConstants.UEBA_ANOMALY_TYPE, anomalyType);
		// Time 1,000 ms with sequence 12 gives 10,000,012. & 0x7fffffff keeps the counter
		// non-negative after it wraps, and % 10000 keeps it within the last four digits.
		anomaly.put(ESConstants.UEBA_ANOMALY_TIME, System.currentTimeMillis() * 10000L + (ANOMALY_SEQUENCE.getAndIncrement() & 0x7fffffff) % 10000);
		// the model time zone marks the typed (time, count, pattern) message format; a plain
		// anomaly goes without it, so that its message is filled as a plain one
		if (anomalyType != AnomalyType.PLAIN.getType())
		{
			anomaly.put(ESConstants.UEBA_ML_TIME_ZONE_ID, DateTimeUtil.getTimeZoneId());
		}
		return anomaly;
	}

	protected void countAnomalies(Map<Integer, Integer> anomalyCounts)
	{
		int total = 0;
		for (Map.Entry<Integer, Integer> entry : anomalyCounts.entrySet())
		{
			// Written once per anomaly type with that type's count.
			DBDataDumper.updateSubcategoryAnomalyCount(subCategoryId, entry.getKey(), entry.getValue());
			total += entry.getValue();
		}
		analyticsInfo.getAnomaliesCount().addAndGet(total);
		if (total > 0)
		{
			logger.info("Anomalies of " + queryMapping.getQueryId() + " : " + total);
		}
	}

	// ------------------------------------------------------------------------------------ entities

	/**
	 * Events of one entity of a base model, with the entity as EventUserMapping resolves it; an
	 * entity that cannot be resolved has id and type -1.
	 */
	protected static class EntityEvents
	{
		long entityId = -1;
		int entityType = -1;
		String entityName = "";
		/**
		 * Taken as read from the event JSON; null when absent.
		 */
		Object isADUser;
		final List<Event> events = new ArrayList<>();
	}

	/**
	 * Groups the events by the base model's entity field (the report's user field when the model
	 * names none), resolving each entity once.
	 */
	protected Map<String, EntityEvents> groupByEntity(List<Event> events, UEBAModelObject model)
	{
		// LinkedHashMap keeps entities in first-seen order, so models see them in event order.
		Map<String, EntityEvents> groups = new LinkedHashMap<>();
		String userField = analyticsReport.fields.getOrDefault("UserField", "");
		String hostField = analyticsReport.fields.getOrDefault("HostField", "");
		// A model with no entity field of its own groups by the report's user field.
		String entityField = model.getEntityField() == null || model.getEntityField().isEmpty() ? userField : model.getEntityField();
		for (Event event : events)
		{
			String entityName = EventUserMapping.getEntityName(event, subCategoryId, entityField, userField, hostField);
			// When the entity cannot be resolved, the raw field value is used; events with neither
			// share the empty-name group.
			if (entityName == null || entityName.isEmpty())
			{
				entityName = event.getOrDefault(entityField, "");
			}
			// Lower-cased with Locale.ENGLISH, so "Admin" and "admin" form one group regardless of
			// the server locale.
			String key = entityName.toLowerCase(Locale.ENGLISH);
			EntityEvents entityEvents = groups.get(key);
			// The entity is resolved from the group's first event only; later events are just
			// added.
			if (entityEvents == null)
			{
				entityEvents = new EntityEvents();
				JSONObject eventJSON = new JSONObject();
				MLUtil.eventToJSON(event, eventJSON);
				JSONObject idInfo = DBServerUtil.getIDInfo(eventJSON, entityField, userField, hostField, subCategoryId, productId);
				entityEvents.entityId = idInfo.optLong("ENTITY_ID", -1);
				entityEvents.entityType = idInfo.optInt("ENTITY_TYPE", -1);
				// The resolver's name wins; the grouping name is the fallback.
				entityEvents.entityName = idInfo.optString("ENTITY_NAME", entityName);
				entityEvents.isADUser = eventJSON.opt("isADUser");
				groups.put(key, entityEvents);
			}
			entityEvents.events.add(event);
		}
		return groups;
	}

	// ------------------------------------------------------------------------------------ events

	/**
	 * Events of the report in [start, end) from the peer product, page by page (FETCH_SIZE of the
	 * product's configuration); null when the product cannot give them.
	 */
	protected List<Event> fetchEvents(String params, long start, long end)
	{
		JSONArray array = fetchEventsArray(params, start, end);
		if (array == null)
		{
			return null;
		}
		List<Event> events = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			Event event = toEvent(array.getJSONObject(i));
			if (event != null)
			{
				events.add(event);
			}
		}
		// Counts only the events with a readable time.
		analyticsInfo.addEventsCount(events.size());
		logger.info("Fetched " + events.size() + " events of " + queryMapping.getQueryId() + " from " + start + " to " + end);
		return events;
	}

	private JSONArray fetchEventsArray(String params, long start, long end)
	{
		JSONObject request = new JSONObject();
		request.put("PRODUCT_ID", productId);
		request.put("PARAMS", params);
		int fetchSize = getConfInt(TableColumnUtil.FETCH_SIZE, ESConstants.DEFAULT_FETCH_SIZE);
		int sleepInterval = getConfInt(TableColumnUtil.SLEEP_INTERVAL_IN_MILLI_SEC, 0);
		JSONArray events = new JSONArray();
		// Offsets start at 1 and move by the page length, so after a page of 1000 the next starts
		// at 1001.
		int startValue = 1;
		long lastAuditId = 0;
		while (true)
		{
			JSONObject response = FetchUtil.retriveEventsFromComponent(request, "", start, end, startValue, fetchSize, false, lastAuditId);
			// No answer from the product: pages already received are dropped and null is returned.
			if (response == null)
			{
				productUnavailable();
				return null;
			}
			JSONArray page = response.optJSONArray(AnalyticsUtil.EVENTS_ARRAY_KEY);
			// An answer without the events array means the product does not know the report.
			if (page == null)
			{
				logger.info("Report not found in the product for " + queryMapping + " : " + response);
				setRunStatus(MLRunStatus.REPORT_NOT_FOUND_IN_COMP);
				analyticsInfo.addToQueryList(queryMapping.getQueryId());
				return null;
			}
			for (int i = 0; i < page.length(); i++)
			{
				events.put(page.get(i));
			}
			// A short page is the last one; an empty page always ends the loop, even when
			// fetchSize is 0 or less.
			if (page.length() < fetchSize || page.length() == 0)
			{
				break;
			}
			startValue += page.length();
			// For this product the next request also carries the audit id of the last event
			// received; other products page by offset only.
			if (productId == ProductConstants.PRODUCT_ID_ME_PAM360)
			{
				lastAuditId = page.getJSONObject(page.length() - 1).optLong(ESConstants.AUDIT_ID, lastAuditId);
			}
			// Optional pause between pages; there is none by default.
			if (sleepInterval > 0)
			{
				try
				{
					Thread.sleep(sleepInterval);
				}
				catch (InterruptedException e)
				{
					// The interrupt flag is restored and the events fetched so far are returned.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return events;
	}

	/**
	 * The product did not answer: counted as a time-out (four make the product timed out for the
	 * rest of the schedule) and marked down, and the query is left out of this schedule's loop.
	 */
	private void productUnavailable()
	{
		logger.info("Unable to fetch events from product " + productId + " for " + queryMapping);
		Product product = analyticsReport.product;
		if (product != null)
		{
			// Counted before checkTimedout so the check sees this time-out.
			product.incrementTimedOutCount();
			AnalyticsUtil.checkTimedout(product);
			product.setProductDown(true);
		}
		setRunStatus(MLRunStatus.PRODUCT_DOWN);
		analyticsInfo.addToQueryList(queryMapping.getQueryId());
	}

	/**
	 * The event as the models take it: every value as text, the time field (and TIME) in epoch
	 * milliseconds. Null when its time cannot be read.
	 */
	protected Event toEvent(JSONObject object)
	{
		Event event = new Event();
		for (String key : object.keySet())
		{
			Object value = object.opt(key);
			// JSON null and missing values become empty text; everything else becomes its
			// String.valueOf.
			event.put(key, value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
		}
		String timeField = analyticsReport.fields.getOrDefault("TimeField", ESConstants.TIME);
		// Falls back to TIME when the event lacks the report's time field.
		String time = event.containsKey(timeField) ? event.get(timeField) : event.get(ESConstants.TIME);
		Long millis = toMillis(time);
		if (millis == null)
		{
			logger.fine("Event without a readable time skipped : " + object);
			return null;
		}
		// Both fields get the same milliseconds, so later code can read TIME whatever the report's
		// time field is.
		event.put(timeField, String.valueOf(millis));
		event.put(ESConstants.TIME, String.valueOf(millis));
		return event;
	}

	/**
	 * Epoch milliseconds of an event time: as it is when numeric, otherwise read with the query's
	 * date format, which is found (and kept) from the product's formats when it does not fit.
	 */
	private Long toMillis(String time)
	{
		if (time == null || time.trim().isEmpty())
		{
			return null;
		}
		String value = time.trim();
		// Digits only, optionally negative, are taken as epoch milliseconds without parsing.
		if (value.matches("-?\\d+"))
		{
			return Long.parseLong(value);
		}
		// The query's saved format is tried first; a format is looked up only when it fails.
		Long millis = parse(value, queryMapping.getDateTimeFormat());
		if (millis == null)
		{
			try
			{
				String format = AnalyticsUtil.findDateFormat(value, productId);
				// The found format is saved before it is tried, so the following events start from
				// it.
				queryMapping.setDateTimeFormat(format);
				millis = parse(value, format);
			}
			catch (ParseException e)
			{
				// No format fits: the status is marked and null skips the event.
				setRunStatus(MLRunStatus.UNABLE_PARSE_TIME);
				logger.info("Unable to parse time " + value + " of " + queryMapping);
			}
		}
		return millis;
	}

	private Long parse(String value, String format)
	{
		if (format == null || format.isEmpty())
		{
			return null;
		}
		try
		{
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
			// Strict parsing makes an impossible date such as month 13 fail instead of rolling
			// over.
			parser.setLenient(false);
			parser.setTimeZone(getProductTimeZone());
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(value, position);
			// The whole text must be consumed; leftover characters give null.
			return date != null && position.getIndex() == value.length() ? date.getTime() : null;
		}
		catch (IllegalArgumentException e)
		{
			// A malformed pattern throws IllegalArgumentException, which is treated as no match.
			return null;
		}
	}

	private TimeZone getProductTimeZone()
	{
		Object timeZoneId = analyticsReport.analyticsConf == null ? null : analyticsReport.analyticsConf.get("TIME_ZONE_ID");
		if (timeZoneId != null)
		{
			// The configured zone comes first, then the product's known zone, then the server
			// default; TimeZone reads an unknown id as GMT.
			return TimeZone.getTimeZone(timeZoneId.toString());
		}
		TimeZone timeZone = AnalyticsUtil.productTimeZone.get(productId);
		return timeZone == null ? TimeZone.getDefault() : timeZone;
	}

	private static long firstEventTime(List<Event> events)
	{
		// Callers pass a non-empty list; an empty one would give Long.MAX_VALUE.
		long first = Long.MAX_VALUE;
		for (Event event : events)
		{
			first = Math.min(first, Long.parseLong(event.get(ESConstants.TIME)));
		}
		return first;
	}

	// ------------------------------------------------------------------------------------ helpers

	protected SubCategory getSubCategory()
	{
		SubCategory subCategory = analyticsReport.subCatObject;
		if (subCategory == null)
		{
			logger.info("Sub category " + subCategoryId + " is not registered; " + queryMapping + " skipped");
		}
		return subCategory;
	}

	/**
	 * The sub category's ML base models (a copy: splitting a Markov model changes the map).
	 */
	private List<UEBAModelObject> getModels()
	{
		List<UEBAModelObject> models = new ArrayList<>();
		SubCategory subCategory = getSubCategory();
		if (subCategory != null)
		{
			for (UEBAModelObject model : new ArrayList<>(subCategory.getBaseModelMap().values()))
			{
				// Models without an algorithm are left out of training and scoring.
				if (model != null && model.getMLAlgorithm() != null)
				{
					models.add(model);
				}
			}
		}
		return models;
	}

	private ClusterTrainer getClusterTrainer()
	{
		// Created once and kept for the instance, so flags set on it carry across calls.
		if (clusterTrainer == null)
		{
			clusterTrainer = new ClusterTrainer(subCategoryId, analyticsReport, logger);
		}
		return clusterTrainer;
	}

	/**
	 * Keeps the run status for AnalyticsUtil.dumpQueryMappingDetails; a failure of one params string
	 * is not covered by the success of another in the same run.
	 */
	protected void setRunStatus(MLRunStatus status)
	{
		// After any failure a later SUCCESS is ignored, so PRODUCT_DOWN for one params string
		// followed by SUCCESS for the next leaves PRODUCT_DOWN.
		if (status != MLRunStatus.SUCCESS)
		{
			failed = true;
		}
		else if (failed)
		{
			return;
		}
		queryMapping.setMlRunStatus(status);
	}

	/**
	 * Per instance, so it spans all params strings of one run.
	 */
	private boolean failed = false;

	private long getAnalyzeHours()
	{
		try
		{
			String hours = GeneralUtil.getSysParams("ANALYZE_HOURS");
			if (hours != null && !hours.trim().isEmpty())
			{
				// At least 1 hour; 0 or a negative value becomes 1.
				return Math.max(1, Long.parseLong(hours.trim()));
			}
		}
		catch (Exception e)
		{
			// A non-number is logged and falls back to 1 hour.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 1;
	}

	/**
	 * A number of the product's AnalyticsConfiguration row, or the default when it has none.
	 */
	protected int getConfInt(String column, int defaultValue)
	{
		Object value = analyticsReport.analyticsConf == null ? null : analyticsReport.analyticsConf.get(column);
		if (value != null)
		{
			try
			{
				// Text is trimmed, so " 500 " reads as 500; "5.5" is not an int and gives the
				// default.
				return Integer.parseInt(value.toString().trim());
			}
			catch (NumberFormatException e)
			{
				logger.fine("AnalyticsConfiguration " + column + " is not a number : " + value);
			}
		}
		return defaultValue;
	}
}
