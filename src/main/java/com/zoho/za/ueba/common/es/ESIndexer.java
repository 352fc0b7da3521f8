/*
 * Documents handed to indexDocument collect in a bulk processor that sends a bulk at 1000 requests
 * or every 5 seconds, with one bulk in flight while the next fills. The processor's listener
 * raises pendingBulks as each bulk leaves and lowers it when the bulk is answered, so
 * waitForCompletion can block on that count. closeBulkProcessor walks the static registry and
 * closes each processor; the next document builds a fresh one. The static helpers send REST
 * requests, and the "WithRetry" variants repeat a timed-out request through withRetry on clients
 * with longer time-outs. Apart from getResponse, failures are logged and reported as false, -1, 0
 * or an empty set rather than thrown.
 */
package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes to the local Elasticsearch node through the clients ESUtil hands out: an instance
 * batches documents in a bulk processor (created on first use, so instances may be made before
 * the node runs); the static methods manage indices and run delete- and update-by-query.
 */
public class ESIndexer {

	private static final Logger LOGGER = LogWriter.ES;

	/**
	 * A bulk is sent as soon as 1000 requests are buffered or FLUSH_INTERVAL_SECS has passed since
	 * the last one, whichever comes first.
	 */
	private static final int BULK_ACTIONS = 1000;
	private static final long FLUSH_INTERVAL_SECS = 5;
	/**
	 * Upper bound on how long close waits for buffered and in-flight bulks to be answered before
	 * giving up.
	 */
	private static final long CLOSE_WAIT_SECS = 60;

	/**
	 * Every instance, so closeBulkProcessor can flush and close them all when the node stops.
	 */
	private static final List<ESIndexer> INDEXERS = Collections.synchronizedList(new ArrayList<ESIndexer>());

	private final String listenerName;
	private BulkProcessor bulkProcessor = null;
	/**
	 * Bulks begun (beforeBulk) minus bulks answered (either afterBulk); zero means nothing sent is
	 * still awaiting a reply.
	 */
	private final AtomicInteger pendingBulks = new AtomicInteger(0);
	/**
	 * Monitor for done and waitForCompletion; the decrement and notifyAll happen under it so a
	 * waiter rechecking the count cannot miss the wake-up.
	 */
	private final Object pendingLock = new Object();

	/**
	 * One document to index: index name, type and id, and its source.
	 */
	public static class Document {
		private final String index;
		private final String type;
		private final String id;
		/**
		 * Defaults to an empty object, so a Document indexed without setSource is stored as "{}".
		 */
		private JSONObject source = new JSONObject();

		public Document(String index, String type, String id) {
			this.index = index;
			this.type = type;
			this.id = id;
		}

		public Document setSource(JSONObject source) {
			this.source = source;
			return this;
		}

		IndexRequest toIndexRequest() {
			// The JSONObject is serialised to text and passed as JSON source; the id given to the
			// constructor is used as is.
			return new IndexRequest(index, type, id).source(source.toString(), XContentType.JSON);
		}
	}

	/**
	 * listenerName names this indexer's bulk processor in the log.
	 */
	public ESIndexer(String listenerName) {
		this.listenerName = listenerName;
		INDEXERS.add(this);
	}

