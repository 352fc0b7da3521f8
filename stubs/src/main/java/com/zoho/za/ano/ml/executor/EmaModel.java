// Stand-in part of the anomaly-model library: the exponential-moving-average count model. Per
// period (part of day, day of month, month) it counts the entity's events in each occurrence of a
// bucket (e.g. 2024-05-07 09:00-10:00), folds finished occurrences into the bucket's moving mean
// and variance, and scores how far the count of the event's current occurrence departs from them.
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.anomalydetection.ema.EMAParameters.Period;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model.Priority;
import com.zoho.za.ano.ml.model.Score;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmaModel
{
	/**
	 * Events scored since the model's last train/update, per model and occurrence; update() is
	 * given the same events afterwards, so they are dropped then to count each event once.
	 */
	private static final Map<String, Map<String, Integer>> PENDING = new ConcurrentHashMap<>();

	private EmaModel()
	{
	}

	static JSONObject create(Priority priority)
	{
		JSONObject model = new JSONObject();
		model.put("algorithm", "EMA");
		model.put("priority", (priority == null ? Priority.LOW : priority).name());
		JSONObject periods = new JSONObject();
		for (Period period : Period.values())
		{
			periods.put(period.name(), new JSONObject().put("stats", new JSONObject()).put("open", new JSONObject()));
		}
		model.put("periods", periods);
		return model;
	}

	static Priority priority(JSONObject model)
	{
		return Priority.valueOf(model.optString("priority", Priority.LOW.name()));
	}

	static int intervalHours(Priority priority)
	{
		switch (priority)
		{
			case VERY_LOW:
				return 24;
			case MEDIUM:
				return 6;
			case HIGH:
				return 1;
			case LOW:
			default:
				return 12;
		}
	}

	static int bucketCount(Period period, Priority priority)
	{
		switch (period)
		{
			case DAILY:
				return 35;
			case MONTHLY:
				return 12;
			case INTERVAL:
			default:
				return 24 / intervalHours(priority);
		}
	}

	private static int bucket(Period period, Priority priority, LocalDateTime time)
	{
		switch (period)
		{
			case DAILY:
				return ((time.getDayOfMonth() - 1) / 7) * 7 + (time.getDayOfWeek().getValue() - 1);
			case MONTHLY:
				return time.getMonthValue() - 1;
			case INTERVAL:
			default:
				return time.getHour() / intervalHours(priority);
		}
	}

	/**
	 * Occurrence key "<sortable occurrence>|<bucket>", e.g. "2024-05-07#09|9".
	 */
	private static String occurrence(Period period, Priority priority, LocalDateTime time)
	{
		int bucket = bucket(period, priority, time);
		String date = time.toLocalDate().toString();
		switch (period)
		{
			case DAILY:
				return date + "|" + bucket;
			case MONTHLY:
				return date.substring(0, 7) + "|" + bucket;
			case INTERVAL:
			default:
				return date + "#" + String.format("%02d", bucket) + "|" + bucket;
		}
	}

	static void learn(String modelId, JSONObject model, List<Event> events, String timeField)
	{
		Priority priority = priority(model);
		JSONObject periods = model.getJSONObject("periods");
		for (Event event : events)
		{
			LocalDateTime time = MLContext.localTime(event.get(timeField));
			if (time == null)
			{
				continue;
			}
			for (Period period : Period.values())
			{
				JSONObject open = periods.getJSONObject(period.name()).getJSONObject("open");
				String key = occurrence(period, priority, time);
				open.put(key, open.optInt(key, 0) + 1);
			}
		}
		// Every occurrence older than the newest one is complete and goes into the baseline.
		for (Period period : Period.values())
		{
			JSONObject periodJson = periods.getJSONObject(period.name());
			JSONObject open = periodJson.getJSONObject("open");
			JSONObject stats = periodJson.getJSONObject("stats");
			TreeSet<String> keys = new TreeSet<>(open.keySet());
			if (keys.isEmpty())
			{
				continue;
			}
			String newest = keys.last();
			for (String key : keys)
			{
				if (!key.equals(newest))
				{
					fold(stats, key.substring(key.indexOf('|') + 1), open.getInt(key));
					open.remove(key);
				}
			}
		}
		PENDING.remove(modelId);
	}

	private static void fold(JSONObject stats, String bucket, int count)
	{
		JSONArray stat = stats.optJSONArray(bucket);
		if (stat == null)
		{
			stats.put(bucket, new JSONArray().put((double) count).put(0.0).put(1));
			return;
		}
		double mean = stat.getDouble(0);
		double variance = stat.getDouble(1);
		double alpha = EMAParameters.ALPHA;
		double diff = count - mean;
		mean += alpha * diff;
		variance = (1 - alpha) * (variance + alpha * diff * diff);
		stats.put(bucket, new JSONArray().put(mean).put(variance).put(stat.getInt(2) + 1));
	}

	private static double deviation(double mean, double variance)
	{
		return Math.max(Math.max(Math.sqrt(variance), Math.sqrt(Math.max(mean, 0))), 1.0);
	}

	static Score analyze(String modelId, JSONObject model, Event event, String timeField)
	{
		LocalDateTime time = MLContext.localTime(event.get(timeField));
		if (time == null)
		{
			return null;
		}
		Priority priority = priority(model);
		JSONObject periods = model.getJSONObject("periods");
		Map<String, Integer> pending = PENDING.computeIfAbsent(modelId, k -> new ConcurrentHashMap<>());
		List<Score> periodScores = new ArrayList<>();
		Score best = null;
		for (Period period : Period.values())
		{
			JSONObject periodJson = periods.getJSONObject(period.name());
			String key = occurrence(period, priority, time);
			int count = periodJson.getJSONObject("open").optInt(key, 0) + pending.merge(period.name() + key, 1, Integer::sum);
			JSONArray stat = periodJson.getJSONObject("stats").optJSONArray(key.substring(key.indexOf('|') + 1));
			Score score = new Score();
			score.setModelId(modelId);
			score.setPeriod(period);
			score.setActualValue(count);
			if (stat != null)
			{
				double mean = stat.getDouble(0);
				double sd = deviation(mean, stat.getDouble(1));
				double threshold = mean + EMAParameters.THRESHOLD_SIGMAS * sd;
				score.setExpectedValue(MLContext.round(mean));
				score.setThreshold(MLContext.round(threshold));
				if (stat.getInt(2) >= EMAParameters.MIN_OBSERVATIONS)
				{
					score.setScore(MLContext.round(MLContext.curve((count - mean) / (threshold - mean))));
				}
			}
			periodScores.add(score);
			if (best == null || score.getScore() > best.getScore())
			{
				best = score;
			}
		}
		Score result = new Score();
		result.setModelId(modelId);
		result.setScore(best.getScore());
		result.setActualValue(best.getActualValue());
		result.setExpectedValue(best.getExpectedValue());
		result.setThreshold(best.getThreshold());
		result.setPeriod(best.getPeriod());
		result.setEmaAnomaly(periodScores);
		return result;
	}

	/**
	 * Per-bucket threshold (mean + 3 sd) of the period; 0 for buckets with no history.
	 */
	static double[] threshold(JSONObject model, Priority priority, Period period)
	{
		Priority sizing = priority == null ? priority(model) : priority;
		double[] thresholds = new double[bucketCount(period, sizing)];
		JSONObject stats = model.getJSONObject("periods").getJSONObject(period.name()).getJSONObject("stats");
		for (int i = 0; i < thresholds.length; i++)
		{
			JSONArray stat = stats.optJSONArray(String.valueOf(i));
			if (stat != null)
			{
				double mean = stat.getDouble(0);
				thresholds[i] = MLContext.round(mean + EMAParameters.THRESHOLD_SIGMAS * deviation(mean, stat.getDouble(1)));
			}
		}
		return thresholds;
	}
}
