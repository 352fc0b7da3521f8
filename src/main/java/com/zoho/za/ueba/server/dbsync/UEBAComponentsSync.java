/*
 * Keeps local tables of component reports and columns in step with each integrated component
 * product, and rewires UEBA anomaly models and pivot columns to those component reports. Callers
 * queue product names through syncIntegratedComponents or syncComponent. A single background
 * worker then drains the shared queue in order: it fetches each product's report tree and columns
 * over REST, then runs conversion and remapping steps against the persistence layer. One-time
 * steps are guarded by per-product flags in componentsSyncInfo, which is loaded from the
 * COMPONENTS_SYNC_INFO system parameter at class load and written back once the queue is empty.
 * Products whose report fetch gets no response are listed in FAILED_COMPONENTS for the current
 * run.
 */
package com.zoho.za.ueba.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.anomalymodeling.AnomalyModelingHandler;
import com.zoho.za.ueba.client.api.settings.anomalymodeling.AnomalyModelingUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller in the process; the class is used only through
 * its static methods.
 */
public class UEBAComponentsSync {
		
    /**
     * Set under LOCK when a worker thread is started, and reset by that worker after the queue is
     * drained and the flags are saved. While it is true, syncComponentData starts no second
     * worker, so names queued meanwhile are handled by the running loop.
     */
    private static boolean isSyncInProgress = false;
	/**
	 * Product names awaiting sync, kept without duplicates. The worker peeks at the head and
	 * removes it only after processing, so a name being synced is not queued again.
	 */
	private static final Queue<String> SYNC_COMPONENTS_QUEUE = new LinkedList<>();
	/**
	 * Names of products whose report fetch failed in the latest worker run; the worker empties it
	 * when it starts.
	 */
	private static final List<String> FAILED_COMPONENTS = new ArrayList<>();
	/**
	 * Guards every read and change of SYNC_COMPONENTS_QUEUE, both in callers and in the worker
	 * thread.
	 */
	private static final Object LOCK = new Object();
    /**
     * Per product name, a JSON object of boolean flags (IS_UVH_CONVERTED, IS_ARI_SYNC_COMPLETED,
     * IS_COLUMNS_SYNCED, IS_AWS_PIVOT_COLUMNS_REMOVED) that lets one-time steps be skipped on
     * later runs.
     */
    private static JSONObject componentsSyncInfo;
	
	static {
        // Restores the flags saved by an earlier worker run; an empty parameter value starts with
        // no flags, so every one-time step is due again.
        String info = GeneralUtil.getSysParams("COMPONENTS_SYNC_INFO");
        if(info.isEmpty()) {
            componentsSyncInfo = new JSONObject();
        } else {
            componentsSyncInfo = new JSONObject(info);
        }
    }


