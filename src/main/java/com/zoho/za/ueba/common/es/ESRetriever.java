package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * One search on the local Elasticsearch node through the high-level client ESUtil builds: set
 * the query, paging, sort, source fields and aggregations, then execute and read the hits, the
 * total and the aggregations. Indices of the pattern that do not exist are ignored. The static
 * methods page through large results with a scroll.
 */
public class ESRetriever {

	private static final Logger LOGGER = LogWriter.ES;

	private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(5);

	private final String indexPattern;
	private final SearchSourceBuilder source = new SearchSourceBuilder();
	private SearchResponse response = null;

	public ESRetriever(String indexPattern) {
		this.indexPattern = indexPattern;
		// Without this, the total stops at the node's default cap instead of the exact count.
		source.trackTotalHits(true);
	}

	public void setQuery(QueryBuilder query) {
		source.query(query);
	}

	/**
	 * Sorts on the field, ascending when asc is true; later calls add tie-breakers.
	 */
	public void addSortField(String field, boolean asc) {
		source.sort(field, asc ? SortOrder.ASC : SortOrder.DESC);
	}

	/**
	 * Hits from the 0-based offset, at most size of them.
	 */
	public void setRange(int from, int size) {
		// Negative values become 0. A size of 0 returns only the total and the aggregations.
		source.from(Math.max(0, from));
		source.size(Math.max(0, size));
	}

	public void setSize(int size) {
		source.size(Math.max(0, size));
	}

	/**
	 * Source fields to return; null or empty arrays mean no restriction on that side.
	 */
	public void setIncludeAndExcludeFields(String[] includes, String[] excludes) {
		source.fetchSource(includes == null || includes.length == 0 ? null : includes, excludes == null || excludes.length == 0 ? null : excludes);
	}

	/**
	 * Adds an aggregation; each is read back by its name.
	 */
	public void setAggregation(AggregationBuilder aggregation) {
		source.aggregation(aggregation);
	}

	private SearchRequest buildRequest() {
		// Lenient options: indices of the pattern that do not exist are ignored, so a pattern with
		// none gives an empty result rather than an error.
		return new SearchRequest(indexPattern).source(source).indicesOptions(IndicesOptions.lenientExpandOpen());
	}

	/**
	 * Runs the search; a time-out is retried up to ESUtil.RETRY_COUNT times on clients with longer
	 * time-outs. On failure the response is left empty (no hits, total 0).
	 */
	public void executeWithRetry() {
		// Replaces the previous response, and leaves null when the search fails.
		response = search(buildRequest());
	}

	private static SearchResponse search(SearchRequest request) {
		try {
			return ESUtil.getRestHighLevelClient().search(request, RequestOptions.DEFAULT);
		} catch (Exception e) {
			if (!ESUtil.isRetryableException(e)) {
				LOGGER.severe("ESRetriever.search " + Arrays.toString(request.indices()) + ": " + LogWriter.getStackTrace(e));
				// Non-retryable failures are logged and answer null without retrying. Each retry
				// client is closed after its attempt.
				return null;
			}
			for (int retryCount = 1; retryCount <= ESUtil.RETRY_COUNT; retryCount++) {
				RestHighLevelClient client = ESUtil.getRestHighLevelClientForRetry(retryCount, true);
				try {
					return client.search(request, RequestOptions.DEFAULT);
				} catch (Exception ex) {
					LOGGER.severe("ESRetriever.search retry " + retryCount + ": " + ex);
					if (!ESUtil.isRetryableException(ex)) {
						break;
					}
				} finally {
					ESUtil.closeClient(client);
				}
			}
		}
		return null;
	}

	/**
	 * Runs the search and returns its hits in order (empty on failure).
	 */
	public List<SearchHit> executeAndRetrieveHits() {
		executeWithRetry();
		List<SearchHit> hits = new ArrayList<>();
		if (response != null && response.getHits() != null) {
			hits.addAll(Arrays.asList(response.getHits().getHits()));
		}
		return hits;
	}

	/**
	 * Number of documents the query matches; runs the search first when it has not run yet.
	 */
	public long getTotalHits() {
		// While the response stays null after a failure, each call runs the search again.
		if (response == null) {
			executeWithRetry();
		}
		return response == null || response.getHits() == null ? 0L : response.getHits().getTotalHits();
	}

