package com.zoho.za.ueba.client.api.dashboard.trends;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.general.DateHistogram;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.ml.Category;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.Module;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.analytics.ml.SubcategoryGroup;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods, so it keeps no per-instance state; the only state shared between
 * calls is the SubcategoryAnomalyStatisticsDummy table, which is guarded by the class lock.
 */
public class DashboardTrendsHandler
{
	/**
	 * The private constructor stops instances from being created, since every member is static.
	 */
	private DashboardTrendsHandler ()
	{

	}

	/**
	 * Returns the summary card values; a key whose step fails or finds no data is left out, or set
	 * to "-" for the time keys, rather than failing the whole object.
	 */
	public static JSONObject trendsCardsData (Locale locale)
	{
		JSONObject cardsData = new JSONObject();

		try
		{
			// One aggregate row over every non-ML subcategory: total ingested events, plus the sum
			// of the three per-type anomaly counters.
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubcategoryAnomalyStatistics"));

			Column ingestedEventsCol = Column.getColumn("SubcategoryAnomalyStatistics", "INGESTED_EVENTS").summation();
			Column anomaliesCol = Column.createFunction("SUM_OF_3_COLUMNS", new Object[]{Column.getColumn("SubcategoryAnomalyStatistics", "TIME_ANOMALIES"), Column.getColumn("SubcategoryAnomalyStatistics", "COUNT_ANOMALIES"), Column.getColumn("SubcategoryAnomalyStatistics", "PATTERN_ANOMALIES")});
			// The three-column sum is typed explicitly because it is a custom function, so the
			// data set does not infer a type from a plain column.
			anomaliesCol.setType(-5);

			query.addSelectColumn(ingestedEventsCol);
			query.addSelectColumn(anomaliesCol);
			query.setCriteria(new Criteria(Column.getColumn("SubcategoryAnomalyStatistics", "SUB_CATEGORY_ID"), ReportUtil.getNonMlSubcategoryIds().toArray(), 9));

			// This inner try has its own catch, so a failed statistics query still lets the entity
			// counts and run times below be filled in.
			Connection connection = null;
			DataSet dataset = null;

			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);

				// With no rows, IngestedEvents and AnomaliesDetected are simply absent from the
				// result rather than set to zero.
				if(dataset != null && dataset.next())
				{
					cardsData.put("IngestedEvents", dataset.getValue(1));
					cardsData.put("AnomaliesDetected", dataset.getValue(2));
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				// Closes the data set and connection on both the success and the failure path;
				// they are opened per call and never kept.
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}

			cardsData.put("Entities", DashboardEntitiesHandler.getEntitiesCount());
			cardsData.put("Users", DashboardUsersHandler.getEntitiesCount());
			cardsData.put("LastAnalyzeTime", lastRunTime(locale));
			
			// The call with two nulls returns -1 when no analyze time exists, and that case is
			// shown as "-" instead of being formatted as a real date.
			Long lastAnalyze = AnalyticsUtil.getLastAnalyzetime(null, null);
			String lastAnalyzeTime = "-";
			if(lastAnalyze != -1L)
			{
				lastAnalyzeTime = GeneralUtil.millisToTime(lastAnalyze, locale);
			}
			cardsData.put("updatedTill", lastAnalyzeTime);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return cardsData;
	}

	/**
	 * Finds the finish time of the AnalyzeSchedule and TrainingSchedule tasks and returns the
	 * later one, formatted for the user's locale, or "-" if neither has a time or anything fails.
	 */
	private static String lastRunTime (Locale locale)
	{
		String lastRuntime = "-";

		try
		{
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
			sQuery.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_FINISH_TIME"));
			sQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			sQuery.addJoin(new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
			// The criteria limit rows to the two schedule names, so the else branch in the loop
			// below only ever sees TrainingSchedule.
			sQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), new String[]{"AnalyzeSchedule", "TrainingSchedule"}, 8));

			Connection connection = null;
			DataSet dataset = null;

			String lastAnalyze = null, lastTrain = null, lastRun;

			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(sQuery, connection);

