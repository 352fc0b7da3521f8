/*
 * Maps anomalies raised for user entities that are not directory (AD) users onto directory user
 * entities, by matching event attribute values against identifier values stored per mapping
 * configuration, and keeps an anomaly count for each matched pair. A lazily loaded in-memory copy
 * of the configuration and pair tables, plus a lookup map from "value_mappingId" keys to directory
 * entity ids, is shared by every path. Callers run initiateUIMProcessor first, then
 * processADEntityDetails for each anomaly, which either counts it against an approved pair at once
 * or queues it for a background worker. UIMProcessFinished must come last, to drain the queue and
 * write the counts. Directory user changes are buffered per domain by loadADUserForUIM and applied
 * on a separate thread by addOrUpdateADUsersForUIM, which rewrites identifier rows and then flags
 * the worker to reload its cached data, with isWaitingForReload and isDataReload coordinating the
 * threads.
 */
package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class UIMProcessor {
	
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference to a
	 * half-built object.
	 */
	private static volatile  UIMProcessor instance = null;
	
	/**
	 * Configuration rows left-joined with their pair rows; null means not loaded, which
	 * setProductBasedConfigurations treats as the signal to load, and counts changed here are
	 * written by updateUIMTable.
	 */
	private DataObject uimDetailsObject = null;
	
	/**
	 * Key is the identifier value (or the manual target account value when one is set) plus "_"
	 * plus the mapping id, so value "user01" under mapping 5 gives "user01_5"; the set holds the
	 * directory entity ids carrying it.
	 */
	private Map<String, Set<Long>> uimDetailsMap = new HashMap<>();
	
	/**
	 * Set whenever a pair count is raised or a pair row added in uimDetailsObject; updateUIMTable
	 * writes only while it is true and then clears it.
	 */
	private boolean isAnomalyMapped = false;
	
	/**
	 * While true the worker spins before its next event; updateUIMTable sets it when writing, and
	 * the reload, finish and error paths clear it.
	 */
	private boolean isWaitingForReload = false;
	
	/**
	 * Set after directory users are rewritten, so the worker reloads the cached data once before
	 * handling its next event.
	 */
	private boolean isDataReload = false;

	private ArrayBlockingQueue<JSONObject> anomalyQueue;

	/**
	 * Set by UIMProcessFinished; the worker loop ends only when this is true and the queue is
	 * empty.
	 */
	private boolean isAnomalyMappingCompleted = false;
	
	/**
	 * Set by the worker as its last step, after its catch block, so waitForAnomalyQueueDrained can
	 * return even when the loop failed.
	 */
	private boolean isUIMThreadCompleted = false;
	
	/**
	 * True from initiateUIMProcessor until UIMProcessFinished; a second initiateUIMProcessor polls
	 * until it drops.
	 */
	private boolean isProcessOccurs = false;

	/**
	 * -1 means the lookup map is built without a product filter.
	 */
	public int productId = -1;
	
	/**
	 * Directory user objects waiting per domain id, each tagged with isUpdate; both this map and
	 * the deleted-user map below are guarded by synchronizing on adUsersMap.
	 */
	private Map<Long, LinkedList<JSONObject>> adUsersMap = new HashMap<>();
	private Map<Long, List<Long>> deletedADUsersMap = new HashMap<>();
	
	/**
	 * Ids of anomalies queued but not yet handled by the worker, used so the same anomaly is not
	 * queued twice; guarded by anomaliesListLock.
	 */
	public ArrayList<Long> anomaliesList;
	
	private final Object anomaliesListLock = new Object();
	
	/**
	 * Entity ids of each non-deleted directory user buffered by loadADUserForUIM, appended under
	 * the adUsersMap lock and handed to deleteMappedADUser.
	 */
	private List<Long> adEntityIds = new ArrayList<>();

	public static UIMProcessor getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from creating two instances.
		if (instance == null) {
			synchronized (UIMProcessor.class) {
				if (instance == null) {
					instance = new UIMProcessor();
				}
			}
		}
		return instance;
	}

	/**
	 * Order matters: wait for any earlier run to end, give this run a fresh queue and id list,
	 * mark it active, and only then start the worker that reads those fields.
	 */
	public void initiateUIMProcessor() {
		checkAndWaitIfAlreadyUIMProcessInitiated();
		initializeUIMQueueAndList();
		initializeUIMProcessVariables();
		unVerifiedAnomaliesProcessor();
	}

	private void initializeUIMQueueAndList() {
		// A bound of 1000 makes producers block in put when the worker falls behind instead of
		// growing memory.
		anomalyQueue = new ArrayBlockingQueue<>(1000);
		anomaliesList = new ArrayList<>();
	}

	private void initializeUIMProcessVariables() {
		isAnomalyMappingCompleted = false;
		isUIMThreadCompleted = false;
		// Marking the run active makes any later initiateUIMProcessor wait in
		// checkAndWaitIfAlreadyUIMProcessInitiated.
		isProcessOccurs = true;
	}

	/**
	 * Replaces the cached DataObject and rebuilds the lookup map, and its finally block clears
	 * isWaitingForReload so the worker resumes even when loading throws.
	 */
	public void loadUIMConfigurationDetails() {
		try {
			LogWriter.ML.info("Load UIM configuration values");
			uimDetailsObject =  CommonUtil.getPersistence().get(getUIMConfigurationQuery());
			// A new map rather than the old one, so keys of identifiers removed since the last
			// load do not survive.
			uimDetailsMap = new HashMap<String, Set<Long>>();
			loadUIMDetailsToMap();
			LogWriter.GENERAL.info("UEBAUIMConfiguration table size->" + uimDetailsObject.size("UEBAUIMConfiguration") + "UimDetailsMap Size->" + uimDetailsMap.size());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			isWaitingForReload = false;
		}
	}
	/**
	 * used to get UIM details query
	 * @return select query
	 */
	private SelectQuery getUIMDetailsQuery() {
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "MANUAL_TARGET_ACCOUNT_VALUE"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_VALUE"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_ENABLED"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			query.addJoin(new Join("UEBAUniqueEntitiesTable", "UEBAUIMDetails", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("UEBAUIMDetails", "UEBAUIMConfiguration", new String[] { "IDENTIFIER_ID" }, new String[] { "MAPPING_ID" }, Join.LEFT_JOIN));
			// Pair rows are joined on both the directory entity id and the mapping id, so each
			// detail row brings only the pairs made through that same identifier; the left join
			// keeps detail rows that have no pair yet.
			Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), QueryConstants.EQUAL);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), QueryConstants.EQUAL));
			query.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", joinCriteria , Join.LEFT_JOIN));
			// Only entities that are not deleted and whose source is "AD" are selected; callers
			// extend this criteria rather than replacing it.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"), "AD", QueryConstants.EQUAL));
			query.setCriteria(criteria);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Returns null when building the query throws, after logging.
		return query;
	}

	/**
	 * used to get UIM configuration query
	 * @return select query
	 */
	public SelectQuery getUIMConfigurationQuery() {
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_ENABLED"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));
			// Left join so that configurations with no pairs are still loaded; later lookups find
			// configuration rows by MAPPING_ID or TARGET_ACCOUNT_ID in the result.
			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUniqueEntityADEntityMapping", new String[]{"MAPPING_ID"}, new String[]{"IDENTIFIER_ID"}, Join.LEFT_JOIN));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return query;
	}
	
	/**
	 * Collects the category ids reachable from productId through QueryMapping, SubCategory and
	 * SubCategoryGroup; grouping by CATEGORY_ID makes each id appear once, and an error leaves the
	 * list as far as it got.
	 */
	private List<Long> loadProductBasedCategoriesMapping() {
		List<Long> categoryIds = new ArrayList<>();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery categoryQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
			categoryQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			categoryQuery.setCriteria(criteria);
			categoryQuery.addJoin(new Join("QueryMapping", "SubCategory", new String [] {"SUB_CATEGORY_ID"}, new String [] {"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
			categoryQuery.addJoin(new Join("SubCategory", "SubCategoryGroup", new String [] {"GROUP_ID"}, new String [] {"GROUP_ID"}, Join.INNER_JOIN));
			List<Column> groupList = new ArrayList<>();
			groupList.add(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
			categoryQuery.setGroupByClause(new GroupByClause(groupList));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(categoryQuery, connection);
			while (dataSet.next()) {
				categoryIds.add(dataSet.getAsLong("CATEGORY_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			// Runs on every path so the connection is returned even when the query fails.
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return categoryIds;
	}
	
	/**
	 * Inner joins keep only detail rows whose identifier has a configuration, and fills
	 * uimDetailsMap, which must have been replaced beforehand.
	 */
	private void loadUIMDetailsToMap() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "MANUAL_TARGET_ACCOUNT_VALUE"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_VALUE"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addJoin(new Join("UEBAUniqueEntitiesTable", "UEBAUIMDetails", new String[] { "ENTITY_ID" },new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("UEBAUIMDetails", "UEBAUIMConfiguration", new String[] { "IDENTIFIER_ID" }, new String[] { "MAPPING_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"), "AD", QueryConstants.EQUAL));
			// With a product set, only configurations whose TARGET_ACCOUNT_ID is one of that
			// product's category ids feed the map.
			if(productId != -1) {
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), loadProductBasedCategoriesMapping().toArray(), QueryConstants.IN));
			}
			query.setCriteria(criteria);
			DataObject detailsObject = CommonUtil.getPersistence().get(query);
			if (!detailsObject.isEmpty()) {
				Iterator iterator = detailsObject.getRows("UEBAUIMDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// The manual value wins when present: IDENTIFIER_VALUE "user01",
					// MANUAL_TARGET_ACCOUNT_VALUE "svc01" and IDENTIFIER_ID 5 give "svc01_5",
					// while a null manual value gives "user01_5".
					String key = row.get("MANUAL_TARGET_ACCOUNT_VALUE") != null ? row.get("MANUAL_TARGET_ACCOUNT_VALUE").toString() + "_" + row.get("IDENTIFIER_ID").toString() : row.get("IDENTIFIER_VALUE").toString() + "_" + row.get("IDENTIFIER_ID").toString();
					Set<Long> entityList = uimDetailsMap.get(key);
					// The first row for a key starts a new set; later rows add to it, and a
					// repeated entity id collapses in the set.
					if (entityList == null) {
						entityList = new HashSet<Long>();
					}
					entityList.add(Long.parseLong(row.get("ENTITY_ID").toString()));
					uimDetailsMap.put(key, entityList);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Takes the first approved pair for the event's entity from the cache; the count rises only if
	 * the event also matches the pair's configuration, but AD_ENTITY_ID is stamped and true
	 * returned whenever an approved pair exists, so the caller never queues such an event. Returns
	 * false when none exists or a lookup throws.
	 */
	public boolean processApprovedADEntityId(JSONObject event) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), event.getLong("UEBA_ENTITY_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, QueryConstants.EQUAL));
			Row row = uimDetailsObject.getRow("UEBAUniqueEntityADEntityMapping", criteria);
			if (row != null) {
				if (checkEventWithMappingAttributes(row,event)) {
					row.set("ANOMALY_COUNT",Long.parseLong(row.get("ANOMALY_COUNT").toString()) + 1);
					uimDetailsObject.updateRow(row);
					isAnomalyMapped = true;
				}
				event.put("AD_ENTITY_ID", row.get("AD_ENTITY_ID"));
				return true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	/**
	 * Finds the configuration of the pair's mapping, requires the event category to equal its
	 * TARGET_ACCOUNT_ID, then tries each column that holds the target attribute and returns true
	 * on the first event value whose "value_mappingId" key is in the lookup map; any exception
	 * yields false.
	 */
	private boolean checkEventWithMappingAttributes(Row row, JSONObject event) {
		try {
			long mappingId = Long.parseLong(row.get("IDENTIFIER_ID").toString());
			Row mappingRow = uimDetailsObject.getRow("UEBAUIMConfiguration", new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, QueryConstants.EQUAL));
			if(event.getLong("UEBA_CATEGORY_ID") == Long.parseLong(mappingRow.get("TARGET_ACCOUNT_ID").toString())) {
				Set<String> columnNames = ReportUtil.getColumnNamesFromId(Long.parseLong(mappingRow.get("TARGET_ATTRIBUTE_COLUMN_ID").toString()), Integer.parseInt(mappingRow.get("TARGET_ACCOUNT_ID").toString()));
				for(String columnName : columnNames) {
					if(event.has(columnName)) {
						String key = event.get(columnName).toString() + "_" + mappingId;
						if(uimDetailsMap.containsKey(key)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * For each enabled configuration whose TARGET_ACCOUNT_ID equals the event category, builds
	 * keys from the event's attribute values and, for every directory entity under a key, raises
	 * the matching pair's count or adds a new pair row starting at 1.
	 */
	public void createNewOrUpdateMappingForUniqueEntity(JSONObject event) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), event.getLong("UEBA_CATEGORY_ID"), QueryConstants.EQUAL);
			Iterator configurationIterator = uimDetailsObject.getRows("UEBAUIMConfiguration", criteria);
			while(configurationIterator.hasNext()) {
				Row configurationRow = (Row) configurationIterator.next();
				Object mappingId = configurationRow.get("MAPPING_ID");
				if(Boolean.parseBoolean(configurationRow.get("IS_ENABLED").toString())) {
					List<Long> subCategoryIds = new ArrayList<>();
					subCategoryIds.add(event.getLong("UEBA_SUB_CATEGORY_ID"));
					// Passing the event's sub category narrows the column names to those that sub
					// category uses.
					Set<String> columnNames = ReportUtil.getColumnNamesFromId(Long.parseLong(configurationRow.get("TARGET_ATTRIBUTE_COLUMN_ID").toString()), Integer.parseInt(configurationRow.get("TARGET_ACCOUNT_ID").toString()), subCategoryIds);
					List<String> mappedKeys = new ArrayList<>();
					for(String columnName : columnNames) {
						if(event.has(columnName)) {
							String key = event.get(columnName).toString() + "_" + mappingId.toString();
							// mappedKeys stops two columns carrying the same value from counting
							// the same pairs twice within one configuration: two columns both
							// holding "user01" under mapping 5 yield "user01_5" once.
							if(!mappedKeys.contains(key) && uimDetailsMap.containsKey(key)) {
								mappedKeys.add(key);
								Set<Long> entityIds = uimDetailsMap.get(key);
								for(Long entityId : entityIds) {
									Criteria mappingCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL);
									mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), event.getLong("UEBA_ENTITY_ID"), QueryConstants.EQUAL));
									mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL));
									Row uniqueRow = uimDetailsObject.getRow("UEBAUniqueEntityADEntityMapping", mappingCriteria);
									if (uniqueRow != null) {
										uniqueRow.set("ANOMALY_COUNT",Long.parseLong(uniqueRow.get("ANOMALY_COUNT").toString()) + 1);
										uimDetailsObject.updateRow(uniqueRow);
									} else {
										uniqueRow = new Row("UEBAUniqueEntityADEntityMapping");
										uniqueRow.set("ENTITY_ID", event.getLong("UEBA_ENTITY_ID"));
										uniqueRow.set("AD_ENTITY_ID", entityId);
										uniqueRow.set("IDENTIFIER_ID", mappingId);
										uniqueRow.set("ANOMALY_COUNT", 1);
										uimDetailsObject.addRow(uniqueRow);
									}
									isAnomalyMapped = true;
								}
							}
						}
					}
				}
			}	
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			// Runs even when mapping fails, so the anomaly id is freed and the anomaly can be
			// queued again; the long argument boxes to Long, so the id is removed by value, not by
			// index.
			synchronized (anomaliesListLock) {
				anomaliesList.remove(event.getLong("ANOMALY_ID"));
			}
		}
	}
	
	public void processADEntityDetails(JSONObject event, Object isADUser) {
		try {
			long anomalyId = event.getLong("ANOMALY_ID");
			// With -1 this loads the cache only if nothing is loaded yet, and keeps any product
			// filter set by an earlier load.
			setProductBasedConfigurations(-1);
			// only user entities that are not AD users are queued for identity mapping
			if(event.getInt("UEBA_ENTITY_TYPE") == 0 && !checkADUser(isADUser) && !isAnomalyAlreadyLoaded(anomalyId)) {
				// Events with an approved pair are counted right here; only the rest go to the
				// worker.
				if(!processApprovedADEntityId(event)) {
					loadAnomalyQueue(event);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	private boolean checkADUser(Object isADUser) {
		// A null flag counts as a directory user, so such events are skipped; any other value not
		// reading "true" in any letter case, such as "false", marks a non-directory user.
		return (isADUser == null || Boolean.parseBoolean(isADUser.toString()));
	}

	private boolean isAnomalyAlreadyLoaded(long anomalyId) {
		synchronized (anomaliesListLock) {
			return anomaliesList.contains(anomalyId);
		}
	}

	/**
	 * The id is added before put(), so the worker's removal always follows it. A put that fails
	 * removes the id again.
	 */
	public void loadAnomalyQueue(JSONObject event) {
		try {
			long anomalyId = event.getLong("ANOMALY_ID");
			synchronized (anomaliesListLock) {
				anomaliesList.add(anomalyId);
			}
			try {
				// Blocks while the queue already holds 1000 events, until the worker drains some.
				anomalyQueue.put(event);
			} catch (Exception e) {
				synchronized (anomaliesListLock) {
					anomaliesList.remove(anomalyId);
				}
				throw e;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	public void unVerifiedAnomaliesProcessor() {
		try {
			Thread thread = new Thread(()->{
				try {
					LogWriter.ML.info("UIMProcessor Thread Started");
					UIMProcessor processorInstance = getInstance();
					// Keeps polling until UIMProcessFinished has set the completion flag and
					// nothing is left in the queue.
					while (!anomalyQueue.isEmpty() || !isAnomalyMappingCompleted ) {
						if(!anomalyQueue.isEmpty()) {
							ArrayList<JSONObject> anomalies = new ArrayList<>();
							// drainTo moves every waiting event in one step, so producers can
							// refill the queue while this batch is handled.
							anomalyQueue.drainTo(anomalies);
							LogWriter.ML.finest("UIMProcessor anomalies.size->" + anomalies.size());
							anomalies.forEach(processorInstance::processUnVerifiedList);
						}
						// Pauses 200 ms on each pass, whether or not events were found.
						Thread.sleep(200);
					}
				}catch (Exception e){
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				// Placed after the catch so waitForAnomalyQueueDrained is released even when the
				// loop throws.
				isUIMThreadCompleted = true;
				LogWriter.ML.info("UIMProcessor Thread Completed");
			});
			thread.start();
		} catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Synchronized on the singleton, so it never runs alongside processADUsersForUIM; it holds off
	 * while counts are being written, reloads once if asked to, then maps the event.
	 */
	private synchronized void processUnVerifiedList(JSONObject event) {
		try {
			LogWriter.ML.finer("processUnVerifiedList method calls->" + isWaitingForReload);
			while (isWaitingForReload) {
				Thread.sleep(200L);
			}
			if(isDataReload){
				LogWriter.ML.info("Data going to reload");
				loadUIMConfigurationDetails();
				// Cleared only after the reload, so one request triggers one reload.
				isDataReload = false;
			}
			createNewOrUpdateMappingForUniqueEntity(event);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Polls every 200 ms until the queue is empty and the worker has marked itself done.
	 */
	private void waitForAnomalyQueueDrained() {
		try {
			LogWriter.ML.info("waitForAnomalyQueueDrained->" + anomalyQueue.size() + "anomalies list->" + anomaliesList.size());
			while (!anomalyQueue.isEmpty() || !isUIMThreadCompleted) {
				Thread.sleep(200L);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	
	/**
	 * Writes the cached object only when it holds rows and has changes; isWaitingForReload is set
	 * before the write and left set on success, so the caller must clear it, while a failure
	 * clears it at once so the worker is not stuck.
	 */
	public void updateUIMTable() {
		try {
			if (isDataLoaded() && isAnomalyMapped) {
				isWaitingForReload = true;
				LogWriter.RISK.info("uim details Object going to update->" + anomalyQueue.size());
				DataAccess.update(uimDetailsObject);
				isAnomalyMapped = false;
			}
		} catch (Exception e){
			isWaitingForReload = false;
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Writes pending counts first so the reload does not discard them, then requests a reload and
	 * lets the worker continue.
	 */
	public void reloadUIMConfigurationDetails() {
		try {
			LogWriter.ML.info("reloadUIMConfigurationDetails");
			updateUIMTable();
			isDataReload = true;
			isWaitingForReload = false;
		} catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Order matters: let the worker's loop end, wait for it, write the final counts, release
	 * waiters, mark the run inactive so initiateUIMProcessor may proceed, and start a fresh id
	 * list.
	 */
	public void UIMProcessFinished() {
		try {
			LogWriter.ML.info("UIMProcessFinished method calls");
			isAnomalyMappingCompleted = true;
			waitForAnomalyQueueDrained();
			updateUIMTable();
			isWaitingForReload = false;
			isProcessOccurs = false;
			anomaliesList = new ArrayList<>();
		} catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Dropping the cached object makes the next setProductBasedConfigurations load again and apply
	 * the product id it is given.
	 */
	public void clearIdentifiersMap() {
		uimDetailsMap = new HashMap<>();
		productId = -1;
		uimDetailsObject = null;
	}

	/**
	 * Loaded means a cached object exists and holds at least one row.
	 */
	private boolean isDataLoaded() {
		return (uimDetailsObject != null && !uimDetailsObject.isEmpty());
	}

	/**
	 * Non-deleted users are buffered per domain; an IS_DELETED value of 1 is recorded for removal
	 * only when isUpdate is true, and deleted users without it are ignored.
	 */
	public void loadADUserForUIM(long domainId,JSONObject usersObject,boolean isUpdate) {
		try {
			synchronized (adUsersMap) {
				if (usersObject.getInt("IS_DELETED") != 1) {
					LinkedList<JSONObject> usersObjectList = adUsersMap.getOrDefault(domainId, new LinkedList<>());
					// JSONObject.put returns the same object, so the list holds the user object
					// carrying its isUpdate flag.
					usersObjectList.add(usersObject.put("isUpdate", isUpdate));
					adUsersMap.put(domainId,usersObjectList);
					adEntityIds.add(usersObject.getLong("ENTITY_ID"));
				}
				else if(isUpdate) {
					List<Long> entityIds = deletedADUsersMap.getOrDefault(domainId, new ArrayList<>());
					entityIds.add(usersObject.getLong("ENTITY_ID"));
					deletedADUsersMap.put(domainId, entityIds);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Starts the domain's processing on a new thread and returns at once.
	 */
	public void addOrUpdateADUsersForUIM(long domainId) {
		try {
			Thread thread = new Thread(()->{
				try {
					processADUsersForUIM(domainId);
				}catch (Exception e){
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			});
			thread.start();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private synchronized void processADUsersForUIM(long domainId) {
		try {
			LogWriter.GENERAL.info("processADUsersForUIM method calls");
			// Runs first: removes the rows of deleted users that have no approved pair and returns
			// the approved ones, which the loop below skips.
			Set<Long> approvedEntityList = deleteADUsersInUIM(domainId);
			LinkedList<JSONObject> adUsersObjectList;
			synchronized (adUsersMap) {
				// Removing the list takes ownership of it, so users buffered from now on start a
				// new list for the next run.
				adUsersObjectList = adUsersMap.remove(domainId);
			}
			if(adUsersObjectList == null){
				LogWriter.GENERAL.info("adUsersObjectList is null");
				return;
			}
			SelectQuery query = getUIMDetailsQuery();
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if(!dataObject.isEmpty()){
				// Writes pending counts before the tables are rewritten; this also sets
				// isWaitingForReload, holding the worker until the reload in the finally block.
				updateUIMTable();
				boolean isMappingUser = true;
				for(JSONObject adUsersObject : adUsersObjectList){
					long entityId = adUsersObject.getLong("ENTITY_ID");
					if(!approvedEntityList.contains(entityId) && UserIdentityMappingHandler.checkADAttributeColumnSize(adUsersObject)) {
						boolean isUpdate = adUsersObject.getBoolean("isUpdate");
						Row uniqueRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, QueryConstants.EQUAL));

						// New users are always handled; updated users only when they already have
						// a non-deleted directory entity row.
						if (!isUpdate || uniqueRow != null) {
							Iterator iterator = dataObject.getRows("UEBAUIMConfiguration");
							while (iterator.hasNext()) {
								Row row = (Row) iterator.next();
								Object mappingId = row.get("MAPPING_ID");
								// Reset for every configuration, since only the manual-value
								// branch below clears it.
								isMappingUser = true;
								if (Boolean.parseBoolean(row.get("IS_ENABLED").toString())) {
									boolean isUserSpecifiedIdentifier = Boolean.parseBoolean(row.get("IS_USER_SPECIFIED_IDENTIFIER").toString());
									Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL);
									// A configuration applies to this domain only if some detail
									// row of that mapping exists in the domain; detailRow is this
									// user's own row for the mapping.
									Row domainRow = dataObject.getRow("UEBAUIMDetails", criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)));
									criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
									Row detailRow = dataObject.getRow("UEBAUIMDetails", criteria);
									// For user-specified identifiers only users that already have
									// a detail row are touched; otherwise missing rows are
									// created.
									if (domainRow != null && (!isUserSpecifiedIdentifier || detailRow != null)) {
										if (detailRow == null || UserIdentityMappingHandler.isIdentifierValueChanged(row.get("SOURCE_ATTRIBUTE_KEY").toString(), adUsersObject)) {
											String newIdentifierValue = UserIdentityMappingHandler.getIdentifierValue(row.get("SOURCE_ATTRIBUTE_KEY").toString(), adUsersObject);
											LogWriter.GENERAL.info("mappingId->" + mappingId + " EntityId->" + entityId + " IdentifierValue->" + newIdentifierValue);
											// An updated user whose value changed loses its pairs
											// that are neither approved nor rejected, since they
											// were made from the old value; with a manual value
											// set only pairs with IS_MAPPING_USER false go, and
											// isMappingUser becomes false for the count update.
											if (detailRow != null && isUpdate) {
												criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL);
												criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
												criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, QueryConstants.EQUAL));
												criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_REJECTED"), false, QueryConstants.EQUAL));
												if (detailRow.get("MANUAL_TARGET_ACCOUNT_VALUE") == null) {
													dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", criteria);
												} else {
													dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), false, QueryConstants.EQUAL)));
													isMappingUser = false;
												}

												detailRow.set("IDENTIFIER_VALUE", newIdentifierValue);
												dataObject.updateRow(detailRow);
											} else if (detailRow == null) {
												detailRow = new Row("UEBAUIMDetails");
												detailRow.set("ENTITY_ID", entityId);
												detailRow.set("IDENTIFIER_ID", mappingId);
												detailRow.set("DOMAIN_ID", domainId);
												detailRow.set("IDENTIFIER_VALUE", newIdentifierValue);
												dataObject.addRow(detailRow);
											}

											// When the configuration covers old events, past
											// anomalies are looked up for the new value and their
											// counts updated in the same DataObject before the
											// single write below.
											if (Boolean.parseBoolean(row.get("IS_OLD_EVENTS_APPLIED").toString())) {
												UserIdentityMappingHandler.fetchAnomalyIdsFromESAndUpdateCount(newIdentifierValue, entityId, Long.parseLong(row.get("TARGET_ATTRIBUTE_COLUMN_ID").toString()), Integer.parseInt(row.get("TARGET_ACCOUNT_ID").toString()), dataObject, Long.parseLong(mappingId.toString()), false, isMappingUser);
											}
										}
									}
								}
							}
						}
					}
				}
				// One write stores every added, changed and deleted row for the domain.
				DataAccess.update(dataObject);
			}
			synchronized (adUsersMap) {
				// Held under the adUsersMap lock because loadADUserForUIM appends to adEntityIds
				// under that same lock.
				UserIdentityMappingHandler.deleteMappedADUser(adEntityIds);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			try {
				// Always runs, so the worker reloads fresh data and isWaitingForReload is cleared
				// even when processing failed.
				reloadUIMConfigurationDetails();
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}

	public void checkAndWaitIfAlreadyUIMProcessInitiated() {
		try {
			LogWriter.RISK.finer("Waiting for call UIM Processor method");
			// Polls once a second while an earlier run is active.
			while (isProcessOccurs) {
				Thread.sleep(1000L);
			}
			LogWriter.RISK.finer("UIM Processor wait completed");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Loads the detail rows of the domain's deleted users with their pairs; each user with an
	 * approved pair is kept and returned, and every other loaded detail and pair row is deleted.
	 * With deleted users 10 and 11 where only 10 has an approved pair, the rows of 11 are removed
	 * and {10} is returned; nothing deleted or an error gives an empty set.
	 */
	private Set<Long> deleteADUsersInUIM(long domainId) {
		Set<Long> approvedEntityList = new HashSet<Long>();
		try{
			List<Long> entityList;
			synchronized (adUsersMap) {
				entityList = deletedADUsersMap.remove(domainId);
			}
			if(entityList != null && !entityList.isEmpty()){
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMDetails"));
				query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"));
				Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityList.toArray(), QueryConstants.IN);
				query.setCriteria(criteria);
				Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), QueryConstants.EQUAL);
				joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), QueryConstants.EQUAL));
				query.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", joinCriteria, Join.LEFT_JOIN));
				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if(!dataObject.isEmpty()){
					Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, QueryConstants.EQUAL));
					while (iterator.hasNext()){
						Row row = (Row) iterator.next();
						approvedEntityList.add(Long.parseLong(row.get("AD_ENTITY_ID").toString()));
					}
					dataObject.deleteRows("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), approvedEntityList.toArray(), QueryConstants.NOT_IN));
					dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), approvedEntityList.toArray(), QueryConstants.NOT_IN));
					CommonUtil.getPersistence().update(dataObject);
				}
			}
		}catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return approvedEntityList;
	}

	/**
	 * Loads only while nothing is cached, so productID takes effect only for the first call after
	 * clearIdentifiersMap or startup; later calls change nothing.
	 */
	public void setProductBasedConfigurations(int productID) {
		try {
			LogWriter.ML.fine("setProductBasedConfigurations method called ->" + productID);
			if(uimDetailsObject == null) {
				productId = productID;
				loadUIMConfigurationDetails();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
