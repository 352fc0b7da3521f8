/*
 * Handles the settings screen for predefined reports. It enables and disables report categories,
 * subcategory groups and single reports, switches peer groups and real-time anomaly detection, and
 * builds the JSON lists and counts that the screen shows. A disable request first asks
 * isLastReport whether the module would still have a visible, enabled report. The toggle then
 * loads QueryMapping rows joined up to the target row and passes them to updateReportStatus. That
 * method flips REPORT_ENABLED and cascades the flag to QueryMapping, using getDisableList so that
 * a subcategory still reachable through another enabled path stays on. Most failures are logged
 * and turned into empty or false results instead of being thrown.
 */
package com.zoho.za.ueba.client.api.reports.predefinedreports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.analytics.RealTimeADManager;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; every method is static and runs its own queries through the persistence layer or
 * a raw RelationalAPI connection, so calls can come in any order.
 */
public class PredefinedReportsHandler {

	/**
	 * Returns TRUE when at least one row still matches the given criteria plus the enabled and
	 * visible filters, meaning the disable may go ahead. Callers pass criteria that exclude the
	 * target id and fix the module, for example CATEGORY_ID != 5 and MODULE_ID = 2. If the lookup
	 * throws, the initial TRUE is returned.
	 */
	public static Boolean isLastReport(Criteria criteria, Long userId, boolean isAdmin) {
		Boolean status = Boolean.TRUE;
		try {
			// All four levels must be enabled and the category must also be visible by default
			// before a remaining report counts.
			criteria = criteria.and(Column.getColumn("CategoryTable", "REPORT_ENABLED"),Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"),Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"),Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("UEBAReports", "REPORT_ENABLED"),Boolean.TRUE, QueryConstants.EQUAL);
			// For a non-admin, only reports assigned to this user that are not predefined count,
			// so the check runs against the user's own custom reports.
			if(!isAdmin) {
				criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports","USER_ID"),userId,QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels","IS_PREDEFINED"),false,QueryConstants.EQUAL));
			}
			
			// Fetches rows from the six listed tables that match the criteria; only whether the
			// result is empty is used.
			DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(Arrays.asList("ModuleTable", "CategoryTable", "SubCategoryGroup", "UEBAReports", "UEBAReportModels", "UserUEBAReports"), criteria);
			if (dataObject.isEmpty()) {
				status =  Boolean.FALSE;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}

	
	/**
	 * Enables or disables a whole category. The returned JSON holds "result" (false when the
	 * last-report guard refused a disable) and, when a visible enabled category exists afterwards,
	 * "reportId". When an exception is thrown, the object comes back without "result".
	 */
	public static JSONObject toggleReportforCategory(Long moduleId, Long categoryId, Boolean reportStatus, HttpServletRequest request, Long userId, boolean isAdmin) {
		JSONObject jsonObject = new JSONObject();
		Boolean status = Boolean.TRUE;
		try {
			// Gets the display name used in the audit text; converting the id to int through its
			// string form throws for ids beyond int range, and that lands in the catch.
			String reportName = CollectionManager.getInstance().getCategory(Integer.parseInt(categoryId.toString())).getCategoryName();
			// Only a disable can leave the module empty, so enabling skips the guard and status
			// stays TRUE.
			if(!reportStatus) {
				Criteria reportCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, QueryConstants.NOT_EQUAL);
				reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"),moduleId,QueryConstants.EQUAL));
				status = isLastReport(reportCriteria, userId, isAdmin);
			}
			if(status) {
				// Loads every QueryMapping row whose subcategory is mapped to a report in any
				// group of this category, plus the CategoryTable row, so that updateReportStatus
				// finds all of them in one DataObject. Because the joins are inner joins, the
				// category row is loaded only when at least one such mapping exists.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "REPORT_ENABLED"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
				selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_ENABLED"));
				selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
				selectQuery.addJoin(new Join("QueryMapping","UEBAReportSubCategoryMapping",new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReports","SubCategoryGroup",new String[]{"REPORT_CATEGORY_ID"},new String[]{"GROUP_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("SubCategoryGroup","CategoryTable",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},Join.INNER_JOIN));
				selectQuery.setCriteria(new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				// Writes the new flag to the category and cascades it to the loaded QueryMapping
				// rows in a single persistence update.
				updateReportStatus(dataObject, "CategoryTable", reportStatus);
				HttpSession session = request.getSession();
				// Make the first enabled, visible category of the module the current one
				selectQuery = new SelectQueryImpl(Table.getTable("CategoryTable"));
				Criteria categoryCriteria = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
				categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
				categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL));
				// Ascending priority, so the first row read below is the highest-priority category
				// still enabled and visible.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"),true));
				selectQuery.setCriteria(categoryCriteria);
				selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "*"));
				dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()) {
					Row row = (Row) dataObject.getRow("CategoryTable");
					Long currentCategoryId = Long.parseLong(row.get("CATEGORY_ID").toString());
					// This runs on enable as well as disable, so either toggle resets the
					// session's current category and report to this top category and its first
					// report.
					Long currentReportId = ReportUtil.getFirstReportId(currentCategoryId);
					session.setAttribute("REPORT_CATEGORY_ID", currentCategoryId);
					session.setAttribute("REPORT_MODEL_ID",currentReportId);
					jsonObject.putOpt("reportId", currentReportId);
				}
				// Success audits record the enable or disable action that actually ran, with the
				// category name as detail.
				if(reportStatus) {
					TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_CATEGORY_ENABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_category_enabled_successfully", reportName);
				} else {
					TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_CATEGORY_DISABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_category_disabled_successfully", reportName);
				}
			} else {
				// Reached only when the guard refused a disable; it records a failed disable and
				// leaves "result" false.
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_CATEGORY_DISABLE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.report_category_disabled_failed", reportName);
			}
			jsonObject.putOpt("result", status);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return jsonObject;
	}

	
	/**
	 * Same flow as the category toggle, one level lower, for a subcategory group. It does not
	 * touch the session, so the returned JSON carries only "result".
	 */
	public static JSONObject toggleReportforGroup(Long moduleId, Long groupId, Boolean reportStatus, HttpServletRequest request, Long userId, boolean isAdmin) {
		JSONObject jsonObject = new JSONObject();
		Boolean status = Boolean.TRUE;
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			String reportName = CollectionManager.getInstance().getSubcategoryGroup(Integer.parseInt(groupId.toString())).getGroupName();
			// Group names that start with this prefix are resource keys; they are resolved with
			// the ".group_name" suffix for the audit text, and any other name is used as stored.
			if(reportName.startsWith("ueba.subcategory_group")) {
				reportName = rb.getString(reportName + ".group_name");
			}
			if(!reportStatus) {
				// Excludes this group while keeping the module filter, so the guard asks whether
				// any other enabled group's report remains in the module.
				Criteria reportCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL);
				reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"),moduleId,QueryConstants.EQUAL));
				status = isLastReport(reportCriteria, userId, isAdmin);
			}
			if(status) {
				// The joins stop at SubCategoryGroup, so the DataObject holds the group row and
				// the QueryMapping rows of all subcategories mapped to the group's reports.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "REPORT_ENABLED"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
				selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"));
				selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
				selectQuery.addJoin(new Join("QueryMapping","UEBAReportSubCategoryMapping",new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReports","SubCategoryGroup",new String[]{"REPORT_CATEGORY_ID"},new String[]{"GROUP_ID"},Join.INNER_JOIN));
				selectQuery.setCriteria(new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupId, QueryConstants.EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				updateReportStatus(dataObject, "SubCategoryGroup", reportStatus);
				if(reportStatus) {
					TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_SUBCATEGORY_ENABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_subcategory_enabled_successfully", reportName);
				} else {
					TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_SUBCATEGORY_DISABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_subcategory_disabled_successfully", reportName);
				}
			} else {
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_SUBCATEGORY_DISABLE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.report_subcategory_disabled_failed", reportName);
			}
			jsonObject.putOpt("result", status);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return jsonObject;
	}

	
	/**
	 * Same flow for a single report: the guard excludes this report id within the module, and the
	 * cascade covers the subcategories mapped to this report only.
	 */
	public static JSONObject toggleReport(Long moduleId, Long reportid, Boolean reportStatus, HttpServletRequest request, Long userId, boolean isAdmin) {
		JSONObject jsonObject = new JSONObject();
		try {
			Boolean status = Boolean.TRUE;
			String reportName = ReportUtil.getReportNameFromId(reportid);
			if(!reportStatus) {
				Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportid, QueryConstants.NOT_EQUAL);
				reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "MODULE_ID"),moduleId,QueryConstants.EQUAL));
				status = isLastReport(reportCriteria, userId, isAdmin);
			}
			if(status) {
				// Loads the report row with its subcategory mappings and their QueryMapping rows;
				// no group or category rows are needed at this level.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "REPORT_ENABLED"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
				selectQuery.addJoin(new Join("QueryMapping","UEBAReportSubCategoryMapping",new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
				selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportid, QueryConstants.EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				updateReportStatus(dataObject, "UEBAReports", reportStatus);
				if(reportStatus) {
					TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_ENABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_enabled_successfully", reportName);
				} else {
					TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_DISABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.report_disabled_successfully", reportName);
				}
			} else {
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_DISABLE, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.report_disabled_failed", reportName);
			}
			jsonObject.putOpt("result", status);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return jsonObject;
	}
	
	/**
	 * Sets the real-time flag per subcategory from param, a map of subcategory id string to
	 * boolean, and caps the total number of enabled flags at 25. It starts from getRTAEnabledCount
	 * and adjusts the count only for rows whose stored flag differs. Example: 24 enabled, and the
	 * request turns on two new ones and keeps one already on, giving 26, so nothing is written and
	 * the result is status false with rtaEnabledCount 24.
	 */
	static JSONObject toggleRealTimeAD(JSONObject param, Long userId, boolean isAdmin) {
		JSONObject object = new JSONObject();
		try {
			Set<String> ids = param.keySet();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping","QUERY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping","SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping","IS_REAL_TIME_ML_CONFIGURED"));
			// The keys of param become the IN list; only rows for the product id in that constant
			// can change, so ids of other products are skipped without notice.
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping","SUB_CATEGORY_ID"),ids.toArray(),QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"),ProductConstants.PRODUCT_ID_ME_ELA, QueryConstants.EQUAL));
			// A non-admin may change only subcategories mapped to their own non-predefined
			// reports; their other ids simply do not load.
			if(!isAdmin) {
				selectQuery.addJoin(new Join("QueryMapping","UEBAReportSubCategoryMapping",new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UEBAReportModels",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports","USER_ID"),userId,QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels","IS_PREDEFINED"),false,QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(selectQuery);
			// rtaEnabledCount keeps the stored total for the rejection reply, while rtaEnableCount
			// tracks the total as it would be after this request.
			int rtaEnabledCount = getRTAEnabledCount();
			int rtaEnableCount = rtaEnabledCount;
			// Nothing to change returns an empty object with no "status" key.
			if(dataObject.isEmpty()) {
				return object;
			}
			Iterator iterator = dataObject.getRows("QueryMapping");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// The key is looked up by the row id's string form, for example "17"; a row whose
				// id is not a key in param throws JSONException, and the catch then reports status
				// false.
				boolean rtaStatus = param.getBoolean(String.valueOf(row.get("SUB_CATEGORY_ID")));
				if(row.get("IS_REAL_TIME_ML_CONFIGURED").equals(rtaStatus) == false) {
					// Enabling a previously off row adds one and disabling a previously on row
					// subtracts one; unchanged rows leave the count alone.
					rtaEnableCount = rtaStatus ? rtaEnableCount+1 : rtaEnableCount-1 ; 
					row.set("IS_REAL_TIME_ML_CONFIGURED",rtaStatus);
					dataObject.updateRow(row);
				}
			}
			// The limit is checked against the total after all changes; if it is exceeded, the
			// modified DataObject is discarded without being saved.
			if(rtaEnableCount<=25) {
				object.put("status",true);
				object.put("rtaEnabledCount",rtaEnableCount);
				// The flags are saved first and RealTimeADManager is told to refresh afterwards,
				// so that it sees the new values.
				CommonUtil.getPersistence().update(dataObject);
				RealTimeADManager.getInstance().update();
			} else {
				object.put("status",false);
				object.put("rtaEnabledCount",rtaEnabledCount);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			object.put("status",false);
		}
		
		return object;
	}


	/**
	 * Writes IS_PG_ENABLED directly on the report row with an UpdateQuery and records an audit
	 * entry. It returns true unless an exception is thrown, which is logged and reported as false.
	 */
	public static boolean togglePGForReport(Long reportId, Boolean enablePGForReport, HttpServletRequest request) {
		try {
			String reportName = ReportUtil.getReportNameFromId(reportId);
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			UpdateQuery upquery = new UpdateQueryImpl("UEBAReports");
			upquery.setUpdateColumn("IS_PG_ENABLED", enablePGForReport);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);
			if(enablePGForReport) {
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_PG_ENABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.pg_enabled_for_report_successfully", reportName);
			} else {
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.REPORT_SETTINGS, TechinicianAuditActions.REPORT_PG_DISABLE, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.pg_disabled_for_report_successfully", reportName);
			}
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	
	/**
	 * Lists the user's reports in one subcategory group, in priority order. Each entry has its
	 * subcategories with their real-time support and state, and an effective enabled flag that is
	 * true only when the category, the group and the report are all enabled. Example: the category
	 * is on, the group is off and the report is on, so isEnabled is false and
	 * isParentCategoryEnabled is false.
	 */
	public static JSONArray getSubCategory(int id, ADSResourceBundle rb, Long userId) {
        JSONArray jsonArray = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "*"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory","REPORT_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory","SUB_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"));
            selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_ENABLED"));
			// Inner joins mean a report appears only if it has at least one subcategory mapping
			// with a QueryMapping row and belongs to a group and category.
			selectQuery.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[]{"REPORT_CATEGORY_ID"}, new String[]{"GROUP_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			Criteria criteria =new Criteria(Column.getColumn("UEBAReports","REPORT_CATEGORY_ID"), id, QueryConstants.EQUAL);
			// The UserUEBAReports join plus USER_ID limits the list to reports assigned to this
			// user.
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId,QueryConstants.EQUAL)));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "PRIORITY"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				// All rows share the same group id and so the same category, which makes the first
				// CategoryTable and SubCategoryGroup rows enough to read the parent flags.
				Row row = (Row)dataObject.getFirstRow("CategoryTable");
                Boolean isCategoryEnabled = (Boolean)row.get("REPORT_ENABLED");
                row = (Row) dataObject.getFirstRow("SubCategoryGroup");
                isCategoryEnabled = isCategoryEnabled && (Boolean)row.get("REPORT_ENABLED");
                Iterator iterator = dataObject.getRows("UEBAReports");
                while(iterator.hasNext()){
                    row = (Row)iterator.next();
                    int reportId = Integer.parseInt(row.get("UEBA_REPORT_ID").toString());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("id",reportId);
                    jsonObject.putOpt("name",rb.getString((String) row.get("UEBA_REPORT_NAME")));
                    jsonObject.putOpt("isEnabled",isCategoryEnabled && (Boolean)row.get("REPORT_ENABLED") );
                    jsonObject.putOpt("isParentCategoryEnabled",isCategoryEnabled);
					jsonObject.put("isClusterModelAvailable", PeerGroupsUtil.isClusterModelAvailable(Long.valueOf(reportId),true));
					// The peer-group flag is reported only when a cluster model is available for
					// the report; otherwise it is forced to false, whatever IS_PG_ENABLED holds.
					jsonObject.putOpt("isPGEnabled",jsonObject.getBoolean("isClusterModelAvailable") ? row.get("IS_PG_ENABLED") : false);
                    // The object is added to the array before subCategoryList is filled; the array
                    // holds the same object, so the key added later still shows in the output.
                    jsonArray.put(jsonObject);
                    // Subcategories are filtered from the already loaded DataObject by report id,
                    // so no query runs per report.
                    Iterator<?> itr = dataObject.getRows("UEBAReportSubCategoryMapping",new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"),Integer.valueOf(reportId),QueryConstants.EQUAL));
                    List<Object> ids = new ArrayList<>();
                    JSONArray jArray = new JSONArray();
                    while (itr.hasNext()) {
                        Long subCategoryId = (Long)((Row)itr.next()).get("SUB_CATEGORY_ID");
                        ids.add(subCategoryId);
						row = (Row)dataObject.getRow("SubCategory", new Criteria(Column.getColumn("SubCategory","SUB_CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL));
						JSONObject jObj = new JSONObject();
                        jObj.putOpt("id",subCategoryId);
						String subCategoryName = row.get("SUB_CATEGORY").toString();
						// Stored names with this prefix are resource keys, resolved with the
						// ".sub_category_name" suffix; other names are shown as stored.
						if(subCategoryName.startsWith("ueba.sub_category.")) {
							subCategoryName = rb.getString(subCategoryName + ".sub_category_name");
						}
				    	jObj.putOpt("name",subCategoryName);
						row = (Row) dataObject.getRow("QueryMapping", new Criteria(Column.getColumn("QueryMapping","SUB_CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL));
						// Real time is offered only for subcategories of the product id in that
						// constant; isRTAEnabled is the raw stored flag regardless of support.
						jObj.put("isRTASupported",(((Long)row.get("PRODUCT_ID")).longValue() == ProductConstants.PRODUCT_ID_ME_ELA));
						jObj.putOpt("isRTAEnabled",row.get("IS_REAL_TIME_ML_CONFIGURED"));
                        jArray.put(jObj);
                    }
					jsonObject.put("subCategoryList",jArray);
                }
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return jsonArray;
	}

	
	/**
	 * Lists the subcategory groups of one category that hold at least one report for the user,
	 * with enabled and total report counts. enabledCount is forced to 0 when either the category
	 * or the group is disabled. Example: category on, group on, 3 of the user's 5 reports enabled
	 * gives enabledCount 3 and totalCount 5.
	 */
	public static JSONArray getCategoryGroup(int categoryId, ADSResourceBundle rb, Long userId) {
        JSONArray jsonArray = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_ENABLED"));
            // Joining to the user's reports drops groups where the user has no report; the
            // CategoryTable join added later supplies the parent flag.
            selectQuery.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"},Join.INNER_JOIN));
            selectQuery.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"),userId, QueryConstants.EQUAL)));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("SubCategoryGroup", "PRIORITY"), true));
			selectQuery.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"},Join.INNER_JOIN));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				// Every group here belongs to categoryId, so one CategoryTable row gives the
				// parent state for all of them.
				Row row = ( Row)dataObject.getFirstRow("CategoryTable");
                Boolean isCategoryEnabled = (Boolean)row.get("REPORT_ENABLED");
                Iterator iterator = dataObject.getRows("SubCategoryGroup");

                while(iterator.hasNext()){
                    row = (Row)iterator.next();
                    int groupId = Integer.parseInt(row.get("GROUP_ID").toString());
                    String groupName = (String)row.get("GROUP_NAME");
					if(groupName.startsWith("ueba.subcategory_group")) {
						groupName = rb.getString(groupName + ".group_name");
					}
                    Boolean isEnabled = isCategoryEnabled && Boolean.parseBoolean(row.get("REPORT_ENABLED").toString());
                    // Each group costs up to two count queries plus the isRTAEnabled query below,
                    // so the number of queries grows with the number of groups.
                    Integer enabledCount = isEnabled ? getReportEnabledCount(groupId, true, userId) : 0;
                    Integer totalCount = getReportEnabledCount(groupId, false, userId);

                    // A group with none of the user's reports is left out of the list.
                    if(totalCount > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("id", groupId);
                        // True if any report in this group, assigned to the user, has a
                        // subcategory with real time configured.
                        jsonObject.putOpt("isRTAEnabled", isRTAEnabled("UEBAReports", "REPORT_CATEGORY_ID", groupId, userId));
                        jsonObject.putOpt("name", groupName);
                        jsonObject.putOpt("isEnabled", isEnabled);
                        jsonObject.putOpt("isParentCategoryEnabled", isCategoryEnabled);
                        jsonObject.putOpt("enabledCount", enabledCount);
                        jsonObject.putOpt("totalCount", totalCount);
                        jsonArray.put(jsonObject);
                    }
                }
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return jsonArray;
	}

	/**
	 * Builds the top-level list of visible categories for a module in priority order. The counts
	 * here are of subcategory groups, not reports, and enabledCount is 0 when the category itself
	 * is disabled. isParentCategoryEnabled is always true because nothing sits above a category.
	 */
	public static JSONArray getcategoryData(Integer moduleId, ADSResourceBundle rb, Long userId) {
		JSONArray jsonArray = new JSONArray();
		try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
			// Puts priority at sort position 0, so it is the primary ordering.
			query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"),true), 0);
            Criteria criteria = new Criteria(Column.getColumn("CategoryTable","MODULE_ID"),moduleId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_DEFAULT_VISIBLE"), Boolean.TRUE, QueryConstants.EQUAL));
            query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()){
				Iterator iterator = dObj.getRows("CategoryTable");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					int categoryId = Integer.parseInt(row.get("CATEGORY_ID").toString());
					String imageClassName = row.get("IMAGE_CLASS_NAME").toString();
					String categoryName = rb.getString(row.get("CATEGORY").toString());
					Boolean isEnabled = Boolean.parseBoolean(row.get("REPORT_ENABLED").toString());
					// No extra filter, so the total counts every group of this category that holds
					// a report of the user.
					Integer totalCount = getSubcategoryGroupEnabledCount(categoryId, null, userId);
					// The extra filter restricts the second count to groups whose own
					// REPORT_ENABLED is true.
					Criteria enabledCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), true, QueryConstants.EQUAL);
					Integer enabledCount = isEnabled ? getSubcategoryGroupEnabledCount(categoryId, enabledCriteria, userId) : 0;
					JSONObject jsonObject = new JSONObject();
					jsonObject.putOpt("id",categoryId);
					jsonObject.putOpt("image",imageClassName);
					jsonObject.putOpt("name",categoryName);
					jsonObject.putOpt("isEnabled",isEnabled);
					jsonObject.putOpt("isParentCategoryEnabled",true);
					jsonObject.putOpt("isRTAEnabled", isRTAEnabled("SubCategoryGroup", "CATEGORY_ID", categoryId, userId));
					jsonObject.putOpt("enabledCount",enabledCount);
					jsonObject.putOpt("totalCount",totalCount);
					jsonArray.put(jsonObject);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return jsonArray ;
	}


	/**
	 * Counts the user's reports in a group: only enabled ones when enable is true, all of them
	 * when it is false. A null enable fails on unboxing inside the try and yields 0, as does any
	 * other failure.
	 */
	public static int getReportEnabledCount(int groupId, Boolean enable, Long userId) {

		int enabledCount = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReports"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			selectQuery.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), groupId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL));
			if (enable) {
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				enabledCount = dataObject.size("UEBAReports");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return enabledCount;
	}

    /**
     * Counts the SubCategoryGroup rows of a category that hold at least one report of the user.
     * The caller's criteria, when given, are merged with the category and user filters through
     * DBUtil.combineCriteria. It returns 0 on an empty result or on failure.
     */
    public static Integer getSubcategoryGroupEnabledCount(Integer categoryId, Criteria criteria, Long userId) {

		Integer enabledCount = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
			query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
            query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			Criteria criteriaId = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			criteriaId = criteriaId.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL));
			criteriaId = DBUtil.combineCriteria(criteria, criteriaId);
            query.setCriteria(criteriaId);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                enabledCount = dObj.size("SubCategoryGroup");
			}
			return enabledCount;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return enabledCount;
		}
	}

	/**
	 * Reports whether any subcategory reachable from the row with the given id has real time
	 * configured for the user's reports. tableName is expected to be "SubCategoryGroup" or
	 * "UEBAReports": only the former adds the extra join up to UEBAReports, and the join chain
	 * below starts at UEBAReports.
	 */
	public static boolean isRTAEnabled(String tableName, String columnName, int id, long userId) {
		Connection connection = null;
		DataSet dataSet = null;
		boolean isRTAEnabled  = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"));
			if(tableName.equals("SubCategoryGroup")) {
				selectQuery.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[]{"GROUP_ID"}, new String[]{"REPORT_CATEGORY_ID"},Join.INNER_JOIN));
			}
			selectQuery.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"},Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			// Uses a raw connection because only the existence of a first row matters; the data
			// set and connection are closed in finally on every path.
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			if (dataSet != null && dataSet.next()) {	
				isRTAEnabled = true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return isRTAEnabled;
	}

	/**
	 * Expects a DataObject built by one of the toggles: one row of tableName, its
	 * UEBAReportSubCategoryMapping rows and the matching QueryMapping rows. Enabling turns every
	 * loaded QueryMapping row on. Disabling turns off only the subcategories that getDisableList
	 * finds unreachable through any other enabled path. Both changes go to the database in one
	 * update at the end.
	 */
	private static void updateReportStatus(DataObject dataObject, String tableName, boolean reportStatus) {
		try {
			// The toggle queries filter on a single id, so the first row of tableName is the
			// target.
			Row reportRow = dataObject.getRow(tableName);
			reportRow.set("REPORT_ENABLED", reportStatus);
			dataObject.updateRow(reportRow);
			Iterator queryMappingIterator;
			if (reportStatus == false) {
				Iterator subCategoryItr = dataObject.getRows("UEBAReportSubCategoryMapping");
				// A subcategory can be mapped to several reports under the target, and one report
				// to several subcategories; the sets remove duplicates before they become IN
				// lists.
				Set<Long> subCategoryIds = new LinkedHashSet<>();
				Set<Long> reportIds = new LinkedHashSet<>();
				while (subCategoryItr.hasNext()) {
					Row subCategoryRow = (Row) subCategoryItr.next();
					subCategoryIds.add((Long) subCategoryRow.get("SUB_CATEGORY_ID"));
					reportIds.add((Long) subCategoryRow.get("UEBA_REPORT_ID"));
				}
				// getDisableList reads the database, where the target is still enabled; its NOT_IN
				// on the target's reports keeps the target from counting as another path.
				queryMappingIterator = dataObject.getRows("QueryMapping",new Criteria(Column.getColumn("QueryMapping","SUB_CATEGORY_ID"),getDisableList(reportIds, subCategoryIds).toArray(),QueryConstants.IN));
			} else {
				queryMappingIterator = dataObject.getRows("QueryMapping");
			}
			while (queryMappingIterator.hasNext()) {
				Row queryMappingRow = (Row) queryMappingIterator.next();
				queryMappingRow.set("REPORT_ENABLED", reportStatus);
				dataObject.updateRow(queryMappingRow);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Returns the subcategories with no other enabled path left. For each subcategory it takes the
	 * reports outside reportIdList that map to it, keeps the enabled ones, then their enabled
	 * groups, then their enabled categories. Example: subcategory 7 is in report 3, which is being
	 * disabled, and in report 9, which is enabled, in enabled group 4 of enabled category 2, so 7
	 * stays on. If group 4 were disabled, 7 would be returned. On an exception, the ids gathered
	 * so far are returned.
	 */
	private static List<Object> getDisableList(Set<Long> reportIdList, Set<Long> subCategoryIds) {
		List<Object> subcategoryIdList = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportSubCategoryMapping"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup","GROUP_ID"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup","REPORT_ENABLED"));
			selectQuery.addSelectColumn(Column.getColumn("SubCategoryGroup","CATEGORY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_ENABLED"));
			selectQuery.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReports",new String[] { "UEBA_REPORT_ID" },new String[] { "UEBA_REPORT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UEBAReports", "SubCategoryGroup",new String[] { "REPORT_CATEGORY_ID" },new String[] { "GROUP_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("SubCategoryGroup", "CategoryTable",new String[] { "CATEGORY_ID" },new String[] { "CATEGORY_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"),subCategoryIds.toArray(), QueryConstants.IN);
			// One query loads every other report that maps to these subcategories, with its group
			// and category; the loop then filters it in memory.
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"),reportIdList.toArray(), QueryConstants.NOT_IN)));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for (Long subCategoryId : subCategoryIds) {
				List<Object> reportIds =  new ArrayList<>();
				List<Object> groupIds =  new ArrayList<>();
				List<Object> categoryIds =  new ArrayList<>();
				Iterator subCategoryItr = dataObject.getRows("UEBAReportSubCategoryMapping",new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"),subCategoryId, QueryConstants.EQUAL));
				while (subCategoryItr.hasNext()) {
					Row subCategoryRow = (Row) subCategoryItr.next();
					reportIds.add(subCategoryRow.get("UEBA_REPORT_ID"));
				}
				criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportIds.toArray(), QueryConstants.IN);
				// Only enabled reports pass their group on, so a disabled report ends its path
				// here.
				Iterator reportItr = dataObject.getRows("UEBAReports", criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));
				while (reportItr.hasNext()) {
					Row reportRow = (Row) reportItr.next();
					groupIds.add(reportRow.get("REPORT_CATEGORY_ID"));
				}
				criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), groupIds.toArray(), QueryConstants.IN);
				Iterator groupItr = dataObject.getRows("SubCategoryGroup", criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));
				while (groupItr.hasNext()) {
					Row groupRow = (Row) groupItr.next();
					categoryIds.add(groupRow.get("CATEGORY_ID"));
				}
				criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryIds.toArray(), QueryConstants.IN);
				Iterator categoryItr = dataObject.getRows("CategoryTable", criteria.and(new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));
				// No enabled category at the end of any path means nothing else still needs this
				// subcategory, so it is disabled.
				if (categoryItr.hasNext() == false) {
					subcategoryIdList.add(subCategoryId);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return subcategoryIdList;
	}
	
	/**
	 * Counts the QueryMapping rows with real time configured, across all products and users, which
	 * makes it a global total. Returns 0 when there is no result row or on failure.
	 */
	public static int getRTAEnabledCount() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
		selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID").count());
		selectQuery.setCriteria(new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), Boolean.TRUE, QueryConstants.EQUAL));
		DataSet dataSet = null;
		Connection connection = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			if (dataSet != null && dataSet.next()) {
				// Column index 1 is the single COUNT column; it is read as a Number because the
				// driver's numeric type is not fixed.
				return ((Number) dataSet.getValue(1)).intValue();
			} else {
				return 0;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return 0;
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Turns real time off for the given subcategory ids with one UpdateQuery, then refreshes
	 * RealTimeADManager. A non-admin's update is limited through joins to subcategories of their
	 * own non-predefined reports. Unlike toggleRealTimeAD, it applies no product filter and no
	 * limit check, since disabling can only lower the count.
	 */
	public static JSONObject disableRealTimeAD(JSONArray subcategoryIds, Long userId, boolean isAdmin) {
		JSONObject object = new JSONObject();
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("QueryMapping");
			updateQuery.setUpdateColumn("IS_REAL_TIME_ML_CONFIGURED",false);
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), JSONUtil.JSONArrayToList(subcategoryIds).toArray(), QueryConstants.IN);
			if(!isAdmin) {
				updateQuery.addJoin(new Join("QueryMapping","UEBAReportSubCategoryMapping",new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
				updateQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
				updateQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UEBAReportModels",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports","USER_ID"),userId,QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels","IS_PREDEFINED"),false,QueryConstants.EQUAL));
			}
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
			RealTimeADManager.getInstance().update();
			object.put("status",true);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			object.put("status",false);
		}
		return object;
	}
	
    /**
     * Builds the paged table of subcategories that currently have real time configured, sorted by
     * their localized report name. Admins get every row enabled. A non-admin sees the same rows,
     * but those outside their own non-predefined reports carry isDisabled true. Any failure
     * returns the empty tableData.
     */
    static JSONObject getRTAActionTableData(String tableInputParamsStr, String tableNavigateStr, ClientRequest cReq) {
        // Absent parameters become empty JSON; the code below reads searchData, start and
        // rangevalue from them, and a missing key throws into the outer catch.
        JSONObject tableInputParams = tableInputParamsStr != null ? new JSONObject(tableInputParamsStr) : new JSONObject();
        JSONObject tableNavigate = tableNavigateStr != null ? new JSONObject(tableNavigateStr) : new JSONObject();
        JSONObject tableData = new JSONObject();
        try {
            String tableViewId = "RTAActionsTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams,tableNavigate);
            String searchColumn = null;
            Object searchValue = null;
            // Only the first search entry is used, and it filters only when its column is
            // SUB_CATEGORY.
            JSONArray searchData = (JSONArray) tableInputParams.getJSONArray("searchData");
            if (!searchData.isEmpty()) {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            boolean isAdmin = cReq.isAdmin();
            Set<Long> userCreatedSubcategory = new HashSet<Long>();
            // For a non-admin, first collects the ids of the real-time subcategories that belong
            // to the user's own custom reports, with the same name filter as the listing so that
            // the two queries match.
            if(isAdmin == false) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueryMapping"));
                selectQuery.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
                selectQuery.addJoin(new Join("QueryMapping","UEBAReportSubCategoryMapping",new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UserUEBAReports",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("UEBAReportSubCategoryMapping","UEBAReportModels",new String[]{"UEBA_REPORT_ID"},new String[]{"UEBA_REPORT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("QueryMapping", "SubCategory", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels","IS_PREDEFINED"),false,QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), cReq.getUserId(), QueryConstants.EQUAL));
                if(searchColumn != null && searchColumn.equalsIgnoreCase("SUB_CATEGORY")) {
                    // The name column is chosen by the request's language suffix, so search and
                    // sort follow the user's language.
                    criteria = criteria.and(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()), searchValue, QueryConstants.CONTAINS,false));
                }
                selectQuery.setCriteria(criteria);
                DataSet dataSet = null;
                Connection connection = null;
                try {
                    connection = RelationalAPI.getInstance().getConnection();
                    dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                    while (dataSet != null && dataSet.next()) {
                        userCreatedSubcategory.add(dataSet.getAsLong("SUB_CATEGORY_ID"));
                    }
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                } finally {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
            List<Map<String, Object>> actionList = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SubCategory"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()));
            selectQuery.addJoin(new Join("SubCategory", "QueryMapping", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"},Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL);
            if(searchColumn != null && searchColumn.equalsIgnoreCase("SUB_CATEGORY")) {
                criteria = criteria.and(new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()), searchValue, QueryConstants.CONTAINS,false));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()), true));
            // start and rangevalue from the navigation data give the row offset and the page size.
            selectQuery.setRange(new Range(Integer.parseInt(tableNavigate.get("start").toString()), Integer.parseInt(tableNavigate.get("rangevalue").toString())));
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                while (dataSet != null && dataSet.next()) {
                    HashMap<String, Object> obj = new HashMap<>();
                    long subCategoryId = dataSet.getAsLong("SUB_CATEGORY_ID");
                    obj.put("SUB_CATEGORY_ID", subCategoryId);
                    obj.put("SUB_CATEGORY", dataSet.getAsString("SUB_CATEGORY_REPORT_NAME"+cReq.languageSuffix()));
                    // Admins never get disabled rows; a non-admin's row is disabled when its id is
                    // missing from the set gathered above.
                    obj.put("isDisabled", !isAdmin && !userCreatedSubcategory.contains(subCategoryId));
                    actionList.add(obj);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            // The total for paging is counted from the same filtered query, so it reflects the
            // search.
            tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, actionList, tableInputParams, tableNavigate, "SUB_CATEGORY_ID",null,cReq,"",null);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }
}
