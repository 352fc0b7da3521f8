/*
 * Counts feature usage for web requests. A lazily created singleton loads three things once: the
 * API-to-feature mapping rows, the stored count rows (kept in an in-memory data object) and the
 * flush thresholds from system parameters. For each tracked request with an accepted path prefix
 * and an already committed response, track finds the matching mapping row and builds a feature
 * name from it. It then increments that feature's count row in memory or adds a new one. The
 * in-memory counts are persisted when the click counter reaches the configured maximum, when the
 * refresh interval has passed, or when update is called directly.
 */
package com.zoho.za.ueba.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.sql.Connection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class UEBAMETracker {

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly
	 * constructed tracker.
	 */
	private static volatile UEBAMETracker instance = null;

	/**
	 * Holds the mapping rows with IS_API true, sorted by METRACKER_ID ascending; getMETrackerRow
	 * walks them in that order.
	 */
	private DataObject dataObject = null;
	/**
	 * Holds every count row read at startup plus every row added or changed since; update writes
	 * this whole object back.
	 */
	private DataObject updateDO = null;

	private String urlPath;
	/**
	 * Number of counted clicks since the last flush; updateCountTable resets it to zero after each
	 * flush.
	 */
	private int noOfClicks;
	/**
	 * In milliseconds; the MAX_REFRESH_TIME parameter is in minutes, so a value of 5 becomes
	 * 300000.
	 */
	private long maxRefreshTime;
	private long maxClickCount;
	/**
	 * Starting at -1 makes the elapsed time on the first counted click roughly the current epoch
	 * milliseconds, so that click flushes at once for any realistic maxRefreshTime.
	 */
	private long countLastUpdateMills = -1;

	private static final String EQUALS = "EQUALS";
	private static final String NOT_EQUALS = "NOT_EQUALS";
	private static final String CONTAINS = "CONTAINS";
	private static final String REQUEST_COLUMN_NAME = "REQUEST_COLUMN_NAME";

	/**
	 * Each loader catches and logs its own exceptions, so a failed load leaves its field null or
	 * zero and construction still completes.
	 */
	private UEBAMETracker() {
		try {
			getMappingURLs();
			getCountDetails();
			getMaxUpdateCountAndTime();
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	public static UEBAMETracker getInstance() {
		if (instance == null) {
			synchronized (UEBAMETracker.class) {
				if (instance == null) {
					instance = new UEBAMETracker();
				}
			}
		}
		return instance;
	}

	public synchronized void track(HttpServletRequest request, HttpServletResponse response, String urlPathWithMethod) {
		try {
			// The path is stored on the shared singleton; tracking runs one request at a time, so
			// each request reads its own path.
			this.urlPath = urlPathWithMethod;
			// Counting happens only after the response has been committed.
			if (accept()) {
				if (response.isCommitted()) {
					checkAndUpdateClickCount(request);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private boolean accept() {
		return urlPath.startsWith("/RestAPI/WC/") || urlPath.startsWith("/servlet/") || urlPath.startsWith("/runQuery.do") || urlPath.startsWith("/emberAPI/") || urlPath.startsWith("/loginAction");
	}

	private void checkAndUpdateClickCount(HttpServletRequest request) {
		try {
			Row metrackerRow = getMETrackerRow(request);
			if (metrackerRow != null) {
				// REQUEST_COLUMN_NAME names a request parameter whose value later selects the
				// report or card whose name goes into the feature name; the value is null when the
				// mapping sets no such column.
				String requestColumnValue = metrackerRow.get(REQUEST_COLUMN_NAME) != null ? request.getParameter(metrackerRow.get(REQUEST_COLUMN_NAME).toString()) : null;
				updateCountDO(metrackerRow, requestColumnValue);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the first mapping row whose parameter criteria matches the request; otherwise the last
	 * mapping row without a parameter name, or null.
	 */
	private Row getMETrackerRow(HttpServletRequest request) {
		Row metrackerRow = null;
		try {
			if (dataObject != null) {
				// Picks the mapping rows whose RESTAPI_URL matches the current path.
				Criteria c = new Criteria(new Column("UEBAMETrackerRestApiMapping", "RESTAPI_URL"), urlPath, 0, false);
				Iterator itr = dataObject.getRows("UEBAMETrackerRestApiMapping", c);
				while (itr.hasNext()) {
					Row restapiMappedRow = (Row) itr.next();
					Object paramName = restapiMappedRow.get("PARAM_NAME");
					if (paramName != null) {
						String currentRequestParamValue = null;
						// Parameters may also arrive inside a JSON body under req or request,
						// optionally Base64-encoded. A key found in that JSON wins; otherwise the
						// plain request parameter is used.
						if (request.getParameterMap().containsKey("req") || request.getParameterMap().containsKey("request")) {
							String req = request.getParameter("req");
							if (req == null) {
								req = request.getParameter("request");
							}
							JSONObject reqJson = new JSONObject(Base64.isBase64(req) ? new String(Base64.decodeBase64(req)) : req);
							Object reqValue = reqJson.opt(paramName.toString());
							currentRequestParamValue = reqValue != null ? reqValue.toString() : request.getParameter(paramName.toString());
						} else {
							currentRequestParamValue = request.getParameter(paramName.toString());
						}
						Object paramValue = restapiMappedRow.get("PARAM_VALUE");
						String criteria = restapiMappedRow.get("CRITERIA_VALUE").toString();
						// A mapping with a parameter name but no parameter value matches on the
						// name alone, whatever the request carries.
						if (paramValue == null) {
							return restapiMappedRow;
						}
						// Example with PARAM_VALUE "user": under EQUALS a request value of "USER"
						// matches; under NOT_EQUALS a missing parameter (null) matches; under
						// CONTAINS a null value never matches. Any other criteria string matches
						// nothing, and the loop moves on.
						switch (criteria) {
						case EQUALS:
							if (paramValue.toString().equalsIgnoreCase(currentRequestParamValue)) {
								return restapiMappedRow;
							}
							break;
						case NOT_EQUALS:
							if (!paramValue.toString().equalsIgnoreCase(currentRequestParamValue)) {
								return restapiMappedRow;
							}
							break;
						case CONTAINS:
							if (currentRequestParamValue != null && currentRequestParamValue.contains(paramValue.toString())) {
								return restapiMappedRow;
							}
							break;
						}
					} else {
						// Fallback rows do not end the loop, so a later parameter row can still
						// match and be returned instead.
						metrackerRow = restapiMappedRow;
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return metrackerRow;
	}

	private void updateCountDO(Row metrackerRow, String requestColumnValue) {
		try {
			// The cast unboxes, so METRACKER_ID must hold a Long.
			long featureID = (long) metrackerRow.get("METRACKER_ID");
			Object reportId = metrackerRow.get("TABLE_NAME");
			String featureName;
			// With a TABLE_NAME, a looked-up name X and METRACKER_NAME Y give the feature name "X
			// (Y)". Counts are therefore kept separately for each looked-up report or card.
			if (metrackerRow.get("TABLE_NAME") != null) {
				featureName = getFeatureName(reportId.toString(), requestColumnValue) + " (" + metrackerRow.get("METRACKER_NAME") + ")";
			} else {
				featureName = (String) metrackerRow.get("METRACKER_NAME");
			}
			// Count rows are keyed by feature ID plus feature name; a pair not yet present gets a
			// new row with COUNT 1.
			if (!updateDO.isEmpty()) {
				Criteria c = new Criteria(new Column("UEBAMETrackerCount", "FEATURE_ID"), featureID, 0);
				c = c.and(new Criteria(new Column("UEBAMETrackerCount", "FEATURE_NAME"), featureName, 0));
				Row row = updateDO.getRow("UEBAMETrackerCount", c);
				if (row != null) {
					row.set("COUNT", (long) row.get("COUNT") + 1);
					updateDO.updateRow(row);
				} else {
					newCountRowCreation(featureID, featureName);
				}
			} else {
				newCountRowCreation(featureID, featureName);
			}
			// Runs after every increment or addition, so each counted click advances the flush
			// counter.
			updateCountTable();
		} catch (Exception e) {
			// For a NullPointerException the mapping name is logged first, so the failing mapping
			// can be identified.
			if (e instanceof NullPointerException) {
				LogWriter.EXCEPTION.severe("Exception in METrack updateCountDO : " + metrackerRow.get("METRACKER_NAME"));
			}
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private void updateCountTable() {
		try {
			noOfClicks++;
			// With maxClickCount 50, the flush happens on exactly the 50th click since the last
			// flush. It also happens on any click arriving more than maxRefreshTime ms after the
			// last flush; time is checked only when a click arrives.
			if (noOfClicks == maxClickCount || ((System.currentTimeMillis() - countLastUpdateMills) > maxRefreshTime)) {
				update();
				noOfClicks = 0;
				countLastUpdateMills = System.currentTimeMillis();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private void newCountRowCreation(long featureID, String featureName) {
		try {
			Row row = new Row("UEBAMETrackerCount");
			row.set("FEATURE_ID", featureID);
			row.set("FEATURE_NAME", featureName);
			row.set("COUNT", (long) 1);
			updateDO.addRow(row);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Shares the instance monitor with track, so an external flush never interleaves with a click
	 * being counted. An empty data object is not written.
	 */
	public synchronized void update() {
		try {
			if (!updateDO.isEmpty()) {
				CommonUtil.getPersistence().update(updateDO);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Does not flush; counts not yet written by update are dropped.
	 */
	public void destroy() {
		dataObject = null;
		updateDO = null;
	}

	/**
	 * Returns an empty string when no row is found or the lookup fails. Only UEBAReports and
	 * UEBACardCatalog set the input and output column names.
	 */
	private String getFeatureName(String tableName, String columnValue) {
		String featureName = "";
		DataSet ds = null;
		Connection conn = null;
		try {
			String inputColumnName = "", columnName = "";
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if (tableName.equalsIgnoreCase("UEBAReports")) {
				inputColumnName = "UEBA_REPORT_ID";
				columnName = "SUB_CATEGORY_REPORT_NAME_en_US";
				query.addSelectColumn(Column.getColumn("SubCategory", columnName));
				// The report's display name lives in SubCategory, reached through the
				// report-to-subcategory mapping table.
				query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));
				query.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
			} else if (tableName.equalsIgnoreCase("UEBACardCatalog")) {
				inputColumnName = "CARD_ID";
				columnName = "CARD_NAME_en_US";
				query.addSelectColumn(Column.getColumn(tableName, columnName));
			}
			query.setCriteria(new Criteria(new Column(tableName, inputColumnName), columnValue, 0));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, conn);
			if (ds.next()) {
				featureName = ds.getAsString(columnName);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		} finally {
			// Runs on success and on failure, so the connection is always released.
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return featureName;
	}

	private void getMappingURLs() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAMETrackerRestApiMapping"));
			query.addSelectColumn(new Column("UEBAMETrackerRestApiMapping", "*"));
			query.addSortColumn(new SortColumn("UEBAMETrackerRestApiMapping", "METRACKER_ID", true));
			// Only mappings flagged as APIs are loaded.
			Criteria c1 = new Criteria(new Column("UEBAMETrackerRestApiMapping", "IS_API"), true, 0);
			query.setCriteria(c1);
			dataObject = CommonUtil.getPersistence().get(query);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	private void getCountDetails() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAMETrackerCount"));
			query.addSelectColumn(new Column("UEBAMETrackerCount", "*"));
			// Loading every stored count row lets increments continue from the persisted totals
			// rather than from zero.
			updateDO = CommonUtil.getPersistence().get(query);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	private void getMaxUpdateCountAndTime() {
		try {
			JSONObject sysParam = GeneralUtil.getSysParams();
			// If a key is missing, getLong throws and the remaining thresholds stay 0. With
			// maxClickCount 0 the click counter, which is at least 1 when checked, never equals
			// it, so only elapsed time triggers a flush.
			maxRefreshTime = sysParam.getLong("MAX_REFRESH_TIME") * 60 * 1000;
			maxClickCount = sysParam.getLong("MAX_CLICK_COUNT");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
