// Stand-in for the ML library's cluster details: one peer-group cluster as an event saw it.
package com.zlabs.ml.clustering.constream;

import java.util.Map;
import java.util.Set;

public class ClusterDetails
{
	private final Long clusterId;
	private final double similarity;
	private final long noOfRecords;
	private final long totalRecords;
	private final Map<Integer, Set<String>> clusterTemplate;

	/**
	 * @param similarity weighted share of the event's fields whose value the cluster already held
	 *        (0 to 1; 0 for a cluster the event opened)
	 * @param noOfRecords records in this cluster, the event included
	 * @param totalRecords records in the whole model
	 * @param clusterTemplate field index -> values seen in the cluster ("<index>-<value>"; the TIME
	 *        field holds the decoded hour, -1.0 for a weekend)
	 */
	public ClusterDetails(Long clusterId, double similarity, long noOfRecords, long totalRecords, Map<Integer, Set<String>> clusterTemplate)
	{
		this.clusterId = clusterId;
		this.similarity = similarity;
		this.noOfRecords = noOfRecords;
		this.totalRecords = totalRecords;
		this.clusterTemplate = clusterTemplate;
	}

	public Long getClusterId()
	{
		return clusterId;
	}

	public double getSimilarity()
	{
		return similarity;
	}

	public long getNoOfRecords()
	{
		return noOfRecords;
	}

	public long getTotalRecords()
	{
		return totalRecords;
	}

	public Map<Integer, Set<String>> getClusterTemplate()
	{
		return clusterTemplate;
	}

	@Override
	public String toString()
	{
		return "ClusterDetails[id=" + clusterId + ", similarity=" + similarity + ", records=" + noOfRecords + "/" + totalRecords + ", template=" + clusterTemplate + "]";
	}
}
