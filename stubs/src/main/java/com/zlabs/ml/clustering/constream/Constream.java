// Stand-in for the ML library's stream clustering (peer groups). Each event is a vector of field
// values; a cluster keeps, per field, the values its events had. Dynamic models put an event into
// the most similar cluster (weighted share of fields whose value the cluster holds, weights = the
// field priorities) when that share reaches SIMILARITY, and open a new cluster otherwise; when
// there are more than MAX_CLUSTERS the smallest, longest-unused ones are dropped. Static models
// use the entity's groups as clusters: the excluded field carries the entity key, and the given
// user-cluster map names its groups.
package com.zlabs.ml.clustering.constream;

import com.zoho.za.ano.ml.model.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class Constream
{
	static final double SIMILARITY = 0.6;
	static final int MAX_CLUSTERS = 1000;
	static final int MAX_VALUES = 100;

	private final JSONObject model;
	private final Set<Long> deleted = new LinkedHashSet<>();

	private Constream(JSONObject model)
	{
		this.model = model;
	}

	public static Constream create(boolean isStatic, List<String> fields, int[] priorities, List<Integer> excludeFields)
	{
		JSONObject model = new JSONObject();
		model.put("algorithm", "CONSTREAM");
		model.put("static", isStatic);
		model.put("nextId", 1L);
		model.put("seq", 0L);
		model.put("totalRecords", 0L);
		model.put("clusters", new JSONObject());
		Constream constream = new Constream(model);
		constream.setLayout(fields, priorities, excludeFields);
		return constream;
	}

	public static Constream fromJSON(JSONObject model)
	{
		return new Constream(model);
	}

	public JSONObject toJSON()
	{
		return model;
	}

	public boolean isStatic()
	{
		return model.optBoolean("static");
	}

	/**
	 * The fields, priorities and excluded field indices used from now on.
	 */
	public void setLayout(List<String> fields, int[] priorities, List<Integer> excludeFields)
	{
		model.put("fields", new JSONArray(fields));
		model.put("priorities", new JSONArray(priorities == null ? new int[0] : priorities));
		model.put("exclude", new JSONArray(excludeFields == null ? Collections.emptyList() : excludeFields));
	}

	private List<Integer> excluded()
	{
		List<Integer> list = new ArrayList<>();
		JSONArray exclude = model.getJSONArray("exclude");
		for (int i = 0; i < exclude.length(); i++)
		{
			list.add(exclude.getInt(i));
		}
		return list;
	}

	private int weight(int index)
	{
		JSONArray priorities = model.getJSONArray("priorities");
		return index < priorities.length() ? priorities.getInt(index) : 1;
	}

	/**
	 * Cluster ids dropped by the last absorb.
	 */
	public Set<Long> getDeleted()
	{
		return deleted;
	}

	/**
	 * Adds the events to the model and returns, per event, the clusters it is in now, with the
	 * similarity it had to each before it was added.
	 *
	 * @param timeValue turns the raw TIME value into the stored one
	 */
	public List<List<ClusterDetails>> absorb(List<Event> events, Map<String, List<Long>> userClusterMap, Function<String, String> timeValue)
	{
		deleted.clear();
		JSONArray fields = model.getJSONArray("fields");
		List<Integer> exclude = excluded();
		JSONObject clusters = model.getJSONObject("clusters");
		List<List<ClusterDetails>> result = new ArrayList<>();
		List<Long[]> placed = new ArrayList<>();
		for (Event event : events)
		{
			Map<Integer, String> values = new TreeMap<>();
			for (int i = 0; i < fields.length(); i++)
			{
				if (!exclude.contains(i))
				{
					String raw = event.get(fields.getString(i));
					if ("TIME".equals(fields.getString(i)) && raw != null && timeValue != null)
					{
						values.put(i, timeValue.apply(raw));
					}
					else
					{
						values.put(i, i + "-" + (raw == null || raw.isEmpty() ? "null" : raw));
					}
				}
			}
			List<Long> targets = new ArrayList<>();
			List<Double> similarities = new ArrayList<>();
			if (isStatic())
			{
				String key = exclude.isEmpty() ? null : event.get(fields.getString(exclude.get(0)));
				List<Long> groups = key == null || userClusterMap == null ? null : userClusterMap.get(key);
				if (groups != null)
				{
					for (Long group : groups)
					{
						JSONObject cluster = clusters.optJSONObject(String.valueOf(group));
						targets.add(group);
						similarities.add(cluster == null ? 0.0 : similarity(cluster, values));
					}
				}
			}
			else
			{
				Long best = null;
				double bestSimilarity = -1;
				for (String id : clusters.keySet())
				{
					double similarity = similarity(clusters.getJSONObject(id), values);
					if (similarity > bestSimilarity || (similarity == bestSimilarity && Long.parseLong(id) < best))
					{
						bestSimilarity = similarity;
						best = Long.parseLong(id);
					}
				}
				if (best == null || bestSimilarity < SIMILARITY)
				{
					best = model.getLong("nextId");
					model.put("nextId", best + 1);
					bestSimilarity = 0.0;
				}
				targets.add(best);
				similarities.add(bestSimilarity);
			}
			for (Long target : targets)
			{
				add(clusters, target, values);
			}
			placed.add(targets.toArray(new Long[0]));
			List<ClusterDetails> details = new ArrayList<>();
			for (int t = 0; t < targets.size(); t++)
			{
				details.add(new ClusterDetails(targets.get(t), similarities.get(t), 0, 0, null));
			}
			result.add(details);
		}
		if (!isStatic() && clusters.length() > MAX_CLUSTERS)
		{
			List<String> ids = new ArrayList<>(clusters.keySet());
			ids.sort((a, b) -> {
				JSONObject ca = clusters.getJSONObject(a);
				JSONObject cb = clusters.getJSONObject(b);
				int byRecords = Long.compare(ca.getLong("records"), cb.getLong("records"));
				return byRecords != 0 ? byRecords : Long.compare(ca.getLong("seen"), cb.getLong("seen"));
			});
			for (int i = 0; clusters.length() > MAX_CLUSTERS; i++)
			{
				deleteCluster(Long.parseLong(ids.get(i)));
			}
		}
		// The record counts are read after the whole batch went in.
		for (int e = 0; e < result.size(); e++)
		{
			List<ClusterDetails> details = result.get(e);
			for (int t = 0; t < details.size(); t++)
			{
				ClusterDetails before = details.get(t);
				ClusterDetails now = getClusterDetails(before.getClusterId());
				details.set(t, now == null ? before : new ClusterDetails(now.getClusterId(), before.getSimilarity(), now.getNoOfRecords(), now.getTotalRecords(), now.getClusterTemplate()));
			}
		}
		return result;
	}

	private double similarity(JSONObject cluster, Map<Integer, String> values)
	{
		JSONObject template = cluster.getJSONObject("template");
		double total = 0;
		double matched = 0;
		for (Map.Entry<Integer, String> value : values.entrySet())
		{
			int weight = Math.max(weight(value.getKey()), 0);
			total += weight;
			JSONArray seen = template.optJSONArray(String.valueOf(value.getKey()));
			if (seen != null && seen.toList().contains(value.getValue()))
			{
				matched += weight;
			}
		}
		return total == 0 ? 0 : matched / total;
	}

	private void add(JSONObject clusters, Long id, Map<Integer, String> values)
	{
		JSONObject cluster = clusters.optJSONObject(String.valueOf(id));
		if (cluster == null)
		{
			cluster = new JSONObject().put("records", 0L).put("template", new JSONObject());
			clusters.put(String.valueOf(id), cluster);
		}
		long seq = model.getLong("seq") + 1;
		model.put("seq", seq);
		cluster.put("seen", seq);
		cluster.put("records", cluster.getLong("records") + 1);
		model.put("totalRecords", model.getLong("totalRecords") + 1);
		JSONObject template = cluster.getJSONObject("template");
		for (Map.Entry<Integer, String> value : values.entrySet())
		{
			JSONArray seen = template.optJSONArray(String.valueOf(value.getKey()));
			if (seen == null)
			{
				seen = new JSONArray();
				template.put(String.valueOf(value.getKey()), seen);
			}
			if (!seen.toList().contains(value.getValue()) && seen.length() < MAX_VALUES)
			{
				seen.put(value.getValue());
			}
		}
	}

	private void deleteCluster(long id)
	{
		JSONObject cluster = (JSONObject) model.getJSONObject("clusters").remove(String.valueOf(id));
		if (cluster != null)
		{
			model.put("totalRecords", Math.max(0, model.getLong("totalRecords") - cluster.getLong("records")));
			deleted.add(id);
		}
	}

	public void deleteClusters(List<Long> ids)
	{
		deleted.clear();
		for (Long id : ids)
		{
			deleteCluster(id);
		}
	}

	/**
	 * Drops the given field indices from the layout and from every template (the later indices
	 * move down) and takes the new priorities.
	 */
	public void removeFields(int[] priorities, List<Integer> removedFieldIndices)
	{
		JSONArray fields = model.getJSONArray("fields");
		List<String> keptFields = new ArrayList<>();
		List<Integer> oldIndex = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++)
		{
			if (!removedFieldIndices.contains(i))
			{
				keptFields.add(fields.getString(i));
				oldIndex.add(i);
			}
		}
		List<Integer> exclude = new ArrayList<>();
		for (Integer index : excluded())
		{
			if (oldIndex.contains(index))
			{
				exclude.add(oldIndex.indexOf(index));
			}
		}
		JSONObject clusters = model.getJSONObject("clusters");
		for (String id : clusters.keySet())
		{
			JSONObject template = clusters.getJSONObject(id).getJSONObject("template");
			JSONObject moved = new JSONObject();
			for (int newIndex = 0; newIndex < oldIndex.size(); newIndex++)
			{
				JSONArray values = template.optJSONArray(String.valueOf(oldIndex.get(newIndex)));
				if (values != null)
				{
					JSONArray renamed = new JSONArray();
					String oldPrefix = oldIndex.get(newIndex) + "-";
					for (int v = 0; v < values.length(); v++)
					{
						String value = values.getString(v);
						renamed.put(value.startsWith(oldPrefix) ? newIndex + "-" + value.substring(oldPrefix.length()) : value);
					}
					moved.put(String.valueOf(newIndex), renamed);
				}
			}
			clusters.getJSONObject(id).put("template", moved);
		}
		setLayout(keptFields, priorities, exclude);
	}

	public ClusterDetails getClusterDetails(long clusterIndex)
	{
		JSONObject cluster = model.getJSONObject("clusters").optJSONObject(String.valueOf(clusterIndex));
		if (cluster == null)
		{
			return null;
		}
		return new ClusterDetails(clusterIndex, 1.0, cluster.getLong("records"), model.getLong("totalRecords"), template(cluster));
	}

	public Set<Long> getClusterIndices()
	{
		Set<Long> indices = new HashSet<>();
		for (String id : model.getJSONObject("clusters").keySet())
		{
			indices.add(Long.parseLong(id));
		}
		return indices;
	}

	public Map<Long, Map<Integer, Set<String>>> getClusterTemplates()
	{
		Map<Long, Map<Integer, Set<String>>> templates = new TreeMap<>();
		JSONObject clusters = model.getJSONObject("clusters");
		for (String id : clusters.keySet())
		{
			templates.put(Long.parseLong(id), template(clusters.getJSONObject(id)));
		}
		return templates;
	}

	private static Map<Integer, Set<String>> template(JSONObject cluster)
	{
		Map<Integer, Set<String>> template = new TreeMap<>();
		JSONObject json = cluster.getJSONObject("template");
		for (String index : json.keySet())
		{
			Set<String> values = new LinkedHashSet<>();
			JSONArray array = json.getJSONArray(index);
			for (int i = 0; i < array.length(); i++)
			{
				values.add(array.getString(i));
			}
			template.put(Integer.parseInt(index), values);
		}
		return template;
	}
}
