/*
 * Reads and writes the QueryMapping and QueryMappingVsComponentParserMap tables for real-time
 * anomaly detection. The lookup methods open a connection through RelationalAPI and collect column
 * values row by row. They log any exception instead of throwing, so callers get whatever was
 * gathered before the failure. The dataset and connection are closed in finally in every case.
 * dumpQueryMappingDetails copies in-memory train and analyze times from
 * RealTimeADManager.REAL_TIME_ML_OBJECT_MAP back into the table and flushes the per-mapping event
 * counters into subcategory counts. The component-parser methods read, add or update, and delete
 * the parser rows keyed by query id.
 */
package com.zoho.za.ueba.server.analytics;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.anomalydumper.DBDataDumper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RealTimeADUtil
{
	/**
	 * Reports real-time detection as configured without consulting any stored setting.
	 */
	static boolean realTimeADConfigured()
	{
		return true;
	}

	/**
	 * Returns the ids of mappings flagged IS_REAL_TIME_ML_CONFIGURED. If the query fails, the list
	 * is empty or partial and no exception reaches the caller.
	 */
	static List<Long> realTimeADConfiguredQueryIds()
	{
		List<Long> queryIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL));
		Connection connection = null;
		DataSet dataset = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next())
			{
				queryIds.add(dataset.getAsLong(1));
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
		return queryIds;
	}

	/**
	 * Collects the distinct product ids among real-time mappings. A null queryIds applies no id
	 * filter; a non-null list narrows the result with an IN on QUERY_ID.
	 */
	static List<Integer> realTimeADConfiguredProductIds(List<Long> queryIds)
	{
		List<Integer> productIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID").distinct());
		Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL);
		if (queryIds != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), QueryConstants.IN));
		}
		query.setCriteria(criteria);
		Connection connection = null;
		DataSet dataset = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next())
			{
				// PRODUCT_ID is read as a long and narrowed to int, matching the Integer product
				// keys that catchRealTime uses for per-product configuration.
				productIds.add(dataset.getAsLong(1).intValue());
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
		return productIds;
	}

	public static void dumpQueryMappingDetails()
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_RUN_STATUS"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "DATE_TIME_FORMAT"));
			// Loads every QueryMapping row once so that each map entry below edits its row in
			// memory and all edits are saved by a single update.
			DataObject dObj = CommonUtil.getPersistence().get(query);
			for (Map.Entry<Long, AnalyticsReport> entry : RealTimeADManager.REAL_TIME_ML_OBJECT_MAP.entrySet())
			{
				QueryMapping queryMapping = entry.getValue().queryMappingReport;
				Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), entry.getKey(), QueryConstants.EQUAL);
				Row row = dObj.getRow("QueryMapping", criteria);
				// The times come from the live QueryMapping held by the running report, so the
				// table catches up with what real-time analysis has recorded since the last dump.
				row.set("LAST_TRAIN_TIME", queryMapping.getLastTrainTime());
				row.set("LAST_ANALYZE_TIME", queryMapping.getLastAnalyzeTime());
				dObj.updateRow(row);
			}
			// Persists all edited rows together. If this throws, control jumps to the catch before
			// the counter loop runs, so the counters keep their values for the next dump.
			CommonUtil.getPersistence().update(dObj);
			for (Map.Entry<Long, AnalyticsReport> entry : RealTimeADManager.REAL_TIME_ML_OBJECT_MAP.entrySet())
			{
				QueryMapping queryMapping = entry.getValue().queryMappingReport;
				// getAndSet(0) takes the count and resets it atomically, so events counted
				// concurrently land in the next dump rather than being lost or counted twice. A
				// zero count skips the database call. The second argument separates trained (true)
				// from analyzed (false) counts.
				int count = queryMapping.getTrainedEvents().getAndSet(0);
				if (count != 0)
				{
					DBDataDumper.updateSubcategoryEventCount(queryMapping.getSubCategoryId(), true, count, true);
				}
				count = queryMapping.getAnalyzedEvents().getAndSet(0);
				if (count != 0)
				{
					DBDataDumper.updateSubcategoryEventCount(queryMapping.getSubCategoryId(), false, count, true);
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Fills the caller's map with COMPONENT_PARSER_ID as key and QUERY_ID as value, which is
	 * column 2 to column 1. Existing entries are not cleared. When two queries share a parser id,
	 * the row read last wins.
	 */
	static void loadComponentParserIdsMap(Map<Long, Long> parserIdMap)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMappingVsComponentParserMap"));
		query.addSelectColumn(Column.getColumn("QueryMappingVsComponentParserMap", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMappingVsComponentParserMap", "COMPONENT_PARSER_ID"));
		Connection connection = null;
		DataSet dataset = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next())
			{
				parserIdMap.put(dataset.getAsLong(2), dataset.getAsLong(1));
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

	/**
	 * Selects every column of the parser rows for this query id and lets DBRetriever write them
	 * into the returned JSONObject.
	 */
	static JSONObject getComponentParserConf(long queryId)
	{
		JSONObject conf = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMappingVsComponentParserMap"));
		query.addSelectColumn(Column.getColumn("QueryMappingVsComponentParserMap", "*"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMappingVsComponentParserMap", "QUERY_ID"), queryId, QueryConstants.EQUAL));
		DBRetriever.executeQueryRelAPI(query, conf);
		return conf;
	}
	
	/**
	 * Inserts a row when the query id has none. Otherwise it changes only COMPONENT_PARSER_ID on
	 * the first row found, and productId is ignored on update. Unlike the readers above, failures
	 * propagate to the caller.
	 */
	static void addOrUpdateToComponentParserTable(long queryId, long productId, long parserId) throws Exception
	{
		DataObject dObj = CommonUtil.getPersistence().get("QueryMappingVsComponentParserMap", new Criteria(Column.getColumn("QueryMappingVsComponentParserMap", "QUERY_ID"), queryId, QueryConstants.EQUAL));
		if (dObj.isEmpty())
		{
			Row row = ReportUtil.formRow("QueryMappingVsComponentParserMap",  new String[] {"QUERY_ID","PRODUCT_ID", "COMPONENT_PARSER_ID" }, new Object[] { queryId,productId, parserId });
			dObj.addRow(row);
			CommonUtil.getPersistence().add(dObj);
		}
		else
		{
			Row row = dObj.getFirstRow("QueryMappingVsComponentParserMap");
			row.set("COMPONENT_PARSER_ID", parserId);
			dObj.updateRow(row);
			CommonUtil.getPersistence().update(dObj);
		}
	}
	
	/**
	 * Removes every parser row for the query id. Exceptions propagate to the caller.
	 */
	static void deleteComponentParserConf(long queryId) throws Exception
	{
		DeleteQuery query = new DeleteQueryImpl("QueryMappingVsComponentParserMap");
		query.setCriteria(new Criteria(Column.getColumn("QueryMappingVsComponentParserMap", "QUERY_ID"), queryId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(query);
	}
}