	public static boolean getSyncInProgress() {
		return isSyncInProgress;
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see it change while a worker runs and
	 * see it emptied by clearFailedComponents or by the next run.
	 */
	public static List<String> getFailedComponents() {
		return FAILED_COMPONENTS;
	}

	/**
	 * True as soon as one name in COMPONENT_NAMES is integrated; false when none is.
	 */
	public static boolean hasIntegratedComponents() {
		ProductUtil.getInstance();
		for(String productName : AnomalyModelingUtil.COMPONENT_NAMES) {
			if(CommonUtil.isProductIntegrated(productName)) {
				return true;
			}
		}
		return false;
	}

	public static void clearFailedComponents() {
		FAILED_COMPONENTS.clear();
	}
	
	/**
	 * Queues every integrated component and calls syncComponentData only if something was queued;
	 * a worker that is already running picks up the new names instead.
	 */
	public static void syncIntegratedComponents() {
		LogWriter.GENERAL.info("UEBAComponentsSync.syncIntegratedComponents()");
		ProductUtil.getInstance();
		for(String productName : AnomalyModelingUtil.COMPONENT_NAMES) {
			if (CommonUtil.isProductIntegrated(productName)) {
				addProductToQueue(productName);
			}
		}
		if (!SYNC_COMPONENTS_QUEUE.isEmpty()) {
			syncComponentData();
		}
	}

	/**
	 * Names outside COMPONENT_NAMES are ignored without logging; any other name is queued and the
	 * worker is started if idle.
	 */
	public static void syncComponent(String productName) {
		try {
			LogWriter.GENERAL.info("UEBAComponentsSync.syncComponent() for component : " + productName);
			ProductUtil.getInstance();
			if(AnomalyModelingUtil.COMPONENT_NAMES.contains(productName)) {
				addProductToQueue(productName);
				syncComponentData();
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Adds the name only when it is absent, so a product already waiting, or still at the head
	 * while being synced, is not synced twice in one run.
	 */
	private static void addProductToQueue(String productName) {
		synchronized(LOCK) {
			if (!SYNC_COMPONENTS_QUEUE.contains(productName)) {
				SYNC_COMPONENTS_QUEUE.add(productName);
			}
		}
	}

	/**
	 * A new worker is started only when isSyncInProgress is false. The check and the set happen
	 * under LOCK, and the work runs on a new thread, so this returns without waiting for the sync.
	 */
	private static synchronized void syncComponentData() {
		try {
			synchronized(LOCK) {
				LogWriter.GENERAL.info("syncComponentData() called : " + SYNC_COMPONENTS_QUEUE.size());
				if (!isSyncInProgress) {
					isSyncInProgress = true;
					new Thread(()->{
						// Each run reports only its own failures.
						FAILED_COMPONENTS.clear();
						while (!SYNC_COMPONENTS_QUEUE.isEmpty()) {
							String productName;
							synchronized(LOCK) {
								// Peek rather than poll: the name stays in the queue while it is
								// processed, which stops addProductToQueue from queuing it again.
								productName = SYNC_COMPONENTS_QUEUE.peek();
							}
							// The product's flag object is created on first sight so that the flag
							// writes below land in componentsSyncInfo and are saved with it.
							JSONObject productSyncInfo = componentsSyncInfo.optJSONObject(productName);
							if(productSyncInfo == null) {
								productSyncInfo = new JSONObject();
								componentsSyncInfo.put(productName, productSyncInfo);
							}
							LogWriter.GENERAL.info("UEBAComponentsSync.syncComponentData() for component : " + productName);
							int productId = ProductConstants.getProductId(productName);
							// The report tree must be stored first, because every later step reads
							// UEBAComponentsReports. A null REST response marks the product failed
							// and skips all remaining steps for it.
							if(fetchComponentsReports(productId)) {
								// Runs once per product. The QueryMapping PARAMS are rewritten
								// through the product's REST endpoint, and the flag is set only
								// when that succeeds, so a failed attempt is retried on the next
								// run.
								if(!productSyncInfo.optBoolean("IS_UVH_CONVERTED")) {
									//convert the stored query mapping params to component report ids
									if(convertUniqueDataToReportId(productId)) {
										productSyncInfo.put("IS_UVH_CONVERTED",true);
									}
								}

								// Applies only to the ELA product id and only after conversion.
								// The three steps run in order and stop at the first false, and
								// the flag is set only if all three succeed. Resetting
								// REPORT_SOURCE_ID to -1 here is what lets
								// mapAnomalyModelsToReports below select those models again and
								// point them at the freshly loaded reports.
								if(productId == ProductConstants.PRODUCT_ID_ME_ELA && productSyncInfo.optBoolean("IS_UVH_CONVERTED") && !productSyncInfo.optBoolean("IS_ARI_SYNC_COMPLETED")){
									if(removeELAReportPivotMapping(productId) 
										&& removeReportSourceMappingForELA(productId)
										&& removeOldELAComponentReportsHierarchy(productId)) {
										productSyncInfo.put("IS_ARI_SYNC_COMPLETED",true);
									}
								}
								// Runs on every pass, so any model whose source row is missing or
								// still -1 is remapped once a matching component report exists.
								mapAnomalyModelsToReports(productId);

								// IS_COLUMNS_SYNCED is read by
								// createUEBAPivotColumnsForPredefinedSubCategories, which creates
								// UEBA-sourced component columns only for products whose columns
								// have been synced.
								if (syncAllReportColumns(productId)) {
									productSyncInfo.put("IS_COLUMNS_SYNCED",true);
								}								
																
								// Needs the IS_ARI_SYNC_COMPLETED flag first, because
								// mapELACustomReportPivotColumns fills only pivot rows whose
								// CHILD_COLUMN_ID was cleared by removeELAReportPivotMapping.
								if(productId == ProductConstants.PRODUCT_ID_ME_ELA && productSyncInfo.optBoolean("IS_UVH_CONVERTED") && productSyncInfo.optBoolean("IS_ARI_SYNC_COMPLETED") && !productSyncInfo.optBoolean("IS_AWS_PIVOT_COLUMNS_REMOVED")){
									HashSet<Long> reportIds = AnomalyModelingHandler.awsConfiguredReportIds();
									Long[] awsReportIds = reportIds.toArray(new Long[reportIds.size()]);
									// The aws pivot update runs only if the custom-report mapping
									// returned true, and the flag needs both to succeed.
									if(mapELACustomReportPivotColumns(productId)	&& updatePivotColumnMappingForAwsReports(awsReportIds)) {
										productSyncInfo.put("IS_AWS_PIVOT_COLUMNS_REMOVED",true);
									}
								}

								// Runs last, so that component columns from syncAllReportColumns
								// and the remapped report sources are in place when pivot columns
								// are matched.
								createUEBAPivotColumnsForPredefinedSubCategories(productId);

							} else {
								FAILED_COMPONENTS.add(productName);
							}
							synchronized(LOCK) {
								// The name is removed only now, after all steps, which pairs with
								// the peek above.
								SYNC_COMPONENTS_QUEUE.remove();
							}
						}
						// Flags are saved once, after the queue is empty; flags set during this
						// run are not persisted if the thread stops before this line.
						GeneralUtil.updateSystemParams("COMPONENTS_SYNC_INFO", componentsSyncInfo.toString());
						DataMaskUtil.getOtherFieldNameList();
						// Cleared last, so a syncComponentData call made before this point starts
						// no new worker.
						isSyncInProgress = false;
					}).start();
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Points anomaly models at component reports. For each model whose source row is missing or
	 * set to -1, every sub-category of its UEBA report yields a REPORT_ID from the QueryMapping
	 * PARAMS. The matching component report's COMPONENT_REPORT_ID then becomes the model's
	 * REPORT_SOURCE_ID for that sub-category.
	 */
	private static void mapAnomalyModelsToReports(int productId) {
		LogWriter.GENERAL.info("UEBAComponentsSync.mapAnomalyModelsToReports()");
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
		query.addJoin(new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[] { "MODEL_ID" },
				new String[] { "MODEL_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping",
				new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.LEFT_JOIN));
		// Built left to right as ((no source row or REPORT_SOURCE_ID = -1) and a sub-category
		// exists) and the QueryMapping belongs to this product. The null MODEL_ID test catches
		// models that have no row in the left join.
		Criteria crit = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"), null, QueryConstants.EQUAL);
		crit = crit.or(new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "REPORT_SOURCE_ID"), -1L ,QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), null ,QueryConstants.NOT_EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId ,QueryConstants.EQUAL));
		query.setCriteria(crit);
		try {
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				LogWriter.GENERAL.info("Un mapped Report models DO : "+dObj);
				Iterator itr = dObj.getRows("UEBAReportModels");
				DataObject newObj = new WritableDataObject();
				// Only leaf entries of this product (IS_REPORT true) can serve as report sources.
				Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "IS_REPORT"), true ,QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), productId ,QueryConstants.EQUAL));
				DataObject compReportsDObj = CommonUtil.getPersistence().get("UEBAComponentsReports",criteria);
				while(itr.hasNext()) {
					Row modelRow = (Row) itr.next();
					// The sub-category ids of this model's UEBA report are collected first, then
					// used as an IN list to pick their QueryMapping rows from the same result.
					criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), modelRow.get("UEBA_REPORT_ID") ,QueryConstants.EQUAL);
					Iterator iter = dObj.getRows("UEBAReportSubCategoryMapping",criteria);
					Set<Object> ids = new HashSet<Object>();
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						ids.add(row.get("SUB_CATEGORY_ID"));
					}
					criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
					iter = dObj.getRows("QueryMapping",criteria);
					while(iter.hasNext()) {
						Row queryMapRow = (Row) iter.next();
						JSONObject params = new JSONObject(queryMapRow.get("PARAMS").toString());
						Long reportId = Long.parseLong(params.get("REPORT_ID").toString());
						// A REPORT_ID of -1 maps nothing, and an id with no stored leaf report for
						// this product is skipped as well.
						if(!reportId.equals(-1l)) {
							criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"), reportId ,QueryConstants.EQUAL);
							Row compReportRow = compReportsDObj.getRow("UEBAComponentsReports",criteria);
							if(compReportRow == null) {
								continue;
							}
							// Looks up the source row for this model and sub-category. An existing
							// row is updated in place; otherwise a new row with an empty JSON
							// array as FILTER is added.
							criteria = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"), modelRow.get("MODEL_ID") ,QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"), queryMapRow.get("SUB_CATEGORY_ID") ,QueryConstants.EQUAL));
							Row modelMapRow = dObj.getRow("UEBAReportModelVsReportsSource",criteria);
							if(modelMapRow == null) {
								modelMapRow = new Row("UEBAReportModelVsReportsSource");
								modelMapRow.set("MODEL_ID", modelRow.get("MODEL_ID"));
								modelMapRow.set("REPORT_SOURCE_ID", compReportRow.get("COMPONENT_REPORT_ID"));
								modelMapRow.set("SUB_CATEGORY_ID", queryMapRow.get("SUB_CATEGORY_ID"));
								modelMapRow.set("FILTER", new JSONArray().toString());
								newObj.addRow(modelMapRow);
							} else {
								modelMapRow.set("REPORT_SOURCE_ID", compReportRow.get("COMPONENT_REPORT_ID"));
								dObj.updateRow(modelMapRow);
								LogWriter.GENERAL.info("Mapping for Report models Update Row : "+modelMapRow);
							}
						}
					}
				}
				LogWriter.GENERAL.info("Mapping for Report models Mapping DO : "+newObj);
				// New rows are inserted and changes to fetched rows are written in separate calls;
				// dObj carries only the updateRow changes.
				CommonUtil.getPersistence().add(newObj);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns true whenever the REST call gives a non-null response, even if storing it later
	 * fails, because dumpUEBAComponentsReports logs its own errors. False means there was no
	 * response, or an exception was thrown before the call finished.
	 */
	public static boolean fetchComponentsReports(int productId) { // To get all the components reports list
		LogWriter.GENERAL.info("UEBAComponentsSync.fetchComponentsReports()");
		boolean isProductRunning = false;
		try {
			try {
				JSONArray localeList = getLocaleDetails();
				Properties properties = new Properties();
				// The configured locales are sent as URL-encoded JSON under localeList.
				properties.put("localeList", URLEncoder.encode(localeList.toString(), "UTF-8"));
				String restApiResponse = RestAPIUtil.executeWithRetryCatch(productId,"UEBA_FETCH_COMPONENT_REPORTS", properties);
				if(restApiResponse!=null) {
					isProductRunning= true;
					dumpUEBAComponentsReports(restApiResponse,productId);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe("Inside fetchReport(): "+e.getMessage());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isProductRunning;
	}

	/**
	 * Sends every QueryMapping row of the product, as QUERY_ID and PARAMS, to the component and
	 * writes the returned PARAMS back. It returns false on a missing response or any exception,
	 * which leaves IS_UVH_CONVERTED unset so the step is retried.
	 */
	public static boolean convertUniqueDataToReportId(int productId) {
		LogWriter.GENERAL.info("UEBAComponentsSync.convertUniqueDataToReportId()");
		try {
			Properties eventProps = new Properties();
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("QueryMapping", criteria);
			JSONArray uniqueDataPattern =  getUniqueDataPattern(dataObject);
			eventProps.put("queryMappings", URLEncoder.encode(uniqueDataPattern.toString(), "UTF-8"));
			String response = null;
			// The ELA product uses a different REST operation name from the other components; both
			// take the same queryMappings property.
			if(productId == ProductConstants.PRODUCT_ID_ME_ELA) {
				response = RestAPIUtil.executeWithRetryCatch(productId, "UEBA_FETCH_REPORT_ID_FROM_UNIQUE_DATA", eventProps);
			} else {
				response = RestAPIUtil.executeWithRetryCatch(productId, "UEBA_FETCH_REPORT_ID_FROM_UVH", eventProps);
			}
			if(response == null) {
				return false;
			}
			// The response is read as a JSON array of objects with QUERY_ID and PARAMS, in the
			// same shape that was sent.
			uniqueDataPattern =  new JSONArray(response);
			return updateParamsInQueryMapping(uniqueDataPattern,dataObject);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}		
	}

	/**
	 * Works like fetchComponentsReports: true only when the column REST call returns non-null, and
	 * storage errors inside dumpUEBAComponentsColumns do not change the result.
	 */
	public static boolean syncAllReportColumns(int productId) {
		boolean status = false;
		LogWriter.GENERAL.info("UEBAComponentsSync.fetchAllReportColumns()");
		try {
			JSONArray localeList = getLocaleDetails();
			Properties properties = new Properties();
			properties.put("localeList", URLEncoder.encode(localeList.toString(), "UTF-8"));
			String response = RestAPIUtil.executeWithRetryCatch(productId,"UEBA_FETCH_COMPONENT_COLUMNS", properties);
			if(response!=null) {
				dumpUEBAComponentsColumns(response, productId);
				status = true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe("Inside fetchAllReportColumns(): "+e.getMessage());
		}
		return status;
	}
	
	/**
	 * Expects a JSON object keyed by component report id (CATEGORY_ID) whose values are arrays of
	 * column objects. All existing Sync-sourced columns of the product are first marked deleted,
	 * then each column in the response is revived or added. Columns absent from the response
	 * therefore stay deleted, while UEBA-sourced columns are left untouched.
	 */
	private static void dumpUEBAComponentsColumns(String response, int productId) {
		try {
			JSONObject componentsColumns = new JSONObject(response);
			List<String> localeColumnNames = UEBAI18N.getLocaleColumnsList("COLUMN_DISPLAY_NAME");
			// The first name in the list is dropped. Only the remaining locale columns are copied
			// field by field from the response, and COLUMN_DISPLAY_NAME is set separately from the
			// English key.
			localeColumnNames.remove(0);
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), productId ,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_SOURCE"), "Sync" ,QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAComponentsColumns",criteria);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("UEBAComponentsColumns");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					// Only rows not yet deleted are changed, so rows that are already deleted are
					// not written again.
					if(!(boolean)row.get("IS_DELETED")) {
						row.set("IS_DELETED", true);
						dataObject.updateRow(row);
					}
				}
			}
			criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "IS_REPORT"), true ,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), productId ,QueryConstants.EQUAL));
			DataObject compReportsDObj = CommonUtil.getPersistence().get("UEBAComponentsReports",criteria);
			Iterator reportIds = componentsColumns.keys();
			while(reportIds.hasNext()) {
				String reportIdStr = reportIds.next().toString();
				Long reportId = Long.parseLong(reportIdStr);
				JSONArray reportColumns = componentsColumns.getJSONArray(reportIdStr);
				for (int column = 0; column < reportColumns.length(); column++) {
					JSONObject columnDetails = reportColumns.getJSONObject(column);
					String columnName = columnDetails.getString("COLUMN_NAME");
					// Columns of a report id that is not stored as a leaf report of this product
					// are skipped; the lookup does not check IS_DELETED.
					criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"), reportId ,QueryConstants.EQUAL);
					Row compReportRow = compReportsDObj.getRow("UEBAComponentsReports",criteria);
					if(compReportRow == null) {
						LogWriter.GENERAL.info("Report Not there in UEBAComponents Reports table for reportId: "+reportId);
						continue;
					}
					// Existing columns are matched by name within the same report id.
					criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), columnName ,QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "CATEGORY_ID"), reportId ,QueryConstants.EQUAL));
					 Row row = dataObject.getRow("UEBAComponentsColumns",criteria);
					if(row == null) {
						row = new Row("UEBAComponentsColumns");
						row.set("COLUMN_NAME", columnName);
						row.set("COLUMN_DISPLAY_NAME", columnDetails.getString("COLUMN_DISPLAY_NAME_"+UEBAI18N.LOCALE_ENGLISH));
						for(String displayName : localeColumnNames) {
							row.set(displayName, columnDetails.getString(displayName));
						}
						row.set("CATEGORY_ID", reportId);
						row.set("COMPONENT_REPORT_ID", compReportRow.get("COMPONENT_REPORT_ID"));
						// A COLUMN_DATA_TYPE other than "string" (compared case-insensitively),
						// for example "number", is stored as 2; a missing value or "string" is
						// stored as 1.
						row.set("COLUMN_DATA_TYPE", columnDetails.optString("COLUMN_DATA_TYPE", "string").equalsIgnoreCase("string") ? 1 : 2);
						row.set("PRODUCT_ID", productId);
						row.set("IS_DELETED", false);
						row.set("COLUMN_SOURCE", "Sync");
						dataObject.addRow(row);
					} else {
						// For an existing column only the display names and the deleted flag
						// change; COLUMN_DATA_TYPE and COMPONENT_REPORT_ID keep their stored
						// values.
						row.set("COLUMN_DISPLAY_NAME", columnDetails.getString("COLUMN_DISPLAY_NAME_"+UEBAI18N.LOCALE_ENGLISH));
						for(String displayName : localeColumnNames) {
							row.set(displayName, columnDetails.getString(displayName));
						}
						row.set("IS_DELETED", false);
						dataObject.updateRow(row);
					}
				}
			}
			// A single write covers the deletions, the revivals and the new rows.
			DataAccess.update(dataObject);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Soft-deletes every stored report row of the product, then walks the response tree so that
	 * each node present is revived or added; nodes no longer returned stay marked deleted. The
	 * method is static synchronized, so concurrent calls do not interleave their read and write of
	 * the same rows.
	 */
	private static synchronized void dumpUEBAComponentsReports(String restApiResponse,int productId) {
		try {
			JSONArray componentsReports =  new JSONArray(restApiResponse);
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), productId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAComponentsReports",criteria);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("UEBAComponentsReports");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					if(!(boolean)row.get("IS_DELETED")) {
						row.set("IS_DELETED", true);
						dataObject.updateRow(row);
					}
				}
			}
			List<String> localeColumnNames = UEBAI18N.getLocaleColumnsList("DISPLAY_NAME");
			localeColumnNames.remove(0);
			for (int report = 0; report < componentsReports.length(); report++) {
				JSONObject reportDetails = componentsReports.getJSONObject(report);
				// Empty objects in the array are skipped.
				if(reportDetails.isEmpty()) {
					continue;
				}
				// For CSP, the reports with the display name "aws" are skipped
				if(!reportDetails.getString("DISPLAY_NAME_"+ UEBAI18N.LOCALE_ENGLISH).equalsIgnoreCase("aws") || productId != ProductConstants.PRODUCT_ID_ME_CSP) {
                	// Top-level nodes start at level 1 with a parent of -1.
                	loadReportDetails(productId,reportDetails, -1L , 1, dataObject, localeColumnNames);
				}
			}
			DataAccess.update(dataObject);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Stores one node, then recurses into its "list" children. Nodes are matched by CATEGORY_ID
	 * and LEVEL among the product's rows. For example, a top node 10 is stored at level 1 with
	 * parent -1, and its child 11 at level 2 with parent 10.
	 */
	private static void loadReportDetails(int productId, JSONObject reportDetails, Long parentCategoryId, int level, DataObject dataObject, List<String> localeColumnNames) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"), reportDetails.getLong("CATEGORY_ID") ,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"), level ,QueryConstants.EQUAL));
			Row row = dataObject. getRow("UEBAComponentsReports",criteria);
			if(row == null) {
				row = new Row("UEBAComponentsReports");
				row.set("CATEGORY_ID", reportDetails.getLong("CATEGORY_ID"));
				row.set("PARENT_CATEGORY_ID", parentCategoryId);
				row.set("DISPLAY_NAME", reportDetails.getString("DISPLAY_NAME_"+UEBAI18N.LOCALE_ENGLISH));
				for(String columnName : localeColumnNames) {
					row.set(columnName, reportDetails.getString(columnName));
				}
				// A missing IS_REPORT is stored as false, and IS_ENABLED is the inverse of
				// IS_DISABLED, so a missing IS_DISABLED means enabled.
				row.set("IS_REPORT", reportDetails.optBoolean("IS_REPORT"));
				JSONObject params = reportDetails.optJSONObject("PARAMS");
				row.set("PARAMS", params == null ? null : params.toString());
				row.set("LEVEL", level);
				row.set("PRODUCT_ID", productId);
				row.set("IS_ENABLED", !reportDetails.optBoolean("IS_DISABLED"));
				row.set("IS_DELETED", false);
				dataObject.addRow(row);
			} else {
				// An existing row gets its parent, deleted flag and locale names refreshed;
				// DISPLAY_NAME, IS_REPORT, PARAMS and IS_ENABLED keep their stored values.
				row.set("PARENT_CATEGORY_ID", parentCategoryId);
				row.set("IS_DELETED", false);
				for(String columnName : localeColumnNames) {
					row.set(columnName, reportDetails.getString(columnName));
				}
				dataObject.updateRow(row);
			}
			// Children take this node's id as their parent.
			parentCategoryId	= reportDetails.getLong("CATEGORY_ID");
			if(reportDetails.has("list")) {
				JSONArray componentsChildReport = reportDetails.getJSONArray("list");
				for(int report = 0 ; report < componentsChildReport.length() ; report++) {
					JSONObject childReportObject = componentsChildReport.getJSONObject(report);
					loadReportDetails(productId, childReportObject, parentCategoryId, level+1, dataObject, localeColumnNames);
				}
			}
		} catch (Exception e) {
			// A failure in one node is logged and abandons only that node's remaining work and
			// subtree; each child call catches its own errors, so siblings continue.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Turns each QueryMapping row into an object with QUERY_ID and PARAMS, parsing PARAMS as JSON.
	 * A parse failure ends the loop, and the objects built so far are returned.
	 */
	private static JSONArray getUniqueDataPattern(DataObject dataObject) {
	    JSONArray uniqueDataPatternArray = new JSONArray();
		try {
	    if(!dataObject.isEmpty()) {
			Iterator iterator = dataObject.getRows("QueryMapping");
			while(iterator.hasNext()) {
				JSONObject queryObject = new JSONObject();
				Row row = (Row) iterator.next();
				queryObject.put("QUERY_ID", row.get("QUERY_ID"));
				queryObject.put("PARAMS", new JSONObject(row.get("PARAMS").toString()));
				uniqueDataPatternArray.put(queryObject);
			}
		}
		}catch (Exception e) {
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return uniqueDataPatternArray;
	}
	
	/**
	 * Writes each returned PARAMS onto the QueryMapping row with the same QUERY_ID; that row is
	 * looked up in dataObject, which holds only this product's mappings.
	 */
	private static boolean updateParamsInQueryMapping(JSONArray uvhValues,DataObject dataObject) {
	   try {
		   for(int param=0;param< uvhValues.length();param++) {
		    	JSONObject queryObject = uvhValues.getJSONObject(param);
		    	Long queryId = queryObject.getLong("QUERY_ID");
		    		Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryId,QueryConstants.EQUAL);
			    	Row row = dataObject.getRow("QueryMapping", criteria);
					JSONObject params =  queryObject.getJSONObject("PARAMS");
					// A REPORT_ID of 0 is stored as -1 so that later steps treat it like no
					// report. For example, {"REPORT_ID":0} is saved as {"REPORT_ID":-1}, and any
					// other value is saved unchanged.
					long reportId =  params.optLong("REPORT_ID", -1);
					if(reportId == 0) {
						 params.put("REPORT_ID", -1);
				    	 row.set("PARAMS",params.toString());
					}
					else {
						row.set("PARAMS",queryObject.getJSONObject("PARAMS").toString());
					}
					dataObject.updateRow(row);
		    }
		   // All updates are written in one call, and any exception before or during it returns
		   // false.
		   DataAccess.update(dataObject);
		   return true;
		}catch (Exception e) {
			   LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			   return false;
		}
	}

	/**
	 * Builds language_COUNTRY strings from the locale settings; for example, LANGUAGE en and
	 * COUNTRY US give en_US. Entries whose LANGUAGE is -- are skipped, and a failure returns what
	 * was built so far.
	 */
	private static JSONArray getLocaleDetails() {
		JSONArray localeDetails = new JSONArray();
		try {
			JSONArray localeList = I18NUtil.getLocaleSettings();
			for(int i=0;i<localeList.length();i++) {
				JSONObject localeInfo = localeList.getJSONObject(i);
				String language = localeInfo.get("LANGUAGE").toString();
				if(language.equals("--"))
					continue;
				localeDetails.put(language+"_"+localeInfo.get("COUNTRY"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return localeDetails;
	}
	
	/**
	 * This Method is to convert the existing reports to anomaly models
	 */
	public static void convertPredefinedReportsToAnomalyModels() {
		// Reads every UEBAReports row together with its CV configs, their base models and their
		// card mappings through left joins. It adds one predefined, non-editable UEBAReportModels
		// row per report; rows are only added, so each call creates one model row per report read.
		try {
			LogWriter.GENERAL.info("UEBAComponentsSync.convertPredefinedReportsToAnomalyModels()");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
			query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" },
					new String[] { "UEBA_REPORT_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] { "CV_ID" },
					new String[] { "CV_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACardBaseModelMapping", new String[] { "BASE_MODEL_ID" },
					new String[] { "BASE_MODEL_ID" }, Join.LEFT_JOIN));
			DataObject dobj = DataAccess.get(query);
			LogWriter.GENERAL.info("convertPredefinedReportsToAnomalyModels, old dataObject "+ dobj);
			List<Long> preDefinedNonMlReportIds = ReportUtil.getNonMlUEBAReportIds(true);
			DataObject newDobj = new WritableDataObject();
			Iterator itr = dobj.getRows("UEBAReports");
			while(itr.hasNext()) {
				Row reportRow = (Row) itr.next();
				Row modelRow = new Row("UEBAReportModels");
				modelRow.set("MODEL_NAME", reportRow.get("UEBA_REPORT_NAME"));
				modelRow.set("DESCRIPTION", reportRow.get("DESCRIPTION"));
				modelRow.set("UEBA_REPORT_ID", reportRow.get("UEBA_REPORT_ID"));
				modelRow.set("IS_DELETED", false);
				modelRow.set("IS_PREDEFINED", true);
				modelRow.set("IS_EDITABLE", false);
				// Enabled - non ML reports made enabled / ML reports - stored value
				modelRow.set("IS_ENABLED", preDefinedNonMlReportIds.contains(reportRow.get("UEBA_REPORT_ID")) ? true : reportRow.get("REPORT_ENABLED"));
				modelRow.set("IS_REPORTING_ENABLED", reportRow.get("REPORT_ENABLED"));
				modelRow.set("CREATION_TIME", System.currentTimeMillis());
				modelRow.set("USER_ID", 1L);
				modelRow.set("SHARED_TECHNICIANS", new JSONArray().toString());
				// Risk scoring is on when the report reaches any card mapping by the walk from
				// report to CV_ID to BASE_MODEL_ID to UEBACardBaseModelMapping.
				Criteria criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportRow.get("UEBA_REPORT_ID") ,QueryConstants.EQUAL);
				Iterator iter = dobj.getRows("UEBACVConfig",criteria);
				Set<Object> ids = new HashSet<Object>();
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					ids.add(row.get("CV_ID"));
				}
				criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), ids.toArray() ,QueryConstants.IN);
				iter = dobj.getRows("UEBACVBaseModelMapping",criteria);
				ids = new HashSet<Object>();
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					ids.add(row.get("BASE_MODEL_ID"));
				}
				criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), ids.toArray() ,QueryConstants.IN);
				Row row = dobj.getRow("UEBACardBaseModelMapping",criteria);
				modelRow.set("IS_RISK_SCORING_ENABLED", row != null );
				newDobj.addRow(modelRow);
			}
			LogWriter.GENERAL.info("convertPredefinedReportsToAnomalyModels, New dataObject "+ newDobj);
			DataAccess.add(newDobj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Creates pivot columns for the subcategories of the predefined UEBA reports and maps them to the component columns.
	 */
	public static void createUEBAPivotColumnsForPredefinedSubCategories(int productId) {
		// A productId of -1 uses every product's query mappings and component columns; any other
		// value limits both to that product.
		LogWriter.GENERAL.info("UEBAComponentsSync.createUEBAPivotColumnsForPredefinedSubCategories()");
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
		query.addJoin(new Join("UEBAReports", "UEBAReportColumnsReRev", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns", new String[] { "COLUMN_ID" },
				new String[] { "COLUMN_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" },
				new String[] { "COLUMN_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping",
				new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.INNER_JOIN));
		// Only predefined reports and predefined columns get pivot columns, and the anomaly
		// message, sub-category name and view details columns are excluded.
		Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"), true, QueryConstants.EQUAL);
		if(productId != -1) {
			criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "IS_PREDEFINED"), true, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), new Long[]{UVHConstants.get("COLUMN_ANOMALY_MSG"), 
																									  UVHConstants.get("COLUMN_SUBCAT_NAME"),
																									  UVHConstants.get("COLUMN_VIEW_DETAILS") }, QueryConstants.NOT_IN));
		query.setCriteria(criteria);
		try {
			List<String> localeColumnNames = UEBAI18N.getLocaleColumnsList("COLUMN_DISPLAY_NAME");
			localeColumnNames.remove(0);
			List<Long> integProductIds = ProductUtil.getIntegratedProductIds(AnomalyModelingUtil.COMPONENT_NAMES);
			// Leaf component reports of all products are read here; the product is matched in each
			// lookup below.
			DataObject compReportsDO = CommonUtil.getPersistence().get("UEBAComponentsReports", new Criteria(Column.getColumn("UEBAComponentsReports", "IS_REPORT"), true, QueryConstants.EQUAL));
			// For -1 the criterion becomes PRODUCT_ID not equal to -1, which reads the component
			// columns of all products; any other value reads only that product's columns.
			DataObject compColumnsDO = CommonUtil.getPersistence().get("UEBAComponentsColumns", new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), productId, productId != -1 ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL));

			DataObject dObj = CommonUtil.getPersistence().get(query);
			DataObject newDObj = new WritableDataObject();
			Iterator<?> itr = dObj.getRows("UEBAReports");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// For each report, its sub-category ids and its column ids are gathered from the
				// joined result before they are paired.
				criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"),QueryConstants.EQUAL);
				Iterator<?> itr1 = dObj.getRows("UEBAReportSubCategoryMapping", criteria);
				Set<Long> subCatIds = new HashSet<>();
				while (itr1.hasNext()) {
					subCatIds.add((Long) ((Row) itr1.next()).get("SUB_CATEGORY_ID"));
				}
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
				itr1 = dObj.getRows("UEBAReportColumnsReRev", criteria);
				Set<Long> ids = new HashSet<>();
				while (itr1.hasNext()) {
					ids.add((Long) ((Row) itr1.next()).get("COLUMN_ID"));
				}
				for (Long subCatId : subCatIds) {
					criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
					Row queryMapRow = dObj.getRow("QueryMapping", criteria);
					// REPORT_ID comes from the QueryMapping PARAMS, and a missing key reads as -1.
					long reportId = new JSONObject((String) queryMapRow.get("PARAMS")).optLong("REPORT_ID", -1);
					Long reportProductId = (Long)queryMapRow.get("PRODUCT_ID");
					// Adds an empty flag object for a product seen for the first time; it reaches
					// COMPONENTS_SYNC_INFO only when a worker run saves the flags.
					JSONObject productSyncInfo = componentsSyncInfo.optJSONObject(ProductConstants.getProductName(reportProductId.intValue()));
					if(productSyncInfo == null) {
						productSyncInfo = new JSONObject();
						componentsSyncInfo.put(ProductConstants.getProductName(Integer.valueOf(reportProductId.intValue())), productSyncInfo);
					}

					criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), ids.toArray(), QueryConstants.IN);
					itr1 = dObj.getRows("UEBAColumns", criteria);
					while (itr1.hasNext()) {
						Row columnRow = (Row) itr1.next();
						// Without a component report (REPORT_ID -1 or 0), the pivot column is
						// created with no child column.
						if (reportId == -1 || reportId == 0) {
							createPivotColumn(columnRow, subCatId, null, dObj, newDObj);
						} else {
							criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "CATEGORY_ID"), reportId, QueryConstants.EQUAL);
							String columnName = (String) columnRow.get("COLUMN_NAME");
							Long columnId = (Long) columnRow.get("COLUMN_ID");
							Criteria newCriteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCatId, QueryConstants.EQUAL);
							newCriteria = newCriteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
							// An existing pivot row's COLUMN_NAME decides which component column
							// is looked up, so a pivot whose name differs from the UEBA column
							// keeps its mapping; otherwise the UEBA column name is used.
							Row pivotrow = dObj.getRow("UEBAPivotColumns", newCriteria);
							if (pivotrow != null) { //Column name scenario - pivot table should be the source of truth
								criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), pivotrow.get("COLUMN_NAME"), QueryConstants.EQUAL));									
							} else {
								criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), columnName, QueryConstants.EQUAL));									
							}
							Row compColumnRow = compColumnsDO.getRow("UEBAComponentsColumns", criteria);
							// A missing component column is created as a UEBA-sourced copy only
							// when all of these hold: the product is integrated, its columns were
							// synced, and its leaf report with this CATEGORY_ID exists. Otherwise
							// the pivot gets no new child.
							if (compColumnRow == null && integProductIds.contains(reportProductId) && productSyncInfo.optBoolean("IS_COLUMNS_SYNCED")) { //If participating product is integrated
								criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"), reportId, QueryConstants.EQUAL);
								criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), reportProductId, QueryConstants.EQUAL));
								Row compReportRow = compReportsDO.getRow("UEBAComponentsReports", criteria);
								if (compReportRow != null) {
									compColumnRow = createComponentColumn(columnRow, reportId, (Long)compReportRow.get("COMPONENT_REPORT_ID"), reportProductId, localeColumnNames);
									newDObj.addRow(compColumnRow);
								}
							}
							createPivotColumn(columnRow, subCatId, compColumnRow, dObj, newDObj);
						}
					}
				}
			}
			LogWriter.GENERAL.info("createUEBAPivotColumnsForPredefinedSubCategories, New dataObject " + newDObj);
			LogWriter.GENERAL.info("createUEBAPivotColumnsForPredefinedSubCategories, update dataObject " + dObj.getOperations().toString());
			// New component and pivot rows are inserted together; pivot rows whose child was
			// filled in are written through dObj.
			DataAccess.add(newDObj);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	
	/**
	 * Builds an unsaved UEBAComponentsColumns row from a UEBA column, adding a " (UEBA)" suffix to
	 * each display name; for example, Source becomes Source (UEBA). It returns null if any step
	 * throws.
	 */
	private static Row createComponentColumn(Row uebaColumnRow, Long categoryId, Long compReportId, Long productId, List<String> localeColumnNames) {
		try {
			Row row = new Row("UEBAComponentsColumns");
			row.set("COLUMN_NAME", uebaColumnRow.get("COLUMN_NAME"));
			row.set("COLUMN_DISPLAY_NAME", uebaColumnRow.get("COLUMN_DISPLAY_NAME_"+UEBAI18N.LOCALE_ENGLISH)+" (UEBA)");
			for(String displayName : localeColumnNames) {
				row.set(displayName, uebaColumnRow.get(displayName) + " (UEBA)");
			}
			row.set("CATEGORY_ID", categoryId);
			row.set("COMPONENT_REPORT_ID", compReportId);
			row.set("COLUMN_DATA_TYPE", uebaColumnRow.get("COLUMN_DATA_TYPE"));
			row.set("PRODUCT_ID", productId);
			row.set("IS_DELETED", false);
			row.set("COLUMN_SOURCE", "UEBA");
			// Values are generated now, before insertion, because createPivotColumn reads this
			// row's COMPONENT_COLUMN_ID in the same pass.
			DataAccess.generateValues(row);
			return row;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}


	/**
	 * Pivot rows are keyed by COLUMN_ID and SUB_CATEGORY_ID. A new row takes the component column
	 * as its child when one is given. An existing row gets a child only when it has none, so a
	 * mapping that is already present is never replaced.
	 */
	private static void createPivotColumn(Row columnRow, Long subCategoryId, Row compColumnRow, DataObject dObj, DataObject newDObj) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnRow.get("COLUMN_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
			Row pivotColumnRow = dObj.getRow("UEBAPivotColumns", criteria);
			if (pivotColumnRow == null) {
				pivotColumnRow = new Row("UEBAPivotColumns");
				pivotColumnRow.set("CHILD_COLUMN_ID", compColumnRow == null ? null : compColumnRow.get("COMPONENT_COLUMN_ID"));
				pivotColumnRow.set("COLUMN_ID", columnRow.get("COLUMN_ID"));
				pivotColumnRow.set("COLUMN_NAME", columnRow.get("COLUMN_NAME"));
				pivotColumnRow.set("SUB_CATEGORY_ID", subCategoryId);
				newDObj.addRow(pivotColumnRow);
			} else {
				if (pivotColumnRow.get("CHILD_COLUMN_ID") == null && compColumnRow != null) {
					pivotColumnRow.set("CHILD_COLUMN_ID", compColumnRow.get("COMPONENT_COLUMN_ID"));
					dObj.updateRow(pivotColumnRow);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Sets REPORT_SOURCE_ID to -1 on every model source row whose sub-category has a QueryMapping
	 * of this product, which makes those models eligible again for mapAnomalyModelsToReports. It
	 * returns false only when the update throws.
	 */
	private static Boolean removeReportSourceMappingForELA(int productId){
		try {
			LogWriter.GENERAL.info("UEBAComponentsSync.removeReportSourceMappingForELA()");
			UpdateQueryImpl uQuery = new UpdateQueryImpl("UEBAReportModelVsReportsSource");
			uQuery.addJoin(new Join("UEBAReportModelVsReportsSource","QueryMapping",new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" },Join.INNER_JOIN));
			uQuery.setCriteria(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId ,QueryConstants.EQUAL));
			uQuery.setUpdateColumn("REPORT_SOURCE_ID", -1L);
			CommonUtil.getPersistence().update(uQuery);
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Deletes this product's UEBAComponentsReports rows whose LEVEL meets the condition against 0.
	 * It returns false only when the delete throws, which leaves IS_ARI_SYNC_COMPLETED unset so
	 * the step is retried.
	 */
	private static Boolean removeOldELAComponentReportsHierarchy(int productId){
		try {
			LogWriter.GENERAL.info("UEBAComponentsSync.removeOldELAComponentReportsHierarchy()");
			DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAComponentsReports");
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), productId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"), 0, 7));
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Re-points pivot columns of predefined sub-categories whose child column belongs to one of
	 * the given component reports. Each pivot is matched to a column of its model's report source:
	 * predefined UEBA columns by their own name in upper case, and all others through
	 * awsPivotColumnNames.
	 */
	private static Boolean updatePivotColumnMappingForAwsReports(Long[] reportIds) {
		
		// Maps pivot COLUMN_NAME values to component column names. A name that is not listed falls
		// back to its upper-case form; for example, awsRegion becomes SOURCE_REGION and
		// eventSource becomes EVENTSOURCE.
		Map<String, String> awsPivotColumnNames = new HashMap<String, String>() {{
			put("sourceIPAddress", "IPADDRESS");
			put("awsRegion", "SOURCE_REGION");
			put("additionalEventData_LoginTo", "LOGINTO");
			put("eventName", "LOG_EVENT_NAME");
			put("requestParameters_userName", "USERNAME");
			put("requestParameters_groupName", "GROUPNAME");
			put("requestParameters_roleName", "ROLE");
			put("requestParameters_policyName", "POLICY_NAME");
			put("requestParameters", "REQUESTPARAMETERS");
			put("requestParameters_bucketName", "BUCKETNAME");
			put("requestParameters_changeBatch_changes;resourceRecordSet;name", "RECORDNAME");
			put("requestParameters_changeBatch_changes;resourceRecordSet;resourceRecords;value", "RECORDVALUE");
			put("requestParameters_changeBatch_changes;action", "RECORDACTION");
		}};
		try{
			LogWriter.GENERAL.info("UEBAComponentsSync.updatePivotColumnMappingForAwsReports()");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAPivotColumns"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "*"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "IS_PREDEFINED"));
			
			query.addJoin(new Join("UEBAPivotColumns", "UEBAComponentsColumns", new String[] { "CHILD_COLUMN_ID" }, new String[] { "COMPONENT_COLUMN_ID" },	Join.INNER_JOIN));
			query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" },	Join.INNER_JOIN));
			query.addJoin(new Join("UEBAPivotColumns", "QueryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" },	Join.INNER_JOIN));

			Criteria queryCriteria = new Criteria(Column.getColumn("UEBAComponentsColumns","COMPONENT_REPORT_ID"),reportIds,QueryConstants.IN);
			queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("QueryMapping","IS_PREDEFINED"),true,QueryConstants.EQUAL));
			query.setCriteria(queryCriteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);

			// Second query: every model source row joined with the component columns of its source
			// report, used to find the source for each sub-category and the columns inside it.
			query = new SelectQueryImpl(Table.getTable("UEBAReportModelVsReportsSource"));
			query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "*"));

			query.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAComponentsColumns", new String[] { "REPORT_SOURCE_ID" }, new String[] { "COMPONENT_REPORT_ID" },	Join.INNER_JOIN));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Iterator<?> itr = dObj.getRows("UEBAPivotColumns");
				while(itr.hasNext()) {
					Row pivotRow = (Row) itr.next();
					Long subCategoryId = (Long)pivotRow.get("SUB_CATEGORY_ID");
					Long columnId = (Long)pivotRow.get("COLUMN_ID");
					String pivotColumnName = (String)pivotRow.get("COLUMN_NAME"); 
					Row uebaColumnRow = dObj.getRow("UEBAColumns", new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
					String columnName = (String)uebaColumnRow.get("COLUMN_NAME");
					Boolean isPredefinedColumn = (Boolean)uebaColumnRow.get("IS_PREDEFINED");
					// USERNAME is looked up as CALLER, and other names are upper-cased; for
					// example, Region becomes REGION.
					columnName = columnName.equalsIgnoreCase("USERNAME") ? "CALLER": columnName;
					Row reportRow = dataObject.getRow("UEBAReportModelVsReportsSource", new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
					Long reportSourceId = (Long)reportRow.get("REPORT_SOURCE_ID");
					Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), reportSourceId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), columnName.toUpperCase(), QueryConstants.EQUAL));
					Row columnRow = dataObject.getRow("UEBAComponentsColumns", criteria);
					// A matched predefined column also copies the component column's name onto the
					// pivot row.
					if(isPredefinedColumn && columnRow != null){
						pivotRow.set("CHILD_COLUMN_ID",columnRow.get("COMPONENT_COLUMN_ID"));
						pivotRow.set("COLUMN_NAME",columnRow.get("COLUMN_NAME"));
						dObj.updateRow(pivotRow);
					} else {
						// Otherwise the pivot is renamed to the mapped name even when no such
						// component column exists, and in that case its child is set to null.
						String awsPivotColumnName = awsPivotColumnNames.getOrDefault(pivotColumnName, pivotColumnName.toUpperCase());
						criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), reportSourceId, QueryConstants.EQUAL);
						criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), awsPivotColumnName, QueryConstants.EQUAL));
						columnRow = dataObject.getRow("UEBAComponentsColumns", criteria);
						if(columnRow != null){
							pivotRow.set("CHILD_COLUMN_ID",columnRow.get("COMPONENT_COLUMN_ID"));
						} else {
							pivotRow.set("CHILD_COLUMN_ID",null);
						}
						pivotRow.set("COLUMN_NAME",awsPivotColumnName);
						dObj.updateRow(pivotRow);
					}
				}
				CommonUtil.getPersistence().update(dObj);
			}
			// Returns true even when no pivot rows matched, and false only on an exception.
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Clears CHILD_COLUMN_ID on every pivot row whose child is a component column of this product,
	 * so that later steps can map them again. It returns false only when the update throws.
	 */
	private static Boolean removeELAReportPivotMapping(int productId){
		try {
			LogWriter.GENERAL.info("UEBAComponentsSync.removeELACustomReportPivotMapping()");
			UpdateQueryImpl uQuery = new UpdateQueryImpl("UEBAPivotColumns");
			uQuery.addJoin(new Join("UEBAPivotColumns","UEBAComponentsColumns",new String[] { "CHILD_COLUMN_ID" }, new String[] { "COMPONENT_COLUMN_ID" },Join.INNER_JOIN));
			uQuery.setCriteria(new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), productId ,QueryConstants.EQUAL));
			uQuery.setUpdateColumn("CHILD_COLUMN_ID", null);
			CommonUtil.getPersistence().update(uQuery);
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Fills the cleared child of pivot columns used by non-predefined models of this product. The
	 * pivot COLUMN_NAME must exactly equal a component column name in the model's report source;
	 * pivots with no match keep a null child.
	 */
	private static Boolean mapELACustomReportPivotColumns(int productId){
		try {
			LogWriter.GENERAL.info("UEBAComponentsSync.mapELACustomReportPivotColumns()");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "*"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
			query.addJoin(new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[] { "MODEL_ID" },new String[] { "MODEL_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAComponentsColumns", new String[] { "REPORT_SOURCE_ID" }, new String[] { "COMPONENT_REPORT_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAPivotColumns", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("UEBAPivotColumns", "QueryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "CHILD_COLUMN_ID"), null, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));
			query.setCriteria(criteria);
		
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Iterator<?> itr = dObj.getRows("UEBAPivotColumns");
				while(itr.hasNext()) {
					Row pivotRow = (Row) itr.next();
					Long subCategoryId = (Long)pivotRow.get("SUB_CATEGORY_ID");
					String columnName = (String)pivotRow.get("COLUMN_NAME"); 
					// The source row is found by sub-category alone, within rows already limited
					// to this product's mappings.
					Row reportRow = dObj.getRow("UEBAReportModelVsReportsSource", new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
					Long reportSourceId = (Long)reportRow.get("REPORT_SOURCE_ID");
					criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), reportSourceId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), columnName, QueryConstants.EQUAL));
					Row columnRow = dObj.getRow("UEBAComponentsColumns", criteria);
					if(columnRow != null){
						Long childColumnId = (Long)columnRow.get("COMPONENT_COLUMN_ID");
						pivotRow.set("CHILD_COLUMN_ID",	childColumnId);
						dObj.updateRow(pivotRow);
					}
				}
			}
			// The update is issued outside the isEmpty check, so it also runs on an empty result.
			CommonUtil.getPersistence().update(dObj);
		return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
}