	/**
	 * Synchronized so two threads indexing at once cannot build two processors; the client is read
	 * once here and kept by this processor until close.
	 */
	private synchronized BulkProcessor getBulkProcessor() {
		if (bulkProcessor == null) {
			final RestHighLevelClient client = ESUtil.getRestHighLevelClient();
			BulkProcessor.Listener listener = new BulkProcessor.Listener() {
				@Override
				public void beforeBulk(long executionId, BulkRequest request) {
					// Runs just before each bulk is handed to the client, so the count covers
					// every request that has left the buffer.
					pendingBulks.incrementAndGet();
				}

				@Override
				public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
					// Item failures inside an answered bulk are only logged; those documents are
					// not resent and the bulk still counts as done.
					if (response.hasFailures()) {
						LOGGER.severe(listenerName + ": bulk " + executionId + " has failures: " + response.buildFailureMessage());
					}
					// Both afterBulk paths end in done, so every bulk counted in beforeBulk is
					// uncounted exactly once.
					done();
				}

				@Override
				public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
					LOGGER.severe(listenerName + ": bulk " + executionId + " of " + request.numberOfActions() + " actions failed: " + LogWriter.getStackTrace(failure));
					done();
				}
			};
			// The consumer passes each bulk to the asynchronous client; with one concurrent
			// request the processor may send one bulk while it keeps buffering the next.
			bulkProcessor = BulkProcessor.builder((request, bulkListener) -> client.bulkAsync(request, RequestOptions.DEFAULT, bulkListener), listener)
					.setBulkActions(BULK_ACTIONS)
					.setFlushInterval(TimeValue.timeValueSeconds(FLUSH_INTERVAL_SECS))
					.setConcurrentRequests(1)
					.build();
		}
		return bulkProcessor;
	}

	private void done() {
		synchronized (pendingLock) {
			pendingBulks.decrementAndGet();
			pendingLock.notifyAll();
		}
	}

	public void indexDocument(Document document) {
		// The first document builds the processor, so constructing an indexer opens no connection.
		getBulkProcessor().add(document.toIndexRequest());
	}

	/**
	 * Sends whatever is buffered now.
	 */
	public void flush() {
		BulkProcessor processor;
		// The field is read under the instance lock but flushed outside it, so a slow send does
		// not block getBulkProcessor or close.
		synchronized (this) {
			processor = bulkProcessor;
		}
		if (processor != null) {
			processor.flush();
		}
	}

	/**
	 * Blocks until every bulk request sent so far has been answered.
	 */
	public void waitForCompletion() {
		synchronized (pendingLock) {
			// Only bulks already sent are counted: 300 buffered documents below 1000 stay unsent
			// until the interval passes, so call flush first to include them. The wait is
			// re-checked each second, and an interrupt returns early with the flag restored.
			while (pendingBulks.get() > 0) {
				try {
					pendingLock.wait(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private synchronized void close() {
		if (bulkProcessor != null) {
			try {
				// awaitClose sends what is still buffered and waits up to 60 seconds; clearing the
				// field afterwards lets the next indexDocument build a new processor.
				bulkProcessor.awaitClose(CLOSE_WAIT_SECS, TimeUnit.SECONDS);
			} catch (Exception e) {
				LOGGER.severe(listenerName + ": " + LogWriter.getStackTrace(e));
			}
			bulkProcessor = null;
		}
	}

	/**
	 * Flushes and closes the bulk processors of all indexers; a later document opens a new one.
	 */
	public static void closeBulkProcessor() {
		List<ESIndexer> indexers;
		synchronized (INDEXERS) {
			// The copy is taken under the list's lock and closed outside it, so each close, which
			// can wait 60 seconds, does not block new indexers from registering.
			indexers = new ArrayList<>(INDEXERS);
		}
		for (ESIndexer indexer : indexers) {
			indexer.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Low-level calls with retry
	// ---------------------------------------------------------------------------------------

	private interface LowLevelCall<T> {
		T call(RestClient client) throws Exception;
	}

	/**
	 * Runs the call on the shared client; on a retryable failure (a time-out) it is tried again
	 * up to ESUtil.RETRY_COUNT times on clients with longer time-outs.
	 */
	private static <T> T withRetry(LowLevelCall<T> call, boolean retry) throws Exception {
		try {
			// The first attempt uses the shared client, which is not closed here, unlike the retry
			// clients below.
			return call.call(ESUtil.getRestHighLevelClient().getLowLevelClient());
		} catch (Exception e) {
			if (!retry || !ESUtil.isRetryableException(e)) {
				throw e;
			}
			Exception last = e;
			// With a retry count of 3 a request is tried at most 4 times; each retry client is
			// closed in finally, also after a successful attempt, because the result is fully read
			// inside call.
			for (int retryCount = 1; retryCount <= ESUtil.RETRY_COUNT; retryCount++) {
				RestClient client = ESUtil.getRestClientForRetry(retryCount, true);
				try {
					return call.call(client);
				} catch (Exception ex) {
					last = ex;
					if (!ESUtil.isRetryableException(ex)) {
						// A non-retryable error ends the loop early, and the last error seen is
						// thrown to the caller.
						break;
					}
				} finally {
					ESUtil.closeClient(client);
				}
			}
			throw last;
		}
	}

	private static JSONObject toJSON(Response response) throws Exception {
		// A missing or empty body yields an empty object, so callers read absent keys instead of
		// failing on parse.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		return body.isEmpty() ? new JSONObject() : new JSONObject(body);
	}

	// ---------------------------------------------------------------------------------------
	// Indices
	// ---------------------------------------------------------------------------------------

	public static boolean indexExits(String indexName) {
		try {
			// Any status other than 200, whether returned or raised as a ResponseException, means
			// the index is reported missing.
			Response response = ESUtil.getRestHighLevelClient().getLowLevelClient().performRequest(new Request("HEAD", "/" + indexName));
			return response.getStatusLine().getStatusCode() == 200;
		} catch (ResponseException e) {
			return false;
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.indexExits " + indexName + ": " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static void refreshIndex(String indexName) {
		try {
			ESUtil.getRestHighLevelClient().getLowLevelClient().performRequest(new Request("POST", "/" + indexName + "/_refresh"));
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.refreshIndex " + indexName + ": " + LogWriter.getStackTrace(e));
		}
	}

	private static Set<String> fetchIndices(String prefix, boolean retry) throws Exception {
		// null or "" becomes "*", "logs-" becomes "logs-*", and "logs-*" is kept as it is.
		String pattern = prefix == null || prefix.isEmpty() ? "*" : (prefix.endsWith("*") ? prefix : prefix + "*");
		return withRetry(client -> {
			Request request = new Request("GET", "/_cat/indices/" + pattern);
			// h=index with format=json makes each row an object with one "index" key; the TreeSet
			// returns the names sorted and without repeats.
			request.addParameter("h", "index");
			request.addParameter("format", "json");
			Response response = client.performRequest(request);
			JSONArray rows = new JSONArray(EntityUtils.toString(response.getEntity()));
			Set<String> indices = new TreeSet<>();
			for (int i = 0; i < rows.length(); i++) {
				indices.add(rows.getJSONObject(i).getString("index"));
			}
			return indices;
		}, retry);
	}

	/**
	 * Names of the indices starting with the prefix ("" for all; a trailing "*" is allowed).
	 * Empty when the node cannot be asked.
	 */
	public static Set<String> getIndicesSet(String prefix) {
		try {
			return fetchIndices(prefix, false);
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.getIndicesSet " + prefix + ": " + LogWriter.getStackTrace(e));
		}
		return new TreeSet<>();
	}

	public static Set<String> getIndicesSetWithRetry(String prefix) {
		try {
			return fetchIndices(prefix, true);
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.getIndicesSetWithRetry " + prefix + ": " + LogWriter.getStackTrace(e));
		}
		return new TreeSet<>();
	}

	public static boolean deleteIndex(String indexName) {
		try {
			AcknowledgedResponse response = ESUtil.getRestHighLevelClient().indices().delete(
					new DeleteIndexRequest(indexName).indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT);
			return response.isAcknowledged();
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.deleteIndex " + indexName + ": " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Starts deleting the indices matching the name or pattern and returns at once; the outcome
	 * is only logged.
	 */
	public static void deleteIndexAsync(final String indexName) {
		try {
			ESUtil.getRestHighLevelClient().indices().deleteAsync(
					new DeleteIndexRequest(indexName).indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT,
					new ActionListener<AcknowledgedResponse>() {
						@Override
						public void onResponse(AcknowledgedResponse response) {
							LOGGER.info("ESIndexer.deleteIndexAsync " + indexName + " acknowledged: " + response.isAcknowledged());
						}

						@Override
						public void onFailure(Exception e) {
							LOGGER.severe("ESIndexer.deleteIndexAsync " + indexName + ": " + LogWriter.getStackTrace(e));
						}
					});
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.deleteIndexAsync " + indexName + ": " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Bytes the matching indices take on disk (primaries and replicas), 0 when unknown.
	 */
	public static long getIndexSize(String indexPattern) {
		try {
			Request request = new Request("GET", "/" + indexPattern + "/_stats/store");
			request.addParameter("ignore_unavailable", "true");
			JSONObject stats = toJSON(ESUtil.getRestHighLevelClient().getLowLevelClient().performRequest(request));
			// _all.total sums primaries and replicas across the matching indices; a missing key
			// throws and is reported as 0.
			return stats.getJSONObject("_all").getJSONObject("total").getJSONObject("store").getLong("size_in_bytes");
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.getIndexSize " + indexPattern + ": " + LogWriter.getStackTrace(e));
		}
		return 0L;
	}

	private static void putSettings(String indexPattern, JSONObject settings, boolean retry) throws Exception {
		withRetry(client -> {
			// The settings object is sent as the request body without change, so it must already
			// have the shape the _settings endpoint expects.
			Request request = new Request("PUT", "/" + indexPattern + "/_settings");
			request.setJsonEntity(settings.toString());
			return client.performRequest(request);
		}, retry);
	}

	public static boolean updateSettingsWithRetry(String indexPattern, JSONObject settings) {
		try {
			putSettings(indexPattern, settings, true);
			return true;
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.updateSettingsWithRetry " + indexPattern + ": " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	private static int health(boolean retry, String... indices) {
		try {
			// ("a", "b") asks about "/_cluster/health/a,b"; no names asks about the whole cluster.
			String target = indices == null || indices.length == 0 ? "" : "/" + String.join(",", indices);
			JSONObject health = withRetry(client -> {
				Request request = new Request("GET", "/_cluster/health" + target);
				// The node waits up to TIMEOUT_SECS before answering, and a timed-out wait still
				// carries a health body, handled just below.
				request.addParameter("timeout", ESUtil.TIMEOUT_SECS + "s");
				try {
					return toJSON(client.performRequest(request));
				} catch (ResponseException e) {
					// a health wait that times out answers 408 with the body of the health
					return toJSON(e.getResponse());
				}
			}, retry);
			// A body without a status is treated as red; yellow counts as healthy, so only red
			// gives 1.
			String status = health.optString("status", "red");
			return "red".equalsIgnoreCase(status) ? 1 : 0;
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.checkIndicesHealth: " + LogWriter.getStackTrace(e));
		}
		return -1;
	}

	/**
	 * 0 when the indices (all of the cluster when none are named) are green or yellow, 1 when
	 * red, -1 when the node cannot be asked.
	 */
	public static int checkIndicesHealth(String... indices) {
		return health(false, indices);
	}

	public static int checkIndicesHealthWithRetry(String... indices) {
		return health(true, indices);
	}

	// ---------------------------------------------------------------------------------------
	// Documents
	// ---------------------------------------------------------------------------------------

	/**
	 * One document, with only the included and without the excluded source fields when either
	 * list is given.
	 */
	public static GetResponse getResponse(String index, String type, String id, String[] includes, String[] excludes) throws Exception {
		GetRequest request = new GetRequest(index, type, id);
		// Without either list the request keeps the default and returns the whole source.
		if (includes != null || excludes != null) {
			request.fetchSourceContext(new FetchSourceContext(true, includes, excludes));
		}
		return ESUtil.getRestHighLevelClient().get(request, RequestOptions.DEFAULT);
	}

	private static boolean byQuery(String indexPattern, String action, JSONObject body, boolean retry) throws Exception {
		JSONObject result = withRetry(client -> {
			Request request = new Request("POST", "/" + indexPattern + "/" + action);
			// conflicts=proceed keeps going past version conflicts, refresh=true makes the changes
			// visible to searches once this returns, and ignore_unavailable skips indices of the
			// pattern that do not exist.
			request.addParameter("conflicts", "proceed");
			request.addParameter("refresh", "true");
			request.addParameter("ignore_unavailable", "true");
			request.setJsonEntity(body.toString());
			return toJSON(client.performRequest(request));
		}, retry);
		JSONArray failures = result.optJSONArray("failures");
		// Only a non-empty "failures" array counts as failure; an answer without the key is taken
		// as success.
		if (failures != null && failures.length() > 0) {
			LOGGER.severe("ESIndexer." + action + " on " + indexPattern + " failures: " + failures);
			return false;
		}
		return true;
	}

	/**
	 * Deletes the documents the query (the body of a query clause) matches. True when no
	 * document failed.
	 */
	public static boolean deleteByQuery(String indexPattern, JSONObject query) {
		try {
			// The caller passes only the clause, for example a term query, and it is wrapped as
			// the "query" member of the body.
			return byQuery(indexPattern, "_delete_by_query", new JSONObject().put("query", query), false);
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.deleteByQuery " + indexPattern + ": " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static boolean deleteByQueryWithRetry(String indexPattern, JSONObject query) {
		try {
			return byQuery(indexPattern, "_delete_by_query", new JSONObject().put("query", query), true);
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.deleteByQueryWithRetry " + indexPattern + ": " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Runs the script (source, lang, params) on the documents the query matches. True when no
	 * document failed.
	 */
	public static boolean updateByQuery(String indexPattern, JSONObject query, JSONObject script) {
		try {
			// Query and script travel in one body, and the script runs on each matched document
			// under the same conflict and refresh parameters.
			return byQuery(indexPattern, "_update_by_query", new JSONObject().put("query", query).put("script", script), false);
		} catch (Exception e) {
			LOGGER.severe("ESIndexer.updateByQuery " + indexPattern + ": " + LogWriter.getStackTrace(e));
		}
		return false;
	}
}
