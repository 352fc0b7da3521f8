// Stand-in for the host framework's smart (learned) alert threshold: for each alert profile with a
// dynamic threshold (UEBAAlertProfileThreshold.THRESHOLD_TYPE 2) it learns, per entity and
// sub-category, how many anomalies usually fall in one threshold interval (running mean and standard
// deviation of the per-interval counts, intervals without anomalies counting as 0), and flags an
// interval once its count rises above max(3, mean + 3 standard deviations), after at least 3 intervals
// have been seen. The learned models are kept in memory.
package com.manageengine.ads.fw.anomalydetection.SmartThreshold;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.ano.ml.model.Event;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SmartThresholdUtil
{
	private static final Logger LOGGER = Logger.getLogger(SmartThresholdUtil.class.getName());

	private static final int MIN_THRESHOLD = 3;
	private static final int MIN_HISTORY = 3;
	private static final double DEVIATIONS = 3.0;
	private static final int MAX_EMPTY_INTERVALS = 10000;

	private static final Set<Long> SMART_PROFILES = ConcurrentHashMap.newKeySet();
	/** profile id -> (entity/type/sub-category key -> model) */
	private static final Map<Long, Map<String, Model>> MODELS = new ConcurrentHashMap<Long, Map<String, Model>>();

	private SmartThresholdUtil()
	{
	}

	/**
	 * Reads the profiles with a dynamic threshold again; models of profiles that no longer have one
	 * are dropped.
	 */
	public static void reloadSmartThresholdBaseModels()
	{
		try
		{
			DataObject dataObject = DataAccess.get("UEBAAlertProfileThreshold", new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "THRESHOLD_TYPE"), 2, 0));
			Set<Long> profiles = new HashSet<Long>();
			Iterator<?> rows = dataObject.getRows("UEBAAlertProfileThreshold");
			while (rows.hasNext())
			{
				profiles.add(Long.valueOf(((Row) rows.next()).get("ALERT_PROFILE_ID").toString()));
			}
			SMART_PROFILES.retainAll(profiles);
			SMART_PROFILES.addAll(profiles);
			MODELS.keySet().retainAll(profiles);
			LOGGER.log(Level.INFO, "Smart threshold profiles: {0}", profiles);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot load smart threshold profiles", e);
		}
	}

	/**
	 * The profile gets a dynamic threshold, learning from scratch.
	 */
	public static void configureSmartThreshold(Long profileId)
	{
		SMART_PROFILES.add(profileId);
		MODELS.remove(profileId);
	}

	public static void deleteSmartThreshold(Long profileId)
	{
		SMART_PROFILES.remove(profileId);
		MODELS.remove(profileId);
	}

	public static void deleteSmartThreshold(List<Long> profileIds)
	{
		for (Long profileId : profileIds)
		{
			deleteSmartThreshold(profileId);
		}
	}

	/**
	 * Forgets what the profile learned; it keeps its dynamic threshold.
	 */
	public static void deleteSmartThresholdModels(Long profileId)
	{
		MODELS.remove(profileId);
	}

	/**
	 * Forgets what the profile learned about the given entities.
	 */
	public static void deleteSmartThresholdModels(Long profileId, Collection<Long> entityIds)
	{
		Map<String, Model> models = MODELS.get(profileId);
		if (models == null)
		{
			return;
		}
		for (Long entityId : entityIds)
		{
			models.keySet().removeIf(key -> key.startsWith(entityId + "/"));
		}
	}

	/**
	 * Counts the anomaly at the event's TIME (epoch milliseconds) into its interval of
	 * intervalMinutes and answers eventIntervalStartTime, prevIntervalStartTime, count, thresholdCount
	 * and isThresholdAnomaly (true once per interval, for the anomaly that takes the count above the
	 * learned threshold). With business hours (startHour..endHour on the given days, startHour -1 for
	 * none) only anomalies inside them count when withinBusinessHours, only those outside otherwise.
	 * updateModel false only asks, without counting.
	 */
	public static JSONObject getThresholdCount(Event event, int profileId, int entityId, int entityType, int intervalMinutes, String subCategoryId, int startHour, int endHour, DayOfWeek[] days, boolean withinBusinessHours, boolean updateModel)
	{
		JSONObject result = new JSONObject();
		long time = Long.parseLong(String.valueOf(event.get("TIME")).trim());
		long length = Math.max(1, intervalMinutes) * 60000L;
		long intervalStart = time - Math.floorMod(time, length);
		result.put("eventIntervalStartTime", intervalStart);
		result.put("isThresholdAnomaly", false);
		if (!SMART_PROFILES.contains((long) profileId) || !isCounted(time, startHour, endHour, days, withinBusinessHours))
		{
			return result;
		}
		String key = entityId + "/" + entityType + "/" + subCategoryId;
		Model model = MODELS.computeIfAbsent((long) profileId, k -> new ConcurrentHashMap<String, Model>()).computeIfAbsent(key, k -> new Model());
		synchronized (model)
		{
			if (model.currentStart == null)
			{
				model.currentStart = intervalStart;
			}
			else if (intervalStart > model.currentStart)
			{
				model.add(model.count);
				long empty = Math.min((intervalStart - model.currentStart) / length - 1, MAX_EMPTY_INTERVALS);
				for (long i = 0; i < empty; i++)
				{
					model.add(0);
				}
				model.previousStart = model.currentStart;
				model.currentStart = intervalStart;
				model.count = 0;
				model.fired = false;
			}
			else if (intervalStart < model.currentStart)
			{
				// an anomaly of a closed interval: too late to alert on
				result.put("prevIntervalStartTime", model.previousStart);
				return result;
			}
			if (updateModel)
			{
				model.count++;
			}
			int threshold = model.threshold();
			result.put("prevIntervalStartTime", model.previousStart);
			result.put("count", model.count);
			result.put("thresholdCount", threshold);
			if (!model.fired && model.seen >= MIN_HISTORY && model.count > threshold)
			{
				model.fired = true;
				result.put("isThresholdAnomaly", true);
				LOGGER.log(Level.INFO, "Smart threshold exceeded for profile {0}, {1}: {2} > {3}", new Object[] { profileId, key, model.count, threshold });
			}
		}
		return result;
	}

	private static boolean isCounted(long time, int startHour, int endHour, DayOfWeek[] days, boolean withinBusinessHours)
	{
		if (startHour < 0 || endHour < 0)
		{
			return true;
		}
		ZonedDateTime at = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
		int hour = at.getHour();
		boolean inHours = startHour <= endHour ? hour >= startHour && hour < endHour : hour >= startHour || hour < endHour;
		boolean onDay = days == null || days.length == 0 || Arrays.asList(days).contains(at.getDayOfWeek());
		return (inHours && onDay) == withinBusinessHours;
	}

	private static class Model
	{
		Long currentStart;
		long previousStart;
		int count;
		boolean fired;
		long seen;
		double mean;
		double squares;

		void add(double value)
		{
			seen++;
			double delta = value - mean;
			mean += delta / seen;
			squares += delta * (value - mean);
		}

		int threshold()
		{
			double deviation = seen > 1 ? Math.sqrt(squares / (seen - 1)) : 0;
			return (int) Math.max(MIN_THRESHOLD, Math.ceil(mean + DEVIATIONS * deviation));
		}
	}
}
