/*
 * Builds an Elasticsearch _reindex request body from the configured source index, optional field
 * filters and optional document ids, then queues it on a shared pool where a ReindexThread sends
 * it. The setters must be called before reindex(), which reads the fields once to build the JSON.
 * The HTTP call and the later deletion of copied source documents happen asynchronously in the
 * queued task. Errors while building the request are logged and not rethrown, so callers get no
 * failure signal.
 */
package com.zoho.za.ueba.server.anomalydumper.reindex;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.anomalydumper.ThreadPool;

import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESReindexer 
{

	
	
	
	/**
	 * Static, so queued reindex tasks from every ESReindexer instance go through this one pool.
	 */
	private static ThreadPool reindexThreadPool = new ThreadPool(3);
	private String sourceIndex;
	private String targetIndex;
	private JSONArray includeFields = null;
	private JSONArray excludeFields = null;
	private JSONArray ids = null;
	private Long anomalyId = null;
	/**
	 * Sent as source.size, the number of documents fetched per scroll batch; no setter changes it,
	 * so every request uses 1000.
	 */
	private int batchSize = 1000;
	
	
	public void setSourceIndex(String sourceIndex) {
		this.sourceIndex = sourceIndex;
	}

	public void setTargetIndex(String tragetIndex) {
		this.targetIndex = tragetIndex;
	}
	
	public void setIncludeFields(JSONArray includeFields) 
	{
		this.includeFields = includeFields;
	}
	
	public void setExcludeFields(JSONArray excludeFields) 
	{
		this.excludeFields = excludeFields;
	}
	
	public void setIdsQuery(JSONArray ids) 
	{
		this.ids = ids;
	}
	
	public void setAnomalyId(long anomalyId) 
	{
		this.anomalyId = anomalyId;
	}
	
	public void reindex() 
	{
		try 
		{
			// The filter stays null when neither list is set, so no _source key is sent and whole
			// documents are copied; when both are set, one object holds includes and excludes.
			JSONObject sourceFilter = null;
			if(includeFields != null)
			{
				sourceFilter = new JSONObject();
				sourceFilter.put("includes", includeFields);
			}
			if(excludeFields != null)
			{
				if(sourceFilter == null)
				{
					sourceFilter = new JSONObject();					
				}
				sourceFilter.put("excludes", excludeFields);
			}
			
			JSONObject source = new JSONObject().put("index", sourceIndex).put("type", "_doc").put("size", batchSize);
			
			if(sourceFilter != null)
			{
				source.put("_source", sourceFilter);				
			}
			
			
			
			// Without ids no query is added, so every document of the source index is reindexed.
			if(ids != null)
			{
				JSONObject ruleJson = new JSONObject().put("type", "_doc").put("values", ids);
				JSONObject query = new JSONObject().put("ids", ruleJson);
				source.put("query", query);
			}
			
			// The dest index is set here, but the script rewrites ctx._index per document; for
			// example a document from ueba_pgclusteraggregationdata_7 lands in
			// ueba_pgclusteraggregationdatatemp7, with no separator between prefix and suffix.
			JSONObject destination =new JSONObject().put("index", targetIndex);
			// Painless script moves each document into the matching temp index, keeping the index suffix
			JSONObject script =new JSONObject().put("inline",  "ctx._index = 'ueba_pgclusteraggregationdatatemp' + "
					+ "(ctx._index.substring('ueba_pgclusteraggregationdata_'.length(), ctx._index.length()))")
					.put("params", new JSONObject().put("anomalyId", anomalyId)).put("lang","painless");
			
			JSONObject requestBody = new JSONObject().put("source", source).put("dest", destination).put("script", script);
			HttpEntity entity = new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
			// No URL query parameters are added to the _reindex call.
			Map<String, String> params = Collections.emptyMap();
			// Passing true makes the task delete the same ids from the source index once a reindex
			// response arrives.
			reindexThreadPool.runTask(new ReindexThread(targetIndex, params, entity, sourceIndex, true, ids));	
		}
		catch (Exception e) 
		{
			LogWriter.ES.severe("ESDumper: Exception in ESReindexer.reindex: "+LogWriter.getStackTrace(e));
		}
					
	}
}
