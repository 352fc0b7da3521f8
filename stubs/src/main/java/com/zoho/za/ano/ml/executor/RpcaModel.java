// Stand-in part of the anomaly-model library: the RPCA-like profile model. With TIME it learns at
// which hours (working day or weekend) the entity is active and scores events at rare hours; with
// TIME_PROCESS the same per combination of the other fields; with NULL it learns how often each
// combination of the fields occurs; with TIME_EVENT it keeps each hour's daily event counts and
// scores a count against the hour's robust baseline (median and median absolute deviation).
package com.zoho.za.ano.ml.executor;

import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model.EncodingScheme;
import com.zoho.za.ano.ml.model.Score;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RpcaModel
{
	private static final String SEPARATOR = "\u0001";
	private static final int SLOTS = 48;
	private static final int MIN_SUPPORT = 20;
	private static final double TIME_THRESHOLD = 0.01;
	private static final int HISTORY_DAYS = 30;
	private static final int MIN_HISTORY = 3;
	private static final double SIGMAS = 3.0;

	/** Events scored since the last update, per model and hour occurrence (TIME_EVENT). */
	private static final Map<String, Map<String, Integer>> PENDING = new ConcurrentHashMap<>();

	private RpcaModel()
	{
	}

	static JSONObject create(List<String> fields, EncodingScheme scheme)
	{
		JSONObject model = new JSONObject();
		model.put("algorithm", "RPCA");
		model.put("scheme", (scheme == null ? EncodingScheme.NULL : scheme).name());
		model.put("fields", new JSONArray(fields));
		model.put("profiles", new JSONObject());
		model.put("hours", new JSONObject());
		model.put("open", new JSONObject());
		return model;
	}

	private static EncodingScheme scheme(JSONObject model)
	{
		return EncodingScheme.valueOf(model.optString("scheme", EncodingScheme.NULL.name()));
	}

	/**
	 * [context, target] of an event, or null when its time is missing where one is needed.
	 */
	private static String[] key(JSONObject model, Event event, String timeField)
	{
		JSONArray fields = model.getJSONArray("fields");
		EncodingScheme scheme = scheme(model);
		List<String> others = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++)
		{
			String field = fields.getString(i);
			if (!field.equals(timeField))
			{
				String value = event.get(field);
				others.add(value == null || value.isEmpty() ? "null" : value.toLowerCase());
			}
		}
		if (scheme == EncodingScheme.NULL)
		{
			return new String[] { "", String.join(SEPARATOR, others) };
		}
		Double slot = MLContext.encodeTime(event.get(timeField));
		if (slot == null)
		{
			return null;
		}
		String context = scheme == EncodingScheme.TIME_PROCESS ? String.join(SEPARATOR, others) : "";
		return new String[] { context, String.valueOf(slot.intValue()) };
	}

	static void learn(String modelId, JSONObject model, List<Event> events, String timeField)
	{
		if (scheme(model) == EncodingScheme.TIME_EVENT)
		{
			learnCounts(model, events, timeField);
			PENDING.remove(modelId);
			return;
		}
		JSONObject profiles = model.getJSONObject("profiles");
		for (Event event : events)
		{
			String[] key = key(model, event, timeField);
			if (key == null)
			{
				continue;
			}
			JSONObject profile = profiles.optJSONObject(key[0]);
			if (profile == null)
			{
				profile = new JSONObject();
				profiles.put(key[0], profile);
			}
			profile.put(key[1], profile.optLong(key[1], 0) + 1);
		}
	}

	private static void learnCounts(JSONObject model, List<Event> events, String timeField)
	{
		JSONObject open = model.getJSONObject("open");
		for (Event event : events)
		{
			String occurrence = hourOccurrence(event.get(timeField));
			if (occurrence != null)
			{
				open.put(occurrence, open.optInt(occurrence, 0) + 1);
			}
		}
		TreeSet<String> keys = new TreeSet<>(open.keySet());
		if (keys.isEmpty())
		{
			return;
		}
		String newest = keys.last();
		JSONObject hours = model.getJSONObject("hours");
		for (String key : keys)
		{
			if (!key.equals(newest))
			{
				String slot = key.substring(key.indexOf('|') + 1);
				JSONArray history = hours.optJSONArray(slot);
				if (history == null)
				{
					history = new JSONArray();
					hours.put(slot, history);
				}
				history.put(open.getInt(key));
				while (history.length() > HISTORY_DAYS)
				{
					history.remove(0);
				}
				open.remove(key);
			}
		}
	}

	/**
	 * "<date>#<hour>|<slot>" of an epoch-millisecond time, or null.
	 */
	private static String hourOccurrence(String time)
	{
		Double slot = MLContext.encodeTime(time);
		if (slot == null)
		{
			return null;
		}
		return MLContext.localTime(time).toLocalDate() + "#" + String.format("%02d", MLContext.localTime(time).getHour()) + "|" + slot.intValue();
	}

	private static long total(JSONObject profile)
	{
		long total = 0;
		for (String key : profile.keySet())
		{
			total += profile.getLong(key);
		}
		return total;
	}

	static Score analyze(String modelId, JSONObject model, Event event, String timeField)
	{
		Score score = new Score();
		score.setModelId(modelId);
		if (scheme(model) == EncodingScheme.TIME_EVENT)
		{
			return analyzeCount(modelId, model, event, timeField, score);
		}
		String[] key = key(model, event, timeField);
		if (key == null)
		{
			return score;
		}
		JSONObject profile = model.getJSONObject("profiles").optJSONObject(key[0]);
		long total = profile == null ? 0 : total(profile);
		if (scheme(model) == EncodingScheme.NULL)
		{
			double probability = total == 0 ? 0 : (profile.optLong(key[1], 0) / (double) total);
			score.setActualValue(MLContext.round(probability));
			if (total >= MIN_SUPPORT)
			{
				double threshold = Math.min(0.1, 0.1 / profile.length());
				score.setExpectedValue(MLContext.round(threshold));
				score.setScore(MLContext.round(MLContext.rarity(probability, threshold)));
				JSONObject finalProfile = profile;
				score.setExpectedValues(finalProfile.keySet().stream().sorted(Comparator.comparingLong((String k) -> -finalProfile.getLong(k))).limit(5).map(k -> k.replace(SEPARATOR, ",")).collect(Collectors.toList()));
			}
			return score;
		}
		int slot = Integer.parseInt(key[1]);
		score.setActualValue(TimeEncoder.decodeWeekends(slot, 60));
		if (total >= MIN_SUPPORT)
		{
			double[] shares = smoothedShares(profile, total);
			score.setScore(MLContext.round(MLContext.rarity(shares[slot], TIME_THRESHOLD)));
			score.setExpectedValue(usualHour(profile));
			score.setExpectedValues(usualRanges(shares));
		}
		return score;
	}

	/**
	 * Share of each slot with half of each neighbouring hour's count added, so an hour next to a
	 * usual one is not rare.
	 */
	private static double[] smoothedShares(JSONObject profile, long total)
	{
		double[] counts = new double[SLOTS];
		for (String key : profile.keySet())
		{
			int slot = Integer.parseInt(key);
			if (slot >= 0 && slot < SLOTS)
			{
				counts[slot] = profile.getLong(key);
			}
		}
		double[] shares = new double[SLOTS];
		for (int slot = 0; slot < SLOTS; slot++)
		{
			int day = slot / 24 * 24;
			double before = counts[day + (slot - day + 23) % 24];
			double after = counts[day + (slot - day + 1) % 24];
			shares[slot] = (counts[slot] + 0.5 * before + 0.5 * after) / (2.0 * total);
		}
		return shares;
	}

	private static double usualHour(JSONObject profile)
	{
		String best = null;
		for (String key : profile.keySet())
		{
			if (best == null || profile.getLong(key) > profile.getLong(best))
			{
				best = key;
			}
		}
		return best == null ? -1 : TimeEncoder.decodeWeekends(Integer.parseInt(best), 60);
	}

	/**
	 * Working-day hour ranges "from-to" whose share reaches the threshold, and "weekend" when some
	 * weekend hour does.
	 */
	private static List<String> usualRanges(double[] shares)
	{
		List<String> ranges = new ArrayList<>();
		int start = -1;
		for (int hour = 0; hour <= 24; hour++)
		{
			boolean usual = hour < 24 && shares[hour] >= TIME_THRESHOLD;
			if (usual && start == -1)
			{
				start = hour;
			}
			else if (!usual && start != -1)
			{
				ranges.add(start + "-" + hour);
				start = -1;
			}
		}
		for (int slot = 24; slot < SLOTS; slot++)
		{
			if (shares[slot] >= TIME_THRESHOLD)
			{
				ranges.add("weekend");
				break;
			}
		}
		return ranges;
	}

	private static Score analyzeCount(String modelId, JSONObject model, Event event, String timeField, Score score)
	{
		String occurrence = hourOccurrence(event.get(timeField));
		if (occurrence == null)
		{
			return score;
		}
		Map<String, Integer> pending = PENDING.computeIfAbsent(modelId, k -> new ConcurrentHashMap<>());
		int count = model.getJSONObject("open").optInt(occurrence, 0) + pending.merge(occurrence, 1, Integer::sum);
		score.setActualValue(count);
		JSONArray history = model.getJSONObject("hours").optJSONArray(occurrence.substring(occurrence.indexOf('|') + 1));
		if (history == null || history.length() < MIN_HISTORY)
		{
			return score;
		}
		double[] values = new double[history.length()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = history.getDouble(i);
		}
		double median = median(values);
		double[] deviations = Arrays.stream(values).map(v -> Math.abs(v - median)).toArray();
		double spread = Math.max(Math.max(1.4826 * median(deviations), Math.sqrt(median)), 1.0);
		double threshold = median + SIGMAS * spread;
		score.setExpectedValue(MLContext.round(median));
		score.setThreshold(MLContext.round(threshold));
		score.setScore(MLContext.round(MLContext.curve((count - median) / (threshold - median))));
		return score;
	}

	private static double median(double[] values)
	{
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		int middle = sorted.length / 2;
		return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2.0;
	}
}
