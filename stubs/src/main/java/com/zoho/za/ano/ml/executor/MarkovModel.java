// Stand-in part of the anomaly-model library: the Markov-chain model. An event is the sequence of
// its field values in field order, each a state "<index>-<value>" (a time field at index 0 is its
// encoded slot with no prefix, a missing value is "null"); the model counts the transitions from
// the start state "0" through the states, and scores the rarest transition of an event.
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters.ThresholdType;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Score;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarkovModel
{
	static final String START = "0";
	private static final int EXPECTED_LIMIT = 5;

	private MarkovModel()
	{
	}

	static JSONObject create(List<String> fields, String timeField, ThresholdType thresholdType)
	{
		JSONObject model = new JSONObject();
		model.put("algorithm", "MARKOV_CHAIN");
		model.put("fields", new JSONArray(fields));
		model.put("timeIndex", timeField == null ? -1 : fields.indexOf(timeField));
		model.put("threshold", (thresholdType == null ? ThresholdType.AUTO_LOW : thresholdType).name());
		model.put("trans", new JSONObject());
		return model;
	}

	static String state(int index, String value, int timeIndex)
	{
		if (index == timeIndex)
		{
			Double slot = MLContext.encodeTime(value);
			if (slot != null)
			{
				return index == 0 ? String.valueOf(slot) : index + "-" + slot;
			}
		}
		String text = value == null || value.trim().isEmpty() || value.trim().equals("-") ? "null" : value.toLowerCase();
		return index + "-" + text;
	}

	/**
	 * The value of a state without its "<index>-" prefix.
	 */
	static String value(String state, int index)
	{
		String prefix = index + "-";
		return state.startsWith(prefix) ? state.substring(prefix.length()) : state;
	}

	static List<String> states(JSONObject model, Event event)
	{
		JSONArray fields = model.getJSONArray("fields");
		int timeIndex = model.optInt("timeIndex", -1);
		List<String> states = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++)
		{
			states.add(state(i, event.get(fields.getString(i)), timeIndex));
		}
		return states;
	}

	static void learn(JSONObject model, List<Event> events)
	{
		JSONObject trans = model.getJSONObject("trans");
		for (Event event : events)
		{
			String previous = START;
			for (String state : states(model, event))
			{
				JSONObject next = trans.optJSONObject(previous);
				if (next == null)
				{
					next = new JSONObject();
					trans.put(previous, next);
				}
				next.put(state, next.optLong(state, 0) + 1);
				previous = state;
			}
		}
	}

	private static long total(JSONObject next)
	{
		long total = 0;
		if (next != null)
		{
			for (String key : next.keySet())
			{
				total += next.getLong(key);
			}
		}
		return total;
	}

	/**
	 * Successors of a state, most frequent first.
	 */
	static List<String> successors(JSONObject model, String state, int limit)
	{
		JSONObject next = model.getJSONObject("trans").optJSONObject(state);
		if (next == null)
		{
			return new ArrayList<>();
		}
		return next.keySet().stream().sorted(Comparator.comparingLong((String key) -> -next.getLong(key)).thenComparing(key -> key)).limit(limit < 0 ? Long.MAX_VALUE : limit).collect(Collectors.toList());
	}

	static Score analyze(String modelId, JSONObject model, Event event)
	{
		JSONObject trans = model.getJSONObject("trans");
		ThresholdType type = ThresholdType.valueOf(model.optString("threshold", ThresholdType.AUTO_LOW.name()));
		List<String> states = states(model, event);
		Score score = new Score();
		score.setModelId(modelId);
		List<String> pattern = new ArrayList<>();
		for (int i = 0; i < states.size(); i++)
		{
			pattern.add(value(states.get(i), i));
		}
		score.setPattern(pattern);
		String previous = START;
		for (int i = 0; i < states.size(); i++)
		{
			JSONObject next = trans.optJSONObject(previous);
			long support = total(next);
			if (support >= MarkovParameters.MIN_SUPPORT)
			{
				double probability = next.optLong(states.get(i), 0) / (double) support;
				double threshold = Math.min(MarkovParameters.MAX_THRESHOLD, type.getFactor() / next.length());
				double value = MLContext.round(MLContext.rarity(probability, threshold));
				if (value >= score.getScore())
				{
					score.setScore(value);
					score.setActualValue(MLContext.round(probability));
					score.setExpectedValue(MLContext.round(threshold));
				}
				if (value > 0.2)
				{
					// The first rare transition breaks the pattern; what follows it is not judged.
					int level = i;
					score.setBreakPoint(i);
					score.setExpectedValues(successors(model, previous, EXPECTED_LIMIT).stream().map(s -> value(s, level)).collect(Collectors.toList()));
					break;
				}
			}
			previous = states.get(i);
		}
		return score;
	}

	/**
	 * Transitions for drawing the pattern tree: "0" and every node of the obtained path map to their
	 * most frequent successors (at most limit, the next path node always kept), and so do the
	 * successors shown for the path nodes, one level on.
	 */
	static Map<String, String[]> markovMap(JSONObject model, List<String> obtained, int limit)
	{
		Map<String, String[]> map = new LinkedHashMap<>();
		List<String> path = new ArrayList<>();
		path.add(START);
		if (obtained != null)
		{
			path.addAll(obtained);
		}
		JSONObject trans = model.getJSONObject("trans");
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < path.size(); i++)
		{
			String node = resolve(trans, path.get(i));
			List<String> children = successors(model, node, limit);
			if (i + 1 < path.size())
			{
				String nextNode = resolve(trans.optJSONObject(node) == null ? new JSONObject() : trans.getJSONObject(node), path.get(i + 1));
				if (!children.contains(nextNode) && trans.optJSONObject(node) != null && trans.getJSONObject(node).has(nextNode))
				{
					children.add(nextNode);
				}
			}
			map.put(path.get(i), children.toArray(new String[0]));
			shown.addAll(children);
		}
		for (String node : shown)
		{
			if (!map.containsKey(node))
			{
				List<String> children = successors(model, node, limit);
				if (!children.isEmpty())
				{
					map.put(node, children.toArray(new String[0]));
				}
			}
		}
		return map;
	}

	private static String resolve(JSONObject keys, String id)
	{
		if (keys.has(id) || !keys.has(id.toLowerCase()))
		{
			return id;
		}
		return id.toLowerCase();
	}

	/**
	 * Child models of adjacent field pairs; -1 in a pair stands for the time field, next to the
	 * other index.
	 */
	static List<JSONObject> split(JSONObject model, List<List<Integer>> groups)
	{
		JSONArray fields = model.getJSONArray("fields");
		int timeIndex = model.optInt("timeIndex", -1);
		JSONObject trans = model.getJSONObject("trans");
		List<JSONObject> children = new ArrayList<>();
		for (List<Integer> group : groups)
		{
			int first = group.get(0);
			int second = group.get(1);
			if (first == -1)
			{
				first = second == -1 ? timeIndex : second - 1;
			}
			if (second == -1)
			{
				second = first + 1;
			}
			List<String> childFields = new ArrayList<>();
			childFields.add(fields.getString(first));
			childFields.add(fields.getString(second));
			JSONObject child = create(childFields, null, ThresholdType.valueOf(model.optString("threshold", ThresholdType.AUTO_LOW.name())));
			int childTime = timeIndex == first ? 0 : timeIndex == second ? 1 : -1;
			child.put("timeIndex", childTime);
			JSONObject childTrans = child.getJSONObject("trans");
			JSONObject roots = new JSONObject();
			for (String from : trans.keySet())
			{
				JSONObject next = trans.getJSONObject(from);
				for (String to : next.keySet())
				{
					if (isLevel(to, first, timeIndex))
					{
						String root = rekey(to, first, 0, childTime);
						roots.put(root, roots.optLong(root, 0) + next.getLong(to));
					}
					if (isLevel(from, first, timeIndex) && isLevel(to, second, timeIndex))
					{
						String childFrom = rekey(from, first, 0, childTime);
						JSONObject childNext = childTrans.optJSONObject(childFrom);
						if (childNext == null)
						{
							childNext = new JSONObject();
							childTrans.put(childFrom, childNext);
						}
						String childTo = rekey(to, second, 1, childTime);
						childNext.put(childTo, childNext.optLong(childTo, 0) + next.getLong(to));
					}
				}
			}
			childTrans.put(START, roots);
			children.add(child);
		}
		return children;
	}

	private static boolean isLevel(String state, int level, int timeIndex)
	{
		if (state.equals(START))
		{
			return false;
		}
		if (level == 0 && timeIndex == 0)
		{
			return !state.matches("\\d+-.*");
		}
		return state.startsWith(level + "-") && !(level == 0 && timeIndex == 0);
	}

	private static String rekey(String state, int fromLevel, int toLevel, int childTime)
	{
		String value = value(state, fromLevel);
		return (toLevel == 0 && childTime == 0) ? value : toLevel + "-" + value;
	}

	/**
	 * Lower-cases every state value (counts of states that become equal are added); true when
	 * anything changed.
	 */
	static boolean lowercase(JSONObject model)
	{
		JSONObject trans = model.getJSONObject("trans");
		JSONObject lowered = new JSONObject();
		boolean changed = false;
		for (String from : trans.keySet())
		{
			String lowFrom = from.toLowerCase();
			changed |= !lowFrom.equals(from);
			JSONObject target = lowered.optJSONObject(lowFrom);
			if (target == null)
			{
				target = new JSONObject();
				lowered.put(lowFrom, target);
			}
			JSONObject next = trans.getJSONObject(from);
			for (String to : next.keySet())
			{
				String lowTo = to.toLowerCase();
				changed |= !lowTo.equals(to);
				target.put(lowTo, target.optLong(lowTo, 0) + next.getLong(to));
			}
		}
		model.put("trans", lowered);
		return changed;
	}

	/**
	 * True when the model's states do not fit its feature count: a state whose level is beyond the
	 * last field, or a field count other than expected.
	 */
	static boolean isCorrupted(JSONObject model, int featureCount)
	{
		if (model.getJSONArray("fields").length() != featureCount)
		{
			return true;
		}
		for (String from : model.getJSONObject("trans").keySet())
		{
			for (String to : model.getJSONObject("trans").getJSONObject(from).keySet())
			{
				int dash = to.indexOf('-');
				if (dash > 0 && to.substring(0, dash).matches("\\d+") && Integer.parseInt(to.substring(0, dash)) >= featureCount)
				{
					return true;
				}
			}
		}
		return false;
	}
}
