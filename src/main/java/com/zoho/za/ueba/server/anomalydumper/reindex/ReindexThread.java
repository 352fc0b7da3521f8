/*
 * Runnable that posts a prepared _reindex request to Elasticsearch with up to three attempts. If a
 * response arrives and deletion was requested, it then removes the given ids from the source index
 * with a terms query. The first attempt uses the client from ESUtil.getRestClient; later attempts
 * get a client from getRestClientForRetry and close it afterward. The same entity is resent on
 * each attempt, and all failures are logged rather than rethrown.
 */
package com.zoho.za.ueba.server.anomalydumper.reindex;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReindexThread implements Runnable {

	private Map<String, String> params;
	private HttpEntity entity;
	private String targetIndexName;
	private String sourceIndexName;
	private boolean deleteSourceEntries;
	private JSONArray ids;
	public ReindexThread(String targetIndexName, Map<String, String> params,HttpEntity entity,
			String sourceIndexName,  boolean deleteSourceEntries, JSONArray ids) {
		this.params = params;
		this.entity = entity;
		this.targetIndexName = targetIndexName;
		this.sourceIndexName = sourceIndexName;
		this.deleteSourceEntries = deleteSourceEntries;
		this.ids = ids;		
	}

	@Override
	public void run() 
	{
		try 
		{
			LogWriter.ES.info("ESDumper: Reindexing started. New index name: "+targetIndexName);
			Response response = null;
			RestClient restClient = ESUtil.getRestClient();
			int retryCount = 3;
			boolean restart = true;
			boolean retryRequest = false;
			boolean retry = false;
			// The loop exits after a response or when checkHealthAndStopRetrying returns true;
			// because restart stays true, a non-retryable exception on its own does not end the
			// loop.
			for(int i = 0; i < retryCount; i++)
			{
				if(i != 0)
				{
					// The attempt number and whether the previous failure was retryable decide
					// which client is used for this attempt.
					restClient = ESUtil.getRestClientForRetry(i, retryRequest);
					LogWriter.ES.info("ESDumper: Retry reindexing. Index Name: "+targetIndexName);
				}
				try 
				{
					// POST to the _reindex endpoint with no extra headers; a failure leaves
					// response null for the break check below.
					response = restClient.performRequest("POST", "_reindex", params, entity, new Header[0]);	
				}
				catch (Exception e) 
				{
					// Kept across iterations so the next attempt's client choice reflects this
					// failure.
					retryRequest = ESUtil.isRetryableException(e);
					retry = ESUtil.checkHealthAndStopRetrying(restart, targetIndexName);	
					LogWriter.ES.severe("ESDumper: Reindexing failed. Index Name: "+targetIndexName+" Exception: "+e+" isRetryableException: "+retryRequest+ " stopRetrying: "+retry);
				}
				// Retry clients are created per attempt and closed here
				if(i != 0) {
					ESUtil.closeClient(restClient);
				}
				
				if(response != null || !retryRequest && !restart || retry)
				{
					break;
				}				
			}
			LogWriter.ES.info("ESDumper: Reindexing completed. Index Name: "+targetIndexName+", Response: "+EntityUtils.toString(response.getEntity()));
			if(response != null && deleteSourceEntries)
			{
				LogWriter.ES.info("ESDumper: Delete source index entries after reindex started. Index name: "+sourceIndexName);
				JSONObject ruleJson = new JSONObject();
				// A terms query on _id with the reindexed id array, so only the copied documents
				// are removed from the source.
				ruleJson.put("_id", ids);
				// deleteByQueryWithRetry reports success as a boolean; only a true result is
				// logged.
				boolean status = ESIndexer.deleteByQueryWithRetry(sourceIndexName, new JSONObject().put("terms", ruleJson));
				if(status)
				{
					LogWriter.ES.info("ESDumper: Delete count index entries after reindex completed with status. Index name: "+sourceIndexName);
				}
			}
		} 
		catch (Exception e) 
		{
			LogWriter.ES.severe("ESDumper: Reindexing failed. Index Name: "+targetIndexName+" Exception stack trace: "+LogWriter.getStackTrace(e));			
		}
	}

}
