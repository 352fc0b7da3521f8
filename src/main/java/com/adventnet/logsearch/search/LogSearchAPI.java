package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.logsearch.search.FacetingImpl.FacetHitsResultStorer;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils.IndexType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Requests;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.PrefixQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Static entry points for faceting, field suggestions and lookups by document id.
 */
public class LogSearchAPI {

  private static Logger logger = Logger.getLogger(LogSearchAPI.class.getName());

  public static final String ES_UUID_FIELD = "ESID";
  /**
   * This method gives result for Time Vs Hits Bar Chart.
   * @param queryString
   * @param startTime
   * @param endTime
   * @param timeZone
   * @param accessMap
   * @param extractAll - Extract time and its hits for all results
   * @return FacetHitsResultStorer
   */
  public static FacetHitsResultStorer getTimeVsHitsValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll) throws Exception {
    return getTimeVsHitsValues(queryString, startTime, endTime, timeZone, accessMap, extractAll,null);
  }

  /**
   * This method gives result for Time Vs Hits Bar Chart.
   * @param queryString
   * @param startTime
   * @param endTime
   * @param timeZone
   * @param accessMap
   * @param extractAll - Extract time and its hits for all results
   * @param flagId
   * @return FacetHitsResultStorer
   */
  public static FacetHitsResultStorer getTimeVsHitsValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll,String flagId) throws Exception {
    //no index type specified;Default index type will be considered;LOGINDEX in this case
    return getTimeVsHitsValues(queryString, startTime, endTime, timeZone, accessMap, extractAll, flagId,LogIndexingAPI.getInstance().getIndexTypeOf(1));
  }

  /**
   * This method gives result for Time Vs Hits Bar Chart.
   * @param queryString
   * @param startTime
   * @param endTime
   * @param timeZone
   * @param accessMap
   * @param extractAll - Extract time and its hits for all results
   * @param flagId
   * @param indexType - type of index to be considered.
   * @return FacetHitsResultStorer
   */
  public static FacetHitsResultStorer getTimeVsHitsValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll,String flagId,String indexType) throws Exception {
    return getTimeVsHitsValues(queryString, startTime, endTime, timeZone, accessMap, extractAll, flagId, indexType, null);
  }
  /**
   * This method gives result for Time Vs Hits Bar Chart.
   * @param queryString
   * @param startTime
   * @param endTime
   * @param timeZone
   * @param accessMap
   * @param extractAll - Extract time and its hits for all results
   * @param flagId
   * @param indexType - type of index to be considered.
   * @param intervalString - this String will be used to split the results into different intervals
   * @return FacetHitsResultStorer
   */
  public static FacetHitsResultStorer getTimeVsHitsValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,boolean extractAll,String flagId,String indexType,String intervalString) throws Exception {
    long mills = System.currentTimeMillis();
    logger.info("indexType:" + indexType);
    IndexType daeIndexType = IndexType.LOGINDEX;
    // Any index type other than the one getIndexTypeOf(2) returns, null included, falls back to
    // LOGINDEX.
    if((indexType != null)&&(indexType.equalsIgnoreCase(LogIndexingAPI.getInstance().getIndexTypeOf(2)))) {
      daeIndexType = IndexType.CORRINDEX;
    }
    logger.info("daeIndexType:" + daeIndexType);
    logger.info("timeZone:" + timeZone);
    FacetingImpl facetingImpl = new FacetingImpl(queryString,startTime,endTime,accessMap,daeIndexType);
    facetingImpl.setTimeZone(timeZone);
    // Without an interval string the faceting keeps whatever interval it already has.
    if(intervalString != null) {
      facetingImpl.setintervalString(intervalString);
    }
    FacetHitsResultStorer result = facetingImpl.getFacetResultObj();
    logger.info("Faceting done in "+(System.currentTimeMillis()-mills)+" ms");
    return result;
  }

  /**
   * topResultsReq is accepted but does not affect the query built here.
   */
  public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,int topCount,boolean topResultsReq,String indexType) throws Exception {
    logger.info("getTopNFacetFieldValues(String queryString,long startTime,long endTime,String fieldName,int topCount,boolean topResultsReq,String indexType) called");
    logger.info("getTopNFacetFieldValues:- queryString:" + queryString +",start:" + startTime + ",end:" + endTime);
    logger.info("fieldName:" + fieldName);
    logger.info("topCount:" + topCount);
    logger.info("indexType:" + indexType);
    IndexType daeIndexType = IndexType.LOGINDEX;
    if((indexType != null)&&(indexType.equalsIgnoreCase(LogIndexingAPI.getInstance().getIndexTypeOf(2)))) {
      daeIndexType = IndexType.CORRINDEX;
    }
    logger.info("daeIndexType:" + daeIndexType);
    logger.info("timeZone:" + timeZone);
    logger.info("accessMap:" + accessMap);
    FacetingImpl facetingImpl = new FacetingImpl(queryString,startTime,endTime,accessMap,daeIndexType,fieldName);
    facetingImpl.setRequiredResultCount(topCount);
    facetingImpl.setTimeZone(timeZone);
    FacetHitsResultStorer resultStorer = facetingImpl.getFacetResultObj();
    return resultStorer;
  }

  public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,int topCount,String indexType) throws Exception {
    return getTopNFacetFieldValues(queryString, startTime, endTime,timeZone,accessMap, fieldName, topCount,true,indexType);
  }

  public static FacetHitsResultStorer getTopNFacetFieldValues(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,int topCount) throws Exception {
    return getTopNFacetFieldValues(queryString, startTime, endTime,timeZone,accessMap, fieldName, topCount,true,LogIndexingAPI.getInstance().getIndexTypeOf(1));
  }

  /**
   * This method gives result for Unique Value Vs Hits Bar Chart.
   * @param queryString
   * @param startTime
   * @param endTime
   * @param timeZone
   * @param accessMap
   * @param fieldName
   * @param flagId
   * @param topcount
   * @return MEFacetResult
   */
  public static MEFacetResult getUniqueValueFacetResult(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,String flagId,int topcount) {
    logger.info("queryString:" + queryString +",start:" + startTime + ",end:" + endTime);
    logger.info("fieldName:" + fieldName);
    logger.info("flagId:" + flagId + ",accessMap:" + accessMap);
    FacetingImpl facetingImpl = new FacetingImpl(queryString,startTime,endTime,accessMap,IndexType.LOGINDEX,fieldName);
    facetingImpl.setTimeZone(timeZone);
    facetingImpl.setRequiredResultCount(topcount);
    FacetHitsResultStorer resultStorer = facetingImpl.getFacetResultObj();
    return new MEFacetResult(resultStorer);
  }

  public static MEFacetResult getUniqueValueFacetResult(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String fieldName,String flagId) {
    logger.info("queryString:" + queryString +",start:" + startTime + ",end:" + endTime);
    logger.info("fieldName:" + fieldName);
    logger.info("flagId:" + flagId + ",accessMap:" + accessMap);
    FacetingImpl facetingImpl = new FacetingImpl(queryString,startTime,endTime,accessMap,IndexType.LOGINDEX,fieldName);
    facetingImpl.setTimeZone(timeZone);
    FacetHitsResultStorer resultStorer = facetingImpl.getFacetResultObj();
    return new MEFacetResult(resultStorer);
  }

  /**
   * This method gives result for Time Vs Hits Bar Chart.
   * @param queryString
   * @param startTime
   * @param endTime
   * @param timeZone
   * @param accessMap
   * @param flagId
   * @return MEFacetResult
   */
  public static MEFacetResult getTimeFacetResult(String queryString,long startTime,long endTime,TimeZone timeZone,Map<String,Collection<?>> accessMap,String flagId) {
    logger.info("getTimeFacetResult calling getUniqueValueFacetResult");
    // A null field name is passed, which getTimeFacetResult relies on to request time-based
    // faceting instead of a field.
    return getUniqueValueFacetResult(queryString,startTime,endTime,timeZone,accessMap,null,flagId);
  }

  /**
   * Logs the given parameters and always returns null.
   * @param lCriteria
   * @param pageLength
   * @param indexID
   * @param docID
   * @param rowIdentifier
   * @param storedIndexIDVal
   * @param storedDocIDVal
   * @param realTotal
   * @param currentTotal
   * @param approxTot
   * @param prevSearch
   * @param moreFields
   * @return null
   * @throws LogSearchException 
   * @deprecated
   */
  @Deprecated
  public static BatchResult getBatchResult(LuceneCriteria lCriteria, int pageLength, int indexID, int docID, int rowIdentifier, 
                                           int storedIndexIDVal, int storedDocIDVal, int realTotal, int currentTotal, int approxTot, boolean prevSearch, String ... moreFields) throws LogSearchException {
    logger.info("LogSearchAPI.getBatchResult");
    logger.info("lCriteria:" + lCriteria);
    logger.info("pageLength:" + pageLength);
    logger.info("indexID:" + indexID);
    logger.info("docID:" + docID);
    logger.info("rowIdendtifier:" + rowIdentifier);
    logger.info("storedIndexIDVal:" + storedIndexIDVal);
    logger.info("realTotal:" + realTotal);
    logger.info("currentTotal:" + currentTotal);
    logger.info("approxTot:" + approxTot);
    logger.info("prevSearch:" + prevSearch);
    logger.info("moreFields:" + moreFields);
    logger.info("returning null as batchresult");
    return null;
  }

  /**
   * This method will result suggestion of field_name starts with
   * searched string of field_value.
   * @param indexType
   * @param fromInSec
   * @param toInSec
   * @param accessMap
   * @param fieldName
   * @param fieldValue
   * @param suggestCount
   * @return JSONStringer
   */
  public static JSONStringer getFieldValueSuggestion(String indexType, long fromInSec,long toInSec,Map<String,Collection<?>> accessMap,
                                                     String fieldName,String fieldValue,int suggestCount)
  {
    logger.info("indexType:" + indexType);
    logger.info("fromInSec:" + fromInSec);
    logger.info("toInSec:" + toInSec);
    logger.info("fieldName:" + fieldName);
    logger.info("fieldValue:" + fieldValue);
    logger.info("suggestCount:" + suggestCount);
    logger.info("accessMap:" + accessMap);
    HashSet<String> allIndices = LogIndexer.getLogIndicesSet();
    HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndices, fromInSec, toInSec);
    String[] selIndicesArr = new String[selIndicesSet.size()];
    selIndicesArr = selIndicesSet.toArray(selIndicesArr);
    HashSet<String> fieldNames = new HashSet<String>();
    // Null becomes "", so the prefix query matches every value and this turns into a
    // distinct-values listing; values are lowercased before matching.
    fieldValue = fieldValue == null ? "" : fieldValue.toLowerCase();
    HashMap<String, List<String>> aliasFieldsMap = LogIndexingAPI.getInstance().getAliasFieldNamesMap();
    // The field is also searched under each alias name, and the set removes duplicates if an alias
    // repeats the field itself.
    if((aliasFieldsMap != null) && aliasFieldsMap.containsKey(fieldName)){
      List<String> aliasFields = aliasFieldsMap.get(fieldName);
      for(String aliasField : aliasFields) {
        fieldNames.add(aliasField);
      }
    }
    fieldNames.add(fieldName);
    SearchRequestBuilder requestBuilder = Node.getClient().prepareSearch(selIndicesArr);
    BoolQueryBuilder boolBuilder = QueryBuilders.boolQuery();
    // At least one prefix clause must match, otherwise a bool with only should clauses inside a
    // filter could match every document.
    boolBuilder.minimumNumberShouldMatch(1);
    for(String field : fieldNames) {
      PrefixQueryBuilder prefixBuilder = QueryBuilders.prefixQuery(field, fieldValue);
      boolBuilder.should(prefixBuilder);
      // One extra bucket per field is asked for so that hasMore below can detect more than
      // suggestCount values; each aggregation is named after its field so it can be looked up
      // again.
      AggregationBuilder termBuilder = AggregationBuilders.terms(field).field(field).size(suggestCount+1);
      requestBuilder.addAggregation(termBuilder);
    }
    QueryBuilder combinedBuilder = LogSearchUtils.applyTimeRangeAndSelectHosts(boolBuilder, fromInSec, toInSec, accessMap);
    requestBuilder.setQuery(combinedBuilder);
    SearchResponse response = requestBuilder.get();
    // Values from all alias fields are merged into one set, so the same term from two fields
    // counts once; the total can therefore exceed suggestCount+1.
    HashSet<String> result = new HashSet<String>();
    for(String field : fieldNames) {
      Terms terms = response.getAggregations().get(field);
      for (Terms.Bucket  entry : terms.getBuckets()) {
        String key = (String) entry.getKeyAsString();
        result.add(key);
      }
    }
    JSONStringer jsonStringer = new JSONStringer();
    try
    {
      // toInSec is divided by 1000 here, so it is treated as milliseconds despite its name, then
      // cut to a multiple of 86400; e.g. 90000000 ms gives 90000 s, which becomes 86400.
      long index = toInSec/1000; // round down to the start of the day
      index -= index%86400L;
      jsonStringer.object().key("indexName").value(index).key("values").array();
      for(String res : result) {
        jsonStringer.value(res);
      }
      // True when the merged set holds more than suggestCount values; every value found is still
      // written to the array.
      jsonStringer.endArray().key("hasMore").value(result.size()>suggestCount).endObject();
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }
    return jsonStringer;
  }

  /**
   * This method will result first suggest number of Distinct field value.
   * @param indexType
   * @param fromInSec
   * @param toInSec
   * @param accessMap
   * @param fieldName
   * @param suggestCount
   * @return JSONStringer
   */
  public static JSONStringer getDistinctFieldValues(String indexType, long fromInSec,long toInSec,Map<String,Collection<?>> accessMap,
                                                    String fieldName,int suggestCount)
  {
    return getFieldValueSuggestion(indexType, fromInSec, toInSec, accessMap, fieldName, null, suggestCount);
  }

  public static List<Map<String, String>> getDocsForUUID(HashMap<String,ArrayList<String>> indexUUIDMap) {
    logger.info("indexUUIDMap:" + indexUUIDMap);
    // Every id is searched in every index given as a key, not just the index it was listed under.
    String[] indices = indexUUIDMap.keySet().toArray(new String[0]);

    ArrayList<String> ids = new ArrayList<>();
    indexUUIDMap.values().forEach(ids::addAll);
    String[] idsArr = ids.toArray(new String[0]);

    MultiSearchResponse.Item[] list = getDocsByUUID(idsArr, indices);
    List<Map<String, String>> result = new ArrayList<>();
    for (MultiSearchResponse.Item hits : list) {
      // Results from all per-id searches are flattened into one list; hits are not tied back to
      // the id that found them.
      for (SearchHit searchHit : hits.getResponse().getHits()) {
        Map<String, Object> doc = searchHit.getSource();
        Map<String, String> resultDoc = new HashMap<>();
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
          String key = entry.getKey();
          // Every source value becomes a string; a null value in the source would throw here.
          String val = entry.getValue().toString();
          resultDoc.put(key, val);
        }
        result.add(resultDoc);
      }
    }
    return result;
  }

  private static SearchRequest buildRequestForUUID(String id, String... indices) {
    BoolQueryBuilder query = buildIDQuery(id);
    // Only the first match per id is kept, because the ids are meant to pick out one document.
    SearchSourceBuilder source = SearchSourceBuilder.searchSource()
                                                    .query(query)
                                                    .size(1);
    return Requests.searchRequest(indices).source(source);
  }

  public static BoolQueryBuilder buildIDQuery(String id) {
    BoolQueryBuilder query = QueryBuilders.boolQuery();
    // As a filter the clauses add no score; a document matches if the id equals ESID, the document
    // _id of type "logs", or CORRELATION_ID.
    query.filter(QueryBuilders
                     .boolQuery()
                     .should(QueryBuilders.termQuery(ES_UUID_FIELD, id))
                     .should(QueryBuilders.idsQuery("logs").addIds(id)) 
                     .should(QueryBuilders.termQuery("CORRELATION_ID", id)));
    return query;
  }

  private static MultiSearchRequest buildRequestForUUIDs(String[] ids, String... indices) {
    MultiSearchRequest request = new MultiSearchRequest();
    // One search per id is batched into a single multi-search call, so responses come back in the
    // same order as the ids.
    for (String id : ids) {
      request.add(buildRequestForUUID(id, indices));
    }
    return request;
  }

  public static SearchHit getDocByUUID(String uuid, String... indices) {
    MultiSearchResponse.Item[] items = getDocsByUUID(new String[]{uuid}, indices);
    if (items.length > 0) {
      // A single id gives at most one item; an empty hit array yields null instead of an
      // exception.
      SearchHit[] hits = items[0].getResponse().getHits().getHits();
      return hits.length > 0 ? hits[0] : null;
    }
    return null;
  }

  public static MultiSearchResponse.Item[] getDocsByUUID(String[] uuid, String[] indices, boolean... includeArchives) {
    // replace the second to last "_" separated part of each index name with a wildcard
    indices = Arrays.stream(indices).map(index -> index.substring(0, index.lastIndexOf("_", index.lastIndexOf("_") - 1)) + "_*_" + index.substring(index.lastIndexOf("_") + 1)).toArray(String[]::new);

    // Archives are only restored when the optional flag is present and true, before the search
    // runs, so archived indices can also match.
    if (includeArchives.length > 0 && includeArchives[0])
      ArchiveManager.unArchiveIndices(Node.getClient(), true, indices);

    MultiSearchResponse response = Node.getClient().multiSearch(buildRequestForUUIDs(uuid, indices)).actionGet();
    return response.getResponses();
  }
}
