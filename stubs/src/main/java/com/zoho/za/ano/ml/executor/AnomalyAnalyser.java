// Stand-in for the anomaly-model library's entry point: trains, updates and scores the anomaly
// models (EMA, Markov chain, RPCA-like profile) and the peer-group clusters, kept in Redis while it
// is up and in the model store folder otherwise. Score semantics are described in Score.
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AnomalyAnalyser
{
	private static final Logger LOGGER = Logger.getLogger(AnomalyAnalyser.class.getName());
	private static final String DELETED_CLUSTER_IDS = "DELETED_CLUSTER_IDS";

	private static volatile AnomalyAnalyzerConfig config = new AnomalyAnalyzerConfig();

	private AnomalyAnalyser()
	{
	}

	public static void init(AnomalyAnalyzerConfig analyzerConfig)
	{
		config = analyzerConfig;
		ModelStore.setStorePath(analyzerConfig.getModelStorePath());
		if (analyzerConfig.getZoneId() != null)
		{
			MLContext.zone = analyzerConfig.getZoneId();
		}
		RedisParameters.setRedisPort(analyzerConfig.getRedisPort());
		RedisParameters.setRedisPassword(analyzerConfig.getRedisPassword());
		if (analyzerConfig.getPropertiesFilePath() != null)
		{
			try (InputStream in = new FileInputStream(analyzerConfig.getPropertiesFilePath()))
			{
				MLContext.PROPERTIES.load(in);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "ML properties not read from {0}: {1}", new Object[] { analyzerConfig.getPropertiesFilePath(), e.getMessage() });
			}
		}
		LOGGER.log(Level.INFO, "Anomaly analyser ready, model store {0}, zone {1}", new Object[] { ModelStore.getStorePath(), MLContext.zone });
	}

	/**
	 * WEEKENDS (comma-separated day names) decides which days encode as weekend; other keys are kept
	 * as ML properties.
	 */
	public static void setMLProperty(String key, String value)
	{
		if (value == null)
		{
			MLContext.PROPERTIES.remove(key);
		}
		else
		{
			MLContext.PROPERTIES.setProperty(key, value);
		}
		if ("WEEKENDS".equals(key))
		{
			MLContext.setWeekends(value);
		}
	}

	public static void setRedisUp(boolean redisUp)
	{
		ModelStore.setRedisUp(redisUp);
	}

	private static JSONObject load(String modelId) throws Exception
	{
		JSONObject model = ModelStore.load(modelId);
		if (model == null)
		{
			throw new Exception("ML model not found: " + modelId);
		}
		return model;
	}

	private static JSONObject create(List<String> fields, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType thresholdType)
	{
		switch (algorithm)
		{
			case EMA:
				return EmaModel.create(priority);
			case MARKOV_CHAIN:
				return MarkovModel.create(fields, timeField, thresholdType);
			case RPCA:
			default:
				return RpcaModel.create(fields, scheme);
		}
	}

	private static void learn(String modelId, JSONObject model, List<Event> events, String timeField)
	{
		switch (model.getString("algorithm"))
		{
			case "EMA":
				EmaModel.learn(modelId, model, events, timeField);
				break;
			case "MARKOV_CHAIN":
				MarkovModel.learn(model, events);
				break;
			default:
				RpcaModel.learn(modelId, model, events, timeField);
		}
	}

	private static Score score(String modelId, JSONObject model, Event event, String timeField)
	{
		switch (model.getString("algorithm"))
		{
			case "EMA":
				return EmaModel.analyze(modelId, model, event, timeField);
			case "MARKOV_CHAIN":
				return MarkovModel.analyze(modelId, model, event);
			default:
				return RpcaModel.analyze(modelId, model, event, timeField);
		}
	}

	/**
	 * Builds a new model from the events and returns its id.
	 */
	public static String train(List<Event> events, List<String> fields, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType thresholdType) throws Exception
	{
		String modelId = ModelStore.newId(algorithm.name());
		JSONObject model = create(fields, timeField, algorithm, scheme, priority, thresholdType);
		synchronized (ModelStore.lock(modelId))
		{
			learn(modelId, model, events, timeField);
			ModelStore.save(modelId, model);
		}
		return modelId;
	}

	/**
	 * Adds the events to the model; a model that is missing is started from them under the same id.
	 */
	public static void update(String modelId, List<Event> events, List<String> fields, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority, MarkovParameters.ThresholdType thresholdType) throws Exception
	{
		synchronized (ModelStore.lock(modelId))
		{
			JSONObject model = ModelStore.load(modelId);
			if (model == null)
			{
				model = create(fields, timeField, algorithm, scheme, priority, thresholdType);
			}
			learn(modelId, model, events, timeField);
			ModelStore.save(modelId, model);
		}
	}

	/**
	 * Scores the model's event; null when the event cannot be scored (EMA without a time).
	 */
	public static Score analyze(Model model, String timeField) throws Exception
	{
		synchronized (ModelStore.lock(model.getModelId()))
		{
			return score(model.getModelId(), load(model.getModelId()), model.getEvent(), timeField);
		}
	}

	/**
	 * One Score per event, in the order of the events.
	 */
	public static List<Score> bulkAnalyze(List<Event> events, String modelId, List<String> fields, String timeField, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme, Model.Priority priority) throws Exception
	{
		List<Score> scores = new ArrayList<>();
		synchronized (ModelStore.lock(modelId))
		{
			JSONObject model = load(modelId);
			for (Event event : events)
			{
				Score score = score(modelId, model, event, timeField);
				if (score == null)
				{
					score = new Score();
					score.setModelId(modelId);
					if (algorithm == Model.MLAlgorithm.EMA)
					{
						score.setEmaAnomaly(new ArrayList<>());
						score.getEmaAnomaly().add(new Score());
					}
				}
				scores.add(score);
			}
		}
		return scores;
	}

	/**
	 * Per-bucket count threshold of an EMA model's period: INTERVAL 1, 2, 4 or 24 buckets (priority
	 * VERY_LOW to HIGH), DAILY 35, MONTHLY 12.
	 */
	public static double[] getThreshold(String modelId, Model.Priority priority, EMAParameters.Period period) throws Exception
	{
		return EmaModel.threshold(load(modelId), priority, period);
	}

	/**
	 * Copies the model from Redis to the model store folder.
	 */
	public static void syncModel(String modelId, Model.MLAlgorithm algorithm, Model.EncodingScheme scheme)
	{
		ModelStore.sync(modelId);
	}

	/**
	 * For each group of two adjacent field indices, a new Markov model of those two fields from the
	 * model's transitions; the new ids come back in group order.
	 */
	public static List<String> splitMarkovModel(String modelId, List<List<Integer>> splitFieldGroups) throws Exception
	{
		List<String> ids = new ArrayList<>();
		for (JSONObject child : MarkovModel.split(load(modelId), splitFieldGroups))
		{
			String childId = ModelStore.newId(Model.MLAlgorithm.MARKOV_CHAIN.name());
			ModelStore.save(childId, child);
			ids.add(childId);
		}
		return ids;
	}

	/**
	 * "0" -> the most frequent first values, and each node of the obtained path (and each value
	 * shown under it) -> its most frequent next values; nodes are "<index>-<value>".
	 */
	public static Map<String, String[]> getMarkovMap(String modelId, List<String> obtained, int limit) throws Exception
	{
		return MarkovModel.markovMap(load(modelId), obtained, limit);
	}

	/**
	 * The topN values most often seen after the entity in the models (two-field Markov models that
	 * start with the entity), as "1-<value>"; throws when no model knows the entity.
	 */
	public static List<String> getTopNEntities(List<String> modelIds, List<String> entityNames, int topN) throws Exception
	{
		Map<String, Long> counts = new LinkedHashMap<>();
		boolean found = false;
		for (String modelId : modelIds)
		{
			JSONObject model = ModelStore.load(modelId);
			if (model == null || !"MARKOV_CHAIN".equals(model.optString("algorithm")))
			{
				continue;
			}
			JSONObject trans = model.getJSONObject("trans");
			Set<String> states = new LinkedHashSet<>();
			for (String name : entityNames)
			{
				if (name == null)
				{
					continue;
				}
				states.add("0-" + name.toLowerCase());
				if (name.contains("\\"))
				{
					states.add("0-" + name.substring(name.indexOf('\\') + 1).toLowerCase());
				}
			}
			for (String state : states)
			{
				JSONObject next = trans.optJSONObject(state);
				if (next != null)
				{
					found = true;
					for (String to : next.keySet())
					{
						counts.merge(to, next.getLong(to), Long::sum);
					}
				}
			}
		}
		if (!found)
		{
			throw new Exception("No top-entities model knows " + entityNames);
		}
		List<String> top = new ArrayList<>(counts.keySet());
		top.sort((a, b) -> Long.compare(counts.get(b), counts.get(a)));
		return top.size() > topN ? new ArrayList<>(top.subList(0, topN)) : top;
	}

	/**
	 * The Markov models (id -> expected field count) whose states do not fit their field count.
	 */
	public static List<String> checkDelimiterRemoval(Map<String, ?> modelFeatureMap)
	{
		List<String> corrupted = new ArrayList<>();
		if (modelFeatureMap == null)
		{
			return corrupted;
		}
		for (Map.Entry<String, ?> entry : modelFeatureMap.entrySet())
		{
			JSONObject model = ModelStore.load(entry.getKey());
			if (model != null && "MARKOV_CHAIN".equals(model.optString("algorithm")) && MarkovModel.isCorrupted(model, Integer.parseInt(String.valueOf(entry.getValue()))))
			{
				corrupted.add(entry.getKey());
			}
		}
		return corrupted;
	}

	/**
	 * Lower-cases the states of the Markov models; returns those that changed.
	 */
	public static List<String> convertMarkovToLowercase(List<String> models) throws Exception
	{
		List<String> changed = new ArrayList<>();
		for (String modelId : models)
		{
			synchronized (ModelStore.lock(modelId))
			{
				JSONObject model = ModelStore.load(modelId);
				if (model != null && "MARKOV_CHAIN".equals(model.optString("algorithm")) && MarkovModel.lowercase(model))
				{
					ModelStore.save(modelId, model);
					changed.add(modelId);
				}
			}
		}
		return changed;
	}

	private static Function<String, String> timeValue()
	{
		return raw -> {
			Double slot = MLContext.encodeTime(raw);
			return slot == null ? raw : String.valueOf(TimeEncoder.decodeWeekends(slot, 60));
		};
	}

	private static Constream loadCluster(String modelId, List<String> fields, int[] priorities, List<Integer> excludeFields, boolean isStatic)
	{
		JSONObject json = modelId == null ? null : ModelStore.load(modelId);
		if (json == null)
		{
			return Constream.create(isStatic, fields, priorities, excludeFields);
		}
		Constream constream = Constream.fromJSON(json);
		constream.setLayout(fields, priorities, excludeFields);
		return constream;
	}

	/**
	 * Clusters the events into the model (a new one when modelId is null). Returns model id -> per
	 * event the cluster ids it is in, and DELETED_CLUSTER_IDS -> [dropped ids] when clusters were
	 * dropped. A userClusterMap makes the model static (groups as clusters).
	 */
	public static Map<String, List<List<Long>>> createCluster(String modelId, List<Event> events, List<String> fields, int[] priorities, List<Integer> excludeFields, Map<String, List<Long>> userClusterMap) throws Exception
	{
		String id = modelId == null ? ModelStore.newId(userClusterMap == null ? "PG" : "SPG") : modelId;
		synchronized (ModelStore.lock(id))
		{
			Constream constream = loadCluster(modelId, fields, priorities, excludeFields, userClusterMap != null);
			List<List<ClusterDetails>> details = constream.absorb(events, userClusterMap, timeValue());
			ModelStore.save(id, constream.toJSON());
			Map<String, List<List<Long>>> response = new LinkedHashMap<>();
			List<List<Long>> indices = new ArrayList<>();
			for (List<ClusterDetails> eventDetails : details)
			{
				List<Long> ids = new ArrayList<>();
				eventDetails.forEach(detail -> ids.add(detail.getClusterId()));
				indices.add(ids);
			}
			response.put(id, indices);
			if (!constream.getDeleted().isEmpty())
			{
				List<List<Long>> deleted = new ArrayList<>();
				deleted.add(new ArrayList<>(constream.getDeleted()));
				response.put(DELETED_CLUSTER_IDS, deleted);
			}
			return response;
		}
	}

	/**
	 * Like createCluster on an existing model, but returns the dropped cluster ids and, per event,
	 * the details of the clusters it is in (similarity from before it was added).
	 */
	public static Map.Entry<Set<Long>, List<List<ClusterDetails>>> findPeerGroups(String modelId, List<Event> events, List<String> fields, int[] priorities, List<Integer> excludeFields, Map<String, List<Long>> userClusterMap) throws Exception
	{
		synchronized (ModelStore.lock(modelId))
		{
			Constream constream = loadCluster(modelId, fields, priorities, excludeFields, userClusterMap != null);
			List<List<ClusterDetails>> details = constream.absorb(events, userClusterMap, timeValue());
			ModelStore.save(modelId, constream.toJSON());
			return new AbstractMap.SimpleEntry<>(new LinkedHashSet<>(constream.getDeleted()), details);
		}
	}

	/**
	 * The cluster model, or null when it is missing or not of the asked kind.
	 */
	public static Constream getClusterModel(String modelId, boolean isStatic)
	{
		JSONObject json = ModelStore.load(modelId);
		if (json == null || !"CONSTREAM".equals(json.optString("algorithm")))
		{
			return null;
		}
		Constream constream = Constream.fromJSON(json);
		return constream.isStatic() == isStatic ? constream : null;
	}

	public static void deleteStaticClusters(String modelId, List<Long> clusterIds) throws Exception
	{
		synchronized (ModelStore.lock(modelId))
		{
			JSONObject json = load(modelId);
			Constream constream = Constream.fromJSON(json);
			constream.deleteClusters(clusterIds);
			ModelStore.save(modelId, constream.toJSON());
		}
	}

	public static void removeClusterFields(String modelId, int[] updatedPriorities, List<Integer> removedFieldIndices) throws Exception
	{
		synchronized (ModelStore.lock(modelId))
		{
			Constream constream = Constream.fromJSON(load(modelId));
			constream.removeFields(updatedPriorities, removedFieldIndices);
			ModelStore.save(modelId, constream.toJSON());
		}
	}
}