	/**
	 * The aggregation results of the last run (empty when none ran or it failed).
	 */
	public Aggregations getAggregations() {
		if (response == null || response.getAggregations() == null) {
			return new Aggregations(new ArrayList<>());
		}
		return response.getAggregations();
	}

	// ---------------------------------------------------------------------------------------
	// Scroll
	// ---------------------------------------------------------------------------------------

	/**
	 * The indices of the pattern (prefix plus "*") whose MM-dd-yyyy date suffix falls between the
	 * days of startTime and endTime; a bound may be null. Indices without a date are kept.
	 */
	private static String[] indicesInRange(String indexPattern, Long startTime, Long endTime) {
		String prefix = indexPattern.endsWith("*") ? indexPattern.substring(0, indexPattern.length() - 1) : indexPattern;
		Long from = startTime == null ? null : DateTimeOpertionsUtil.floorRoundOfDay(startTime);
		Long to = endTime == null ? null : DateTimeOpertionsUtil.floorRoundOfDay(endTime);
		List<String> selected = new ArrayList<>();
		// getIndicesSet answers empty on failure, which leads to the empty scroll below.
		for (String index : ESIndexer.getIndicesSet(prefix)) {
			String suffix = index.substring(prefix.length());
			// The date is the first ten characters after the prefix (MM-dd-yyyy), so trailing text
			// after the date is allowed.
			String datePart = suffix.length() >= 10 ? suffix.substring(0, 10) : suffix;
			try {
				// Built per index because SimpleDateFormat is not thread-safe. Non-lenient, so an
				// impossible month or day fails to parse and the index is kept.
				SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
				format.setLenient(false);
				long day = format.parse(datePart).getTime();
				if ((from == null || day >= from) && (to == null || day <= to)) {
					selected.add(index);
				}
			} catch (Exception e) {
				selected.add(index);
			}
		}
		return selected.toArray(new String[0]);
	}

	/**
	 * Opens a scroll over the dated indices of the pattern that cover startTime to endTime, with
	 * pages of pageSize hits sorted on sortField. The next pages come from the scroll id of the
	 * response. Null on failure.
	 */
	public static SearchResponse executeQueryWithScroll(String indexPattern, BoolQueryBuilder query, int pageSize, String[] includes, String[] excludes,
			String sortField, boolean isAscending, Long startTime, Long endTime) {
		String[] indices = indicesInRange(indexPattern, startTime, endTime);
		SearchSourceBuilder scrollSource = new SearchSourceBuilder().size(pageSize).trackTotalHits(true);
		if (indices.length == 0) {
			// no index covers the period: an empty scroll over the pattern
			indices = new String[] { indexPattern };
			// Matches nothing, so the caller gets a response with no hits instead of null.
			scrollSource.query(QueryBuilders.boolQuery().mustNot(QueryBuilders.matchAllQuery()));
		} else {
			scrollSource.query(query == null ? QueryBuilders.matchAllQuery() : query);
		}
		scrollSource.fetchSource(includes == null || includes.length == 0 ? null : includes, excludes == null || excludes.length == 0 ? null : excludes);
		if (sortField != null && !sortField.isEmpty()) {
			scrollSource.sort(sortField, isAscending ? SortOrder.ASC : SortOrder.DESC);
		}
		// Each page request must come within SCROLL_KEEP_ALIVE of the last one. Callers should
		// pass the scroll id to clearScroll when they are done.
		SearchRequest request = new SearchRequest(indices).source(scrollSource).scroll(SCROLL_KEEP_ALIVE).indicesOptions(IndicesOptions.lenientExpandOpen());
		return search(request);
	}

	/**
	 * The next page of an open scroll; null on failure.
	 */
	public static SearchResponse executeQueryWithScroll(String scrollId) {
		try {
			// Later pages are not retried. A failure answers null, and the scroll stays open until
			// its keep-alive ends.
			return ESUtil.getRestHighLevelClient().scroll(new SearchScrollRequest(scrollId).scroll(SCROLL_KEEP_ALIVE), RequestOptions.DEFAULT);
		} catch (Exception e) {
			LOGGER.severe("ESRetriever.executeQueryWithScroll: " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	public static void clearScroll(String scrollId) {
		try {
			ClearScrollRequest request = new ClearScrollRequest();
			request.addScrollId(scrollId);
			ESUtil.getRestHighLevelClient().clearScroll(request, RequestOptions.DEFAULT);
		} catch (Exception e) {
			LOGGER.severe("ESRetriever.clearScroll: " + LogWriter.getStackTrace(e));
		}
	}
}