				// Each row overwrites the value for its schedule name, so when a name has several
				// rows, the value kept comes from the last such row in result order.
				while (dataset.next())
				{
					if (dataset.getAsString(2).equalsIgnoreCase("AnalyzeSchedule"))
					{
						lastAnalyze = dataset.getAsTimestamp(1).toString();
					}
					else
					{
						lastTrain = dataset.getAsTimestamp(1).toString();
					}
				}
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}

			// Timestamp.toString output is parsed back with this pattern so the two times can be
			// compared as dates rather than as strings.
			if (lastAnalyze != null && lastTrain != null)
			{
				// compare and take later ones
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				Date date1 = sdf.parse(lastAnalyze);
				Date date2 = sdf.parse(lastTrain);

				// Ties go to the analyze time; for example, analyze at 10:00 and train at 11:00
				// gives the train time, and two equal times give the analyze time.
				if (date1.before(date2))
				{
					lastRun = lastTrain;
				}
				else
				{
					lastRun = lastAnalyze;
				}
			}
			else if (lastAnalyze == null)
			{
				lastRun = lastTrain;
			}
			else
			{
				lastRun = lastAnalyze;
			}

			// A null here means neither schedule has a finish time, and the default "-" is
			// returned.
			if (lastRun != null)
			{
				// Converts from the timestamp pattern to the application's display date format,
				// parsing in English and formatting in the caller's locale.
				lastRuntime = DateFormatUtil.convertToFormat(lastRun, "yyyy-MM-dd HH:mm:ss.S", DateTimeUtil.getDateFormat(), Locale.ENGLISH, locale);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return lastRuntime;
	}


	/**
	 * Shapes the output of anomaliesAggregation into line, bar and donut graph data; with no hits,
	 * the three graphs are returned as empty objects.
	 */
	public static JSONObject trendsAnomaliesGraphs(Long startTime, Long endTime, ADSResourceBundle rb)
	{
		JSONObject resultObject = new JSONObject();
		try
		{
			JSONObject categoryBasedAnomlyGraph = new JSONObject();
			JSONObject anomalyTrendsGraph = new JSONObject();
			JSONObject subCategoryGroupAnomalyGraph = new JSONObject();

			JSONObject aggregationData = anomaliesAggregation(startTime, endTime, rb);

			// anomaliesAggregation adds these keys only when hits exist, and adds all three in
			// order; if its catch stopped it part way, getJSONArray throws here and the outer
			// catch returns an empty result.
			if(aggregationData.length() > 0)
			{
				JSONArray categoryAggData = aggregationData.getJSONArray("categoryAggregation");
				JSONArray subcategoryGroupAggData = aggregationData.getJSONArray("subcategoryGroupAggregation");
				JSONArray anomalyTrends = aggregationData.getJSONArray("AnomalyTrends");

				categoryBasedAnomlyGraph = GraphDataHandler.prepareBarGraphData(categoryAggData, null, null, rb.getString("ueba.dashboard.trends.category"), rb.getString("ueba.dashboard.anomaly_count"), "CATEGORY", "count", "CATEGORY_ID", null);
				anomalyTrendsGraph = GraphDataHandler.prepareLineGraphData(startTime, endTime, anomalyTrends, "", rb.getString("ueba.dashboard.count"), false);
				subCategoryGroupAnomalyGraph = GraphDataHandler.prepareDonutGraphData(subcategoryGroupAggData, GraphDataHandler.donutType1Color, "GROUP_REPORT_NAME", "count", "GROUP_ID", null, "Subcategory Group");
			}

			resultObject.put("AnomalyTrends", anomalyTrendsGraph);
			resultObject.put("subcategoryGroupAggData", subCategoryGroupAnomalyGraph);
			resultObject.put("categoryBasedAnomlyGraph", categoryBasedAnomlyGraph);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultObject;
	}

	/**
	 * Runs one size-zero aggregation query over the time range, then builds three arrays:
	 * histogram points, category totals ordered by priority, and up to ten subcategory groups
	 * ordered by count.
	 */
	public static JSONObject anomaliesAggregation(Long startTime, Long endTime, ADSResourceBundle rb)
	{
		JSONObject resultObject = new JSONObject();

		try
		{
			// The bucket interval is chosen from the span of the range; if no "timeSlice" key
			// comes back, null is passed on as the interval.
			JSONObject timeSlice = DateHistogram.getTimeSlice(startTime, endTime);

			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");

			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime));
			// Anomaly documents with UEBA_ANOMALY_TYPE 0 are excluded from every count below.
			query.mustNot(ESQueryUtil.getTermQueryBuilder("UEBA_ANOMALY_TYPE", 0));

			retriever.setQuery(query);

			retriever.setAggregation(ESQueryUtil.getDateHistogramAggregationBuilder("Anomaly_trends", "TIME", timeSlice.optString("timeSlice", null), null, true, startTime, endTime, null));
			retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("Anomalies_Based_on_Subcategories", "UEBA_SUB_CATEGORY_ID", Integer.MAX_VALUE,"key","ASC"));
			// Size 0 returns no documents, only aggregations and the total hit count.
			retriever.setSize(0);

			retriever.executeWithRetry();

			// With zero hits, resultObject stays empty, which trendsAnomaliesGraphs treats as "no
			// data".
			if(retriever.getTotalHits() > 0L)
			{
				Aggregations aggregations = retriever.getAggregations();

				JSONArray anomalyTrends = new JSONArray();

				Histogram histogramAgg = (Histogram) aggregations.get("Anomaly_trends");

				for(Histogram.Bucket entry : histogramAgg.getBuckets())
				{
					// Histogram bucket keys come back as strings of epoch milliseconds; each one
					// becomes a [time, count] pair, for example [1700000000000, 12].
					long key = Long.parseLong(entry.getKeyAsString());
					long docCount = entry.getDocCount();

					anomalyTrends.put(new JSONArray().put(key).put(docCount));
				}
				resultObject.put("AnomalyTrends",anomalyTrends);

				Terms termsAgg = (Terms) aggregations.get("Anomalies_Based_on_Subcategories");

				Map<Integer, Long> categoryAnomliesMap = new HashMap<>();
				// Keyed by a combined priority so that pollFirstEntry later returns categories in
				// module-then-category priority order.
				TreeMap<Integer, Integer> categoryPriorityMap = new TreeMap<>();

				// Counts sort descending and group ids ascending, and a multimap keeps several
				// groups with equal counts instead of replacing them.
				TreeMultimap<Long, Integer> groupAnomaliesMap = TreeMultimap.create(Ordering.natural().reverse(), Ordering.natural());

				Map<Integer, Module> moduleMap = CollectionManager.getInstance().getModules();

				for(Map.Entry<Integer, Module> moduleEntry : moduleMap.entrySet())
				{
					Module module = moduleEntry.getValue();

					for(Category category : module.getCategories())
					{
						// Categories hidden from reports contribute to no total, and neither do
						// their subcategory groups.
						if (!category.getReportVisible())
						{
							continue;
						}

						long categoryAnomalies = 0L;

						for(SubcategoryGroup subcategoryGroup : category.getSubcategoryGroups())
						{
							long subcategoryGroupAnomalies = 0L;

							for(SubCategory subcategory : subcategoryGroup.getSubCategories())
							{
								// Term buckets are keyed by the string form of the subcategory id,
								// so the numeric id is converted before the lookup; subcategories
								// with no anomalies have no bucket.
								Terms.Bucket bucket = termsAgg.getBucketByKey(subcategory.getSubCategoryID().toString());

								if(bucket != null)
								{
									subcategoryGroupAnomalies += bucket.getDocCount();
								}
							}
							categoryAnomalies += subcategoryGroupAnomalies;

							// Groups with zero anomalies are left out, so they never occupy one of
							// the ten donut slots.
							if(subcategoryGroupAnomalies > 0L)
							{
								groupAnomaliesMap.put(subcategoryGroupAnomalies, subcategoryGroup.getGroupId());
							}
						}

						if(categoryAnomalies > 0L)
						{
							// For example, module priority 2 and category priority 5 give key 205,
							// which sorts after 199 (module 1, category priority 99).
							categoryPriorityMap.put((module.getPriority() * 100) + category.getPriority(), category.getCategoryId());
							categoryAnomliesMap.put(category.getCategoryId(), categoryAnomalies);
						}
					}
				}

				JSONArray categoryBasedAnomlies = new JSONArray();

				// Draining the TreeMap from its smallest key emits categories in ascending
				// combined priority; it is empty afterwards.
				while (!categoryPriorityMap.isEmpty())
				{
					Map.Entry<Integer, Integer> entry = categoryPriorityMap.pollFirstEntry();
					Category category = CollectionManager.getInstance().getCategory(entry.getValue());

					JSONObject categoryObj = new JSONObject();
					categoryObj.put("CATEGORY_ID", category.getCategoryId());
					// The category name is a resource key that is translated through the caller's
					// bundle.
					categoryObj.put("CATEGORY", rb.getString(category.getCategoryName()));
					categoryObj.put("count", categoryAnomliesMap.get(entry.getValue()));

					categoryBasedAnomlies.put(categoryObj);
				}
				resultObject.put("categoryAggregation",categoryBasedAnomlies);

				JSONArray groupBasedAnomlies = new JSONArray();

				if (!groupAnomaliesMap.isEmpty())
				{
					Iterator<Map.Entry<Long, Integer>> itr = groupAnomaliesMap.entries().iterator();

					// Takes at most the ten largest groups; the multimap entries iterate by
					// descending count, then ascending group id.
					for (int i = 0; i < 10 && itr.hasNext(); i++)
					{
						Map.Entry<Long, Integer> entry = itr.next();
						SubcategoryGroup group = CollectionManager.getInstance().getSubcategoryGroup(entry.getValue());

						JSONObject groupObj = new JSONObject();
						groupObj.put("GROUP_ID", group.getGroupId());

						String groupName = group.getGroupName();

						// Only names that look like resource keys are translated; other names are
						// shown as stored.
						if (groupName.startsWith("ueba.subcategory_group"))
						{
							groupName = rb.getString(groupName + ".group_report_name");
						}

						groupObj.put("GROUP_REPORT_NAME", groupName);
						groupObj.put("count", entry.getKey());

						groupBasedAnomlies.put(groupObj);
					}
				}
				resultObject.put("subcategoryGroupAggregation",groupBasedAnomlies);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultObject;
	}

    /**
     * Returns up to the 100 newest anomalies, from any time, whose entity is not hidden,
     * optionally filtered by card name; the filter runs after the fetch, so fewer than 100 may
     * come back.
     */
    public static JSONArray recentAnomaliesList(String searchString, ClientRequest cReq,String timeZone)
    {
        JSONArray anomaliesArray = new JSONArray();
        try
        {
            ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
            retriever.addSortField("TIME", false);
            // Restricts the returned source to these fields, which keeps each hit small; fields
            // not listed are absent from the source map read later.
            retriever.setIncludeAndExcludeFields(new String[]{"UEBA_SEASONALITY_TYPE","UEBA_AGGREGATION_TYPE","UEBA_ENTITY_NAME","UEBA_ENTITY_TYPE","TIME","UEBA_ANOMALY_MESSAGE", "UEBA_ACTUAL_VALUE", "UEBA_EXPECTED_VALUE","UEBA_ANOMALY_TYPE", "UEBA_ML_TIME_ZONE_ID", "UEBA_CONVERSION_FIELDS", "UEBA_FIELD_LIST","UEBA_OBTAINED_FIELD", "UEBA_SCORE","UEBA_SCORE_BEFORE_REVISION", "UEBA_BASE_MODEL_ID", "UEBA_SUB_CATEGORY_ID", "UEBA_SUB_CATEGORY_NAME", "MSGFIELD","UEBA_PG_MESSAGE","UEBA_PG_CLUSTER_MODEL_ID", "UEBA_PG_CLUSTER_INDEX", "UEBA_PG_CLUSTER_TEMPLATE_DOC_ID"}, null);
            retriever.setSize(100);

            BoolQueryBuilder bquery = new BoolQueryBuilder();
			List<Long> entityIDList = DashboardUtil.getHiddenEntityIds();

			// Excludes anomalies of entities that DashboardUtil reports as hidden; the query has
			// no time bound.
			bquery.mustNot(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIDList));
            retriever.setQuery(bquery);

            List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            anomaliesArray = prepareTrendsAnoamliesList(searchHits,searchString, cReq,timeZone);
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return anomaliesArray;
    }
	
	/**
	 * Turns hits into display objects in two passes: the first builds each object and collects
	 * base model ids, and the second adds card names from one batched lookup and applies the
	 * search filter.
	 */
	private static JSONArray prepareTrendsAnoamliesList(List<SearchHit> searchHits, String searchString, ClientRequest cReq,String timeZone)
	{
		JSONArray anomaliesArray = new JSONArray();
		try
		{
			ADSResourceBundle rb = cReq.getRb();
			// The Calendar uses the JVM default time zone, so Date and MonthYear follow the
			// server's zone.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateformat = new SimpleDateFormat("MMM yy");

			ArrayList<JSONObject> anomaliesList = new ArrayList<>();
			List<Object> basemodelIds = new ArrayList<>();

			for(SearchHit hit : searchHits)
			{
				Map<String, Object> data = hit.getSourceAsMap();

				JSONObject anomaly = new JSONObject();

				anomaly.put("ANOMALY_ID", hit.getId());
				anomaly.put("TIME", data.get("TIME"));
				// Scores are scaled to an integer percentage with truncation; for example, 0.876
				// becomes 87.
				anomaly.put("UEBA_SCORE", (int)(((Number) data.get("UEBA_SCORE")).doubleValue() * 100d));
				anomaly.put("UEBA_BASE_MODEL_ID", data.get("UEBA_BASE_MODEL_ID"));
				anomaly.put("UEBA_SUB_CATEGORY_NAME", data.get("UEBA_SUB_CATEGORY_NAME"));
				anomaly.put("UEBA_ANOMALY_TYPE", data.get("UEBA_ANOMALY_TYPE"));

				// The message is read back from the data map after this call, so the formatted
				// text it leaves in "UEBA_ANOMALY_MESSAGE" is what gets used.
				AnomalyMessageUtil.prepareAnomalyMessageData(data, "UEBA_ANOMALY_MESSAGE", cReq.getTimeZone(), cReq.getRb(), cReq.getRoleName());
				String anomalyMsg = (String) data.get("UEBA_ANOMALY_MESSAGE");
				// A hit without UEBA_ENTITY_ID passes -1 as the entity id.
				JSONArray anoamlyMsgs = DashboardUtil.getAnomalyMessageFormat(anomalyMsg, Long.parseLong(data.getOrDefault("UEBA_ENTITY_ID", -1L).toString()), cReq.getRoleName());

				anomaly.put("UEBA_ANOMALY_MESSAGE", anomalyMsg);
				anomaly.put("anomalyMessages", anoamlyMsgs);

				// A hit without UEBA_BASE_MODEL_ID makes get throw here, and the catch returns
				// only the anomalies added to the result so far, which is none during this first
				// loop.
				basemodelIds.add(Integer.parseInt(anomaly.get("UEBA_BASE_MODEL_ID").toString()));
				calendar.setTimeInMillis(anomaly.getLong("TIME"));
				anomaly.put("Date", calendar.get(Calendar.DAY_OF_MONTH));
				anomaly.put("MonthYear", dateformat.format(calendar.getTime()));

				anomaliesList.add(anomaly);
			}

			// One lookup covers every collected model id instead of one query per anomaly.
			Map<Object, String> cardNames = DashboardUtil.cardNames("BASE_MODEL_ID", basemodelIds, cReq.languageSuffix());

			for (JSONObject anomalyObject: anomaliesList)
			{
				Object modelId = anomalyObject.get("UEBA_BASE_MODEL_ID");
				String cardName;

				// Model ids without a card name fall back to the subcategory name, translated
				// through its report-name key when it is a resource key.
				if(cardNames.containsKey(modelId))
				{
					cardName = cardNames.get(modelId);
				}
				else
				{
					cardName = anomalyObject.optString("UEBA_SUB_CATEGORY_NAME");

					if(cardName.startsWith("ueba.sub_category."))
					{
						cardName = rb.getString(cardName + ".sub_category_report_name");
					}
				}

				// An empty search string keeps everything; otherwise a case-insensitive substring
				// match on the card name is needed, for example "logon" matches "Unusual Logon
				// Time".
				if(searchString.equals("") || cardName.toLowerCase().contains(searchString.toLowerCase())){
					anomalyObject.put("CARD_NAME", cardName);
					anomaliesArray.put(anomalyObject);
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomaliesArray;
	}
	
	/**
	 * Builds a donut of risk-score ranges for users (entityType 0) or for all other entity types,
	 * taken from the overall anomaly card.
	 */
	public static JSONObject riskScoreDistributionGraph(int entityType, long startTime, long endTime)
	{    	
    	JSONObject graphData=new JSONObject();
    	try 
		{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L,"ueba.cards.cardnames.over_all_anomaly_card");
			// The overall anomaly card's id scopes both the entity count and the risk-score
			// distribution below.
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			int queryConstant = 0;
			int entitiesCount = 0;
			String groupName = "";
			
			if(entityType == 0)
			{
				queryConstant = 8;
				// Users are counted for this card only, while the entities branch calls the
				// no-argument count.
				entitiesCount = DashboardUtil.getEntitiesCount(cardId).getInt("Users");
				groupName = "Users";
			}
			else
			{
				queryConstant = 9;
				entitiesCount = DashboardUtil.getEntitiesCount().getInt("Entities");
				groupName = "Entities";
			}	
			
	    	// The distribution is computed over the given time range, with the total entity count
	    	// passed in alongside it.
	    	JSONArray riskscoreDistributionDetails = DashboardUtil.riskScoreDistribution(cardId,new int[] {0}, queryConstant, startTime, endTime , entitiesCount, 25);

	        // Each slice is labelled and keyed by its range string, and its bounds come from
	        // rangeMin and rangemax.
	        JSONObject seriesData = GraphDataHandler.prepareDonutGraphData(riskscoreDistributionDetails, GraphDataHandler.donutType2Color, "rangeString", "count", "rangeString", new String[] {"rangeMin", "rangemax"}, groupName);
            graphData.put("series", seriesData);
            graphData.put("totalEntityCount", entitiesCount);
            
		} catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}	
    	return graphData;    	
    }
		  

	/**
	 * Returns per-subcategory event and anomaly statistics, sorted as requested.
	 */
	public static JSONArray subcategoriesStatistics
(long startTime, long endTime, String sortColumn, String sortOrder, ClientRequest cReq)
{

	JSONArray statisticsData = new JSONArray();

	try
	{   JSONArray anomaliesEs = subCategoriesAnomliesEs(startTime, endTime);
		// Writing the shared scratch table and reading it back must happen as one unit; without
		// the lock, another request could clear or refill the table between the two steps and this
		// caller would read its counts.
		synchronized (DashboardTrendsHandler.class)
		{
			dumptoDummyDB(anomaliesEs);
			statisticsData = anomalyReportStatistics(sortColumn,sortOrder,cReq.getRb(),cReq.languageSuffix());
		}
	}
	catch (Exception e)
	{
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}

	return statisticsData;
}
	/**
	 * Returns one object per subcategory that has anomalies in the range, holding a count per
	 * anomaly type key plus the subcategory id, ordered by total count descending.
	 */
	private static JSONArray subCategoriesAnomliesEs(long startTime, long endTime)
	{
		JSONArray anoamliesArray = new JSONArray();
		try
		{
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");

			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime));

			// Only subcategories known to CollectionManager are counted.
			query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", new ArrayList<>(CollectionManager.getInstance().getSubCategories().keySet())));

			retriever.setQuery(query);

			TermsAggregationBuilder aggregation = ESQueryUtil.getTermsAggregationBuilder("Subcategory_Based_Aggs", "UEBA_SUB_CATEGORY_ID", Integer.MAX_VALUE,"count","DESC");
			// The nested aggregation splits each subcategory's count by anomaly type and keeps at
			// most three type buckets.
			aggregation.subAggregation(ESQueryUtil.getTermsAggregationBuilder("AnomalyType_Based_Aggs", "UEBA_ANOMALY_TYPE", 3,"key","DESC"));

			retriever.setAggregation(aggregation);

			retriever.setSize(0);

			retriever.executeWithRetry();

			if(retriever.getTotalHits() > 0L)
			{
				Aggregations aggregations = retriever.getAggregations();

				Terms termsAgg = (Terms)aggregations.get("Subcategory_Based_Aggs");

				for (Terms.Bucket entry: termsAgg.getBuckets())
				{
					JSONObject subcatObj = new JSONObject();
					Terms termsSubAgg =(Terms) entry.getAggregations().get("AnomalyType_Based_Aggs");

					Iterator<? extends Terms.Bucket> subbucketIter = termsSubAgg.getBuckets().iterator();

					while(subbucketIter.hasNext()){

						Terms.Bucket subentry=subbucketIter.next();

						// Type keys become property names, so a subcategory with 4 type-1 and 2
						// type-3 anomalies yields {"1":4,"3":2,"UEBA_SUB_CATEGORY_ID":17} for id
						// 17.
						subcatObj.put(subentry.getKeyAsString(), subentry.getDocCount());
					}

					subcatObj.put("UEBA_SUB_CATEGORY_ID", Integer.parseInt(entry.getKeyAsString()));

					anoamliesArray.put(subcatObj);
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return anoamliesArray;
	}
	/**
	 * Replaces the whole contents of SubcategoryAnomalyStatisticsDummy with one row per
	 * subcategory; it locks the same class monitor as the caller, which Java allows to re-enter.
	 */
	private static synchronized void dumptoDummyDB(JSONArray anomalies)
	{
		try
		{
			DeleteQuery deleteQuery = new DeleteQueryImpl ("SubcategoryAnomalyStatisticsDummy");
			// Clearing first means subcategories with no anomalies in this range have no row, and
			// the later join reads their counts as null.
			CommonUtil.getPersistence().delete(deleteQuery);

			DataObject dObj = CommonUtil.getPersistence().constructDataObject();

			// anomaly type keys: 1 = time, 2 = count, 3 = pattern
			String anomTypeTime = String.valueOf(1);
			String anomTypeCount = String.valueOf(2);
			String anomTypePattern = String.valueOf(3);

			for(int i = 0; i < anomalies.length(); i++)
			{
				JSONObject subCatAnomlay = anomalies.getJSONObject(i);
				Row row = new Row("SubcategoryAnomalyStatisticsDummy");
				row.set ("SUB_CATEGORY_ID", subCatAnomlay.getInt("UEBA_SUB_CATEGORY_ID"));
				// optInt returns 0 for a missing type key, so the earlier example {"1":4,"3":2}
				// stores 4, 0 and 2.
				row.set ("TIME_ANOMALIES", subCatAnomlay.optInt(anomTypeTime));
				row.set ("COUNT_ANOMALIES", subCatAnomlay.optInt(anomTypeCount));
				row.set ("PATTERN_ANOMALIES", subCatAnomlay.optInt(anomTypePattern));

				dObj.addRow(row);
			}
			// All rows are added in one call after the loop; if that call fails, the table stays
			// empty and every subcategory shows zero anomalies.
			CommonUtil.getPersistence().add(dObj);

		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}
	/**
	 * Joins the stored event totals with the scratch anomaly counts and the localized subcategory
	 * name, and returns one JSON object per non-ML subcategory.
	 */
	private static JSONArray anomalyReportStatistics(String sortColumn, String sortOrder, ADSResourceBundle rb,String languageSuffix)
	{
		JSONArray statisticsData = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubcategoryAnomalyStatistics"));

			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics","SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics","TRAINED_EVENTS"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics","ANALYZED_EVENTS"));

			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy","TIME_ANOMALIES"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy","COUNT_ANOMALIES"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy","PATTERN_ANOMALIES"));

			// Adds the three per-type counts; for a subcategory with no scratch row, the SQL sum
			// of nulls is null, which the read loop below turns into 0.
			Column anomaliesCountCol=Column.createOperation(Operation.operationType.ADD,Column.createOperation(Operation.operationType.ADD,Column.getColumn("SubcategoryAnomalyStatisticsDummy","TIME_ANOMALIES"),Column.getColumn("SubcategoryAnomalyStatisticsDummy","COUNT_ANOMALIES")),Column.getColumn("SubcategoryAnomalyStatisticsDummy","PATTERN_ANOMALIES"));
			anomaliesCountCol.setType(-5);
			anomaliesCountCol.setColumnAlias("AnomaliesCount");
			query.addSelectColumn(anomaliesCountCol);

			// Events are trained plus analyzed; for example, 1200 trained and 300 analyzed give
			// EventsCount 1500.
			Column eventsCountCol=Column.createOperation(Operation.operationType.ADD,Column.getColumn("SubcategoryAnomalyStatistics","TRAINED_EVENTS"),Column.getColumn("SubcategoryAnomalyStatistics","ANALYZED_EVENTS"));
			eventsCountCol.setType(-5);
			eventsCountCol.setColumnAlias("EventsCount");
			query.addSelectColumn(eventsCountCol);

			// The column name is built from the language suffix, so the suffix must match an
			// existing localized column.
			query.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY_REPORT_NAME"+languageSuffix));

			query.setCriteria(new Criteria(Column.getColumn("SubcategoryAnomalyStatistics","SUB_CATEGORY_ID"), ReportUtil.getNonMlSubcategoryIds().toArray(), 9));

			query.addJoin(new Join("SubcategoryAnomalyStatistics", "SubcategoryAnomalyStatisticsDummy", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 1));
			query.addJoin(new Join("SubcategoryAnomalyStatistics", "SubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 1));


			// Only the exact string "asec" gives ascending order; any other value, including
			// "asc", sorts descending.
			boolean isAsc = sortOrder.equals("asec");

			// Each sort key is followed by tie-breakers: more events first and name A to Z for
			// count sorts, more anomalies then more events for name sorts; any other sortColumn
			// adds no ORDER BY.
			if(sortColumn.equals("AnomaliesCount"))
			{
				query.addSortColumn(new SortColumn(anomaliesCountCol, isAsc));
				query.addSortColumn(new SortColumn(eventsCountCol, false));
				query.addSortColumn(new SortColumn(Column.getColumn("SubCategory","SUB_CATEGORY_REPORT_NAME"+languageSuffix), true));
			}
			else if (sortColumn.equals("ReportName"))
			{
				query.addSortColumn(new SortColumn(Column.getColumn("SubCategory","SUB_CATEGORY_REPORT_NAME"+languageSuffix), isAsc));
				query.addSortColumn(new SortColumn(anomaliesCountCol, false));
				query.addSortColumn(new SortColumn(eventsCountCol, false));
			}

			query.setRange(new Range(1, -1));


			Connection connection = null;
			DataSet dataset = null;

			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);

				int columncount = dataset.getColumnCount();

				while (dataset.next())
				{
					JSONObject object = new JSONObject();

					// Column names become JSON keys, so the aliases AnomaliesCount and EventsCount
					// appear as keys, and null values become 0.
					for (int i = 1; i <= columncount; i++)
					{
						Object value = dataset.getValue(i);
						object.put(dataset.getColumnName(i), value != null ? value : Integer.valueOf(0));
					}
					// Renames the language-specific name column to a fixed SUB_CATEGORY key so the
					// output shape does not depend on the locale.
					object.put("SUB_CATEGORY",object.remove("SUB_CATEGORY_REPORT_NAME"+languageSuffix));
					statisticsData.put(object);
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return statisticsData;
	}
	/**
	 * Fetches one page of anomalies for one subcategory and type, and wraps it in the full popup
	 * with header, body and footer.
	 */
	public static JSONObject subCategoryAnomaliesPopup(long startTime, long endTime, int subcategoryId, int anomalyType, long firstAnomalyTime, int from, int range,ClientRequest cReq){

	    return prepareAnomaliesPopup(subCategoryAnomalies(startTime,endTime,subcategoryId,anomalyType,firstAnomalyTime,from,range),cReq);
	}
	/**
	 * Same query as the popup method, but returns only the body rows, for loading further pages
	 * into a popup that is already open.
	 */
	public static JSONArray subCategoryAnomaliesPopupModalbody(long startTime, long endTime, int subcategoryId, int anomalyType, long firstAnomalyTime, int from, int range,ClientRequest cReq){

		return prepareAnomaliesPopupModalbody(subCategoryAnomalies(startTime,endTime,subcategoryId,anomalyType,firstAnomalyTime,from,range),cReq);
    }

    /**
     * Takes the popup layout from PopupConfig, replaces its title with the threat-history text,
     * and fills modal_content with the header, the generated body and the configured footer.
     */
    public static JSONObject prepareAnomaliesPopup(List<SearchHit> searchHits,ClientRequest cReq)
    {
        JSONObject popupData = new JSONObject();
        try
        {
			ADSResourceBundle rb = cReq.getRb();
			// Constructing modal header
        	String popupid = "DASHBOARD_ANOMALY_THREAD_HISTORY";
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, rb);
            // popupData comes from the config, so if anything after this fails, the config's data
            // is returned without modal_content.
            popupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalheader = popupDetails.getJSONObject("modal_header");
            
            modalheader.put("popup_title", rb.getString("ueba.dashboard.threat_history"));

            //constructing modal body
            JSONArray modalbody = prepareAnomaliesPopupModalbody(searchHits,cReq);
            JSONObject modalcontent = new JSONObject();
            
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body", modalbody);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			
			popupData.put("modal_content", modalcontent);
        }       
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        
        return popupData;
	}
	/**
	 * Builds one body row per hit with formatted time, date, message, percentage score and card
	 * name; rows keep the hit order, newest first.
	 */
	public static JSONArray prepareAnomaliesPopupModalbody(List<SearchHit> searchHits,ClientRequest cReq)
    {
    	JSONArray modalbody = new JSONArray();
    	
        try
        {
			ADSResourceBundle rb = cReq.getRb();
            ArrayList<JSONObject> anomaliesList = new ArrayList<>();
            List<Object> basemodelIds = new ArrayList<>();

            for(SearchHit hit : searchHits)
            {
                Map<String, Object> data = hit.getSourceAsMap();
               
                JSONObject anomaly = new JSONObject();
                anomaly.put("ANOMALY_ID",hit.getId());
                
                // Copies every returned source field, so only the fields selected in
                // subCategoryAnomalies are available below.
                for (Map.Entry<String, Object> map : data.entrySet())
                {
                    anomaly.put(map.getKey(), map.getValue());
                }

				AnomalyMessageUtil.prepareAnomalyMessageData(data, "UEBA_ANOMALY_MESSAGE", cReq.getTimeZone(), cReq.getRb(), cReq.getRoleName());
				String anomalyMessage = data.getOrDefault("UEBA_ANOMALY_MESSAGE", "").toString();

                basemodelIds.add(Integer.parseInt(anomaly.get("UEBA_BASE_MODEL_ID").toString()));
                
                // Scaled as a double here, and getInt truncates it later; for example, 0.876
                // becomes 87.6, then a riskscore of 87.
                anomaly.put("UEBA_SCORE", anomaly.optDouble("UEBA_SCORE")*100);
                anomaly.put("UEBA_ANOMALY_MESSAGE", anomalyMessage);
                anomaliesList.add(anomaly);   
            }
            
			Map<Object, String> cardnames = DashboardUtil.cardNames("BASE_MODEL_ID", basemodelIds, cReq.languageSuffix());

            // Add cardnames to anomalies
            for (JSONObject anomalyObject: anomaliesList)
            {
            	JSONObject modalbodyData = new JSONObject();
            	
            	modalbodyData.put("TIME", anomalyObject.get("TIME"));
            	// The time part uses DateTimeUtil's time format without a locale, and the date
            	// line below uses the caller's locale.
            	modalbodyData.put("time", DateTimeUtil.formatDate(anomalyObject.getLong("TIME"), DateTimeUtil.getTime()));
            	modalbodyData.put("date", DateTimeUtil.formatDate(anomalyObject.getLong("TIME"), DateTimeUtil.getDate(), cReq.getLocale()));
            	modalbodyData.put("anomalyId", anomalyObject.get("ANOMALY_ID"));
            	modalbodyData.put("message", anomalyObject.optString("UEBA_ANOMALY_MESSAGE"));
            	modalbodyData.put("riskscore", anomalyObject.getInt("UEBA_SCORE"));
            	modalbodyData.put("baseModelId", anomalyObject.getLong("UEBA_BASE_MODEL_ID"));
            	modalbodyData.put("anomalyType", anomalyObject.getInt("UEBA_ANOMALY_TYPE"));
            	
            	String cardName = "";
				Object modelId = anomalyObject.get("UEBA_BASE_MODEL_ID");

				if(cardnames.containsKey(modelId))
				{
					cardName = cardnames.get(modelId);
				}

				// Missing card names and card names stored as empty strings both fall back to the
				// subcategory name.
				if(cardName.equals(""))
				{
					cardName = anomalyObject.optString("UEBA_SUB_CATEGORY_NAME");

					if(cardName.startsWith("ueba.sub_category."))
					{
						cardName = rb.getString(cardName + ".sub_category_report_name");
					}
				}
					
				modalbodyData.put("cardName", cardName);
				
				modalbody.put(modalbodyData);
            }
        }
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
        
        return modalbody;
    }
    
	/**
	 * Returns one page of anomalies for a subcategory and anomaly type, newest first, or an empty
	 * list on failure.
	 */
	private static List<SearchHit> subCategoryAnomalies(long startTime, long endTime, int subcategoryId, int anomalyType, long firstAnomalyTime, int from, int range)
	{
		List<SearchHit> searchHits = new ArrayList<>();
		
		try
		{
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");

			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(new BoolQueryBuilder().must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime)));
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_SUB_CATEGORY_ID",subcategoryId));
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_ANOMALY_TYPE",anomalyType));
			// A firstAnomalyTime of 0 means no extra bound; otherwise hits newer than that time
			// are excluded, so anomalies arriving later do not shift the pages.
			if(firstAnomalyTime != 0){
				query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("TIME", firstAnomalyTime));
			}

			retriever.setQuery(query);
			retriever.addSortField("TIME",false);
			retriever.setIncludeAndExcludeFields(new String[]{"UEBA_SEASONALITY_TYPE","UEBA_AGGREGATION_TYPE","UEBA_ENTITY_NAME","UEBA_ENTITY_TYPE","TIME","UEBA_ANOMALY_MESSAGE","UEBA_ML_TIME_ZONE_ID","UEBA_CONVERSION_FIELDS","UEBA_OBTAINED_FIELD","UEBA_EXPECTED_VALUE","UEBA_FIELD_LIST","UEBA_ACTUAL_VALUE","UEBA_SUB_CATEGORY_ID","UEBA_ANOMALY_TYPE","UEBA_SCORE","UEBA_BASE_MODEL_ID","UEBA_SUB_CATEGORY_NAME"}, null);
			// from is 1-based and converted to a 0-based offset; from 1 and range 20 return hits 0
			// to 19, and from 21 returns the next 20.
			retriever.setRange(from-1, range);

			searchHits = retriever.executeAndRetrieveHits();

		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return searchHits;
	}
}
