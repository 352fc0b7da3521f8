/*
 * Settings logic for custom and built-in anomaly models. It reads model, report, view, pivot and
 * risk-card rows through the persistence layer and turns them into JSON for the models table, the
 * edit form and several popups. On save, update, enable, disable and delete it writes the same
 * graph of rows back. Saving runs a fixed chain of helpers: each one writes generated ids (group,
 * query mapping, sub-category, column, base model, report, view) into the shared modelData JSON,
 * and later helpers read them, so the order of the calls matters. Rows are gathered in a few
 * DataObjects and flushed at the end, although some steps persist at once. Most methods catch and
 * log exceptions and return a default value.
 */
package com.zoho.za.ueba.client.api.settings.anomalymodeling;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.predefinedreports.PredefinedReportsHandler;
import com.zoho.za.ueba.client.api.settings.risk.RiskHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.analytics.RealTimeADManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The class has no fields. State between steps therefore travels only in the JSON objects and
 * DataObjects passed as arguments, and in the database itself. Unchecked warnings are suppressed
 * because rows and JSON values are read as Object and cast to List, Long, Integer or Boolean
 * throughout.
 */
@SuppressWarnings({"unchecked"})
public class AnomalyModelingHandler {

	// Builds one page of the anomaly models table. A paged list query selects the models the
	// caller can see. One joined query then loads every related row for those model ids. Each
	// listed row is then enriched in memory with its localized name, share count, source report
	// names, effective enabled state, last-run status and owner before it goes to the table
	// config. If an exception escapes, the result is the empty JSONObject created at the start.
	static JSONObject getAnomalyModelsTableData(
	        boolean isPredefinedModel,
	        JSONObject tableInputParams,
	        JSONObject tableNavigate,
	        ClientRequest cReq) {
	 
	    JSONObject tableData = new JSONObject();
	 
	    try {
	        ADSResourceBundle rb = cReq.getRb();
	        String tableviewid = "AnomalyModelsTable";
	        // This runs before sortColumn, sortOrder, start and rangevalue are read below. Those
	        // get calls throw when a key is absent, which sends the whole method to the catch
	        // block and returns an empty table.
	        EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
	 
	        String searchColumn = null;
	        Object searchValue = null;
	       
	        String sortcolumn = tableInputParams.get("sortColumn").toString();
	        String sortorder = tableInputParams.get("sortOrder").toString();
	        int start = Integer.parseInt(tableNavigate.get("start").toString());
	        int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
	 
	        JSONArray searchData = tableInputParams.getJSONArray("searchData");
	        // Only the first entry of searchData is used. Further search entries are ignored, and
	        // an empty array leaves both search variables null, so no name filter is added.
	        if (!searchData.isEmpty()) {
	            searchColumn = searchData.getJSONObject(0).getString("searchColumn");
	            searchValue = searchData.getJSONObject(0).getString("searchValue");
	        }
	 
	        // The same list query both pages the rows and, at the end, is passed to countofQuery
	        // for the total. The count and the page therefore share the visibility, predefined and
	        // search filters.
	        SelectQuery modelListquery = anomalyModelsListQuery(isPredefinedModel, searchColumn, searchValue, sortcolumn, sortorder, start, range, cReq.languageSuffix(), cReq.getUserId());
	 
	        List<Map<String, Object>> anomalyModelsList = new ArrayList<Map<String, Object>>();
	        // Each map is keyed by selected column name. MODEL_ID, MODEL_NAME, UEBA_REPORT_ID and
	        // IS_RISK_SCORING_ENABLED are read back from these maps below, and the maps themselves
	        // become the table rows.
	        DBRetriever.executeQueryCV(modelListquery, anomalyModelsList);
	 
	        List<Long> modelIds = new ArrayList<Long>();
	        for (Map<String, Object> model : anomalyModelsList) {
	            modelIds.add(Long.parseLong(model.get("MODEL_ID").toString()));
	        }
	 
	        // One joined query for all models on the page replaces a query per row. The loop below
	        // filters its rows in memory by model, report and sub-category id, so any table it
	        // reads must be selected in anomalyModelsDetailsQuery.
	        SelectQuery modelsDetailsQuery = anomalyModelsDetailsQuery(modelIds, cReq.languageSuffix());
	        DataObject dobj = (DataObject) CommonUtil.getPersistence().get(modelsDetailsQuery);
	 
	        // The whole component-reports table is loaded without a filter. Parent and grandparent
	        // rows are looked up by product, category and level, and those ancestors are not among
	        // the rows joined into dobj, which only holds reports directly named as sources.
	        DataObject compReportDO = CommonUtil.getPersistence().get("UEBAComponentsReports", (Criteria) null);
	 
	        String enabled = rb.getString("ueba.common.enabled");
	        String disabled = rb.getString("ueba.common.disabled");
	        long userId = cReq.getUserId();
	        boolean isAdministrator = cReq.isAdmin();
	 
	        for (Map<String, Object> model : anomalyModelsList) {
	            Long modelId = Long.parseLong(model.get("MODEL_ID").toString());
	            // MODEL_NAME holds a resource-bundle key and is replaced in place by its localized
	            // text. After this step the key itself is no longer in the row sent to the client.
	            model.put("MODEL_NAME", rb.getString(model.get("MODEL_NAME").toString()));
	            // This runs one more query per listed model, so a page of 25 models costs 25 extra
	            // technician lookups on top of the two bulk queries.
	            model.put("TOTAL_SHARED_TECHNICIANS", getTotalSharedTechnician(modelId, cReq));
	            model.put("IS_RISK_SCORING_ENABLED", ((Boolean) model.get("IS_RISK_SCORING_ENABLED")) ? enabled : disabled);
	 
	            // The sub-category ids linked to the model's report drive two later steps: the
	            // fallback source naming when no component source exists, and the folded last-run
	            // status.
	            Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), model.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
	            Iterator iter = dobj.getRows("UEBAReportSubCategoryMapping", criteria);
	 
	            List<Long> subCategoryIds = new ArrayList<Long>();
	            while (iter.hasNext()) {
	                Row row1 = (Row) iter.next();
	                subCategoryIds.add((Long) row1.get("SUB_CATEGORY_ID"));
	            }
	 
	            criteria = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"),modelId , QueryConstants.EQUAL);
	            // Source rows whose REPORT_SOURCE_ID is -1 are left out. A model whose sources are
	            // all such rows therefore has an empty iterator and falls to the sub-category
	            // naming branch that follows.
	            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "REPORT_SOURCE_ID"), -1L, QueryConstants.NOT_EQUAL));
	            iter = dobj.getRows("UEBAReportModelVsReportsSource", criteria);
	 
	            StringBuilder source = new StringBuilder();
	            Map<Long, String> subCategoryReports = new HashMap<Long, String>();
	 
	            // No component report sources: list the sub-category report names for PAM360 models
	            if (!iter.hasNext() && !subCategoryIds.isEmpty()) {
	                // getRow returns a single row, so the product test rests on whichever matching
	                // QueryMapping row comes first among the model's sub-categories. The
	                // per-sub-category names are then listed only for the one product constant
	                // compared here.
	                Row row = dobj.getRow("QueryMapping", new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"),subCategoryIds.toArray(), QueryConstants.IN));
	                if (row != null && ((Long) row.get("PRODUCT_ID")).intValue() == ProductConstants.PRODUCT_ID_ME_PAM360) {
	                    for (Long subCategoryId : subCategoryIds) {
	                        row = dobj.getRow("SubCategory", new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
	                        // Each name is followed by ", ". The trailing separator is cut off
	                        // when SOURCE is set after both naming branches.
	                        source.append(row.get("SUB_CATEGORY_REPORT_NAME" + cReq.languageSuffix()));
	                        source.append(", ");
	                    }
	                }
	            }
	 
	            // Build each source report name, prefixed with up to two parent component levels
	            while (iter.hasNext()) {
	                // Names are built as grandparent - parent - report by walking up at most two
	                // levels. Each step looks for the row with the same PRODUCT_ID, a CATEGORY_ID
	                // equal to the child's PARENT_CATEGORY_ID, and a LEVEL one lower. For example,
	                // a level-3 report gives "A - B - C" when both ancestors exist, and "B - C"
	                // when only the parent is found.
	                Row sourceReportRow = (Row) iter.next();
	                StringBuilder reportName = new StringBuilder();
	 
	                criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"),sourceReportRow.get("REPORT_SOURCE_ID"), QueryConstants.EQUAL);
	                // The report's own row comes from dobj, which holds it through the left join
	                // on REPORT_SOURCE_ID. The ancestors come from compReportDO, which holds the
	                // full table.
	                Row compReportRow = (Row) dobj.getRow("UEBAComponentsReports", criteria);
	                reportName.append(compReportRow.get("DISPLAY_NAME" + cReq.languageSuffix()));
	 
	                criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"),compReportRow.get("PRODUCT_ID"), QueryConstants.EQUAL);
	                criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),compReportRow.get("PARENT_CATEGORY_ID"), QueryConstants.EQUAL));
	                criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"),(Integer) compReportRow.get("LEVEL") - 1, QueryConstants.EQUAL));
	 
	                compReportRow = (Row) compReportDO.getRow("UEBAComponentsReports", criteria);
	                if (compReportRow != null) {
	                    reportName.insert(0, " - ");
	                    reportName.insert(0, compReportRow.get("DISPLAY_NAME" + cReq.languageSuffix()));
	                }
	 
	                // compReportRow now holds the parent, so the second hop runs only when a
	                // parent was found. Its PARENT_CATEGORY_ID and LEVEL locate the grandparent in
	                // turn.
	                if (compReportRow != null) {
	                    criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"),compReportRow.get("PRODUCT_ID"), QueryConstants.EQUAL);
	                    criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),compReportRow.get("PARENT_CATEGORY_ID"),QueryConstants.EQUAL));
	                    criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"),(Integer) compReportRow.get("LEVEL") - 1, QueryConstants.EQUAL));
	 
	                    compReportRow = (Row) compReportDO.getRow("UEBAComponentsReports", criteria);
	                    if (compReportRow != null) {
	                        reportName.insert(0, " - ");
	                        reportName.insert(0, compReportRow.get("DISPLAY_NAME" + cReq.languageSuffix()));
	                    }
	                }
	 
	                source.append(reportName);
	                source.append(", ");
	                // Maps a sub-category id to its composed report name so the failed-run
	                // statuses below can list readable names. Sub-categories reached only through
	                // the fallback branch get no entry, and HashMap.get returns null for them.
	                subCategoryReports.put((Long) sourceReportRow.get("SUB_CATEGORY_ID"),
	                        reportName.toString());
	            }
	 
	            // Cuts at the last comma, so "A, B, " becomes "A, B". An empty builder, meaning no
	            // source and no fallback names, shows "-".
	            model.put("SOURCE", source.length() > 0 ? source.substring(0, source.lastIndexOf(",")) : "-");
	 
	            criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), model.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
	            Row reportRow = (Row) dobj.getRow("UEBAReports", criteria);
	            // The report id is written back as the Long read from the report row, so the table
	            // receives the same type whichever form the list query produced.
	            Long reportId = (Long) reportRow.get("UEBA_REPORT_ID");
	            model.put("UEBA_REPORT_ID", reportId);
	            boolean reportEnabled = (Boolean) reportRow.get("REPORT_ENABLED");
	 
	            // The report counts as enabled only if its group and category are enabled too
	            criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"),reportRow.get("REPORT_CATEGORY_ID"),
	                    QueryConstants.EQUAL);
	            Row row = dobj.getRow("SubCategoryGroup", criteria);
	            // The report counts as enabled only when its own flag, its group's flag and its
	            // category's flag are all true. If the group or category row is missing, the cast
	            // of a null row throws, and the whole page falls to the outer catch.
	            reportEnabled &= (Boolean) row.get("REPORT_ENABLED");
	 
	            criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"),row.get("CATEGORY_ID"),
	                    QueryConstants.EQUAL);
	            row = dobj.getRow("CategoryTable", criteria);
	            reportEnabled &= (Boolean) row.get("REPORT_ENABLED");
	 
	            model.put("REPORT_ENABLED", reportEnabled);
	 
	            // Folds per-sub-category statuses into one value: -1 when none reported, 0 when
	            // every reported status is 0, 1 when every reported status is non-zero, and 2 for
	            // a mix. Trace for statuses [0, 3]: -1 becomes 0, then a non-zero status with a
	            // prior value of 0 gives 2. Statuses of -1 are skipped.
	            int lastRunStatus = -1;
	            // Groups report names by their non-zero status code. For example, two
	            // sub-categories that both ended with status 3 give {3: ["A - B", "A - C"]}, sent
	            // to the client as mlUnSuccessReports.
	            Map<Integer, List<String>> unSuccessReports = new HashMap<>();
	           
	 
	            for (Long subCategoryId : subCategoryIds) {
	                criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
	                Row queryMapRow = (Row) dobj.getRow("QueryMapping", criteria);
	 
	                // Every sub-category of the report is expected to have a QueryMapping row in
	                // dobj. Its LAST_RUN_STATUS is unboxed directly, so a missing row or a null
	                // status throws here.
	                int status = (Integer) queryMapRow.get("LAST_RUN_STATUS");
	 
	                if (status != -1) {
	                    if (status == 0) {
	                        lastRunStatus = (lastRunStatus < 1) ? 0 : 2;
	                    } else {
	                        lastRunStatus = (lastRunStatus == -1 || lastRunStatus == 1) ? 1 : 2;
	 
	                        String sourceReportName = subCategoryReports.get(queryMapRow.get("SUB_CATEGORY_ID"));
	                        List<String> reportsList = unSuccessReports.get(status);
	 
	                        if (reportsList == null) {
	                            reportsList = new ArrayList<>();
	                            unSuccessReports.put(status, reportsList);
	                        }
	                        reportsList.add(sourceReportName);
	                    }
	                }
	            }
	 
	            model.put("LAST_RUN_STATUS", lastRunStatus);
	            model.put("mlUnSuccessReports", unSuccessReports);
	 
	            // Owner of the model
	            criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId,
	                    QueryConstants.EQUAL);
	            // The first criteria on UEBAReportModels is used only to fetch the owner's USER_ID
	            // from the model row. It is then replaced by an AaaLogin lookup whose LOGIN_ID
	            // equals that value, and that login supplies the displayed owner name.
	            criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
	                    Long.valueOf(((Long) dobj.getRow("UEBAReportModels", criteria).get("USER_ID"))), QueryConstants.EQUAL);
	            Row reportModelRow = dobj.getRow("AaaLogin", criteria);
	 
	            String domainName = (String) reportModelRow.get("DOMAINNAME");
	            // Logins whose DOMAINNAME equals the fixed string literal show only NAME. All
	            // others are shown as DOMAIN\name, joined with a single backslash.
	            model.put("NAME", domainName.equals("Log360 UEBA Authentication") ? reportModelRow.get("NAME") : (domainName + "\\" + reportModelRow.get("NAME")));
	 
	            // A non-admin may act only on models whose owner login id equals the caller's user
	            // id. The flag key is spelled iaAuthorised, and it is put on every row whatever
	            // the outcome.
	            if (!isAdministrator && userId != ((Long) reportModelRow.get("LOGIN_ID"))) {
	                model.put("iaAuthorised", false);
	            } else {
	                model.put("iaAuthorised", true);
	            }
	        }
	 
	        // The paged list query goes to countofQuery. The total it returns feeds the pager,
	        // while the anomaly list itself holds only the current page.
	        tableNavigate.put("totalcount", DBUtil.countofQuery(modelListquery));
	 
	        tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, anomalyModelsList, tableInputParams, tableNavigate, "MODEL_ID", null, cReq, "hover-type-2", null);
	 
	        // Built-in model tables lose the entry at index 2 of actionsArray for admins, and the
	        // whole actions array for everyone else. The index refers to the order in which the
	        // table config defines its actions.
	        if (isPredefinedModel) {
	            if (isAdministrator) {
	                tableData.getJSONObject("tablenavigate").getJSONArray("actionsArray").remove(2);
	            } else {
	                tableData.getJSONObject("tablenavigate").remove("actionsArray");
	            }
	        }
 
	    } catch (Exception e) {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    }
	 
	    return tableData;
	 
	}
	 
	// Counts the technician logins that share the model's report, using the joins in
	// getReportsSharedTechniciansDO. Built-in models, and for non-admins models owned by someone
	// else, match no rows because of the criteria built here, and the count stays 0.
	private static int getTotalSharedTechnician(Long modelId, ClientRequest clientRequest) {
	    int techniciansCount = 0;
	    try {
	        Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
	        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));
	 
	        if (!clientRequest.isAdmin()) {
	            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), clientRequest.getUserId(), QueryConstants.EQUAL));
	        }
	 
	        DataObject dataObject = getReportsSharedTechniciansDO(criteria);
	        int dataObjectSize = dataObject.size("AaaLogin");
	        // A size of -1 from the DataObject is treated as "no AaaLogin rows" and becomes 0, so
	        // the table never shows a negative count.
	        techniciansCount = (dataObjectSize == -1) ? 0 : dataObjectSize;
	    } catch (Exception e) {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    }
	    return techniciansCount;
	}
	 
	// Selects the models visible to userId. The inner join on UserUEBAReports keeps only models
	// whose report is mapped to that user, deleted models are excluded, and isPredefinedModel
	// chooses between built-in and custom models. Search and sort are honoured only for
	// MODEL_NAME, and both use the locale-suffixed column so they follow the caller's language.
	private static SelectQuery anomalyModelsListQuery(boolean isPredefinedModel, String searchColumn, Object searchValue,String sortColumn, String sortOrder, int from, int size,String languageSuffix, Long userId) {

		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));

		query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "DESCRIPTION"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_RISK_SCORING_ENABLED"));

		query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_ENABLED"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_EDITABLE"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));

		query.addJoin(new Join("UEBAReportModels", "UserUEBAReports",new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, Join.INNER_JOIN));
        
	    Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "IS_DELETED"), false, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), isPredefinedModel, QueryConstants.EQUAL));
        
        if (searchColumn!= null && searchColumn.equalsIgnoreCase("MODEL_NAME")) {
		    // A searchColumn other than MODEL_NAME adds no condition. The search value is compared
		    // against the localized MODEL_NAME column, for example MODEL_NAME plus the caller's
		    // language suffix.
		    criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", searchColumn + languageSuffix), searchValue, 12, false));
		}
		
		query.setCriteria(criteria);

		if (sortColumn!= null && sortColumn.equalsIgnoreCase("MODEL_NAME")) {
		    List<SortColumn> sortColumnsList = new ArrayList<>();
		    SortColumn modelNameSort = new SortColumn(Column.getColumn("UEBAReportModels", sortColumn + languageSuffix), sortOrder.equalsIgnoreCase("ASC"));
		    // MODEL_ID is a secondary key in the same direction, so models with equal names keep a
		    // stable order and no row repeats or vanishes across pages.
		    SortColumn modelIdSort = new SortColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"), sortOrder.equalsIgnoreCase("ASC"));
		    sortColumnsList.add(modelNameSort);
		    sortColumnsList.add(modelIdSort);
		    query.addSortColumns(sortColumnsList);
		}

		// Range start and size come straight from the table navigation. When the sort column is
		// anything other than MODEL_NAME, no sort column is added at all.
		query.setRange(new Range(from, size));

		return query;
	}

	// Loads, for the given model ids, every table getAnomalyModelsTableData reads in memory:
	// sources with their component reports, the report with its sub-category mappings, query
	// mappings and sub-category names, its group and category, and the owner's login. Every join
	// is a left join, so a model missing any link still returns its model row.
	private static SelectQuery anomalyModelsDetailsQuery(List<Long> modelIds, String languageSuffix) {

		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));

		query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));

		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));

		query.addSelectColumn(Column.getColumn("SubCategory", "GROUP_ID"));
		query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME" + languageSuffix));

		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "MAP_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "REPORT_SOURCE_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"));

		query.addSelectColumn(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsReports", "DISPLAY_NAME" + languageSuffix));
		query.addSelectColumn(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsReports", "PARENT_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsReports", "LEVEL"));

		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"));

		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_RUN_STATUS"));

		query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
		query.addSelectColumn(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"));
		query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));

		query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("CategoryTable", "REPORT_ENABLED"));

		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

		query.addJoin(new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[] { "MODEL_ID" },new String[] { "MODEL_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAComponentsReports", new String[] { "REPORT_SOURCE_ID" }, new String[] { "COMPONENT_REPORT_ID" }, Join.LEFT_JOIN));

		// The report side is joined from the model, and the mapping, query and sub-category tables
		// from the report. Per-model filtering in memory therefore starts from UEBA_REPORT_ID, as
		// the table loop does.
		query.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportSubCategoryMapping", "QueryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" },new String[] { "SUB_CATEGORY_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },new String[] { "GROUP_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("SubCategoryGroup", "CategoryTable", new String[] { "CATEGORY_ID" },new String[] { "CATEGORY_ID" }, Join.LEFT_JOIN));

		query.addJoin(new Join("UEBAReportModels", "AaaLogin", new String[] { "USER_ID" },new String[] { "USER_ID" }, Join.LEFT_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelIds.toArray(),
				QueryConstants.IN);
		query.setCriteria(criteria);

		return query;
	}

	// Reports whether the component-reports table has no rows. The count comes from countofQuery
	// on a sorted, ranged select of report ids, and the result is true only for a count below one.
	static boolean isComponentsReportsEmpty() {
		SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));

		selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"));
		selquery.addSortColumn(new SortColumn(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"), true));
		selquery.setRange(new Range(1, -1));

		return DBUtil.countofQuery(selquery) < 1;
	}

	// Lists every product returned by ProductUtil for the component selector as {id, value}.
	// Products that already have rows in UEBAComponentsReports carry no status key. The others get
	// status true or false from CommonUtil.isProductIntegrated.
	static JSONArray getComponents() {
		JSONArray components = new JSONArray();
		try {
			JSONArray availableProducts = ProductUtil.getProducts(AnomalyModelingUtil.COMPONENT_NAMES);

			SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));
			selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"));

			List<Column> productColumn = new ArrayList<>();
			productColumn.add(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"));

			// Grouping by PRODUCT_ID yields one row per product that has component reports, so
			// usedProducts holds distinct product ids.
			GroupByClause groupByClause = new GroupByClause(productColumn);
			selquery.setGroupByClause(groupByClause);

			Connection conn = null;
			DataSet ds = null;
			List usedProducts = new ArrayList<>();

			try {
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(selquery, conn);

				while (ds.next()) {
					// Column 1 is PRODUCT_ID, the only selected column. Ids are stored as Long so
					// the later contains test matches the Long taken from each product object.
					Long PRODUCT_ID = (Long) ds.getAsLong(1);
					usedProducts.add(PRODUCT_ID);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				// The data set and connection are closed whether the query succeeded or not. A
				// failed query leaves usedProducts empty, so every product then receives a status.
				DBUtil.closeDataSetAndConnection(ds, conn);
			}

			for (int i = 0; i < availableProducts.length(); i++) {
				JSONObject availableProductObj = availableProducts.getJSONObject(i);
				JSONObject componentObj = new JSONObject();
				Long PRODUCT_ID = (Long) availableProductObj.get("PRODUCT_ID");
				componentObj.put("id", PRODUCT_ID);
				componentObj.put("value", availableProductObj.get("DISPLAY_NAME"));
				if (!usedProducts.contains(PRODUCT_ID)) {
					if (!CommonUtil.isProductIntegrated(PRODUCT_ID)) {
						componentObj.put("status", false);
					} else {
						componentObj.put("status", true);
					}
				}
				components.put(componentObj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return components;
	}

	// Builds the tree of selectable component reports for one product, sorted by localized display
	// name. Deleted rows are filtered in the query, and an empty result returns an empty array
	// before any recursion. The tree starts at the top level: parent category -1 at level 1.
	static JSONArray componentsReportsHierarchy(Long productId, ClientRequest cReq) {
		JSONArray componentReportsHierarchy = new JSONArray();
		try {
			String localeNameCol = "DISPLAY_NAME" + cReq.languageSuffix();

			SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAComponentsReports"));
			selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "*"));
			selquery.addSortColumn(new SortColumn(Column.getColumn("UEBAComponentsReports", localeNameCol), true));
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"), productId,
					0);
			criteria = criteria.and(
					new Criteria(Column.getColumn("UEBAComponentsReports", "IS_DELETED"), false, 0));
			selquery.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(selquery);
			if (dobj.isEmpty()) {
				return componentReportsHierarchy;
			}

			// Root nodes are the rows with PARENT_CATEGORY_ID -1 at LEVEL 1. Each deeper call asks
			// for level + 1 under the current row's CATEGORY_ID.
			componentReportsHierarchy = componentsReportsHierarchyRecursive(dobj, -1L, 1, localeNameCol);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return componentReportsHierarchy;
	}

	// Returns the nodes under categoryId at the given level. Each node gets id, reportId (its
	// CATEGORY_ID), localized name and IS_REPORT. A category (IS_REPORT false) recurses one level
	// deeper and is kept only when it ends up with at least one child, so empty branches vanish. A
	// leaf report is kept only when IS_ENABLED is true. A second condition compares DISPLAY_NAME
	// with the literal "aws".
	private static JSONArray componentsReportsHierarchyRecursive(DataObject dobj, Long categoryId, int level,
			String localeNameCol) {
		JSONArray reports = new JSONArray();

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PARENT_CATEGORY_ID"), categoryId,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "DISPLAY_NAME"), "aws",
					1));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"), level,
					0));

			Iterator itr = dobj.getRows("UEBAComponentsReports", criteria);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject report = new JSONObject();
				report.put("id", row.get("COMPONENT_REPORT_ID"));
				report.put("reportId", row.get("CATEGORY_ID"));
				report.put("name", row.get(localeNameCol));
				report.put("IS_REPORT", row.get("IS_REPORT"));

				// For example, a category whose only child is a disabled report produces no node,
				// because the recursive call returns an empty array and the continue skips it.
				if (!(Boolean) row.get("IS_REPORT")) {
					JSONArray subReports = componentsReportsHierarchyRecursive(dobj, (Long) row.get("CATEGORY_ID"),
							level + 1, localeNameCol);
					if (!subReports.isEmpty()) {
						report.put("children", subReports);
						reports.put(report);
					}
					continue;
				}

				if ((Boolean) row.get("IS_ENABLED")) {
					reports.put(report);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reports;
	}

	// Assembles the edit form for one model from a single large query: model, report, group,
	// selected sources with their filters and products, views, pivots, risk-score cards, and
	// whether a non-ML query mapping exists. Views are built before pivots because the pivot
	// fields are marked disabled when any pattern view contains a split model.
	static JSONObject getAnomalyModelData(Long modelId, ClientRequest cReq) {
		JSONObject anomalyModelData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			String languageSuffix = cReq.languageSuffix();

			SelectQuery selquery = anomalyModelDataQuery(modelId, languageSuffix);
			DataObject dObj = CommonUtil.getPersistence().get(selquery);

			// Model
			Row modelRow = dObj.getRow("UEBAReportModels");
			anomalyModelData.put("modelId", modelId);
			anomalyModelData.put("modelName", modelRow.get("MODEL_NAME" + languageSuffix));
			anomalyModelData.put("description", modelRow.get("DESCRIPTION"));

			// Report
			Row reportRow = dObj.getRow("UEBAReports");
			Long reportId = (Long) reportRow.get("UEBA_REPORT_ID");
			anomalyModelData.put("UEBA_REPORT_ID", reportId);
			anomalyModelData.put("reportName", reportRow.get("UEBA_REPORT_NAME" + languageSuffix));
			// Reporting counts as enabled when either the model's IS_REPORTING_ENABLED or the
			// report's own REPORT_ENABLED is true.
			anomalyModelData.put("isReportingEnabled",
					(Boolean) modelRow.get("IS_REPORTING_ENABLED")
							|| (Boolean) reportRow.get("REPORT_ENABLED"));

			// Sub Category Group
			Row subCatGrpRow = dObj.getRow("SubCategoryGroup");
			anomalyModelData.put("groupId", subCatGrpRow.get("GROUP_ID"));
			anomalyModelData.put("groupName", subCatGrpRow.get("GROUP_NAME" + languageSuffix));

			// Reports Selected
			Iterator<?> itr = dObj.getRows("UEBAReportModelVsReportsSource");
			JSONArray reportsSelected = new JSONArray();
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject reportSelectedObj = new JSONObject();
				reportSelectedObj.put("id", row.get("REPORT_SOURCE_ID"));
				reportSelectedObj.put("SUB_CATEGORY_ID", row.get("SUB_CATEGORY_ID"));
				// FILTER is stored as JSON array text. A list with entries turns isFilterEnabled
				// on, and the empty "[]" written for unfiltered sources leaves it off.
				reportSelectedObj.put("filterList", new JSONArray((String)row.get("FILTER")));
				reportSelectedObj.put("isFilterEnabled",reportSelectedObj.getJSONArray("filterList").length() > 0);

				Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"),
						row.get("REPORT_SOURCE_ID"), 0);
				// The variable row is reused: it now points at the component report and next at
				// the product. Every value needed from the source row must therefore be read
				// before this line, as REPORT_SOURCE_ID, SUB_CATEGORY_ID and FILTER are.
				row = dObj.getRow("UEBAComponentsReports", criteria);
				reportSelectedObj.put("reportId", row.get("CATEGORY_ID"));
				reportSelectedObj.put("name", row.get("DISPLAY_NAME"+ languageSuffix));
				reportSelectedObj.put("isDeleted", row.get("IS_DELETED"));
				reportSelectedObj.put("PRODUCT_ID", row.get("PRODUCT_ID"));

				criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), row.get("PRODUCT_ID"),
						0);
				row = dObj.getRow("ADSProducts", criteria);
				reportSelectedObj.put("componentName", row.get("DISPLAY_NAME"));
				reportsSelected.put(reportSelectedObj);	
			}
			anomalyModelData.put("reportsSelected", reportsSelected);

			// Model Views
			JSONObject views = modelViewsData(dObj, reportId, rb);
			anomalyModelData.put("views", views.get("views"));

			// Pivots
			anomalyModelData.put("pivots", modelPivotFieldsData(dObj, reportsSelected, rb, languageSuffix,views.optBoolean("hasSplitModel", false)));

			// Views Risk Score
			anomalyModelData.put("viewsRiskScores",
					((Boolean) modelRow.get("IS_RISK_SCORING_ENABLED"))
							? modelViewsRiskScoreData(dObj, rb, languageSuffix)
							: new JSONArray());
			anomalyModelData.put("isRiskScoringEnabled", modelRow.get("IS_RISK_SCORING_ENABLED"));

			// hasPlainModel - whether a non-ML query mapping exists for the model
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_ML"), false, 0);
			anomalyModelData.put("hasPlainModel", dObj.getRow("QueryMapping", criteria) != null);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomalyModelData;
	}

	// A single select for everything the edit form and updateAnomalyModel need: model, sources,
	// component reports and products, report columns with their UEBA columns, per-sub-category
	// pivot columns and their component columns, the group, sub-category mappings, views with base
	// models, cards and query mappings, and split-model links. The result is read for the form
	// and, in updateAnomalyModel, its rows are updated and deleted.
	private static SelectQuery anomalyModelDataQuery(Long modelId, String languageSuffix) {
		SelectQuery selquery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportModels", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAComponentsReports", "*"));
		selquery.addSelectColumn(Column.getColumn("ADSProducts", "PRODUCT_ID"));
		selquery.addSelectColumn(Column.getColumn("ADSProducts", "DISPLAY_NAME"));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME" +languageSuffix));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBACVColumns", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"));
		selquery.addSelectColumn(
				Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME" +languageSuffix));
		selquery.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_ID"));
		selquery.addSelectColumn(
				Column.getColumn("SubCategoryGroup", "GROUP_NAME" + languageSuffix));
		selquery.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
		selquery.addSelectColumn(Column.getColumn("ModelTable", "*"));
		selquery.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
		selquery.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		selquery.addSelectColumn(Column.getColumn("QueryMapping", "IS_ML"));
		selquery.addSelectColumn(Column.getColumn("UEBASplitModelMapping", "PARENT_MODEL_ID"));
		selquery.addSelectColumn(Column.getColumn("UEBASplitModelMapping", "CHILD_MODEL_ID"));

		selquery.addJoin(
				new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[] { "MODEL_ID" },
						new String[] { "MODEL_ID" }, 2));
		selquery.addJoin(new Join("UEBAReportModelVsReportsSource", "UEBAComponentsReports",
				new String[] { "REPORT_SOURCE_ID" }, new String[] { "COMPONENT_REPORT_ID" }, 2));
		selquery.addJoin(new Join("UEBAComponentsReports", "ADSProducts", new String[] { "PRODUCT_ID" },
				new String[] { "PRODUCT_ID" }, 2));

		selquery.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, 2));
		selquery.addJoin(
				new Join("UEBAReports", "UEBAReportColumnsReRev", new String[] { "UEBA_REPORT_ID" },
						new String[] { "UEBA_REPORT_ID" }, 2));
		selquery.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns",
				new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" },
				2));

		// The pivot join matches both the column and the source's sub-category, so each UEBA
		// column brings only the pivot mappings of sub-categories this model actually uses as
		// sources.
		Criteria cr = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"),
				Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), 0);
		cr = cr.and(
				new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"),
						Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), 0));
		selquery.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", cr, 2));

		selquery.addJoin(new Join("UEBAPivotColumns", "UEBAComponentsColumns",
				new String[] { "CHILD_COLUMN_ID" },
				new String[] { "COMPONENT_COLUMN_ID" }, 1));

		selquery.addJoin(
				new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },
						new String[] { "GROUP_ID" }, 2));
		// Report-to-sub-category mappings are joined only where they match a selected source's
		// sub-category, which ties the mapping rows to the model's current sources rather than to
		// every report mapping.
		cr = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),
				Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), 0);
		cr = cr.and(
				new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "SUB_CATEGORY_ID"),
						Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), 0));
		selquery.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", cr, 2));

		selquery.addJoin(
				new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" },
						new String[] { "UEBA_REPORT_ID" }, 2));
		selquery.addJoin(
				new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] { "CV_ID" },
						new String[] { "CV_ID" }, 2));
		selquery.addJoin(
				new Join("UEBACVConfig", "UEBACVColumns", new String[] { "CV_ID" }, new String[] { "CV_ID" },
						1));
		selquery.addJoin(
				new Join("UEBACVBaseModelMapping", "ModelTable", new String[] { "BASE_MODEL_ID" },
						new String[] { "BASE_MODEL_ID" }, 2));
		selquery.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping",
				new String[] { "BASE_MODEL_ID" }, new String[] { "BASE_MODEL_ID" }, 1));
		selquery.addJoin(
				new Join("ModelTable", "QueryMapping", new String[] { "SUB_CATEGORY_ID" },
						new String[] { "SUB_CATEGORY_ID" }, 2));
		selquery.addJoin(new Join("ModelTable", "UEBASplitModelMapping",
				new String[] { "BASE_MODEL_ID" }, new String[] { "PARENT_MODEL_ID" }, 1));

		Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId,
				0);

		// The three fixed column ids are read from UVHConstants and added as a condition on
		// UEBAColumns.COLUMN_ID. This keeps those display columns apart from the pivot columns the
		// form works with.
		Long[] defaultViewsCol = { UVHConstants.get("COLUMN_ANOMALY_MSG"), UVHConstants.get("COLUMN_SUBCAT_NAME"),
				UVHConstants.get("COLUMN_VIEW_DETAILS") };
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), defaultViewsCol, 9));
		selquery.setCriteria(criteria);
		selquery.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true));
		return selquery;
	}

	// Splits the model's UEBA columns by COLUMN_TYPE. The row of type 1 becomes timePivotField,
	// type 2 becomes userPivotField, type 3 becomes hostPivotField, and every type-0 row becomes
	// an entry in pivotFields. User and host are added only when a row of that type exists. Each
	// entry is built by pivotFieldData against the selected source reports.
	private static JSONObject modelPivotFieldsData(DataObject dObj, JSONArray reportsSelected, ADSResourceBundle rb,
			String languageSuffix, Boolean hasSplitModel) {

		JSONObject pivots = new JSONObject();
		try {

			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 1, 0);
			Row row = dObj.getRow("UEBAColumns", criteria);
			// Unlike the user and host fields, the time field is put without a null check on its
			// row.
			pivots.put("timePivotField", pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));

			criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 2, 0);
			row = dObj.getRow("UEBAColumns", criteria);
			if (row != null) {
				pivots.put("userPivotField",
						pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));
			}

			criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 3, 0);
			row = dObj.getRow("UEBAColumns", criteria);
			if (row != null) {
				pivots.put("hostPivotField",
						pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));
			}

			criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), 0, 0);
			Iterator<?> itr = dObj.getRows("UEBAColumns", criteria);

			JSONArray pivotFields = new JSONArray();
			while (itr.hasNext()) {
				row = (Row) itr.next();
				pivotFields.put(pivotFieldData(dObj, row, reportsSelected, rb, languageSuffix, hasSplitModel));
			}
			pivots.put("pivotFields", pivotFields);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return pivots;
	}

/**
 * Builds JSON views for the anomaly modeling settings: pivot field data, model views, and
 * the risk score data attached to those views.
 */

	/**
	 * Gets pivot field data.
	 *
	 * @return the pivot field data
	 */
	private static JSONObject pivotFieldData(DataObject dObj, Row columnRow, JSONArray reportsSelected, ADSResourceBundle rb, String languageSuffix, Boolean hasSplitModel) {
		// For each selected source, finds this column's UEBAPivotColumns row for the source's
		// sub-category, then the component column named by CHILD_COLUMN_ID for its localized
		// display name. pivotFieldReportsMap is keyed by the source's component report id.
		// pivotFieldMapValue joins the display names, for example "User Name, Account" when two
		// sources are mapped.
		JSONObject pivotData = new JSONObject();
		try {
			pivotData.put("pivotFieldId", columnRow.get("COLUMN_ID"));
			pivotData.put("pivotFieldName", rb.getString((String)columnRow.get("COLUMN_DISPLAY_NAME")));

			JSONObject pivotFieldReportMap = new JSONObject();
			StringBuilder pivotMapValue = new StringBuilder();
			for(int i=0; i<reportsSelected.length(); i++)
			{
				JSONObject report = reportsSelected.getJSONObject(i);								

				Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnRow.get("COLUMN_ID"), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), report.get("SUB_CATEGORY_ID"), 0));
				// A source without a pivot row for this column makes row.get throw. The catch then
				// leaves pivotData with only the id and name already put.
				Row row = dObj.getRow("UEBAPivotColumns", criteria);

				JSONObject pivot = new JSONObject();
				pivot.put("pivotId", row.get("CHILD_COLUMN_ID"));
				pivot.put("pivotName", row.get("COLUMN_NAME"));

				criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"), row.get("CHILD_COLUMN_ID"), 0);
				row = dObj.getRow("UEBAComponentsColumns", criteria);
				// Only pivots whose component column was found enter the map and the joined text,
				// so a source whose component column is missing is left out.
				if(row != null) {
					pivot.put("pivotDisplayName", row.get("COLUMN_DISPLAY_NAME"+languageSuffix));
					pivotFieldReportMap.put(report.get("id").toString(), pivot);
					pivotMapValue.append(pivot.get("pivotDisplayName")+", ");
				}
			}

			pivotData.put("pivotFieldReportsMap", pivotFieldReportMap);
			// Cuts the trailing ", ". When nothing matched, the empty StringBuilder itself is put
			// as the value.
			pivotData.put("pivotFieldMapValue", pivotMapValue.length() != 0 ? pivotMapValue.substring(0, pivotMapValue.lastIndexOf(",")) : pivotMapValue);
			pivotData.put("isDisabled", hasSplitModel);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return pivotData;
	}
	
	/**
	 * Model Views
	 */
	private static JSONObject modelViewsData(DataObject dObj,Long reportId, ADSResourceBundle rb) {
		JSONObject viewData = new JSONObject();
		try{
			JSONArray views = new JSONArray();

			Long userPivotFiedId = -1L, hostPivotFieldId = -1L; 
			Criteria pivotCriteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_TYPE"), 2, 0);
			Row pivotRow = dObj.getRow("UEBAColumns", pivotCriteria);
			if(pivotRow != null) {
				userPivotFiedId = (Long)pivotRow.get("COLUMN_ID");
			}
			pivotCriteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_TYPE"), 3, 0);
			pivotRow = dObj.getRow("UEBAColumns", pivotCriteria);
			if(pivotRow != null) {
				hostPivotFieldId = (Long)pivotRow.get("COLUMN_ID");
			}

			Iterator<?> subItr = dObj.getRows("UEBAReportSubCategoryMapping");
			List<Object> subList = new ArrayList<Object>();
			while(subItr.hasNext())
			{
				Row subRow = (Row)subItr.next();
				subList.add(subRow.get("SUB_CATEGORY_ID"));
			}
			//first subcategory
			Long firstSubCategoryId = (Long) dObj.getFirstValue("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID");

			//CV_ID,CV_NAME
			Iterator<?> itr = dObj.getRows("UEBACVConfig");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				JSONObject view = new JSONObject();
				view.put("viewId", row.get("CV_ID"));
				view.put("viewName", rb.getString((String)row.get("CV_NAME")));

				Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), row.get("CV_ID"), 0);
				Iterator<?> itr2 = dObj.getRows("UEBACVBaseModelMapping", criteria);
				Set<Object> ids = new HashSet<Object>();
				while(itr2.hasNext())
				{
					Row anomalyRow = (Row)itr2.next();
					ids.add(anomalyRow.get("BASE_MODEL_ID"));
				}

				// Restricts ModelTable to the base models mapped to this view. Each helper adds
				// its own sub-category and algorithm conditions to this criteria.
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), 8);
				if((int)row.get("CRITERIA_TYPE")== -1) //pattern view
				{		
					Boolean hasSplitModel = getPatternViews(dObj, criteria, reportId, subList, userPivotFiedId, hostPivotFieldId, view, views, rb);
					// Each pattern view overwrites hasSplitModel, so the value kept is the one
					// from the last pattern view processed.
					viewData.put("hasSplitModel", hasSplitModel);
				}
				else
				{
					getNonPatternViews(dObj, criteria, firstSubCategoryId, userPivotFiedId, hostPivotFieldId, view, views );
				}
			}
			viewData.put("views", views);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return viewData;
	}

	/**
	 * get non pattern views
	 * @throws Exception
	 */
	private static void getNonPatternViews(DataObject dObj, Criteria criteria, Long subCategoryID, Long userPivotFiedId, Long hostPivotFieldId,JSONObject view,JSONArray views) throws Exception{

		int anomalyType =1, frequency = 1, mapAnomaliesValue = -1;
		JSONArray columnList = new JSONArray();
		boolean seasonality= false, mapAnomaliesCheck = false;

		//only for subcategory
		criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), subCategoryID, 0));
		// A further condition on ALGORITHM_ID 2 is added. Pattern views, which baseModelsCreation
		// saves with algorithm 2, are read through getPatternViews instead.
		criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, 1));
		Iterator<?> itr2 = dObj.getRows("ModelTable", criteria);
		while(itr2.hasNext())
		{	
			Row anomalyRow = (Row)itr2.next();
			// When several base models match, the last row decides anomalyType and frequency,
			// while columnList gathers across all rows. For example, a user model and a host model
			// give columnList [1, 2].
			frequency =  (int)anomalyRow.get("PRIORITY_ID")	;
			int algorithm = (int)anomalyRow.get("ALGORITHM_ID");				
			int encodingScheme = (int)anomalyRow.get("ENCODING_SCHEME_ID");
			Long subCategoryId= (Long) anomalyRow.get("SUB_CATEGORY_ID");
			String featureList = (String) anomalyRow.get("FEATURE_LIST");
			if(algorithm == 0)
			{
				anomalyType = 4;
			}
			else if(algorithm == 1 && encodingScheme == 1)
			{
				anomalyType = 1;
			}
			else
			{
				if(algorithm == 3)
				{
					seasonality =true;
				}
				anomalyType = 2;
			}

			// A base model whose FEATURE_LIST equals the user pivot's source column name for this
			// sub-category marks the view as covering the user column.
			if(userPivotFiedId != -1)
			{
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), userPivotFiedId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), featureList, 0));

				Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
				if(pivotRow != null)
				{
					columnList.put(1);
				}

			}
			if(hostPivotFieldId != -1)
			{
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), hostPivotFieldId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), featureList, 0));

				Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
				if(pivotRow != null)
				{
					columnList.put(2);
				}
			}
		}

		// For example, algorithm 1, encoding 1 and PRIORITY_ID 3 give anomalyType 0 and frequency
		// 2 in the view. Map-anomaly values stay false and -1 for non-pattern views.
		view.put("anomalyType", anomalyType - 1);
		view.put("columnList", columnList);
		view.put("frequency", frequency-1);
		view.put("seasonality", seasonality);
		view.put("mapAnomaliesCheck", mapAnomaliesCheck);
		view.put("mapAnomaliesValue", mapAnomaliesValue);
		

		views.put(view);
	}

	/**
	 * get pattern views, each view returns the pattern array
	 * @throws Exception
	 */

	private static Boolean getPatternViews(DataObject dObj, Criteria criteria, long reportId, List<Object>  subList, long userPivotFiedId, long hostPivotFieldId, JSONObject view,JSONArray views, ADSResourceBundle rb) throws Exception{
		
		Boolean hasSplitModel = false;
		Criteria patternCriteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), subList.toArray(), 8)); 
		patternCriteria = patternCriteria.and(criteria.and(new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, 0)));
		Iterator<?> itr2 = dObj.getRows("ModelTable", criteria.and(patternCriteria));
		int anomalyType =1, frequency = 1, mapAnomaliesValue = -1;
		JSONArray columnList = new JSONArray();
		boolean seasonality= false, mapAnomaliesCheck = false;

		HashMap<String, JSONObject> patternSet = new HashMap<>();

		while(itr2.hasNext())
		{
			
			Row anomalyRow = (Row)itr2.next();
			Long subCategoryId= (Long) anomalyRow.get("SUB_CATEGORY_ID");
			String featureList = (String) anomalyRow.get("FEATURE_LIST");

			String entityMapping = (String) anomalyRow.get("ENTITY_MAPPING");
			int baseModelID = (int) anomalyRow.get("BASE_MODEL_ID");
			Boolean isDeleted = (Boolean) anomalyRow.get("IS_DELETED");

			// Every pattern row sets anomalyType to 3 and frequency to 1, which are sent as 2 and
			// 0.
			frequency = 1;
			anomalyType = 3;
			// A FEATURE_LIST such as "src,dst" yields two names. A split limit of 0 drops trailing
			// empty strings, so "src," yields only "src".
			String[] columns = featureList.split(",", 0);
			JSONArray pattern = new JSONArray();
			for (String columnName : columns) {
				// For each feature name, the report's columns are scanned, and the first UEBA
				// column whose pivot row for this sub-category has that COLUMN_NAME is added to
				// the pattern. A name with no match adds nothing, so the pattern can be shorter
				// than the feature list.
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"),reportId,0);
				Iterator<?> itr3 = dObj.getRows("UEBAReportColumnsReRev",criteria);
				Set<Object> ids = new HashSet<Object>();
				while(itr3.hasNext())
				{
					Row mapRow = (Row)itr3.next();
					ids.add(mapRow.get("COLUMN_ID"));
				}

				criteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_ID"),ids.toArray(), 8);
				itr3 = dObj.getRows("UEBAColumns", criteria);

				while(itr3.hasNext())
				{
					// anomalyRow is reassigned to a UEBAColumns row here. The base model values
					// needed later (sub-category, entity mapping, id, deleted flag) are read
					// above, before this loop.
					anomalyRow = (Row)itr3.next();
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), anomalyRow.get("COLUMN_ID"), 0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), columnName, 0));

					Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);

					if(pivotRow != null){

						JSONObject column = new JSONObject();
						column.put("id", anomalyRow.get("COLUMN_ID"));
						column.put("value", rb.getString((String)anomalyRow.get("COLUMN_DISPLAY_NAME")));
						pattern.put(column);
						break;
					}
				}
			}
			
			// The pattern's JSON text is the merge key. Two sub-categories whose features resolve
			// to the same columns in the same order share one patternObject; the same columns in
			// another order make a second entry.
			String patternString = pattern.toString();
			criteria = new Criteria(Column.getColumn("UEBASplitModelMapping", "CHILD_MODEL_ID"), baseModelID, 0);
			Iterator<?> splitModelIter = dObj.getRows("UEBASplitModelMapping", criteria);
			
			if(!patternSet.containsKey(patternString)){
				JSONObject patternObject = new JSONObject();
				patternObject.put("isSplitChild", false);
				patternObject.put("isDisabled", false);
				patternObject.put("isSplitParent", false);
				// Patterns are numbered from 1 in discovery order, and columnListLength is the
				// number of columns minus one. Only the first pattern gets marginTop.
				patternObject.put("id", columnList.length()+1);
				patternObject.put("columnList", pattern);
				patternObject.put("columnListLength", pattern.length()-1);
				if(columnList.length()==0){
					patternObject.put("marginTop", true);
				}
				patternObject.put("subcategoryIds", new JSONArray().put(subCategoryId));
				// A base model listed as CHILD_MODEL_ID in UEBASplitModelMapping makes the pattern
				// a split child and disables it. Otherwise a deleted base model makes the pattern
				// a split parent and records the sub-category in splitParentIds, which
				// baseModelsCreation reads on save.
				if(splitModelIter.hasNext()){
					hasSplitModel = true;
					patternObject.put("isSplitChild", true);
					patternObject.put("isDisabled", true);
					patternObject.put("infoText", rb.getString("ueba.split_model.split_cild_msg"));
				}
				else if(isDeleted){
					patternObject.put("isSplitParent", isDeleted);
					patternObject.put("isDisabled", isDeleted);
					patternObject.put("infoText", rb.getString("ueba.split_model.split_parent_msg"));
					patternObject.put("splitParentIds", new JSONArray().put(subCategoryId));
				}
				columnList.put(patternObject);
				patternSet.put(patternString, patternObject);
				


			}else{
				// For a repeated pattern, the sub-category is appended. A split child still
				// overrides the flags, while split-parent ids gather: a pattern deleted in
				// sub-categories 11 and 12 ends with splitParentIds [11, 12].
				JSONObject patternObject = patternSet.get(patternString);
				patternObject.getJSONArray("subcategoryIds").put(subCategoryId);
				if(splitModelIter.hasNext()){
					hasSplitModel = true;
					patternObject.put("isSplitChild", true);
					patternObject.put("isDisabled", true);
					patternObject.put("infoText", rb.getString("ueba.split_model.split_cild_msg"));
				}
				else if(isDeleted){
					boolean isSplitParent = patternObject.getBoolean("isSplitParent") || isDeleted;
					patternObject.put("isSplitParent", isSplitParent );
					patternObject.put("infoText", rb.getString("ueba.split_model.split_parent_msg"));
					patternObject.put("isDisabled", isSplitParent);
					JSONArray splitParentIds = patternObject.optJSONArray("splitParentIds");
					if (splitParentIds == null) {
						splitParentIds = new JSONArray();
					}
					patternObject.put("splitParentIds", splitParentIds.put(subCategoryId));
				}
				patternSet.put(patternString, patternObject);
			}
			
			// A non-empty ENTITY_MAPPING on any pattern row turns mapAnomaliesCheck on. The value
			// becomes 1 when the mapping names the user pivot column and 2 when it names the host
			// pivot column; the host check runs last and wins if both match.
			if(!entityMapping.isEmpty()) {
				mapAnomaliesCheck = true;
				if(userPivotFiedId != -1)
				{
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), userPivotFiedId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), entityMapping, 0));

					Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
					if(pivotRow != null)
					{
						mapAnomaliesValue = 1;
					}

				}
				if(hostPivotFieldId != -1)
				{
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), hostPivotFieldId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), entityMapping, 0));

					Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
					if(pivotRow != null)
					{
						mapAnomaliesValue = 2;
					}
				}
			}
		}

		// For example, two pattern rows give anomalyType 2, frequency 0, and a patternList of one
		// or two entries, depending on whether their resolved columns match.
		view.put("anomalyType", anomalyType - 1);
		view.put("patternList", columnList);
		view.put("frequency", frequency-1);
		view.put("seasonality", seasonality);
		view.put("mapAnomaliesCheck", mapAnomaliesCheck);
		view.put("mapAnomaliesValue", mapAnomaliesValue);
		

		views.put(view);

		return hasSplitModel;
	}
	
	/**
	 * Model Views Risk Score Data from RSC
	 * @param dObj - ADS data object
	 */
	private static JSONArray modelViewsRiskScoreData(DataObject dObj, ADSResourceBundle rb, String languageSuffix){
		JSONArray viewsRiskScore = new JSONArray();
		try{
			Iterator<?> itr = dObj.getRows("UEBACVConfig");
			
			DataObject rscDObj = CommonUtil.getPersistence().get(RiskHandler.rscCardLayoutQuery(languageSuffix));
			
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Long viewId = (Long) row.get("CV_ID");
				// viewName here is the raw CV_NAME. Unlike in modelViewsData, it is not passed
				// through the resource bundle.
				String viewName = (String) row.get("CV_NAME");
				
				Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), viewId, 0);
				Iterator<?> iter = dObj.getRows("UEBACVBaseModelMapping", criteria);
				Set<Integer> ids = new HashSet<>();
				while(iter.hasNext()){
					Row anomalyRow = (Row)iter.next();
					ids.add((Integer)anomalyRow.get("BASE_MODEL_ID"));
				}
				// Base Model to Card Map
				criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), ids.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, 0));
				iter = dObj.getRows("UEBACardBaseModelMapping", criteria);
				// A TreeSet sorts the card ids, so last() is the highest one. With cards 40 and 52
				// mapped, card 52 is the one reported.
				TreeSet<Long> cardIds = new TreeSet<>();
				while(iter.hasNext()){
					cardIds.add((Long)((Row)iter.next()).get("CARD_ID"));
				}
				
				if(cardIds.isEmpty()){
					continue;
				}
				
				// Last Child Card ID
				criteria = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardIds.last(), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false, 0));
				Row cardMapRow = rscDObj.getRow("UEBACardDetails", criteria); //Card Map Row
				
				if(cardMapRow == null){
					continue;
				}
				criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardMapRow.get("CHILD_CARD_ID"), 0);
				Row cardRow = rscDObj.getRow("UEBACardCatalog", criteria); // Card Row
				
				criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardMapRow.get("PARENT_CARD_ID"), 0);
				Row parentCardRow = rscDObj.getRow("UEBACardCatalog", criteria); // Parent Card Row
				
				JSONObject viewRiskscore = new JSONObject();
				viewRiskscore.put("viewId", viewId);
				viewRiskscore.put("viewName", viewName);
				viewRiskscore.put("cardId", cardRow.get("CARD_ID"));
				viewRiskscore.put("cardName", rb.getString((String) cardRow.get("CARD_NAME")));
				
				viewRiskscore.put("parentCardId", parentCardRow.get("CARD_ID"));
				viewRiskscore.put("parentCardName", rb.getString((String) parentCardRow.get("CARD_NAME")));
				
				// WEIGHT_CLIENT and DECAY_FACTOR_CLIENT are the values shown and edited in the
				// form. updateCardAndParentCardMapping compares and writes them on save.
				viewRiskscore.put("weight", cardMapRow.get("WEIGHT_CLIENT")); 
				viewRiskscore.put("decay_factor", cardMapRow.get("DECAY_FACTOR_CLIENT"));
				
				viewsRiskScore.put(viewRiskscore);
			}
			
			
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return viewsRiskScore;
	}

    // Builds one filter panel per selected report. A report that arrives without filters gets up
    // to two blank default rows, one for each of its first filterable columns. Each row is preset
    // to the first relational operator for that column's data type and to the first logical
    // operator. The panel carries the report's column config plus fixed CSS class names.
    static JSONArray reportsFilterData(JSONArray reportsList, ClientRequest cReq) {
        JSONArray filtersArray = new JSONArray();
        try {
            for (int i = 0; i < reportsList.length(); i++) {
                JSONObject report = reportsList.getJSONObject(i);
                JSONObject filterObject = reportFilterData(report.getLong("id"), cReq);
                JSONArray filterList = report.optJSONArray("filterList");
                JSONObject customReportData = new JSONObject();
                if ( filterList == null || filterList.isEmpty()) {
                    JSONObject customReportConfigData = filterObject.getJSONObject("customReportConfigData");
                    JSONObject relationalOperators = customReportConfigData.getJSONObject("relationalOperators");
                    JSONArray logicalOperators = customReportConfigData.getJSONArray("logicalOperators");
                    filterList = new JSONArray();
                    for(int j = 0; j < 2; j++) {
                        // optJSONObject returns null past the end of the array, so a report with a
                        // single filterable column gets only one default row.
                        JSONObject componentColumn = customReportConfigData.getJSONArray("columnsArray").optJSONObject(j);
                        if ( componentColumn == null ) {
                            break;
                        }
                        JSONObject filter = new JSONObject();
                        filter.put("filterNo", j + 1);
                        filter.put("columnId", componentColumn.get("id").toString());
                        filter.put("searchColumn", componentColumn.get("columnName").toString());
                        // columnOperatorMap maps a column id to its data type, and
                        // relationalOperators is keyed by that type. With data type 1, the id of
                        // the first entry in list "1" becomes the default searchType.
                        filter.put("searchType", relationalOperators.getJSONArray(customReportConfigData.getJSONObject("columnOperatorMap").get(filter.getString("columnId")).toString()).getJSONObject(0).get("id"));
                        filter.put("searchValue", "");
                        filter.put("operator", logicalOperators.getJSONObject(0).get("id"));
                        // Rows after the first show the logic operator that joins them to the
                        // previous row.
                        if ( j != 0 ) {
                            filter.put("showLogicOperator", true);
                        }
                        filterList.put(filter);
                    }
                }
                customReportData.put("filterList", filterList);
                filterObject.put("removeFilterClass", "hide");
                filterObject.put("filterClass", "filter-sec-2");
                filterObject.put("class", "ueba-w-100p ueba-mt-10 ueba-mh-300");
                filterObject.put("customReportData", customReportData);
                filtersArray.put(filterObject);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return filtersArray;
    }

    // Combines one component report's filterable columns with the relational operators, grouped by
    // data type, and the logical operators from ActionConstants into customReportConfigData.
    // Errors leave filterData without that key, which reportsFilterData then reads with
    // getJSONObject.
    public static JSONObject reportFilterData(Long reportID, ClientRequest cReq)
    {
        JSONObject filterData = new JSONObject();
        try 
        {
            Map<Integer, List<HashMap<String, Object>>> relationalOperatorsList = ActionConstants.getEmberRelationalOperations(cReq.getRb());
            List<HashMap<String, Object>> logicalOperationsList = ActionConstants.getEmberLogicalOperaions(cReq.getRb());
            JSONObject relationalOperators = JSONUtil.mapToJSONObject(relationalOperatorsList);
            JSONArray logicalOperators = JSONUtil.listToJSONArray(logicalOperationsList);
            JSONObject customReportConfigData = reportFilterColumns(reportID, cReq.languageSuffix());
            customReportConfigData.put("relationalOperators", relationalOperators);
            customReportConfigData.put("logicalOperators", logicalOperators);
            filterData.put("customReportConfigData", customReportConfigData);
        } 
        catch (Exception e) 
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return filterData;
    }

    // Lists one component report's columns in three shapes: columnList with priorities,
    // columnsArray for the dropdown, and columnOperatorMap from column id to data type. Every
    // column gets data type 1, so all columns share one operator set. An empty result still
    // returns the three empty structures.
    public static JSONObject reportFilterColumns(Long reportId, String languageSuffix) 
    {
        JSONObject retObject = new JSONObject();
        try 
        {
            JSONArray columnList = new JSONArray();
            JSONArray columnsArray = new JSONArray();
            JSONObject colOpeMap = new JSONObject();
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAComponentsColumns"));
            query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "*"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), reportId, 0);
            // Time and date columns are left out of the filter columns
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME"), "TIME", 13));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME"), "DATE", 13));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), "TIME", 13));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"), "DATE", 13));
            query.setCriteria(criteria);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Long priority = 1L;
            if (!dObj.isEmpty()) 
            {
                Iterator iterator = dObj.getRows("UEBAComponentsColumns");
                while (iterator.hasNext()) 
                {
                    Row row = (Row) iterator.next();
                    Long columnId = (Long) row.get("COMPONENT_COLUMN_ID");
                    String columnName = (String) row.get("COLUMN_NAME");
                    String columnDisplayName = (String) row.get("COLUMN_DISPLAY_NAME" + languageSuffix);
                    Long columnDataType = 1L;
                    JSONObject columnObject = new JSONObject();
                    columnObject.put("COLUMN_ID", columnId);
                    columnObject.put("COLUMN_NAME", columnName);
                    columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName);
                    columnObject.put("COLUMN_DATA_TYPE", columnDataType);
                    // Keeps the value from before the increment, so the first row gets priority 1,
                    // the next 2, and so on in row order.
                    Long l = priority;
                    priority = priority + 1L;
                    columnObject.put("PRIORITY", l);
                    columnList.put(columnObject);
                    JSONObject columnListObj = new JSONObject();
                    columnListObj.put("id", columnId);
                    columnListObj.put("value", columnDisplayName);
                    columnListObj.put("columnName", columnName);
                    columnsArray.put(columnListObj);
                    colOpeMap.put(String.valueOf(columnId), columnDataType);
                }
            }
            retObject.put("columnOperatorMap", colOpeMap);
            retObject.put("columnsArray", columnsArray);
            retObject.put("columnList", columnList);
        } 
        catch (Exception e) 
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    // Validates a model before saving and returns status false with an errMsg on the first
    // failure. Checks run in this order: model-name characters, the last-report rule when
    // reporting is turned off on an existing model, duplicate model name, then
    // preProcessModelData, which later checks need. After that come ML/non-ML conflicts, report
    // and group names, duplicate report name, risk-card names, base models that already feed
    // cards, and AWS-configured reports. IS_AUDIT is set for errors, but not for the card warning
    // or the AWS error.
    static JSONObject preCheckAnomalyModelSave(JSONObject modelData, ClientRequest cReq) {
        JSONObject object = new JSONObject();
        try {
            LogWriter.GENERAL.severe("preCheckAnomalyModelSave...");
            object.put("status", false);
            if (GeneralUtil.containsSpecialCharacter(modelData.getString("modelName"))) 
            {
                object.put("errMsg", "ueba.anomaly_modeling.model_name_special_characters");
                object.put("IS_AUDIT", true);
                return object;
            }
            // Only existing models (modelId not -1) that turn reporting off are checked.
            // isLastReport receives a criteria built from this report id and the
            // "ueba.module.custom" module name, together with the caller's id and admin flag.
            if ( modelData.getInt("modelId") != -1 && !modelData.getBoolean("isReportingEnabled") ) {
                Criteria reportCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"),
                    modelData.optLong("UEBA_REPORT_ID", -1L), 1);
                    reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ModuleTable", "NAME"), "ueba.module.custom", 0));
                if (!PredefinedReportsHandler.isLastReport(reportCriteria,cReq.getUserId(),cReq.isAdmin())) {
                    object.put("errMsg","ueba.reports.predefined_report_lastReport");
                    object.put("IS_AUDIT", true);
                    return object;
                }
            }
            if (AnomalyModelingUtil.modelNameExist(modelData.getLong("modelId"), modelData.getString("modelName"))) 
            {
                object.put("errMsg", "ueba.anomaly_modeling.duplicate_model_name_err");
                object.put("IS_AUDIT", true);
                return object;
            }
            // preProcessModelData adds reportsSelectedObject, pivotFieldsObject and the keyed
            // viewsRiskScores. checkMlNonMlConflict, baseModelsCreation, the card-name check and
            // the AWS check all read these, and without them those getJSONObject calls throw.
            preProcessModelData(modelData);
            Map<String, List<String>> productReportsMap = checkMlNonMlConflict(modelData);
            if ( !productReportsMap.isEmpty() ) {
                object.put("isMlNonMlConflict", true);
                object.put("productReportsMap", new JSONObject(productReportsMap));
                object.put("errMsg", "ueba.anomaly_modeling.ml_nonml_conflict_err");
                object.put("IS_AUDIT", true);
                return object;
            }
            if (GeneralUtil.containsSpecialCharacter(modelData.getString("reportName"))) 
            {
                object.put("errMsg", "ueba.anomaly_modeling.report_name_cannot_have_special_characters");
                object.put("IS_AUDIT", true);
                return object;
            }
            if (GeneralUtil.containsSpecialCharacter(modelData.getString("groupName"))) {
                object.put("errMsg", "ueba.anomaly_modeling.report_group_cannot_have_special_characters");
                object.put("IS_AUDIT", true);
                return object;
            }
            if (modelData.getBoolean("isReportingEnabled") && ReportUtil.isExistingReportName(modelData.optLong("UEBA_REPORT_ID", -1L), modelData.getString("reportName"))) {
                object.put("errMsg", "ueba.anomaly_modeling.duplicate_report_name_err");
                object.put("IS_AUDIT", true);
                return object;
            }
            // A request carrying skipViewsRiskConfCheck true skips this whole block. Otherwise
            // base models are resolved in pre-check mode: nothing is written, existing models
            // receive their BASE_MODEL_ID, and new views whose base models already feed a card are
            // collected into the map.
            if (modelData.getBoolean("isRiskScoringEnabled") && !modelData.optBoolean("skipViewsRiskConfCheck") ) 
            {
                Map<String, Map<String, List<String>>> existingBaseMdlsViewsReportsMap = new HashMap<>();
                baseModelsCreation(modelData, null, true, existingBaseMdlsViewsReportsMap);
                JSONArray duplicateCardNames = new JSONArray();
                // checkRiskScoreConfCardNames reads the viewBaseModels that the call above writes
                // into each view, so the two calls must stay in this order.
                checkRiskScoreConfCardNames(modelData, duplicateCardNames);
                if ( !duplicateCardNames.isEmpty() ) {
                    object.put("isCardNameDuplicatesErr", true);
                    object.put("cardNames", duplicateCardNames);
                    object.put("errMsg", "ueba.anomaly_modeling.duplicate_card_name_err");
                    object.put("IS_AUDIT", true);
                    return object;
                }
                // Overlap with existing cards is only a warning: status stays false but IS_AUDIT
                // is not set, and the map lists view, component and report names for the message.
                if ( !existingBaseMdlsViewsReportsMap.isEmpty() ) {
                    object.put("viewsRiskConfCardWarn", true);
                    object.put("baseMdlsViewsReportsMap", new JSONObject(existingBaseMdlsViewsReportsMap));
                    object.put("errMsg", "ueba.anomaly_modeling.views_riskconf_cards_warn_msg");
                    return object;
                }
            }
            if (modelData.getJSONObject("reportsSelectedObject") != null) {
                // reportsSelectedObject is keyed by component report id, so each key is parsed as
                // a Long and looked up in the set of AWS-configured report ids. The first hit
                // blocks the save.
                HashSet<Long> awsConfiguredReportIds = awsConfiguredReportIds();
                JSONObject reportsSelected = modelData.getJSONObject("reportsSelectedObject");
                for (String key : reportsSelected.keySet()) {
                    if (awsConfiguredReportIds.contains(Long.parseLong(key))) {
                        object.put("errMsg", "ueba.anomaly_modeling.remap_aws_report");
                        return object;
                    }
                }
            }
            object.put("status", true);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return object;
    }

    // Scans every query mapping of the component products. For each mapping that matches a
    // selected source (same product, and the same REPORT_ID inside PARAMS), it records the
    // mapping's SUB_CATEGORY_ID on the source. A mapping that is not deleted and whose IS_ML
    // disagrees with the model's type is a conflict, grouped by component name.
    private static Map<String, List<String>> checkMlNonMlConflict(JSONObject modelData) {
        Map<String, List<String>> productReportsMap = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "IS_ML"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "IS_DELETED"));
        query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), AnomalyModelingUtil.COMPONENT_IDS.toArray(), 8));
        Connection connection = null;
        DataSet dataset = null;
        try {
            JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
            Set<String> reportIds = reportsData.keySet();
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while ( dataset.next() ) {
                // PARAMS is parsed as JSON for its REPORT_ID. Columns are read by select position
                // (2 PARAMS, 3 SUB_CATEGORY_ID, 4 PRODUCT_ID, 5 IS_ML, 6 IS_DELETED), so the
                // select order above must not change.
                String reportId = new JSONObject(dataset.getAsString(2)).get("REPORT_ID").toString();
                long productId = dataset.getAsLong(4);
                for(String compReportId : reportIds) {
                    JSONObject reportData = reportsData.getJSONObject(compReportId);
                    if ( reportData.getLong("PRODUCT_ID") == productId && reportData.get("reportId").toString().equals(reportId) ) {
                        reportData.put("SUB_CATEGORY_ID", dataset.getAsLong(3));
                        boolean isAlreadyDeleted = dataset.getAsBoolean(6);
                        // A plain model conflicts with ML reports and vice versa
                        if ( !isAlreadyDeleted && ( modelData.getBoolean("hasPlainModel") ^ !dataset.getAsBoolean(5) ) ) {
                            // Trace of the conflict test: hasPlainModel true with IS_ML true gives
                            // true XOR false, which is true, a conflict. hasPlainModel false with
                            // IS_ML true gives false XOR false, which is false, no conflict.
                            String productName = reportData.getString("componentName");
                            List<String> reports = productReportsMap.computeIfAbsent(productName, k -> new ArrayList<>());
                            reports.add(reportData.getString("name"));
                        }
                    }
                }
            }
        } catch(Exception error) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(error));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return productReportsMap;
    }

    // For each view risk configuration, gathers the view's base model ids from viewBaseModels and
    // asks RiskHandler whether the card name is usable for that card id and those models. Unusable
    // names are appended to duplicateCardNames. A configuration whose view is not in the views
    // array ends the whole scan through return, so later configurations are not checked.
    static void checkRiskScoreConfCardNames(JSONObject modelData, JSONArray duplicateCardNames) {
        JSONObject viewRiskScores = modelData.getJSONObject("viewsRiskScores");
        Iterator<String> itr = viewRiskScores.keys();
        while (itr.hasNext()) {
            JSONObject viewRiskScoreConf = viewRiskScores.optJSONObject(itr.next());
            Long viewId = viewRiskScoreConf.getLong("viewId");
            List<Long> baseModelIds = new ArrayList<>();
            JSONArray viewsArray = modelData.getJSONArray("views");
            JSONObject viewData = null;
            for (int i = 0; i < viewsArray.length(); i++) {
                if (viewId.equals(viewsArray.getJSONObject(i).getLong("viewId"))) {
                    viewData = viewsArray.getJSONObject(i);
                    break;
                }
            }
            if (viewData == null) {
                return;
            }
            JSONObject viewBaseModels = viewData.getJSONObject("viewBaseModels");
            Iterator<String> keys = viewBaseModels.keys();
            while (keys.hasNext()) {
                JSONArray baseModelArray = viewBaseModels.getJSONArray(keys.next());
                for (int i = 0; i < baseModelArray.length(); i++) {
                    // Base models not yet created in pre-check mode have no BASE_MODEL_ID. The -1
                    // default keeps them out of the list passed to the name check.
                    Long baseModelId = baseModelArray.getJSONObject(i).optLong("BASE_MODEL_ID", -1L);
                    if (!baseModelId.equals(-1L)) {
                        baseModelIds.add(baseModelId);
                    }
                }
            }
            if (!RiskHandler.isCardNameUsable(viewRiskScoreConf.optLong("cardId", -1L), viewRiskScoreConf.getString("cardName"), baseModelIds)) {
                duplicateCardNames.put(viewRiskScoreConf.getString("cardName"));
            }
        }
    }

    // Creates a new model. Steps run in a fixed order because each writes ids into modelData for
    // the next: group, query mappings and sub-categories, UEBA and pivot columns, base models,
    // report, report/sub-category map, views, report columns, cards, and finally the model row
    // with its sources. Most rows gather in newDObj and are added together at the end, just after
    // the column DataObject is updated. The method returns true when no exception reaches this
    // level.
    static boolean saveAnomalyModel(JSONObject modelData, ClientRequest cReq) 
    {
        boolean status = false;
        try 
        {
            DataObject newDObj = CommonUtil.getPersistence().constructDataObject();
            // The helpers shared with update take a model DataObject. On create this empty one is
            // passed, so their deleteRows and getRow calls find nothing to act on.
            DataObject emptyModelDObj = DataAccess.constructDataObject();
            // Loaded once and shared: the column and pivot steps add and change rows in it, and
            // the report-column step sees those changes before the final update.
            DataObject columnsPivotColumnsDO = CommonUtil.getPersistence().get(getColumnAndItsMappingsDataQuery());
            List<String> localList = UEBAI18N.getLocalesList();
            Map<String, ADSResourceBundle> localesRb = UEBAI18N.getInstance().getLocalesRb();
            JSONArray productsArray = ProductUtil.getProducts(AnomalyModelingUtil.COMPONENT_NAMES);
            createSubCategoryGroup(modelData, localList);
            // Needs the groupId from createSubCategoryGroup for new SubCategory rows. It fills
            // QUERY_ID and SUB_CATEGORY_ID on each selected source for the steps after it.
            createQueryMapping(modelData, productsArray, localList, cReq.languageSuffix());
            addOrUpdateUebaColumnsAndPivotColumns(modelData, columnsPivotColumnsDO, localList);
            // Base models need the SUB_CATEGORY_ID values that createQueryMapping just wrote into
            // reportsSelectedObject.
            baseModelsCreation(modelData, newDObj, false, null);
            addOrUpdateUebaReport(modelData, newDObj, emptyModelDObj, localList, cReq.getUserId());
            createUebaReportSubcatMap(modelData, newDObj, emptyModelDObj);
            // Views need UEBA_REPORT_ID from addOrUpdateUebaReport and BASE_MODEL_ID from
            // baseModelsCreation. This step also sets the CV_ID values that
            // createUebaReportColumnMap gathers.
            createCvAndCvBaseModelMapping(modelData, newDObj);
            createUebaReportColumnMap(modelData, columnsPivotColumnsDO);
            addOrUpdateCardAndCardBaseModelMap(modelData, newDObj, emptyModelDObj, localList, localesRb, cReq);
            addOrUpdateUEBAReportModel(modelData, newDObj, emptyModelDObj, localList, cReq);
            LogWriter.GENERAL.info("Model DO - INSERT:" + newDObj.toString());
            CommonUtil.getPersistence().update(columnsPivotColumnsDO);
            // The model row, sources, views, new base models, mappings and cards in newDObj are
            // inserted in a single add call after the column changes are stored.
            CommonUtil.getPersistence().add(newDObj);
            MLPreProcessor.getInstance().reRegisterColManager();
            LogWriter.GENERAL.info("Anomaly Model saved successfully...");
            status = true;
        } 
        catch (Exception e) 
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }
    
    // Indexes request arrays into objects keyed by id so later steps can look entries up: sources
    // by component report id, pivot fields (time, user and host included) by pivotFieldId, and
    // view risk scores by viewId, which replaces the array. A model without reporting and with an
    // empty report name gets its model name plus " Report", for example "Logon Spike Report".
    private static void preProcessModelData ( JSONObject modelData ) {
        try {
            JSONArray reportsData = modelData.getJSONArray("reportsSelected");
            JSONObject reportsDataObject = new JSONObject();
            for ( int i = 0; i < reportsData.length(); i++ ) {
                reportsDataObject.put(reportsData.getJSONObject(i).get("id").toString(), reportsData.getJSONObject(i));
            }
            modelData.put("reportsSelectedObject", reportsDataObject);
            JSONObject pivots = modelData.getJSONObject("pivots");
            JSONArray pivotFields = pivots.getJSONArray("pivotFields");
            JSONObject pivotFieldsObject = new JSONObject();
            for ( int i = 0; i < pivotFields.length(); i++ ) {
                pivotFieldsObject.put(pivotFields.getJSONObject(i).get("pivotFieldId").toString(), pivotFields.getJSONObject(i));
            }
            // The time, user and host fields join pivotFieldsObject, so pattern columns can be
            // resolved by id whatever the field's type.
            pivotFieldsObject.put(pivots.getJSONObject("timePivotField").get("pivotFieldId").toString(), pivots.getJSONObject("timePivotField"));
            JSONObject userPivotField = pivots.optJSONObject("userPivotField");
            if ( userPivotField != null ) {
                pivotFieldsObject.put(userPivotField.get("pivotFieldId").toString(), userPivotField);
            }
            JSONObject hostPivotField = pivots.optJSONObject("hostPivotField");
            if ( hostPivotField != null ) {
                pivotFieldsObject.put(hostPivotField.get("pivotFieldId").toString(), hostPivotField);
            }
            pivots.put("pivotFieldsObject", pivotFieldsObject);
            if ( !modelData.getBoolean("isReportingEnabled") && modelData.get("reportName").toString().isEmpty() ) {
                modelData.put("reportName", modelData.get("modelName") + " Report");
            }
            JSONArray viewRiskScores = modelData.getJSONArray("viewsRiskScores");
            JSONObject viewRiskScoresObject = new JSONObject();
            for ( int i = 0; i < viewRiskScores.length(); i++ ) {
                viewRiskScoresObject.put(viewRiskScores.getJSONObject(i).get("viewId").toString(), viewRiskScores.getJSONObject(i));
            }
            // viewsRiskScores is overwritten in place with the keyed object. A second call on the
            // same modelData would throw on getJSONArray and log it, so this runs once per
            // request.
            modelData.put("viewsRiskScores", viewRiskScoresObject);
        } catch ( Exception ex ) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

	// Decides the report group. Without reporting, a new model goes to the custom-report group and
	// category, while an edit keeps what the update-side preProcessModelData set. With reporting,
	// groupId -1 means a new group: a SubCategoryGroup row with the same name in every locale is
	// inserted at once, and otherwise the category is looked up from the chosen group.
	private static void createSubCategoryGroup(JSONObject modelData, List<String> localeList) {

		try {
			if (!(boolean) modelData.get("isReportingEnabled")) {
				if (!modelData.optBoolean("isEdit")) {
					modelData.put("groupId", UVHConstants.get("GROUP_CUSTOM_REPORT"));
					modelData.put("CATEGORY_ID",
							UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
				}
				return;
			}

			Long groupId = modelData.getLong("groupId");

			if (groupId.equals(-1L)) {

				Row grpRow = new Row("SubCategoryGroup");
				grpRow.set("CATEGORY_ID", UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
				grpRow.set("GROUP_NAME", modelData.get("groupName"));
				for (String localeStr : localeList) {
					grpRow.set("GROUP_NAME" + localeStr,
							modelData.get("groupName"));
				}
				grpRow.set("PATTERN_PRESENT", true);

				DataObject newDObj = CommonUtil.getPersistence().constructDataObject();
				newDObj.addRow(grpRow);
				// Inserted at once rather than through newDObj, because createQueryMapping needs
				// the generated GROUP_ID for its SubCategory rows in the same save.
				CommonUtil.getPersistence().add(newDObj);
				LogWriter.GENERAL.info("Model SubcategoryGroup DO - INSERT : " + newDObj.toString());

				modelData.put("groupId", grpRow.get("GROUP_ID"));
				modelData.put("CATEGORY_ID",
						UVHConstants.get("CATEGORY_CUSTOM_REPORT"));
			} else {
				modelData.put("CATEGORY_ID", ReportUtil.getCategoryIdFromGroupId(groupId));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Links each selected source to a query mapping. Phase one scans existing component-product
	// mappings and reuses those whose product and PARAMS REPORT_ID match, marking the source isNew
	// false. Phase two re-enables the reused mappings and creates SubCategory, statistics,
	// event-user and QueryMapping rows for each remaining source. Generated ids are written back
	// onto the source for later steps.
	private static void createQueryMapping(JSONObject modelData, JSONArray productsArray, List<String> localeList,
			String languageSuffix) {

		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
		query.addSelectColumn(
				Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"),
				AnomalyModelingUtil.COMPONENT_IDS.toArray(), 8));

		Connection connection = null;
		DataSet dataset = null;

		List<String> newIds = new ArrayList<>();
		List<Long> anomMdlQueryIds = new ArrayList<>();
		try {
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");

			Set<String> reportIds = reportsData.keySet();
			// newIds starts with every selected id and loses each one for which a matching mapping
			// is found. What remains needs new rows in phase two.
			newIds.addAll(reportIds);
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			// Checking for already reports originated from predefined reports
			while (dataset.next()) {
				String reportId = new JSONObject(dataset.getAsString(2)).get("REPORT_ID").toString();
				long productId = dataset.getAsLong(4);
				for (String compReportId : reportIds) {
					JSONObject reportData = reportsData.getJSONObject(compReportId);
					if (reportData.getLong("PRODUCT_ID") == productId
							&& reportData.get("reportId").toString().equals(reportId)) {
						reportData.put("QUERY_ID", dataset.getAsLong(1));
						reportData.put("SUB_CATEGORY_ID", dataset.getAsLong(3));
						reportData.put("isNew", false);
						newIds.remove(compReportId);
						anomMdlQueryIds.add(dataset.getAsLong(1));
					}
				}
			}
			// Lists the reused mapping ids. updateAnomalyModel reads this back after persisting to
			// re-enable them.
			modelData.putOpt("anomMdlQueryIds", anomMdlQueryIds);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		try {
			DataObject compReportDO = CommonUtil.getPersistence()
					.get("UEBAComponentsReports", (Criteria) null);
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"),
					anomMdlQueryIds.toArray(), 8);
			DataObject dObj = CommonUtil.getPersistence().get("QueryMapping", criteria);

			// Activating reports which are already present
			for (Long queryId : anomMdlQueryIds) {
				Row row = dObj.getRow("QueryMapping",
						new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryId,
								0));
				// Reused mappings are undeleted and enabled. IS_ML follows the model type: true
				// for an ML model, false when hasPlainModel is set.
				row.set("IS_DELETED", false);
				row.set("REPORT_ENABLED", true);
				row.set("IS_ML", !(boolean) modelData.get("hasPlainModel"));
				dObj.updateRow(row);
			}
			for (String compReportId : newIds) {
				JSONObject reportData = reportsData.getJSONObject(compReportId);
				Row subCatRow = new Row("SubCategory");
				subCatRow.set("GROUP_ID", modelData.getLong("groupId"));
				// Component Report
				Row compReportRow = compReportDO.getRow("UEBAComponentsReports", new Criteria(
						Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"),
						compReportId, 0));

				// The sub-category name is built from up to three component levels, like the
				// table's source names. The parent is the row with the same product, the child's
				// PARENT_CATEGORY_ID as CATEGORY_ID, and a LEVEL one lower; the grandparent is
				// found the same way from the parent.
				criteria = new Criteria(
						Column.getColumn("UEBAComponentsReports",
								"PRODUCT_ID"),
						compReportRow.get("PRODUCT_ID"), 0);
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),
						compReportRow.get("PARENT_CATEGORY_ID"), 0));
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "LEVEL"),
						Integer.valueOf(((Integer) compReportRow.get("LEVEL")).intValue() - 1),
						0));

				// Parent Report
				Row parentRow = compReportDO.getRow("UEBAComponentsReports", criteria);
				criteria = new Criteria(
						Column.getColumn("UEBAComponentsReports",
								"PRODUCT_ID"),
						parentRow.get("PRODUCT_ID"), 0);
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),
						parentRow.get("PARENT_CATEGORY_ID"), 0));
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAComponentsReports", "LEVEL"),
						Integer.valueOf(((Integer) parentRow.get("LEVEL")).intValue() - 1),
						0));

				// Super Parent Report
				Row superParentRow = compReportDO.getRow("UEBAComponentsReports", criteria);

				// For example, parent "Logons", report "Failed" and grandparent "Audit" give
				// "Audit - Logons - Failed". Without a grandparent the result is "Logons -
				// Failed".
				String subCategoryName = parentRow.get("DISPLAY_NAME" + languageSuffix) + " - "
						+ compReportRow.get("DISPLAY_NAME" + languageSuffix);

				if (superParentRow != null) {
					subCategoryName = superParentRow.get("DISPLAY_NAME" + languageSuffix) + " - "
							+ subCategoryName;
				}
				// SUB_CATEGORY keeps only the report's own name, while SUB_CATEGORY_REPORT_NAME
				// holds the full path in each locale.
				subCatRow.set("SUB_CATEGORY",
						compReportRow.get("DISPLAY_NAME" + languageSuffix));
				for (String localeStr : localeList) {
					String subCategoryReportName = parentRow.get("DISPLAY_NAME" + localeStr) + " - "
							+ compReportRow.get("DISPLAY_NAME" + localeStr);

					if (superParentRow != null) {
						subCategoryReportName = superParentRow.get("DISPLAY_NAME" + localeStr) + " - "
								+ subCategoryReportName;
					}
					subCatRow.set("SUB_CATEGORY" + localeStr,
							compReportRow.get("DISPLAY_NAME" + localeStr));
					subCatRow.set("SUB_CATEGORY_REPORT_NAME" + localeStr, subCategoryReportName);
				}
				subCatRow.set("PRODUCT_ID", reportData.get("PRODUCT_ID"));

				Row subCatStatRow = new Row("SubcategoryAnomalyStatistics");
				subCatStatRow.set("SUB_CATEGORY_ID",
						subCatRow.get("SUB_CATEGORY_ID"));

				Row eventUserMapRow = new Row("UEBAEventUserMapping");
				eventUserMapRow.set("SUBCATEGORY_ID",
						subCatRow.get("SUB_CATEGORY_ID"));
				eventUserMapRow.set("TABLE_ID", 0L);
				// SOURCE is the TAG_NAME of the product entry whose PRODUCT_ID equals the source's
				// product.
				eventUserMapRow.set("SOURCE",
						JSONUtil.getObjectFromArray(productsArray, "PRODUCT_ID",
								reportData.get("PRODUCT_ID").toString())
								.getString("TAG_NAME"));

				Row queryMapRow = new Row("QueryMapping");
				queryMapRow.set("SUB_CATEGORY_ID", subCatRow.get("SUB_CATEGORY_ID"));
				queryMapRow.set("DESCRIPTION", subCategoryName);

				String params = (String) compReportRow.get("PARAMS");
				// The component report's PARAMS are copied and REPORT_ID is added. That is the key
				// phase one matches on next time, so a source saved once is found again instead of
				// being created twice.
				JSONObject paramsObj = params == null ? new JSONObject() : new JSONObject(params);
				queryMapRow.set("PARAMS",
						paramsObj.put("REPORT_ID", reportData.get("reportId"))
								.toString());
				queryMapRow.set("PRODUCT_ID", reportData.get("PRODUCT_ID"));
				queryMapRow.set("IS_ML",
						!(boolean) modelData.get("hasPlainModel"));
				queryMapRow.set("IS_PREDEFINED", false);
				queryMapRow.set("REPORT_ENABLED", true);
				queryMapRow.set("IS_DELETED", false);

				dObj.addRow(subCatRow);
				dObj.addRow(subCatStatRow);
				dObj.addRow(eventUserMapRow);
				dObj.addRow(queryMapRow);

				// generateValues fills in the generated QUERY_ID and SUB_CATEGORY_ID, so they can
				// be copied onto the source just below.
				DataAccess.generateValues(queryMapRow);
				DataAccess.generateValues(subCatRow);
				// To map report id with quey id and subcategory id for
				// pivot and reports mapping
				reportData.put("QUERY_ID", queryMapRow.get("QUERY_ID"));
				reportData.put("SUB_CATEGORY_ID", subCatRow.get("SUB_CATEGORY_ID"));
				reportData.put("isNew", true);

			}
			// Reactivated mappings and the new rows are stored together in one update of dObj.
			CommonUtil.getPersistence().update(dObj);
			LogWriter.GENERAL.info("Model UEBAQueryMappings and Subcategory DO - INSERT and UPDATE  : "
					+ dObj.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Runs addOrUpdateUebaColumns for the time field (not searchable), the optional user and host
	// fields, and every other pivot field (all searchable), then persists columnsPivotColumnsDO.
	// saveAnomalyModel and updateAnomalyModel update the same DataObject again later.
	private static void addOrUpdateUebaColumnsAndPivotColumns(JSONObject modelData, DataObject columnsPivotColumnsDO,
			List<String> localeList) {

		try {
			JSONObject pivots = modelData.getJSONObject("pivots");
			JSONObject userPivotField = pivots.optJSONObject("userPivotField");
			JSONObject hostPivotField = pivots.optJSONObject("hostPivotField");
			JSONArray pivotFields = pivots.getJSONArray("pivotFields");

			addOrUpdateUebaColumns(modelData, pivots.getJSONObject("timePivotField"),
					UEBAColumnType.TIME, false, columnsPivotColumnsDO, localeList);

			if (userPivotField != null) {
				addOrUpdateUebaColumns(modelData, userPivotField, UEBAColumnType.USER, true, columnsPivotColumnsDO,
						localeList);
			}
			if (hostPivotField != null) {
				addOrUpdateUebaColumns(modelData, hostPivotField, UEBAColumnType.HOST, true, columnsPivotColumnsDO,
						localeList);
			}

			for (int i = 0; i < pivotFields.length(); i++) {
				addOrUpdateUebaColumns(modelData, pivotFields.getJSONObject(i), UEBAColumnType.OTHER, true,
						columnsPivotColumnsDO, localeList);
			}
			CommonUtil.getPersistence().update(columnsPivotColumnsDO);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	// Update path. For each pivot field removed in the edit, it drops the field's pivot mapping on
	// every report the field was mapped for. The report is looked up among the current sources
	// first and the deleted sources second. The add/update logic then runs for the remaining
	// fields.
	private static void modifyUebaColumnsAndPivotColumns(JSONObject modelData, DataObject columnsPivotColumnsDO,
			List<String> localeList) {

		try {
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
			JSONObject reportsDeleted = modelData.getJSONObject("reportsDeleted");
			JSONObject pivotFieldsDeleted = modelData.getJSONObject("pivotFieldsDeleted");

			Iterator<String> keys = pivotFieldsDeleted.keys();
			while (keys.hasNext()) {
				JSONObject pivotField = pivotFieldsDeleted.getJSONObject(keys.next());
				Long uebaColumnId = pivotField.getLong("pivotFieldId");
				JSONObject fieldReportMap = pivotField.getJSONObject("pivotFieldReportsMap");
				Iterator<?> reportIds = fieldReportMap.keys();
				while (reportIds.hasNext()) {
					String reportId = (String) reportIds.next();
					JSONObject report = reportsData.optJSONObject(reportId);
					if (report == null) {
						report = reportsDeleted.getJSONObject(reportId);
					}
					removePivotColumnOfSubcategory(uebaColumnId, report.getLong("SUB_CATEGORY_ID"),
							modelData.getLong("UEBA_REPORT_ID"), columnsPivotColumnsDO);
				}
			}
			// Same add/update logic
			addOrUpdateUebaColumnsAndPivotColumns(modelData, columnsPivotColumnsDO, localeList);

		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	// Resolves the UEBA column for one pivot field by display name, creating it if needed, and
	// points pivotFieldId at that column while keeping the old id under id. It clears the old
	// column's pivot mapping for deleted sources. For each source it then either creates the pivot
	// mapping or, when the source column already sits under another UEBA column, moves that
	// column's pivots and report columns to this one and deletes the old mapping.
	private static void addOrUpdateUebaColumns(JSONObject modelData, JSONObject pivotField, UEBAColumnType type,
			boolean searchEnabled, DataObject columnsPivotColumnsDO, List<String> localeList) {
		try {
			Map<Long, Set<Long>> columnSubcategoryMap = new HashMap<>();
			JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
			String columnDisplayName = pivotField.getString("pivotFieldName");
			JSONObject fieldReportMap = pivotField.getJSONObject("pivotFieldReportsMap");

			Long oldUEBAColumnId = pivotField.getLong("pivotFieldId");
			// pivotFieldsObject stays keyed by the request's ids, and pattern columns are looked
			// up by those keys, so replacing pivotFieldId here does not break those lookups.
			pivotField.put("id", pivotField.get("pivotFieldId"));

			Long uebaColumnId = getUEBAColumnId(columnDisplayName, type, searchEnabled, columnsPivotColumnsDO,
					localeList);
			pivotField.put("pivotFieldId", uebaColumnId);
			JSONObject reportsDeleted = modelData.getJSONObject("reportsDeleted");

			Iterator<?> itr = reportsDeleted.keys();
			while (itr.hasNext()) {
				// If a reportId was deleted
				removePivotColumnOfSubcategory(oldUEBAColumnId,
						reportsDeleted.getJSONObject((String) itr.next()).getLong("SUB_CATEGORY_ID"),
						modelData.getLong("UEBA_REPORT_ID"), columnsPivotColumnsDO);
			}

			Iterator reportIds = fieldReportMap.keys();
			while (reportIds.hasNext()) {

				String uebaReportId = reportIds.next().toString();
				JSONObject field = fieldReportMap.getJSONObject(uebaReportId);
				String pivotName = field.getString("pivotName");
				Long subCategoryId = reportsData.getJSONObject(uebaReportId).getLong("SUB_CATEGORY_ID");
				// For same columns which has multiple different pivot fields
				Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"),
						pivotName, 0);
				criteria = criteria.and(new Criteria(
						Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"),
						subCategoryId, 0));

				// Looks for any UEBA column that already maps this source column name in this
				// sub-category. Two pivot fields that use the same source column thus end up
				// sharing one UEBA column.
				Row row = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);

				if (row != null) {
					Long parentColumnId = (Long) row.get("COLUMN_ID");
					if (!uebaColumnId.equals(parentColumnId)) {
						// For example, source column "user" in sub-category 7, already under
						// column 20, while this field resolves to column 31, records {20: [7]}.
						// Column 20's pivots and report columns then move to 31.
						Set<Long> subcategoryIds = columnSubcategoryMap.getOrDefault(parentColumnId, new HashSet<>());
						subcategoryIds.add(subCategoryId);
						columnSubcategoryMap.put(parentColumnId, subcategoryIds);
					}
				} else {
					createPivotColumns(uebaColumnId, subCategoryId, field, columnsPivotColumnsDO);
				}

				// The map grows across sources, and each pass reprocesses every entry gathered so
				// far, while deleting the old pivot only for the current source's sub-category.
				for (Map.Entry<Long, Set<Long>> entry : columnSubcategoryMap.entrySet()) {
					// To re-map all pivot fields and reports columns mapped to old column id with new
					// column id
					reMapPivotsAndReportColumnMapToNewColumnId(uebaColumnId, entry.getKey(), entry.getValue(),
							new HashSet<>(), columnsPivotColumnsDO);

					// Deleting the old column id's pivot mapping for this subcategory
					criteria = new Criteria(
							Column.getColumn("UEBAPivotColumns", "COLUMN_ID"),
							entry.getKey(), 0);
					criteria = criteria.and(new Criteria(
							Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"),
							subCategoryId, 0));
					row = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);
					if (row != null) {
						columnsPivotColumnsDO.deleteRow(row);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	// Finds a UEBA column whose display name, in the base column or any locale column, equals the
	// pivot display name. Otherwise it adds a new non-predefined, unsortable column with that name
	// in every name field and the given type. Any error returns 0.
	private static Long getUEBAColumnId(String pivotDisplayName, UEBAColumnType type, boolean searchEnabled,
			DataObject columnsPivotColumnsDO, List<String> localeList) {

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"),
					pivotDisplayName, 0, false);

			for (String localeStr : localeList) {
				criteria = criteria.or(new Criteria(
						Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME" + localeStr),
						pivotDisplayName, 0, false));
			}
			Row row = columnsPivotColumnsDO.getRow("UEBAColumns", criteria);
			if (row == null) {
				row = new Row("UEBAColumns");
				row.set("COLUMN_NAME", pivotDisplayName);
				row.set("COLUMN_DISPLAY_NAME", pivotDisplayName);
				for (String localeStr : localeList) {
					row.set("COLUMN_DISPLAY_NAME" + localeStr, pivotDisplayName);
				}
				row.set("SORT_ENABLED", false);
				row.set("SEARCH_ENABLED", searchEnabled);
				row.set("COLUMN_DATA_TYPE", 1);
				row.set("COLUMN_TYPE", Integer.valueOf(type.getType()));
				row.set("IS_PREDEFINED", false);
				columnsPivotColumnsDO.addRow(row);
				// fillGeneratedValues assigns COLUMN_ID at once, so callers can store it on the
				// pivot field and in pivot rows before the DataObject is persisted.
				DataAccess.fillGeneratedValues(columnsPivotColumnsDO);
			}
			return (Long) row.get("COLUMN_ID");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0L;
	}

	// Adds or updates the pivot mapping of one UEBA column in one sub-category, taking the source
	// column id and name from the field. An existing row keeps its key and has only those two
	// values replaced.
	private static void createPivotColumns(Long columnId, Long subCategoryId, JSONObject field,
			DataObject columnsPivotColumnsDO) {

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnId,
					0);
			criteria = criteria.and(new Criteria(
					Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId,
					0));
			Row row = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);
			if (row == null) {
				row = new Row("UEBAPivotColumns");
				row.set("CHILD_COLUMN_ID", field.get("pivotId"));
				row.set("COLUMN_ID", columnId);
				row.set("COLUMN_NAME", field.get("pivotName"));
				row.set("SUB_CATEGORY_ID", subCategoryId);
				columnsPivotColumnsDO.addRow(row);
			} else {
				row.set("CHILD_COLUMN_ID", field.get("pivotId"));
				row.set("COLUMN_NAME", field.get("pivotName"));
				columnsPivotColumnsDO.updateRow(row);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


    /**
     * Re-map the pivots and report details to the new column id.
     *
     * @param uebaColumnId          - New column id which is mapped to pivots and report
     *                              details.
     * @param oldColumnId           - Old column id that needs to be replaced by new
     *                              column id.
     * @param subCategoryIds        - Applicable Sub Category ids
     * @param processedSubCatIds    - Sub Category ids already processed.
     * @param columnsPivotColumnsDO - DataObject holding the pivot columns and report mappings.
     */
    private static void reMapPivotsAndReportColumnMapToNewColumnId(Long uebaColumnId, Long oldColumnId, Set<Long> subCategoryIds, Set<Long> processedSubCatIds, DataObject columnsPivotColumnsDO) {
        // Pivot rows of the old column in the given sub-categories move to the new column, or are
        // merged into an existing new-column row of that sub-category. Report columns of reports
        // that use those sub-categories get the same treatment. It then follows each report to its
        // other, unprocessed sub-categories and recurses, so every report sharing the old column
        // moves; processedSubCatIds stops loops.
        try {
            // Pivot columns.
            Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), oldColumnId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.IN));
            Iterator<?> itr = columnsPivotColumnsDO.getRows("UEBAPivotColumns", criteria);
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), row.get("SUB_CATEGORY_ID"), QueryConstants.EQUAL));
                Row existingColumnIdRow = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);
                if (existingColumnIdRow != null) {
                    existingColumnIdRow.set("CHILD_COLUMN_ID", row.get("CHILD_COLUMN_ID"));
                    existingColumnIdRow.set("COLUMN_NAME", row.get("COLUMN_NAME"));
                    columnsPivotColumnsDO.updateRow(existingColumnIdRow);
                }
                else {
                    row.set("COLUMN_ID", uebaColumnId);
                    columnsPivotColumnsDO.updateRow(row);
                }
            }
            // Report fields
            criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.IN);
            itr = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
            while (itr.hasNext()) {
                criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), ((Row) itr.next()).get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), oldColumnId, QueryConstants.EQUAL));
                Iterator<?> itr1 = columnsPivotColumnsDO.getRows("UEBAReportColumnsReRev", criteria);
                while (itr1.hasNext()) {
                    Row row = (Row)itr1.next();
                    criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL));
                    Row existingColumnIdRow = columnsPivotColumnsDO.getRow("UEBAReportColumnsReRev", criteria);
                    if (existingColumnIdRow != null) {
                        existingColumnIdRow.set("REPORT_VISIBLE", row.get("REPORT_VISIBLE"));
                        existingColumnIdRow.set("REPORT_DEFAULT_VISIBLE", row.get("REPORT_DEFAULT_VISIBLE"));
                        existingColumnIdRow.set("MANDATORY", row.get("MANDATORY"));
                        // FILTER_VISIBLE is copied from the old row's REPORT_DEFAULT_VISIBLE, not
                        // from its FILTER_VISIBLE.
                        existingColumnIdRow.set("FILTER_VISIBLE", row.get("REPORT_DEFAULT_VISIBLE"));
                        existingColumnIdRow.set("PATTERN_VISIBLE", row.get("PATTERN_VISIBLE"));
                        existingColumnIdRow.set("PRIORITY_ID", row.get("PRIORITY_ID"));
                        columnsPivotColumnsDO.updateRow(existingColumnIdRow);
                    }
                    else {
                        row.set("COLUMN_ID", uebaColumnId);
                        columnsPivotColumnsDO.updateRow(row);
                    }
                }
            }
            // Recursively call for nested mapping
            for (Long subCategoryId : subCategoryIds) {
                if (!processedSubCatIds.contains(subCategoryId)) {
                    processedSubCatIds.add(subCategoryId);
                    criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
                    itr = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
                    while (itr.hasNext()) {
                        Row row = (Row)itr.next();
                        criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
                        // The report's other sub-categories, excluding those already handled or in
                        // the current set, form the next recursion step. For example, report 5
                        // over sub-categories {7, 9}, started from {7}, recurses with {9}.
                        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), processedSubCatIds.toArray(), QueryConstants.NOT_IN));
                        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.NOT_IN));
                        Iterator<?> itr1 = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
                        Set<Long> ids = new HashSet<Long>();
                        while (itr1.hasNext()) {
                            ids.add((Long) ((Row) itr1.next()).get("SUB_CATEGORY_ID"));
                        }
                        if (!ids.isEmpty()) {
                            reMapPivotsAndReportColumnMapToNewColumnId(uebaColumnId, oldColumnId, ids, processedSubCatIds, columnsPivotColumnsDO);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    /**
     * Method used to remove the pivot column id from a particular sub category based on UEBA Report.
     * @param uebaColumnId - Column id.
     * @param subCategoryId - Sub category id.
     * @param uebaReportId - UEBA Report id.
     * @param columnsPivotColumnsDO - DataObject holding the pivot columns and report mappings.
     */
    private static void removePivotColumnOfSubcategory(Long uebaColumnId, Long subCategoryId, Long uebaReportId, DataObject columnsPivotColumnsDO) {
        // Drops the column's pivot mapping for a sub-category only when no other report using that
        // sub-category still shows the column. The reports other than uebaReportId are gathered
        // first, and then their report-column rows for this column are checked.
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), uebaReportId, QueryConstants.NOT_EQUAL));
            Iterator<?> itr = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
            Set<Long> ids = new HashSet<Long>();
            while (itr.hasNext()) {
                ids.add((Long)((Row)itr.next()).get("UEBA_REPORT_ID"));
            }
            criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL));
            itr = columnsPivotColumnsDO.getRows("UEBAReportColumnsReRev", criteria);
            if(!itr.hasNext()) {
                criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
                columnsPivotColumnsDO.deleteRows("UEBAPivotColumns", criteria);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    /**
     * Method used to create base models.
     * @param modelData - Anomaly Model JSON Object.
     * @param newDObj - Dataobject to add the base models.
     * @param isAnomalyModelPreCheck - Whether this is only a pre-check without persisting.
     * @param existingBaseMdlsViewsReportsMap - Collects views and reports whose base models already exist.
     */
    private static void baseModelsCreation(JSONObject modelData, DataObject newDObj, boolean isAnomalyModelPreCheck, Map<String, Map<String, List<String>>> existingBaseMdlsViewsReportsMap) {
        // Loads all base models with their card mappings once, then resolves each view's base
        // models against them. anomMdlBaseModelIds collects every base model id the model uses,
        // with its deleted flag, for enableBaseModels. In pre-check mode nothing is stored;
        // otherwise changes to existing base models are persisted here, while new base models go
        // into newDObj.
        try {
            JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
            JSONArray viewsArray = modelData.getJSONArray("views");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
            query.addSelectColumn(Column.getColumn("ModelTable", "*"));
            query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
            query.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping", new String[] {"BASE_MODEL_ID"}, new String[] {"BASE_MODEL_ID"}, Join.LEFT_JOIN));
            DataObject baseModelDObject = CommonUtil.getPersistence().get(query);
            HashMap<Integer, Boolean> anomMdlBaseModelIds = new HashMap<>();
            for(int i = 0; i < viewsArray.length(); i++) {
                baseModelsCreation(modelData, reportsData, viewsArray.getJSONObject(i), newDObj, baseModelDObject, anomMdlBaseModelIds, isAnomalyModelPreCheck, existingBaseMdlsViewsReportsMap);
            }
            modelData.putOpt("anomMdlBaseModelIds", anomMdlBaseModelIds);
            // The operations list of the loaded object is non-empty only when createBaseModel
            // filled in a blank ENTITY_MAPPING on an existing row.
            if (!isAnomalyModelPreCheck && !baseModelDObject.getOperations().isEmpty()) {
                CommonUtil.getPersistence().update(baseModelDObject);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    /**
     * Method used to create base models.
     * @param modelData - Anomaly Model JSON Object.
     * @param reportsData - Anomly Model Reports Data.
     * @param viewData - View JSON Object.
     * @param newDObj - Dataobject to add the base models.
     * @param baseModelDObject - DataObject for checking already base model exist or not.
     * @param anomMdlBaseModelIds - HashMap for storing base model IDs associted with anomaly model.
     */
    public static void baseModelsCreation(JSONObject modelData, JSONObject reportsData, JSONObject viewData, DataObject newDObj, DataObject baseModelDObject, HashMap<Integer, Boolean> anomMdlBaseModelIds, boolean isAnomalyModelPreCheck, Map<String, Map<String, List<String>>> existingBaseMdlsViewsReportsMap) {
        // Turns a view's form settings into base model descriptions per source, stores them in
        // viewBaseModels keyed by sub-category, and sets CRITERIA_TYPE. reportType, the form's
        // anomalyType plus one, picks the algorithm: 4 gives algorithm 0 with encoding 0, 3
        // (pattern) gives algorithm 2 with encoding 0, 2 gives algorithm 3 with seasonality or
        // encoding 3 without it, and 1 keeps algorithm 1 with encoding 1. Pattern and type-4 views
        // set frequency to 0.
        try {
            JSONArray columnList = null;
            if(viewData.has("patternList")) {
                columnList = viewData.optJSONArray("patternList");
            }
            else {
                columnList = viewData.getJSONArray("columnList");
            }
            int reportType = viewData.getInt("anomalyType")+1;
            int frequency = viewData.getInt("frequency")+1;
            boolean seasonality = viewData.getBoolean("seasonality");
            int mapAnomalies = viewData.optInt("mapAnomaliesValue");
            JSONObject viewBaseModels = new JSONObject();
            JSONObject pivots = modelData.getJSONObject("pivots");
            JSONObject pivotFieldsObject = pivots.getJSONObject("pivotFieldsObject");
            int algorithm = 1, encodingScheme = 1;
            if(reportType == 4) {
                algorithm = 0;
                encodingScheme = 0;
                frequency = 0;
            }
            else if(reportType == 3) {
                algorithm = 2;
                encodingScheme = 0;
                frequency = 0;
            }
            else if(reportType == 2) {
                if(seasonality) {
                    algorithm = 3;
                    encodingScheme = 0;
                }
                else {
                    encodingScheme = 3;
                }
            }
            // CRITERIA_TYPE is -1 for patterns, 2 when both user and host are chosen, and
            // otherwise the single column value minus one, so [1] gives 0 and [2] gives 1.
            // modelViewsData relies on -1 to pick the pattern reader.
            int criteriaType;
            if(reportType == 3) {
                criteriaType = -1;
            }
            else if(columnList.length() > 1) {
                criteriaType = 2;
            }
            else {
                criteriaType = Integer.parseInt(columnList.get(0).toString())-1;
            }
            JSONArray reportsDataArray = modelData.getJSONArray("reportsSelected");
            JSONObject viewsRiskScores = modelData.getJSONObject("viewsRiskScores");
            for(int i = 0; i < reportsDataArray.length(); i++) {
                String compReportId = String.valueOf(reportsDataArray.getJSONObject(i).getInt("id"));
                JSONObject reportData = reportsData.getJSONObject(compReportId);
                Long subCategoryId = reportData.optLong("SUB_CATEGORY_ID", -1);
                // In pre-check mode, sources without a known SUB_CATEGORY_ID (new sources) are
                // skipped. When saving, every source has one from createQueryMapping.
                if (!subCategoryId.equals(-1L) || !isAnomalyModelPreCheck) {
                    JSONArray baseModelArray = new JSONArray();
                    for(int j = 0; j < columnList.length(); j++) {
                        JSONObject baseModelObject = new JSONObject();
                        baseModelObject.put("SUB_CATEGORY_ID", subCategoryId);
                        baseModelObject.put("ALGORITHM_ID", algorithm);
                        baseModelObject.put("ENCODING_SCHEME_ID", encodingScheme);
                        baseModelObject.put("PRIORITY_ID", frequency);
                        Boolean isDeleted = false;
                        if(reportType == 3) {
                            JSONObject patternObj = columnList.getJSONObject(j);
                            // A pattern lists the sub-categories it belongs to, and base models
                            // are built only for those. A pattern merged from sub-categories 7 and
                            // 9 therefore gets no base model for sub-category 12.
                            JSONArray patternSubCategorIds = patternObj.optJSONArray("subcategoryIds");
                            if(patternSubCategorIds != null) {
                                Boolean isPatternPresent = false;
                                for (Object id: patternSubCategorIds) {
                                    // The JSON element is cast to int, and == then compares it
                                    // with the Long subCategoryId by unboxing, so the match is
                                    // numeric.
                                    if ((int)id == subCategoryId) {
                                        isPatternPresent = true;
                                        break;
                                    }
                                }
                                if(!isPatternPresent) {
                                    continue;
                                }
                            }
                            // A split-parent sub-category gets IS_DELETED true. createBaseModel
                            // then matches only a deleted base model with these features instead
                            // of creating an active one.
                            if (patternObj.optBoolean("isSplitParent", false)) {
                                JSONArray splitParentIds = patternObj.optJSONArray("splitParentIds");
                                if (splitParentIds != null) {
                                    for (Object id : splitParentIds) {
                                        if ((int)id == subCategoryId) {
                                            isDeleted = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            baseModelObject.put("IS_DELETED", isDeleted);
                            JSONArray pattern = patternObj.getJSONArray("columnList");
                            StringBuilder feature = new StringBuilder();
                            // Each pattern column's pivot field supplies its column name for this
                            // source. The names are joined with commas in pattern order, for
                            // example "TargetUser,Workstation".
                            for(int k = 0; k < pattern.length(); k++) {
                                String pivotFieldId = pattern.getJSONObject(k).get("id").toString();
                                JSONObject pivotField = pivotFieldsObject.getJSONObject(pivotFieldId);
                                if(feature.length() == 0) {
                                    feature.append(pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                                }
                                else {
                                    feature.append(",").append(pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                                }
                            }
                            baseModelObject.put("FEATURE_LIST", feature.toString());
                            // mapAnomalies 1 maps anomalies through the user pivot and 2 through
                            // the host pivot. A value of 0, or a missing key, sets no
                            // ENTITY_MAPPING.
                            if(mapAnomalies > 0) {
                                JSONObject pivotField;
                                if(mapAnomalies == 1) {
                                    pivotField = pivots.getJSONObject("userPivotField");
                                }
                                else {
                                    pivotField = pivots.getJSONObject("hostPivotField");
                                }
                                baseModelObject.put("ENTITY_MAPPING", pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                            }
                        }
                        else {
                            // Non-pattern views make one base model per chosen column: value 1
                            // uses the user pivot and any other value the host pivot. FEATURE_LIST
                            // and ENTITY_MAPPING are both set to that source column name.
                            int value = Integer.parseInt(columnList.get(j).toString());
                            JSONObject pivotField;
                            if(value == 1) {
                                pivotField = pivots.getJSONObject("userPivotField");
                            }
                            else {
                                pivotField = pivots.getJSONObject("hostPivotField");
                            }
                            baseModelObject.put("FEATURE_LIST", pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                            baseModelObject.put("ENTITY_MAPPING", baseModelObject.getString("FEATURE_LIST"));
                        }
                        // createBaseModel returns false when the base model already exists. In
                        // pre-check mode, an existing model that already feeds a card, in a view
                        // whose risk configuration is new, is added to the warning map by view
                        // name, component name and report name, without duplicate report names.
                        if (!createBaseModel(baseModelObject, newDObj, baseModelDObject, anomMdlBaseModelIds, isAnomalyModelPreCheck, isDeleted)) {
                            if (isAnomalyModelPreCheck) {
                                Criteria existingBMCriteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelObject.getInt("BASE_MODEL_ID"), QueryConstants.EQUAL);
                                if (baseModelDObject.getRows("UEBACardBaseModelMapping", existingBMCriteria).hasNext()) {
                                    Long viewId = viewData.getLong("viewId");
                                    JSONObject viewRiskConf = viewsRiskScores.optJSONObject(viewId.toString());
                                    if (viewRiskConf != null && viewRiskConf.optBoolean("isNew")) {
                                        Map<String, List<String>> productReportsMap = existingBaseMdlsViewsReportsMap.computeIfAbsent(viewRiskConf.getString("viewName"), viewName -> new HashMap<>());
                                        String productName = reportData.getString("componentName");
                                        List<String> reports = productReportsMap.computeIfAbsent(productName, productKey -> new ArrayList<>());
                                        if (!reports.contains(reportData.getString("name"))) {
                                            reports.add(reportData.getString("name"));
                                        }
                                    }
                                }
                            }
                        }
                        baseModelArray.put(baseModelObject);
                    }
                    viewBaseModels.put(subCategoryId.toString(), baseModelArray);
                }
            }
            viewData.put("viewBaseModels", viewBaseModels);
            viewData.put("CRITERIA_TYPE", criteriaType);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    /**
     * Method used to create base model.
     * @param baseModelObject - Base Model JSON Object.
     * @param newDObj - Dataobject to add the base models.
     * @param baseModelDObject - DataObject for checking already base model exist or not.
     * @param anomMdlBaseModelIds - HashMap for storing base model IDs associted with anomaly model.
     * @return false if a matching base model already exists, true otherwise.
     */
    public static boolean createBaseModel(JSONObject baseModelObject, DataObject newDObj, DataObject baseModelDObject, HashMap<Integer, Boolean> anomMdlBaseModelIds, boolean isAnomalyModelPreCheck, boolean isDeleted) {
        // Matches a base model on sub-category, algorithm, encoding, feature list, priority and
        // deleted flag. On a match it takes the existing id, records it in anomMdlBaseModelIds
        // and, outside pre-check, fills a blank ENTITY_MAPPING. Without a match, pre-check returns
        // true at once, while a save creates an enabled, non-deleted row in newDObj with a
        // generated id. The result is true for a row that is new, or would be new.
        boolean createdNewly = false;
        try {
            int subCategoryID = baseModelObject.getInt("SUB_CATEGORY_ID");
            int algorithmID = baseModelObject.getInt("ALGORITHM_ID");
            int encodingSchemeID = baseModelObject.getInt("ENCODING_SCHEME_ID");
            String featureList = baseModelObject.getString("FEATURE_LIST");
            int priorityID = baseModelObject.getInt("PRIORITY_ID");
            Criteria subCategoryCriteria = new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), subCategoryID, QueryConstants.EQUAL);
            Criteria algorithmCriteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), algorithmID, QueryConstants.EQUAL);
            Criteria encodingCriteria = new Criteria(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"), encodingSchemeID, QueryConstants.EQUAL);
            Criteria featureListCriteria = new Criteria(Column.getColumn("ModelTable", "FEATURE_LIST"), featureList, QueryConstants.EQUAL);
            Criteria priorityCriteria = new Criteria(Column.getColumn("ModelTable", "PRIORITY_ID"), priorityID, QueryConstants.EQUAL);
            Criteria deleteCriteria = new Criteria(Column.getColumn("ModelTable", "IS_DELETED"), isDeleted, QueryConstants.EQUAL);
            Criteria rowCriteria = subCategoryCriteria.and(algorithmCriteria).and(encodingCriteria).and(featureListCriteria).and(priorityCriteria).and(deleteCriteria);
            Row row = baseModelDObject.getRow("ModelTable", rowCriteria);
            if(row != null) {
                baseModelObject.put("BASE_MODEL_ID", row.get("BASE_MODEL_ID"));
                anomMdlBaseModelIds.put(((Integer) row.get("BASE_MODEL_ID")).intValue(), isDeleted);
                // ENTITY_MAPPING is written only when it is blank, so an existing mapping chosen
                // earlier is kept.
                if (!isAnomalyModelPreCheck && row.get("ENTITY_MAPPING").toString().trim().isEmpty()) {
                    row.set("ENTITY_MAPPING", baseModelObject.optString("ENTITY_MAPPING"));
                    baseModelDObject.updateRow(row);
                }
            }
            else if (isAnomalyModelPreCheck) {
                return true;
            }
            else {
                row = new Row("ModelTable");
                row.set("SUB_CATEGORY_ID", subCategoryID);
                row.set("ALGORITHM_ID", algorithmID);
                row.set("ENCODING_SCHEME_ID", encodingSchemeID);
                row.set("FEATURE_LIST",featureList);
                row.set("PRIORITY_ID", priorityID);
                row.set("ENTITY_MAPPING", baseModelObject.optString("ENTITY_MAPPING"));
                row.set("IS_PREDEFINED_MODEL", Boolean.FALSE);
                row.set("IS_ENABLED", Boolean.TRUE);
                // New rows start enabled, not deleted and not predefined. fillGeneratedValues then
                // gives them an id that the view mappings can use before newDObj is added.
                row.set("IS_DELETED", Boolean.FALSE);
                newDObj.addRow(row);
                DataAccess.fillGeneratedValues(newDObj);
                baseModelObject.put("BASE_MODEL_ID", row.get("BASE_MODEL_ID"));
                createdNewly = true;
            }
        }
        catch(Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return createdNewly;
    }

/*
 * Helpers that save anomaly model reports, report-column mappings, and card and
 * card base model mappings.
 */

	private static void addOrUpdateUebaReport(JSONObject modelData, DataObject newDObj, DataObject modelDObj, List<String> localeList, Long userId) {
		// Creates or updates the model's report. A new report is inserted at once, so its
		// generated id can go into modelData for the mappings, views and model row built next, and
		// the report is then mapped to users. An existing report is the UEBAReports row of the
		// loaded model DataObject. Both paths write the name to every locale column.
		try {
			Long reportId = modelData.optLong("UEBA_REPORT_ID", -1L);
			if (reportId.equals(-1L)) {
				Row row = new Row("UEBAReports");
				row.set("REPORT_CATEGORY_ID", modelData.get("groupId"));
				row.set("TITLE", modelData.get("reportName"));
				row.set("UEBA_REPORT_NAME", modelData.get("reportName"));
				row.set("REPORT_ENABLED", modelData.get("isReportingEnabled"));
				row.set("IS_PREDEFINED_REPORT", false);
				for (String localeStr : localeList) {
					row.set("UEBA_REPORT_NAME"+localeStr, modelData.get("reportName"));
				}
				DataObject uebaReportsDO = CommonUtil.getPersistence().constructDataObject();
				uebaReportsDO.addRow(row);
				CommonUtil.getPersistence().add(uebaReportsDO);
				LogWriter.GENERAL.info("Model UEBAReportsDO - INSERT : "+uebaReportsDO.toString());
				reportId = (Long) row.get("UEBA_REPORT_ID");
				modelData.put("UEBA_REPORT_ID",reportId);
				addReportToUserUebaReports(newDObj,reportId,userId);
			} else {
				Row row = modelDObj.getRow("UEBAReports");
				row.set("REPORT_CATEGORY_ID", modelData.get("groupId"));
				row.set("TITLE", modelData.get("reportName"));
				row.set("UEBA_REPORT_NAME", modelData.get("reportName"));
				row.set("REPORT_ENABLED", modelData.get("isReportingEnabled"));
				for (String localeStr : localeList) {
					row.set("UEBA_REPORT_NAME"+localeStr, modelData.get("reportName"));
				}
				modelDObj.updateRow(row);
			}	
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			// Rethrowing makes saveAnomalyModel and updateAnomalyModel skip their remaining steps
			// and return false.
			throw new RuntimeException(ex);
		}
	}

	
	// Maps the new report to every admin user and, when UEBATechnicianHandler.isAdministrator() is
	// false, to the creating user as well.
	private static void addReportToUserUebaReports(DataObject newDObj, Long reportId, Long userId) {
		try {
			List<Long> reportList = new ArrayList<>();
			reportList.add(reportId);
			List<Long> usersList = UEBATechnicianHandler.getAdminUserIds();
			if (!UEBATechnicianHandler.isAdministrator()) {
				usersList.add(userId);
			}
			mapReportsToUsers(newDObj,reportList,usersList);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	// Adds one UserUEBAReports row per report and user pair, so 1 report and 3 users give 3 rows.
	// Duplicate entries in usersList produce duplicate rows.
	public static void mapReportsToUsers(DataObject newDObj, List<Long> reportList,List<Long> usersList) {
		try {
			for (Long reportId:reportList) {
				for (Object userid:usersList) {
					Row row = new Row("UserUEBAReports");
					row.set("UEBA_REPORT_ID",reportId);
					row.set("USER_ID",userid);
					newDObj.addRow(row);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	

	// Replaces the report's sub-category mappings: every existing mapping row in the model
	// DataObject is marked for deletion, and one row per selected source is added to newDObj.
	private static void createUebaReportSubcatMap(JSONObject modelData, DataObject newDObj, DataObject modelDObj) {
		try {
			modelDObj.deleteRows("UEBAReportSubCategoryMapping", (Criteria) null);
			JSONObject reportsData =  modelData.getJSONObject("reportsSelectedObject");
			Iterator reportIds = reportsData.keys();
			while(reportIds.hasNext()) {
				JSONObject reportData = reportsData.getJSONObject(reportIds.next().toString());
				Row row = new Row("UEBAReportSubCategoryMapping");
				row.set("UEBA_REPORT_ID", modelData.get("UEBA_REPORT_ID"));
				row.set("SUB_CATEGORY_ID", reportData.get("SUB_CATEGORY_ID"));
				newDObj.addRow(row);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	// Adds a view row per view with its CRITERIA_TYPE and the report id. The generated CV_ID is
	// filled at once, so it can be stored on the view and used by the mapping rows. Every base
	// model of the view, across all sub-categories, is then linked to it.
	private static void createCvAndCvBaseModelMapping(JSONObject modelData, DataObject newDObj) {
		try {
			JSONArray viewsArray = modelData.getJSONArray("views");
			for (int i=0; i<viewsArray.length(); i++) {
				JSONObject view = viewsArray.getJSONObject(i);
				Row row = new Row("UEBACVConfig");
				row.set("CV_NAME", view.get("viewName"));
				row.set("CRITERIA_TYPE", view.get("CRITERIA_TYPE"));
				row.set("UEBA_REPORT_ID",modelData.get("UEBA_REPORT_ID"));
				newDObj.addRow(row);
				DataAccess.fillGeneratedValues(newDObj);
				view.put("CV_ID",row.get("CV_ID"));
				JSONObject viewBaseModels = view.getJSONObject("viewBaseModels");
				Iterator subCategories = viewBaseModels.keys();
				while(subCategories.hasNext()) {
					JSONArray baseModelArray = viewBaseModels.getJSONArray(subCategories.next().toString());
					for (int j=0; j<baseModelArray.length();j++) {
						JSONObject baseModel = baseModelArray.getJSONObject(j);
						Row mapRow = new Row("UEBACVBaseModelMapping");
						mapRow.set("CV_ID", row.get("CV_ID"));
						mapRow.set("BASE_MODEL_ID", baseModel.get("BASE_MODEL_ID"));
						newDObj.addRow(mapRow);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	// Update path: drops all views and view-base-model links loaded for the model and recreates
	// them, so view ids change on every update.
	private static void modifyCvAndCvBaseModelMapping(JSONObject modelData, DataObject newDObj, DataObject modelDObj) {
		try {
			modelDObj.deleteRows("UEBACVBaseModelMapping", (Criteria) null);
			modelDObj.deleteRows("UEBACVConfig", (Criteria) null);
			createCvAndCvBaseModelMapping(modelData, newDObj);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	// Ensures a report-column row for each pivot field. Priorities count from 1 in the order time,
	// host, user, other fields and, when isEdit is not set, the three default columns. Time is
	// default-visible but not filterable; host and user are filterable and default-visible; other
	// fields are filterable but hidden by default; the view-details column is mandatory.
	private static void createUebaReportColumnMap(JSONObject modelData, DataObject columnsPivotColumnsDO) {
		try {
			Long uebaReportId = modelData.getLong("UEBA_REPORT_ID");
			JSONObject pivots = modelData.getJSONObject("pivots");
			JSONArray viewsArray = modelData.getJSONArray("views");
			List<Object> cvIds = JSONUtil.getValueObjectofKeyfromArray(viewsArray, "CV_ID");
			int priority=0;
			checkReportColumnMap(uebaReportId,cvIds,pivots.getJSONObject("timePivotField"),columnsPivotColumnsDO,false,false,++priority,true);
			JSONObject hostPivotField = pivots.optJSONObject("hostPivotField");
			if (hostPivotField != null) {
				checkReportColumnMap(uebaReportId,cvIds,hostPivotField,columnsPivotColumnsDO,true,false,++priority,true);
			}
			JSONObject userPivotField = pivots.optJSONObject("userPivotField");
			if (userPivotField != null) {
				checkReportColumnMap(uebaReportId,cvIds,userPivotField,columnsPivotColumnsDO,true,false,++priority,true);
			}
			JSONArray pivotFields = pivots.getJSONArray("pivotFields");
			for (int i=0; i<pivotFields.length(); i++) {
				checkReportColumnMap(uebaReportId,cvIds,pivotFields.getJSONObject(i),columnsPivotColumnsDO,true,false,++priority,false);
			}
			// When isEdit is set, the three default columns are not touched, so they keep their
			// current priorities.
			if (!modelData.optBoolean("isEdit")) {
				checkReportColumnMap(uebaReportId,cvIds,new JSONObject().put("pivotFieldId", UVHConstants.get("COLUMN_ANOMALY_MSG")),columnsPivotColumnsDO,false,false,++priority,true);
				checkReportColumnMap(uebaReportId,cvIds,new JSONObject().put("pivotFieldId", UVHConstants.get("COLUMN_SUBCAT_NAME")),columnsPivotColumnsDO,true,false,++priority,true);
				checkReportColumnMap(uebaReportId,cvIds,new JSONObject().put("pivotFieldId", UVHConstants.get("COLUMN_VIEW_DETAILS")),columnsPivotColumnsDO,false,true,++priority,true);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	
	// Deletes this report's report-column rows for the removed pivot fields, then reapplies
	// createUebaReportColumnMap for the current fields.
	private static void modifyUebaReportColumnMap(JSONObject modelData, DataObject columnsPivotColumnsDO) {
		try {
			Iterator<String> deletedPivotFieldIds = modelData.getJSONObject("pivotFieldsDeleted").keys();
			List<Long> columnIds = new ArrayList<>();
			while (deletedPivotFieldIds.hasNext()) {
				columnIds.add(Long.parseLong(deletedPivotFieldIds.next()));
			}
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), columnIds.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), modelData.getLong("UEBA_REPORT_ID"), 0));
			columnsPivotColumnsDO.deleteRows("UEBAReportColumnsReRev", criteria);
			createUebaReportColumnMap(modelData,columnsPivotColumnsDO);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}


	// Adds a report-column row with the given flags. If a row already exists, only its priority is
	// updated, so its existing visibility and mandatory flags stay as they are.
	private static void checkReportColumnMap(Long uebaReportId, List<Object> cvIds, JSONObject pivotField, DataObject columnsPivotColumnsDO, boolean filterVisible, boolean mandatory, int priority, boolean defaultVisible) {
		try {
			Long columnId = pivotField.getLong("pivotFieldId");
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), uebaReportId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), columnId, 0));
			Row reportColumnRow = columnsPivotColumnsDO.getRow("UEBAReportColumnsReRev", criteria);
			if (reportColumnRow == null) {
				reportColumnRow = new Row("UEBAReportColumnsReRev");
				reportColumnRow.set("UEBA_REPORT_ID",uebaReportId);
				reportColumnRow.set("COLUMN_ID",columnId);
				reportColumnRow.set("FILTER_VISIBLE",filterVisible);
				reportColumnRow.set("MANDATORY",mandatory);
				reportColumnRow.set("PATTERN_VISIBLE",true);
				reportColumnRow.set("PRIORITY_ID",priority);
				reportColumnRow.set("REPORT_DEFAULT_VISIBLE",defaultVisible);
				reportColumnRow.set("REPORT_VISIBLE",defaultVisible);
				columnsPivotColumnsDO.addRow(reportColumnRow);
			} else {
				reportColumnRow.set("PRIORITY_ID",priority);
				columnsPivotColumnsDO.updateRow(reportColumnRow);
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	
	// For each view that has a risk configuration, collects the cards its base models already feed
	// and sets up the card and its parent through createCardAndMapCardDetails. It then maps every
	// base model without a card to the view's card and revives mapped ones. The whole method
	// returns at once when risk scoring is off. Card catalog and mapping changes are persisted
	// here, and new rows go to newDObj.
	private static void addOrUpdateCardAndCardBaseModelMap(JSONObject modelData, DataObject newDObj, DataObject modelDObj, List<String> localeList, Map<String, ADSResourceBundle> localesRb, ClientRequest cReq) {
		try {
			if (!modelData.getBoolean("isRiskScoringEnabled")) {
				return;
			}
			DataObject dObj = CommonUtil.getPersistence().get("UEBACardBaseModelMapping", (Criteria) null);
			JSONObject viewRiskScores = modelData.getJSONObject("viewsRiskScores");
			JSONArray viewsArray = modelData.getJSONArray("views");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog","*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails","*"));
			query.addJoin(new Join("UEBACardCatalog","UEBACardDetails",new String[]{"CARD_ID"},new String[]{"CHILD_CARD_ID"},1));
			DataObject dObject = CommonUtil.getPersistence().get(query);
			for (int i=0;i<viewsArray.length();i++) {
				JSONObject view = viewsArray.getJSONObject(i);
				JSONObject viewRiskScoreConf = viewRiskScores.optJSONObject(view.get("viewId").toString());
				if (viewRiskScoreConf != null) {
					JSONObject viewBaseModels = view.getJSONObject("viewBaseModels");
					boolean isUnMapBasemodelPresent = false;
					Iterator<?> subCategories = viewBaseModels.keys();
					List<Long> mappedCardIds = new ArrayList<>();
					while(subCategories.hasNext()) {
						JSONArray baseModelArray = viewBaseModels.getJSONArray(subCategories.next().toString());
						for (int j=0; j<baseModelArray.length();j++) {
							Row row = dObj.getRow("UEBACardBaseModelMapping",new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelArray.getJSONObject(j).getLong("BASE_MODEL_ID"), 0));
							if (row == null) {
								// One base model without a card is enough for a new configuration
								// to get a fresh card instead of reusing an existing one.
								isUnMapBasemodelPresent = true;
							} else {
								if (!mappedCardIds.contains((Long) row.get("CARD_ID"))) {
									mappedCardIds.add((Long) row.get("CARD_ID"));
								}
							}
						}
					}
					viewRiskScoreConf.putOpt("mappedCardIds",mappedCardIds);
					createCardAndMapCardDetails(viewRiskScoreConf,dObject,newDObj,isUnMapBasemodelPresent,localeList,localesRb,cReq);
					Long cardId = viewRiskScoreConf.getLong("cardId");
					subCategories = viewBaseModels.keys();
					while(subCategories.hasNext()) {
						JSONArray baseModelArray = viewBaseModels.getJSONArray(subCategories.next().toString());
						for (int j=0; j<baseModelArray.length();j++) {
							Integer baseModelId = baseModelArray.getJSONObject(j).getInt("BASE_MODEL_ID");
							Criteria crit = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelId, 0);
							Row row = dObj.getRow("UEBACardBaseModelMapping", crit);
							// Base models already mapped keep their current card even if the
							// view's card differs. Only IS_DELETED is cleared, both in the loaded
							// mapping set and in the model DataObject.
							if (row == null) {
								row = new Row("UEBACardBaseModelMapping");
								row.set("CARD_ID", cardId);
								row.set("BASE_MODEL_ID", baseModelId);
								row.set("IS_DELETED", false);
								newDObj.addRow(row);
							} else {
								row.set("IS_DELETED", false);
								dObj.updateRow(row);
								row = modelDObj.getRow("UEBACardBaseModelMapping", crit);
								if (row != null) {
									row.set("IS_DELETED", false);
									modelDObj.updateRow(row);
								}
							}
						}
					}					
				}
			}
			CommonUtil.getPersistence().update(dObject);
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

    // For each view whose risk configuration was removed, finds the base models fed to its card. A
    // card mapping is marked deleted when no other risk-scoring model that is not deleted still
    // uses that base model through its views.
    private static void updateCardBaseModelMap(JSONObject modelData, DataObject modelDObj) {
        try {
            JSONObject viewsRiskScoreConfDeleted = modelData.getJSONObject("viewsRiskScoresDeleted");
            Iterator<String> keys = viewsRiskScoreConfDeleted.keys();

            while (keys.hasNext()) {
                String viewId = keys.next();
                JSONObject viewRiskScoreConf = viewsRiskScoreConfDeleted.getJSONObject(viewId);
                Long cardId = viewRiskScoreConf.getLong("cardId");

                Criteria criteria = new Criteria(Column
                        .getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId,
                        0);
                Iterator<?> itr = modelDObj.getRows("UEBACardBaseModelMapping", criteria);
                Set<Integer> baseModelIds = new HashSet<>();

                while (itr.hasNext()) {
                    baseModelIds.add((Integer) ((Row) itr.next()).get("BASE_MODEL_ID"));
                }

                SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACVBaseModelMapping"));
                query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
                query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
                query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "MODEL_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "UEBA_REPORT_ID"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "IS_DELETED"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "IS_ENABLED"));
                query.addSelectColumn(Column.getColumn("UEBAReportModels",
                        "IS_RISK_SCORING_ENABLED"));
                query.addJoin(new Join("UEBACVBaseModelMapping",
                        "UEBACardBaseModelMapping", new String[] { "BASE_MODEL_ID" },
                        new String[] { "BASE_MODEL_ID" }, 2));
                query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig",
                        new String[] { "CV_ID" }, new String[] { "CV_ID" },
                        1));
                query.addJoin(new Join("UEBACVConfig", "UEBAReportModels",
                        new String[] { "UEBA_REPORT_ID" },
                        new String[] { "UEBA_REPORT_ID" }, 1));
                criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping",
                        "BASE_MODEL_ID"), baseModelIds.toArray(), 8);
                criteria = criteria
                        .and(new Criteria(
                                Column.getColumn("UEBAReportModels", "IS_DELETED"),
                                false, 0));
                query.setCriteria(criteria);

                DataObject dObj = CommonUtil.getPersistence().get(query);

                for (Integer baseModelId : baseModelIds) {
                    criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping",
                            "BASE_MODEL_ID"), baseModelId, 0);
                    itr = dObj.getRows("UEBACVBaseModelMapping", criteria);

                    Set<Long> ids = new HashSet<>();

                    while (itr.hasNext()) {
                        ids.add((Long) ((Row) itr.next()).get("CV_ID"));
                    }

                    criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"),
                            ids.toArray(), 8);
                    itr = dObj.getRows("UEBACVConfig", criteria);
                    ids = new HashSet<>();

                    while (itr.hasNext()) {
                        ids.add((Long) ((Row) itr.next()).get("UEBA_REPORT_ID"));
                    }

                    criteria = new Criteria(Column.getColumn("UEBAReportModels",
                            "UEBA_REPORT_ID"), ids.toArray(), 8);
                    criteria = criteria
                            .and(new Criteria(Column.getColumn("UEBAReportModels",
                                    "IS_RISK_SCORING_ENABLED"), true, 0));
                    // The current model is left out, because its own views in the database still
                    // reference these base models at this point.
                    criteria = criteria
                            .and(new Criteria(
                                    Column.getColumn("UEBAReportModels", "MODEL_ID"),
                                    modelData.getLong("modelId"), 1));
                    itr = dObj.getRows("UEBAReportModels", criteria);

                    if (!itr.hasNext()) {
                        criteria = new Criteria(Column
                                .getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"),
                                baseModelId, 0);
                        Row cardBaseModelMapRow = modelDObj.getRow("UEBACardBaseModelMapping",
                                criteria);

                        if (cardBaseModelMapRow != null) {
                            cardBaseModelMapRow.set("IS_DELETED", true);
                            modelDObj.updateRow(cardBaseModelMapRow);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    // Ensures a parent card first. A new configuration with an unmapped base model then gets a new
    // custom card under the parent with the chosen weight and decay. A new configuration whose
    // base models are all mapped reuses the first mapped card and links it to the parent without
    // changing its values. An existing configuration updates its card's link to the parent.
    private static void createCardAndMapCardDetails(JSONObject viewRiskScoreConf, DataObject dObj,
            DataObject newDObj, boolean isUnMapBasemodelPresent, List<String> localeList,
            Map<String, ADSResourceBundle> localesRb, ClientRequest cReq) {
        try {
            checkParentCardGroup(viewRiskScoreConf, dObj, newDObj, localeList, localesRb, cReq.languageSuffix());

            if (viewRiskScoreConf.optBoolean("isNew")) {
                if (isUnMapBasemodelPresent) {
                    /*
                     * Create a new custom card and map it to the parent card
                     */
                    Row cardRow = new Row("UEBACardCatalog");
                    cardRow.set("CARD_NAME", viewRiskScoreConf.get("cardName"));

                    for (String localeStr : localeList) {
                        cardRow.set("CARD_NAME" + localeStr, viewRiskScoreConf.get("cardName"));
                    }

                    cardRow.set("CARD_CATEGORY", "custom_card");
                    cardRow.set("HAS_CHANGED", false);
                    cardRow.set("TO_DISPLAY", false);
                    cardRow.set("IS_CARD_GROUP", false);
                    newDObj.addRow(cardRow);
                    DataAccess.fillGeneratedValues(newDObj);
                    viewRiskScoreConf.put("cardId", cardRow.get("CARD_ID"));

                    Row cardMapRow = new Row("UEBACardDetails");
                    cardMapRow.set("PARENT_CARD_ID", viewRiskScoreConf.getLong("parentCardId"));
                    cardMapRow.set("CHILD_CARD_ID", cardRow.get("CARD_ID"));
                    cardMapRow.set("WEIGHT", 0d);
                    cardMapRow.set("DECAY_FACTOR", 0d);
                    cardMapRow.set("MERGE_LOGIC", 1);
                    cardMapRow.set("WEIGHT_CLIENT", viewRiskScoreConf.get("weight"));
                    cardMapRow.set("DECAY_FACTOR_CLIENT", viewRiskScoreConf.get("decay_factor"));
                    cardMapRow.set("IS_DELETED", false);
                    newDObj.addRow(cardMapRow);
                } else {
                    /*
                     * Map the already mapped card to the parent card without updating its values
                     */
                    List<Long> cardIds = (ArrayList<Long>) viewRiskScoreConf.get("mappedCardIds");
                    viewRiskScoreConf.put("SKIP_VALUE_UPDATE", true);
                    updateCardAndParentCardMapping(viewRiskScoreConf, viewRiskScoreConf.getLong("parentCardId"),
                            cardIds.get(0), dObj, newDObj, localeList, cReq.languageSuffix());
                }
            } else {
                updateCardAndParentCardMapping(viewRiskScoreConf, viewRiskScoreConf.getLong("parentCardId"),
                        viewRiskScoreConf.getLong("cardId"), dObj, newDObj, localeList, cReq.languageSuffix());
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }

    // parentCardId -1 asks for the shared custom-models group card. It is looked up in newDObj
    // first, so several views in one save share one card. If it is not there, it is created with
    // localized names and linked under the overall anomalies card with client weight 25 and decay
    // 20, and the overall card is flagged as changed. An existing parent is linked under the
    // overall card with the same defaults, without changing existing link values.
    private static void checkParentCardGroup(JSONObject viewRiskScoreConf, DataObject dObj, DataObject newDObj,
            List<String> localeList, Map<String, ADSResourceBundle> localesRb, String languageSuffix) {
        try {
            /*
             * Check parent card is available, if not create parent card and update card map.
             */
            Long cardId = viewRiskScoreConf.getLong("parentCardId");

            if (cardId.equals(-1L)) {
                Row cardRow = newDObj.getRow("UEBACardCatalog",
                        new Criteria(
                                Column.getColumn("UEBACardCatalog", "CARD_NAME"),
                                "ueba.cards.cardnames.custom_anomaly_models_group_card", 0));

                if (cardRow == null) {
                    cardRow = new Row("UEBACardCatalog");
                    cardRow.set("CARD_NAME", "ueba.cards.cardnames.custom_anomaly_models_group_card");

                    for (Map.Entry<String, ADSResourceBundle> entry : localesRb.entrySet()) {
                        cardRow.set("CARD_NAME_" + entry.getKey(),
                                entry.getValue().getString("ueba.cards.cardnames.custom_anomaly_models_group_card"));
                    }

                    cardRow.set("CARD_CATEGORY", "custom_card");
                    cardRow.set("HAS_CHANGED", true);
                    cardRow.set("TO_DISPLAY", false);
                    cardRow.set("IS_CARD_GROUP", true);
                    cardRow.set("RISK_SCORE_DENOM", 1d);
                    cardRow.set("SESSION_PERIOD", 24);
                    cardRow.set("SESSION_DECAY_FACTOR", 0.5d);
                    newDObj.addRow(cardRow);
                    DataAccess.fillGeneratedValues(newDObj);
                    cardId = (Long) cardRow.get("CARD_ID");
                    viewRiskScoreConf.put("parentCardId", cardId);

                    Row cardMapRow = new Row("UEBACardDetails");
                    cardMapRow.set("PARENT_CARD_ID", UVHConstants.get("CARD_OVER_ALL_ANOMALIES"));
                    cardMapRow.set("CHILD_CARD_ID", cardId);
                    cardMapRow.set("WEIGHT", 0d);
                    cardMapRow.set("DECAY_FACTOR", 0d);
                    cardMapRow.set("MERGE_LOGIC", 1);
                    cardMapRow.set("WEIGHT_CLIENT", 25);
                    cardMapRow.set("DECAY_FACTOR_CLIENT", 20);
                    cardMapRow.set("IS_DELETED", false);
                    newDObj.addRow(cardMapRow);

                    Criteria criteria = new Criteria(
                            Column.getColumn("UEBACardCatalog", "CARD_ID"),
                            UVHConstants.get("CARD_OVER_ALL_ANOMALIES"), 0);
                    Row overAllCardMapRow = dObj.getRow("UEBACardCatalog", criteria);
                    overAllCardMapRow.set("HAS_CHANGED", true);
                    dObj.updateRow(overAllCardMapRow);
                } else {
                    viewRiskScoreConf.put("parentCardId", cardRow.get("CARD_ID"));
                }
            } else {
                JSONObject riskScoreConfObj = new JSONObject();
                riskScoreConfObj.put("weight", 25);
                riskScoreConfObj.put("decay_factor", 20);
                riskScoreConfObj.put("SKIP_VALUE_UPDATE", true);
                updateCardAndParentCardMapping(riskScoreConfObj, UVHConstants.get("CARD_OVER_ALL_ANOMALIES"),
                        cardId, dObj, newDObj, localeList, languageSuffix);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    // Reconciles the card's link to parentCardId. It looks at the first non-deleted link in which
    // the card is a child. Without SKIP_VALUE_UPDATE, a link to another parent is marked deleted
    // (weight 0, decay 100) and the old parent flagged; otherwise weight and decay are updated,
    // and the parent is flagged when something changed. With no live link, an existing row is
    // revived or a new one added. Finally the card is renamed when its name differs.
    private static void updateCardAndParentCardMapping(JSONObject riskScoreConfObj, Long parentCardId,
            Long cardId, DataObject dObj, DataObject newDObj, List<String> localeList, String languageSuffix) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), parentCardId, 0);
            Row parentCardRow = dObj.getRow("UEBACardCatalog", criteria);

            criteria = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, 0);
            Iterator iter = dObj.getRows("UEBACardDetails", criteria);
            boolean hasMap = false;

            while (iter.hasNext()) {
                Row row = (Row) iter.next();

                if ((Boolean) row.get("IS_DELETED")) {
                    continue;
                }

                if (!riskScoreConfObj.optBoolean("SKIP_VALUE_UPDATE")) {
                    boolean hasChange = false;

                    // When a card moves, the old link is retired and the loop ends with hasMap
                    // still false. The block after the loop then links the card to the new parent.
                    if (!row.get("PARENT_CARD_ID").equals(parentCardId)) {
                        row.set("IS_DELETED", true);
                        row.set("WEIGHT_CLIENT", 0d);
                        row.set("DECAY_FACTOR_CLIENT", 100d);
                        dObj.updateRow(row);

                        criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), row.get("PARENT_CARD_ID"), 0);
                        Row oldParentCardRow = dObj.getRow("UEBACardCatalog", criteria);
                        oldParentCardRow.set("HAS_CHANGED", true);
                        dObj.updateRow(oldParentCardRow);
                        break;
                    }

                    Double weight = riskScoreConfObj.getDouble("weight");
                    Double decay = riskScoreConfObj.getDouble("decay_factor");
                    Double weightDb = Double.parseDouble(row.get("WEIGHT_CLIENT").toString());
                    Double decayDb = Double.parseDouble(row.get("DECAY_FACTOR_CLIENT").toString());

                    // Stored values are parsed from text and compared as Double, so a stored "25"
                    // and a form value of 25.0 count as equal and cause no update.
                    if (!weightDb.equals(weight) || !decayDb.equals(decay)) {
                        row.set("WEIGHT_CLIENT", weight);
                        row.set("DECAY_FACTOR_CLIENT", decay);
                        dObj.updateRow(row);
                        hasChange = true;
                    }

                    if (hasChange && parentCardRow != null) {
                        parentCardRow.set("HAS_CHANGED", true);
                        dObj.updateRow(parentCardRow);
                    }
                }

                hasMap = true;
                break;
            }

            if (!hasMap) {
                criteria = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), parentCardId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, 0));
                Row cardDetailsRow = dObj.getRow("UEBACardDetails", criteria);

                if (cardDetailsRow == null) {
                    // newDObj is checked too, so two views that share a card in one save do not
                    // add the same link twice.
                    cardDetailsRow = newDObj.getRow("UEBACardDetails", criteria);

                    if (cardDetailsRow == null) {
                        cardDetailsRow = new Row("UEBACardDetails");
                        cardDetailsRow.set("PARENT_CARD_ID", parentCardId);
                        cardDetailsRow.set("CHILD_CARD_ID", cardId);
                        cardDetailsRow.set("WEIGHT", 0d);
                        cardDetailsRow.set("DECAY_FACTOR", 0d);
                        cardDetailsRow.set("WEIGHT_CLIENT", riskScoreConfObj.get("weight"));
                        cardDetailsRow.set("DECAY_FACTOR_CLIENT", riskScoreConfObj.get("decay_factor"));
                        cardDetailsRow.set("MERGE_LOGIC", 1);
                        cardDetailsRow.set("IS_DELETED", false);
                        newDObj.addRow(cardDetailsRow);

                        if (parentCardRow != null) {
                            parentCardRow.set("HAS_CHANGED", true);
                            dObj.updateRow(parentCardRow);
                        }
                    }
                } else {
                    cardDetailsRow.set("WEIGHT_CLIENT", riskScoreConfObj.get("weight"));
                    cardDetailsRow.set("DECAY_FACTOR_CLIENT", riskScoreConfObj.get("decay_factor"));
                    cardDetailsRow.set("IS_DELETED", false);
                    dObj.updateRow(cardDetailsRow);

                    if (parentCardRow != null) {
                        parentCardRow.set("HAS_CHANGED", true);
                        dObj.updateRow(parentCardRow);
                    }
                }
            }

            if (!riskScoreConfObj.optBoolean("SKIP_VALUE_UPDATE")) {
                String cardName = riskScoreConfObj.getString("cardName");

                criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, 0);
                Row cardRow = dObj.getRow("UEBACardCatalog", criteria);

                // The name in the caller's locale column decides whether to rename. A rename
                // writes the same text to the base column and to every locale column.
                if (!cardRow.get("CARD_NAME" + languageSuffix).equals(cardName)) {
                    cardRow.set("CARD_NAME", cardName);

                    for (String localeStr : localeList) {
                        cardRow.set("CARD_NAME" + localeStr, cardName);
                    }

                    dObj.updateRow(cardRow);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

	// Writes the model row and its source rows. A new model gets default flags, the creator as
	// owner, an empty shared-technician list and one source row per selected report; FILTER holds
	// the filter list only when filtering is enabled. For an existing model, the name, report,
	// flags and a changed description are updated, the loaded source rows are marked deleted, and
	// the selected sources are added again.
	private static void addOrUpdateUEBAReportModel(final JSONObject newModel, final DataObject newDObj, DataObject modelDObj, final List<String> localeList, final ClientRequest cReq) {
		try {
			final Long modelId = newModel.getLong("modelId");
			if (modelId.equals(-1L)) {
				final Row modelRow = new Row("UEBAReportModels");
				modelRow.set("MODEL_NAME", newModel.get("modelName"));
				for (final String localeStr : localeList) {
					modelRow.set("MODEL_NAME" + localeStr, newModel.get("modelName"));
				}
				modelRow.set("DESCRIPTION", newModel.get("description"));
				modelRow.set("UEBA_REPORT_ID", newModel.get("UEBA_REPORT_ID"));
				modelRow.set("IS_RISK_SCORING_ENABLED", newModel.get("isRiskScoringEnabled"));
				modelRow.set("IS_REPORTING_ENABLED", newModel.get("isReportingEnabled"));
				modelRow.set("IS_ENABLED", true);
				modelRow.set("IS_DELETED", false);
				modelRow.set("IS_PREDEFINED", false);
				modelRow.set("IS_EDITABLE", true);
				modelRow.set("CREATION_TIME", System.currentTimeMillis());
				modelRow.set("USER_ID", cReq.getUserId());
				modelRow.set("SHARED_TECHNICIANS", "[]");
				modelRow.set("SHARE_TO_ALL", false);
				newDObj.addRow(modelRow);
				final JSONObject reportsData = newModel.getJSONObject("reportsSelectedObject");
				final Iterator reportIds = reportsData.keys();
				while (reportIds.hasNext()) {
					final String reportId = (String) reportIds.next();
					final JSONObject reportData = reportsData.getJSONObject(reportId);
					final Row reportSourceRow = new Row("UEBAReportModelVsReportsSource");
					reportSourceRow.set("MODEL_ID", modelRow.get("MODEL_ID"));
					reportSourceRow.set("REPORT_SOURCE_ID", (Object)reportId);
					reportSourceRow.set("SUB_CATEGORY_ID", reportData.get("SUB_CATEGORY_ID"));
					reportSourceRow.set("FILTER", reportData.getBoolean("isFilterEnabled") ? reportData.get("filterList").toString() : new JSONArray().toString());
					newDObj.addRow(reportSourceRow);
				}
			}
			else {
				final Row modelRow = modelDObj.getRow("UEBAReportModels");
				modelRow.set("MODEL_NAME", newModel.get("modelName"));
				for (final String localeStr : localeList) {
					modelRow.set("MODEL_NAME" + localeStr, newModel.get("modelName"));
				}
				// The stored DESCRIPTION is passed through the resource bundle before the
				// comparison, so text left unchanged in the form keeps the stored value as it is.
				if (!((cReq.getRb().getString((String)modelRow.get("DESCRIPTION"))).equals(newModel.getString("description")))) {
					modelRow.set("DESCRIPTION", newModel.getString("description"));
				}
				modelRow.set("UEBA_REPORT_ID", newModel.get("UEBA_REPORT_ID"));
				modelRow.set("IS_RISK_SCORING_ENABLED", newModel.get("isRiskScoringEnabled"));
				modelRow.set("IS_REPORTING_ENABLED", newModel.get("isReportingEnabled"));
				modelRow.set("IS_ENABLED", true);
				modelDObj.updateRow(modelRow);
				Criteria reportSourceCri = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"), modelId, 0);
				modelDObj.deleteRows("UEBAReportModelVsReportsSource", reportSourceCri);
				final JSONObject reportsData2 = newModel.getJSONObject("reportsSelectedObject");
				final Iterator reportIds2 = reportsData2.keys();
				while (reportIds2.hasNext()) {
					final String reportId = (String) reportIds2.next();
					final JSONObject reportData2 = reportsData2.getJSONObject(reportId);
					reportSourceCri = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "REPORT_SOURCE_ID"), reportId, 0);
					Row reportSourceRow2 = modelDObj.getRow("UEBAReportModelVsReportsSource", reportSourceCri);
					if (reportSourceRow2 == null) {
						reportSourceRow2 = new Row("UEBAReportModelVsReportsSource");
						reportSourceRow2.set("MODEL_ID", modelRow.get("MODEL_ID"));
						reportSourceRow2.set("REPORT_SOURCE_ID", (Object)reportId);
						reportSourceRow2.set("SUB_CATEGORY_ID", reportData2.get("SUB_CATEGORY_ID"));
						reportSourceRow2.set("FILTER", reportData2.getBoolean("isFilterEnabled") ? reportData2.get("filterList").toString() : new JSONArray().toString());
						newDObj.addRow(reportSourceRow2);
					}
				}
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	// Loads every UEBA column with its pivot mappings, report-column rows, and the
	// report/sub-category mappings that tie a report column to a pivot's sub-category. Column
	// resolution, remapping and the report-column steps all edit this one DataObject in memory.
	private static SelectQuery getColumnAndItsMappingsDataQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID"}, 1));
		query.addJoin(new Join("UEBAColumns", "UEBAReportColumnsReRev", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID"}, 1));
		Criteria subCatCri = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), 0);
		subCatCri = subCatCri.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), 0));
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAReportSubCategoryMapping", subCatCri, 1));
		return query;
	}
	
	// Edits an existing model in the same step order as save, using the loaded model DataObject
	// for updates and deletes. The loaded object is split: a clone keeps only the deletes and is
	// applied before newDObj's inserts, and the original keeps only the updates, applied
	// afterwards. The old version's query mappings and base models are then disabled or deleted
	// unless still in use, and the current ones are re-enabled.
	static boolean updateAnomalyModel(final JSONObject model, final ClientRequest cReq) {
		boolean status = false;
		try {
			final List<String> localList = UEBAI18N.getLocalesList();
			final Map<String, ADSResourceBundle> localesRb = UEBAI18N.getInstance().getLocalesRb();
			final DataObject newDObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			SelectQuery query = anomalyModelDataQuery(model.getLong("modelId"), cReq.languageSuffix());
			final DataObject modelDObj = CommonUtil.getPersistence(new boolean[0]).get(query);
			final DataObject columnsPivotColumnsDO = CommonUtil.getPersistence(new boolean[0]).get(getColumnAndItsMappingsDataQuery());
			final JSONArray productsArray = ProductUtil.getProducts(AnomalyModelingUtil.COMPONENT_NAMES);
			// Records the old query-mapping and base-model ids before any step changes the model,
			// so the cleanup after persisting can compare old use with new use.
			preProcessModelData(model, modelDObj);
			createSubCategoryGroup(model, localList);
			createQueryMapping(model, productsArray, localList, cReq.languageSuffix());
			modifyUebaColumnsAndPivotColumns(model, columnsPivotColumnsDO, localList);
			baseModelsCreation(model, newDObj, false, null);
			addOrUpdateUebaReport(model, newDObj, modelDObj, localList, cReq.getUserId());
			createUebaReportSubcatMap(model, newDObj, modelDObj);
			modifyCvAndCvBaseModelMapping(model, newDObj, modelDObj);
			modifyUebaReportColumnMap(model, columnsPivotColumnsDO);
			updateCardBaseModelMap(model, modelDObj);
			addOrUpdateCardAndCardBaseModelMap(model, newDObj, modelDObj, localList, localesRb, cReq);
			addOrUpdateUEBAReportModel(model, newDObj, modelDObj, localList, cReq);
			LogWriter.GENERAL.info("Model DO:" + modelDObj.toString());
			// The clone keeps only the pending deletes, the original only the pending updates
			final DataObject modelDObjClone = (DataObject)modelDObj.clone();
			((WritableDataObject)modelDObjClone).removeActionsFor("update");
			((WritableDataObject)modelDObj).removeActionsFor("delete");
			LogWriter.GENERAL.info("Model DO - DELETE:" + modelDObjClone.toString());
			LogWriter.GENERAL.info("Model DO - UPDATE:" + modelDObj.toString());
			LogWriter.GENERAL.info("Model DO - INSERT:" + newDObj.toString());
			CommonUtil.getPersistence(new boolean[0]).update(columnsPivotColumnsDO);
			CommonUtil.getPersistence(new boolean[0]).update(modelDObjClone);
			CommonUtil.getPersistence(new boolean[0]).add(newDObj);
			CommonUtil.getPersistence(new boolean[0]).update(modelDObj);
			List<Long> queryIds = (ArrayList)model.get("existingQueryIds");
			// Old mappings are handled before the current ones are re-enabled. A mapping used by
			// both versions may be deleted here and is then restored by enableQueryMappings.
			disableDeleteQueryMappings(queryIds, true);
			queryIds = (ArrayList)model.get("anomMdlQueryIds");
			enableQueryMappings(queryIds);
			final List<Integer> baseModelIds = (ArrayList)model.get("existingBaseModelIds");
			// The same order applies to base models: old ones are retired first, and
			// enableBaseModels then restores those the new version still uses.
			disableDeleteBaseModelsAndCardMap(baseModelIds, true);
			final HashMap<Integer, Boolean> baseModelObjects = (HashMap<Integer, Boolean>)model.get("anomMdlBaseModelIds");
			enableBaseModels(baseModelObjects);
			// Runs after the database writes, so it sees the card mappings that
			// updateCardBaseModelMap retired.
			riskScoringConfDeletionHandling(model);
			MLPreProcessor.getInstance().reRegisterColManager();
			AnomalyModelingUtil.removeCspAwsConfiguredModelIds(Collections.singletonList(model.getLong("modelId")));
			LogWriter.GENERAL.info("Anomaly Model updated successfully...");
			status = true;
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	// Update-only preparation. Without reporting, the group comes from the existing report. The
	// query-mapping and base-model ids the model currently uses are saved as existingQueryIds and
	// existingBaseModelIds for the cleanup after persisting.
	private static void preProcessModelData(final JSONObject model, final DataObject modelDObj) throws Exception {
		if (!(boolean)model.get("isReportingEnabled")) {
			model.put("groupId", modelDObj.getFirstValue("UEBAReports", "REPORT_CATEGORY_ID"));
			model.put("CATEGORY_ID", ReportUtil.getCategoryIdFromGroupId(model.getLong("groupId")));
		}
		Iterator itr = modelDObj.getRows("QueryMapping");
		List<Object> ids = new ArrayList<Object>();
		while (itr.hasNext()) {
			final Row row = (Row)itr.next();
			ids.add((Long)row.get("QUERY_ID"));
		}
		model.putOpt("existingQueryIds", (Object)ids);
		itr = modelDObj.getRows("ModelTable");
		ids = new ArrayList<Object>();
		while (itr.hasNext()) {
			final Row row = (Row)itr.next();
			ids.add(row.get("BASE_MODEL_ID"));
		}
		model.putOpt("existingBaseModelIds", (Object)ids);
	}
	
	// For each query mapping, finds the non-deleted models whose reports use its sub-category. If
	// some exist but none is enabled, reporting is switched off. If none exist, the mapping is
	// deleted, with its real-time flag cleared, when isDelete is set, and switched off otherwise.
	// The real-time manager is refreshed once when any flag was cleared.
	private static void disableDeleteQueryMappings(final List<Long> queryIds, final boolean isDelete) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_ENABLED"));
			query.addJoin(new Join("QueryMapping", "UEBAReportSubCategoryMapping", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 1));
			query.addJoin(new Join("UEBAReportSubCategoryMapping", "UEBAReportModels", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), 8);
			final Criteria modelCri = new Criteria(Column.getColumn("UEBAReportModels", "IS_DELETED"), (Object)false, 0);
			final Criteria nullCri = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), (Object)null, 0);
			// The null test keeps mappings that have no report mapping at all, so mappings no
			// longer used by any report still load.
			criteria = criteria.and(modelCri.or(nullCri));
			query.setCriteria(criteria);
			DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
			boolean rtaUpdateNeeded = false;
			for (final Long queryId : queryIds) {
				criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), (Object)queryId, 0);
				final Row queryMapRow = dObj.getRow("QueryMapping", criteria);
				criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), queryMapRow.get("SUB_CATEGORY_ID"), 0);
				final Iterator itr = dObj.getRows("UEBAReportSubCategoryMapping", criteria);
				final Set<Long> ids = new HashSet<Long>();
				while (itr.hasNext()) {
					final Row reportSubCatRow = (Row)itr.next();
					ids.add((Long)reportSubCatRow.get("UEBA_REPORT_ID"));
				}
				criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), ids.toArray(), 8);
				Iterator modelsItr = dObj.getRows("UEBAReportModels", criteria);
				if (modelsItr.hasNext()) {
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_ENABLED"), (Object)true, 0));
					modelsItr = dObj.getRows("UEBAReportModels", criteria);
					if (!modelsItr.hasNext()) {
						queryMapRow.set("REPORT_ENABLED", false);
						dObj.updateRow(queryMapRow);
					}
				}
				else {
					// No model uses this query mapping any more
					if (isDelete) {
						queryMapRow.set("IS_DELETED", true);
						if ((boolean)queryMapRow.get("IS_REAL_TIME_ML_CONFIGURED")) {
							queryMapRow.set("IS_REAL_TIME_ML_CONFIGURED", false);
							rtaUpdateNeeded = true;
						}
					}
					else {
						queryMapRow.set("REPORT_ENABLED", false);
					}
					dObj.updateRow(queryMapRow);
				}
			}
			CommonUtil.getPersistence(new boolean[0]).update(dObj);
			if (rtaUpdateNeeded) {
				RealTimeADManager.getInstance().update();
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	// Revives deleted mappings, setting LAST_ANALYZE_TIME to the current time floored to the hour
	// and LAST_TRAIN_TIME to the current time floored to the day, and re-enables mappings that
	// were only disabled.
	private static void enableQueryMappings(final List<Long> queryIds) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_TRAIN_TIME"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_ANALYZE_TIME"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "REPORT_ENABLED"));
			query.addSelectColumn(Column.getColumn("QueryMapping", "IS_DELETED"));
			final Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), 8);
			query.setCriteria(criteria);
			final DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
			final Iterator itr = dObj.getRows("QueryMapping");
			while (itr.hasNext()) {
				final Row queryMapRow = (Row)itr.next();
				if ((boolean)queryMapRow.get("IS_DELETED")) {
					queryMapRow.set("IS_DELETED", false);
					queryMapRow.set("REPORT_ENABLED", true);
					final Long time = System.currentTimeMillis();
					queryMapRow.set("LAST_ANALYZE_TIME", DateTimeOpertionsUtil.floorRoundOfHour(time));
					queryMapRow.set("LAST_TRAIN_TIME", DateTimeOpertionsUtil.floorRoundOfDay(time));
					dObj.updateRow(queryMapRow);
				}
				else if (!(boolean)queryMapRow.get("REPORT_ENABLED")) {
					queryMapRow.set("REPORT_ENABLED", true);
					dObj.updateRow(queryMapRow);
				}
			}
			CommonUtil.getPersistence(new boolean[0]).update(dObj);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Same idea for base models. Unused ones are deleted or disabled depending on isDelete, and
	// those used only by disabled models are disabled. When isDelete is set and no risk-scoring
	// model uses a base model, its card mapping is marked deleted.
	private static void disableDeleteBaseModelsAndCardMap(List<Integer> baseModelIds, boolean isDelete) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
			query.addSelectColumn(Column.getColumn("ModelTable", "*"));
			query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_ENABLED"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "IS_RISK_SCORING_ENABLED"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addJoin(new Join("ModelTable", "UEBACVBaseModelMapping", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig", new String[]{"CV_ID"}, new String[]{"CV_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACVConfig", "UEBAReportModels", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelIds.toArray(), QueryConstants.IN);
			Criteria orCriteria = new Criteria(Column.getColumn("UEBAReportModels", "IS_DELETED"), false, QueryConstants.EQUAL);
			// The null CV_ID test keeps base models that have no view rows, so unused models still
			// load and can be retired.
			orCriteria = orCriteria.or(new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), null, QueryConstants.EQUAL));
			query.setCriteria(criteria.and(orCriteria));

			DataObject dObj = CommonUtil.getPersistence().get(query);

			for (Integer baseModelId : baseModelIds) {
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
				Row baseModelRow = dObj.getRow("ModelTable", criteria);

				criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
				Iterator itr = dObj.getRows("UEBACVBaseModelMapping", criteria);

				Set<Long> ids = new HashSet<Long>();
				while (itr.hasNext()) {
					ids.add((Long) ((Row) itr.next()).get("CV_ID"));
				}

				criteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), ids.toArray(), QueryConstants.IN);
				itr = dObj.getRows("UEBACVConfig", criteria);

				ids = new HashSet<Long>();
				while (itr.hasNext()) {
					ids.add((Long) ((Row) itr.next()).get("UEBA_REPORT_ID"));
				}

				criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
				itr = dObj.getRows("UEBAReportModels", criteria);

				if (!itr.hasNext()) {
					if (isDelete) {
						baseModelRow.set("IS_DELETED", true);
					} else {
						baseModelRow.set("IS_ENABLED", false);
					}

					dObj.updateRow(baseModelRow);
				} else {
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_ENABLED"), true, QueryConstants.EQUAL));
					itr = dObj.getRows("UEBAReportModels", criteria);

					if (!itr.hasNext()) {
						baseModelRow.set("IS_ENABLED", false);
						dObj.updateRow(baseModelRow);
					}
				}

				criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_RISK_SCORING_ENABLED"), true, QueryConstants.EQUAL));
				itr = dObj.getRows("UEBAReportModels", criteria);

				if (!itr.hasNext()) {
					if (isDelete) {
						criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelId, QueryConstants.EQUAL);
						Row cardBaseModelMapRow = dObj.getRow("UEBACardBaseModelMapping", criteria);
						if (cardBaseModelMapRow != null) {
							cardBaseModelMapRow.set("IS_DELETED", true);
							dObj.updateRow(cardBaseModelMapRow);
						}
					}
				}
			}

			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Re-enables each base model id the model uses. A deleted one is restored with IS_DELETED set
	// to the flag recorded for it, so a split-parent model stays deleted but enabled.
	private static void enableBaseModels(HashMap<Integer, Boolean> baseModelIds) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
			query.addSelectColumn(Column.getColumn("ModelTable", "BASE_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("ModelTable", "IS_DELETED"));
			query.addSelectColumn(Column.getColumn("ModelTable", "IS_ENABLED"));

			Criteria criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelIds.keySet().toArray(), QueryConstants.IN);
			query.setCriteria(criteria);

			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator itr = dObj.getRows("ModelTable");
			while (itr.hasNext()) {
				Row baseModelRow = (Row) itr.next();
				if ((boolean) baseModelRow.get("IS_DELETED")) {
					baseModelRow.set("IS_DELETED", baseModelIds.get(baseModelRow.get("BASE_MODEL_ID")));
					baseModelRow.set("IS_ENABLED", true);
					dObj.updateRow(baseModelRow);
				} else if (!(boolean) baseModelRow.get("IS_ENABLED")) {
					baseModelRow.set("IS_ENABLED", true);
					dObj.updateRow(baseModelRow);
				}
			}

			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// For each removed view risk configuration whose card no longer has any live base model
	// mapping, retires the card's link to its parent (deleted, weight 0, decay 100) and flags the
	// parent as changed.
	private static void riskScoringConfDeletionHandling(JSONObject modelData) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping", new String[]{"CARD_ID"}, new String[]{"CARD_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[]{"CARD_ID"}, new String[]{"CHILD_CARD_ID"}, Join.INNER_JOIN));
			DataObject dObj = CommonUtil.getPersistence().get(query);

			JSONObject viewsRiskScoreConfDeleted = modelData.getJSONObject("viewsRiskScoresDeleted");

			Iterator<String> keys = viewsRiskScoreConfDeleted.keys();

			while (keys.hasNext()) {
				JSONObject viewRiskScoreConf = viewsRiskScoreConfDeleted.getJSONObject(keys.next());
				Long cardId = viewRiskScoreConf.getLong("cardId");
				Long parentCardId = viewRiskScoreConf.getLong("parentCardId");

				Criteria criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
				Iterator itr = dObj.getRows("UEBACardBaseModelMapping", criteria);

				if (!itr.hasNext()) {
					criteria = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), parentCardId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, QueryConstants.EQUAL));
					Row cardMapRow = dObj.getRow("UEBACardDetails", criteria);
					if (cardMapRow != null) {
						cardMapRow.set("IS_DELETED", true);
						cardMapRow.set("WEIGHT_CLIENT", 0.0);
                        cardMapRow.set("DECAY_FACTOR_CLIENT", 100.0);
						dObj.updateRow(cardMapRow);

						Row parentCardRow = dObj.getRow("UEBACardCatalog", new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), parentCardId, QueryConstants.EQUAL));
						parentCardRow.set("HAS_CHANGED", true);
						dObj.updateRow(parentCardRow);
					}
				}
			}

			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Loads everything enable, disable and delete touch for a set of models in one query.
	// UEBAColumns is the one inner join, so report-column rows without a matching UEBA column are
	// not loaded.
	private static SelectQuery anomalyModelsDataQuery(Long[] modelIds) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
		query.addSelectColumn(Column.getColumn("UEBAReportModels", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportModelVsReportsSource", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "IS_PREDEFINED_REPORT"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "REPORT_ENABLED"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
		query.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
		query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "*"));
		query.addSelectColumn(Column.getColumn("ModelTable", "*"));
		query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
        query.addSelectColumn(Column.getColumn("UserUEBAReports", "*"));

		// anomaly model and source join
		query.addJoin(new Join("UEBAReportModels", "UEBAReportModelVsReportsSource", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        // model and report join
		query.addJoin(new Join("UEBAReportModels", "UEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// report and subcategory join
		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// report and columns join
		query.addJoin(new Join("UEBAReports", "UEBAReportColumnsReRev", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// columnsreRev and columns join
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
		// columns and pivotcolumn join
		Criteria pivotColumnJoinCriteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), QueryConstants.EQUAL);
		pivotColumnJoinCriteria = pivotColumnJoinCriteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), QueryConstants.EQUAL));
		query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", pivotColumnJoinCriteria, Join.LEFT_JOIN));

		// report and cvconfig join
		query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		// cvconfig and cvBaseModel join
		query.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[]{"CV_ID"}, new String[]{"CV_ID"}, Join.LEFT_JOIN));
		// cvbasemodel and basemodel join
		query.addJoin(new Join("UEBACVBaseModelMapping", "ModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
		// basemodel and cardBasemodel join
		query.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, Join.LEFT_JOIN));
		// basemodel and querymapping join
        query.addJoin(new Join("ModelTable", "QueryMapping", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UEBAReports", "UserUEBAReports", new String[]{"UEBA_REPORT_ID"}, new String[]{"UEBA_REPORT_ID"}, Join.LEFT_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelIds, QueryConstants.IN);
		query.setCriteria(criteria);
		return query;
	}

	// Enables each listed model unless its row is missing or it appears in the
	// CSP_AWS_CONFIGURED_MODEL_IDS system parameter; both cases go into the returned list.
	// Enabling also enables the model's disabled base models and the disabled query mappings of
	// their sub-categories. Models already enabled are left alone and are not reported.
	static List<Long> enableAnomalyModels(Long[] modelIds) {
		List<Long> failedModelIds = new ArrayList<>();

		try {
			DataObject modelsDObj = CommonUtil.getPersistence().get(anomalyModelsDataQuery(modelIds));

			for (Long modelId : modelIds) {
				Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
				Row modelRow = modelsDObj.getRow("UEBAReportModels", criteria);

				if (modelRow == null) {
					failedModelIds.add(modelId);
					continue;
				}

				boolean alreadyEnabled = (boolean) modelRow.get("IS_ENABLED");
				if (!alreadyEnabled) {
					String cspAwsmodelIds = GeneralUtil.getSysParams("CSP_AWS_CONFIGURED_MODEL_IDS");
					// An empty parameter string skips the parse. Otherwise the JSON array text is
					// turned into Long ids and checked for this model.
					if (!cspAwsmodelIds.equals("")) {
						List<Long> awsModelIds = JSONUtil.arrayToListOfLong(new JSONArray(cspAwsmodelIds));
						if (awsModelIds.size() != 0 && awsModelIds.contains(modelId)) {
							failedModelIds.add(modelId);
							continue;
						}
					}

					modelRow.set("IS_ENABLED", true);
					modelsDObj.updateRow(modelRow);

					Long reportId = (Long) modelRow.get("UEBA_REPORT_ID");
					criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Row reportRow = modelsDObj.getRow("UEBAReports", criteria);
					// Reporting is turned on when the model has reporting enabled, and it is never
					// turned off here.
					reportRow.set("REPORT_ENABLED", (boolean) modelRow.get("IS_REPORTING_ENABLED") || (boolean) reportRow.get("REPORT_ENABLED"));
					modelsDObj.updateRow(reportRow);

					criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Iterator itr = modelsDObj.getRows("UEBACVConfig", criteria);

					Set<Object> ids = new HashSet<>();

					while (itr.hasNext()) {
						ids.add(((Row) itr.next()).get("CV_ID"));
					}

					criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), ids.toArray(), QueryConstants.IN);
					itr = modelsDObj.getRows("UEBACVBaseModelMapping", criteria);

					ids = new HashSet<>();

					while (itr.hasNext()) {
						ids.add(((Row) itr.next()).get("BASE_MODEL_ID"));
					}

					criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "IS_ENABLED"), false, QueryConstants.EQUAL));
					itr = modelsDObj.getRows("ModelTable", criteria);

					ids = new HashSet<>();

					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						row.set("IS_ENABLED", true);
						modelsDObj.updateRow(row);
						ids.add(row.get("SUB_CATEGORY_ID"));
					}

					criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "REPORT_ENABLED"), false, QueryConstants.EQUAL));
					itr = modelsDObj.getRows("QueryMapping", criteria);

					while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        row.set("REPORT_ENABLED",true);
                        modelsDObj.updateRow(row);
                    }
				}
			}

			CommonUtil.getPersistence().update(modelsDObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return failedModelIds;
	}

	// Disables each enabled model and sets its report's REPORT_ENABLED to the model's reporting
	// flag, or to false when disableReporting is set. The base models and query mappings of the
	// disabled models then go to the shared cleanup with delete off, which disables those that no
	// enabled model still uses.
	static List<Long> disableAnomalyModels(Long[] modelIds, boolean disableReporting) {
		List<Long> failedModelIds = new ArrayList<>();
		try {
			DataObject modelsDObj = CommonUtil.getPersistence().get(anomalyModelsDataQuery(modelIds));	// Getting Required Data of all models.
			List<Integer> baseModelIds = new ArrayList<>();
			List<Long> queryIds = new ArrayList<>();
			for(Object id: modelIds) {
				Long modelId = Long.parseLong(id.toString());
				
				Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
				Row modelRow = modelsDObj.getRow("UEBAReportModels", criteria);	// Getting UEBAReportModels row for currentModelId
				if(modelRow == null) {
					failedModelIds.add(modelId);	// If model details are null, checking next model.
					continue;
				}
				
				boolean alreadyDisabled = ! (boolean) modelRow.get("IS_ENABLED");
				if(!alreadyDisabled) {
					modelRow.set("IS_ENABLED", false);	// Disabling model row
					modelsDObj.updateRow(modelRow);	// Updating the updated model row.
				
					Long reportId = (Long) modelRow.get("UEBA_REPORT_ID");
					
					criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Row reportRow = modelsDObj.getRow("UEBAReports", criteria);	// Getting UEBAReports row for currentModelId
					reportRow.set("REPORT_ENABLED", ((boolean) modelRow.get("IS_REPORTING_ENABLED") && !disableReporting));
					modelsDObj.updateRow(reportRow);	// Updating the updated report row.
					
					criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
					Iterator<?> itr = modelsDObj.getRows("UEBACVConfig", criteria);
					Set<Object> ids = new HashSet<>();
					while (itr.hasNext()) {
						ids.add(((Row) itr.next()).get("CV_ID"));
					}
					
					criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), ids.toArray(), QueryConstants.IN);
					itr = modelsDObj.getRows("UEBACVBaseModelMapping", criteria);
					ids = new HashSet<>();
					while (itr.hasNext()) {
						ids.add(((Row) itr.next()).get("BASE_MODEL_ID"));
					}
					
					criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
					itr = modelsDObj.getRows("ModelTable", criteria);
					ids = new HashSet<>();
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						ids.add(row.get("SUB_CATEGORY_ID"));
						baseModelIds.add((Integer) row.get("BASE_MODEL_ID"));
					}
					
					criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
					itr = modelsDObj.getRows("QueryMapping", criteria);
					while (itr.hasNext()) {
						queryIds.add((Long) ((Row) itr.next()).get("QUERY_ID"));
					}
				}
			}
			CommonUtil.getPersistence().update(modelsDObj);	// Updating all model rows.
			
			disableDeleteBaseModelsAndCardMap(baseModelIds, false);
			disableDeleteQueryMappings(queryIds, false);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return failedModelIds;
	}
	
	// Deletes models and their report-side rows: sub-category and column mappings, unused pivot
	// mappings, identity-mapping configuration, views and user shares. Built-in models and reports
	// are only flagged deleted or disabled, while custom ones are removed. Base models, cards and
	// query mappings are cleaned up afterwards through the shared helpers with delete on. A model
	// id with no loaded row goes to deleteCorruptedAnomalyModel.
	static boolean deleteAnomalyModels(Long[] modelIds) {
		boolean status = false;
		try {
			DataObject modelsDObj = CommonUtil.getPersistence().get(anomalyModelsDataQuery(modelIds));
			List<Integer> baseModelIds = new ArrayList<>();
			List<Long> queryIds = new ArrayList<>();
			List<Long> uebaReportIds = new ArrayList<>();
			Set<Long> cardIds = new HashSet<>();

			for(Object id: modelIds) {
				Long modelId = Long.parseLong(id.toString());
				Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
				Row modelRow = modelsDObj.getRow("UEBAReportModels", criteria);
				if(modelRow == null) {
					deleteCorruptedAnomalyModel(modelId);
					continue;
				}
				
				Long reportId = (Long) modelRow.get("UEBA_REPORT_ID");
				uebaReportIds.add(reportId);
				criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				Row reportRow = modelsDObj.getRow("UEBAReports", criteria);
				
				criteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				Iterator<?> itr = modelsDObj.getRows("UEBACVConfig", criteria);
				Set<Object> ids = new HashSet<>();
				while (itr.hasNext()) {
					ids.add(((Row) itr.next()).get("CV_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("UEBACVBaseModelMapping", criteria);
				ids = new HashSet<>();
				while (itr.hasNext()) {
					ids.add(((Row) itr.next()).get("BASE_MODEL_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("UEBACardBaseModelMapping", criteria);
				while (itr.hasNext()) {
					cardIds.add((Long) ((Row) itr.next()).get("CARD_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("ModelTable", criteria);
				ids = new HashSet<>();
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					ids.add(row.get("SUB_CATEGORY_ID"));
					baseModelIds.add((Integer) row.get("BASE_MODEL_ID"));
				}
				
				criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), ids.toArray(), QueryConstants.IN);
				itr = modelsDObj.getRows("QueryMapping", criteria);
				while (itr.hasNext()) {
					queryIds.add((Long) ((Row) itr.next()).get("QUERY_ID"));
				}
						
				modelsDObj.deleteRows("UEBAReportSubCategoryMapping", new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
				
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
				itr = modelsDObj.getRows("UEBAReportColumnsReRev", criteria);
				List<Long> columnIds = new ArrayList<>();
				while (itr.hasNext()) {
					columnIds.add((Long) ((Row) itr.next()).get("COLUMN_ID"));
				}
				
				modelsDObj.deleteRows("UEBAReportColumnsReRev", new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));

				// uebaReportIds so far includes the current report, so a pivot mapping is kept
				// only when some other report still uses its sub-category and column.
				deleteUEBAPivotColumns(columnIds, uebaReportIds, modelsDObj);
				UserIdentityMappingHandler.deleteMappingConfigurationForDeletedModel(columnIds);

				modelsDObj.deleteRows("UEBACVConfig", new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
				modelsDObj.deleteRows("UserUEBAReports", new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));

				if((boolean)modelRow.get("IS_PREDEFINED")) {
					modelRow.set("IS_DELETED", true);
					modelsDObj.updateRow(modelRow);
				} else {
					modelsDObj.deleteRow(modelRow);
				}
				if((boolean)reportRow.get("IS_PREDEFINED_REPORT")) {
					reportRow.set("REPORT_ENABLED", false);
					modelsDObj.updateRow(reportRow);
				} else {
					modelsDObj.deleteRow(reportRow);
				}
			}
			CommonUtil.getPersistence().update(modelsDObj);

			disableDeleteBaseModelsAndCardMap(baseModelIds, true);
			// Runs after the base model cleanup, which marks card mappings deleted, so a card with
			// no live mapping left loses its parent link here.
			deleteRiskScoreConfOfCardIds(cardIds);	// Deleting risk score configuration for cards of the deleted base models
			disableDeleteQueryMappings(queryIds, true);
			
			AnomalyModelingUtil.removeCspAwsConfiguredModelIds(JSONUtil.arrayToListOfLong(new JSONArray(modelIds)));
			
			status = true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	// Handles a model id that the joined query could not load. If the plain model row exists, its
	// UEBA report is deleted directly with a delete query. The result is true unless an exception
	// occurs.
	private static boolean deleteCorruptedAnomalyModel(Long modelId) {
		boolean status = false;
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAReportModels", crit);
			if(!dObj.isEmpty()){
				Long uebaReportId = (Long) dObj.getFirstValue("UEBAReportModels", "UEBA_REPORT_ID");

				DeleteQuery query = new DeleteQueryImpl("UEBAReports");
				query.setCriteria(new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), uebaReportId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(query);
			}
			status = true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	
	// For the pivot mappings of the given columns, deletes a mapping when no report outside the
	// excluded set uses its sub-category, or when those other reports do not show the column.
	private static void deleteUEBAPivotColumns(List<Long> columnIds, List<Long> excludeUEBAReportIds, DataObject modelsDObj) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", "*"));
		query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "*"));

		query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReports", "UEBAReportColumnsReRev", new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAReportColumnsReRev", "UEBAColumns", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, Join.LEFT_JOIN));

		try {
			DataObject reportsDetailsDO = CommonUtil.getPersistence().get(query);

			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
			Iterator<?> itr = modelsDObj.getRows("UEBAPivotColumns", criteria);
			Iterator<?> itr1;

			while (itr.hasNext()) {
				Row pivotColumnRow = (Row) itr.next();
				Long subCategoryId = (Long) pivotColumnRow.get("SUB_CATEGORY_ID");

				criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), excludeUEBAReportIds.toArray(), QueryConstants.NOT_IN));
				itr1 = reportsDetailsDO.getRows("UEBAReportSubCategoryMapping", criteria);
				if (!itr1.hasNext()) {
					modelsDObj.deleteRow(pivotColumnRow);
				} else {
					Set<Long> ids = new HashSet<>();
					while (itr1.hasNext()) {
						ids.add((Long) ((Row) itr1.next()).get("UEBA_REPORT_ID"));
					}
					criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), pivotColumnRow.get("COLUMN_ID"), QueryConstants.EQUAL));
					if (!reportsDetailsDO.getRows("UEBAReportColumnsReRev", criteria).hasNext()) {
						modelsDObj.deleteRow(pivotColumnRow);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
  	}

	// For each card whose base model mappings are all deleted now, retires its live parent link
	// (weight 0, decay 100) and flags the parent as changed.
	private static void deleteRiskScoreConfOfCardIds(Set<Long> cardIds) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
			query.addSelectColumn(Column.getColumn("UEBACardDetails", "*"));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping", new String[] {"CARD_ID"}, new String[] {"CARD_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[] {"CARD_ID"}, new String[] {"CHILD_CARD_ID"}, Join.INNER_JOIN));
			DataObject rscDObj = CommonUtil.getPersistence().get(query);

			for(Long cardId: cardIds) {
				Criteria criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "CARD_ID"), cardId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
				Iterator<?> itr = rscDObj.getRows("UEBACardBaseModelMapping", criteria);
				if (!itr.hasNext()) {
					criteria = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false, QueryConstants.EQUAL));
					Row cardMapRow = rscDObj.getRow("UEBACardDetails", criteria);
					if (cardMapRow != null) {
						cardMapRow.set("IS_DELETED", true);
						cardMapRow.set("WEIGHT_CLIENT", 0D);
						cardMapRow.set("DECAY_FACTOR_CLIENT", 100D);
						rscDObj.updateRow(cardMapRow);

						Row parentCardRow = rscDObj.getRow("UEBACardCatalog", new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardMapRow.get("PARENT_CARD_ID"), QueryConstants.EQUAL));
						parentCardRow.set("HAS_CHANGED", true);
						rscDObj.updateRow(parentCardRow);
					}
				}
			}
			CommonUtil.getPersistence().update(rscDObj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
	
	// Builds the mapping-field popup. For each selected report it lists the non-deleted component
	// columns sorted by localized name, leaving out the two message columns, grouped two per row.
	// It adds the default time, user and host fields. mappingFields follows reportsList by index.
	static JSONObject mappingFieldsPopupData(JSONArray reportsList, ClientRequest cReq) {

		JSONObject popupData = new JSONObject();
		try {
			String colDisplayName = "COLUMN_DISPLAY_NAME" + cReq.languageSuffix();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAComponentsColumns"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", colDisplayName));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"));

			Criteria criteria = null;
			for (int i = 0; i < reportsList.length(); i++) {
				JSONObject reportObject = reportsList.optJSONObject(i);     //Iterate the reports, Get reportId and ProductId.
				Criteria crit = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), Long.valueOf(reportObject.getLong("id")), QueryConstants.EQUAL);     //Getting Records Only for Selected Components.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), Long.valueOf(reportObject.getLong("PRODUCT_ID")), QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME_" + UEBAI18N.LOCALE_ENGLISH), "Message", QueryConstants.NOT_EQUAL));	//Message Pivot is not added.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME_" + UEBAI18N.LOCALE_ENGLISH), "Message (UEBA)", QueryConstants.NOT_EQUAL));	//Message(UEBA) Pivot is not added.
				// The per-report conditions are joined with OR, so a single query loads the
				// columns of all selected reports.
				criteria = DBUtil.combineCriteriaByOR(criteria, crit);
			}
			criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAComponentsColumns", "IS_DELETED"), false, QueryConstants.EQUAL)); //Getting not deleted components columns
			
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAComponentsColumns", colDisplayName), true));	//Order By colDisplayName

			DataObject dObj = CommonUtil.getPersistence().get(query);

			//Constructing data for popup.
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData("MAPPING_FIELD_POPUP",cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONArray mappingFields = new JSONArray();
			Iterator<?> itr;
			for(int i = 0; i < reportsList.length(); i++) {
				JSONObject reportObject = reportsList.optJSONObject(i);     //Iterate the reports, Get reportId and ProductId.
				Criteria crit = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_REPORT_ID"), Long.valueOf(reportObject.getLong("id")), QueryConstants.EQUAL);     //Getting Records Only for Selected Components.
				crit = crit.and(new Criteria(Column.getColumn("UEBAComponentsColumns", "PRODUCT_ID"), Long.valueOf(reportObject.getLong("PRODUCT_ID")), QueryConstants.EQUAL));

				itr = dObj.getRows("UEBAComponentsColumns", crit);	// Getting records for current component.
				JSONArray pivots = new JSONArray();
				while(itr.hasNext()) {
					// Pivots are grouped two per row.
					JSONArray pivotsRow = new JSONArray();
					// Columns are grouped two per row, so five columns produce rows of 2, 2 and 1.
					for(int j = 0; j < 2; j++) {
						if(itr.hasNext()) {
							Row row = (Row) itr.next();
							JSONObject pivot = new JSONObject();
							pivot.put("pivotId", row.get("COMPONENT_COLUMN_ID"));
							pivot.put("pivotName", row.get("COLUMN_NAME"));
							pivot.put("pivotDisplayName", row.get(colDisplayName));
							pivotsRow.put(pivot);
						}
					}
					pivots.put(pivotsRow);
				}
				mappingFields.put(pivots);
			}
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("mappingFields", mappingFields);
			modalcontent.put("defaultMappingField", getDefaultMappingFields(reportsList, cReq.languageSuffix()));
			popupData.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}


	/**
	 * Get default mapping fields
	 * @param reportsList
	 * @param languageSuffix
	 * @return
	 */
	private static JSONObject getDefaultMappingFields(JSONArray reportsList, String languageSuffix) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PARAMS"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("QueryMapping", "PRODUCT_ID"));
		query.setCriteria(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), AnomalyModelingUtil.COMPONENT_IDS.toArray(), QueryConstants.IN));

		Connection connection = null;
		DataSet dataset = null;
		List<Long> subCategoryIds = new ArrayList<Long>();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while(dataset.next()) {
				String reportId = new JSONObject(dataset.getAsString(2)).get("REPORT_ID").toString();
				long productId = dataset.getAsLong(4);

				for(int i=0; i<reportsList.length(); i++) {
					JSONObject reportData = reportsList.getJSONObject(i);
					if(reportData.getLong("PRODUCT_ID") == productId && reportData.get("reportId").toString().equals(reportId)) {
						// SUB_CATEGORY_ID is written onto the caller's report objects, so the
						// reportsList passed in is changed as a side effect.
						reportData.put("SUB_CATEGORY_ID", dataset.getAsLong(3));
						subCategoryIds.add(dataset.getAsLong(3));
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}

		query = new SelectQueryImpl(Table.getTable("UEBAPivotColumns"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "CHILD_COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COLUMN_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAComponentsColumns", "COLUMN_DISPLAY_NAME"+languageSuffix));
		query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UEBAPivotColumns", "UEBAComponentsColumns", new String[]{"CHILD_COLUMN_ID"}, new String[]{"COMPONENT_COLUMN_ID"}, Join.INNER_JOIN));

		Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), new Integer[]{UEBAColumnType.TIME.getType(),UEBAColumnType.USER.getType(),UEBAColumnType.HOST.getType()}, QueryConstants.IN));
		query.setCriteria(criteria);

		JSONObject reportFields = new JSONObject();
		try {
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// One shared empty field object is reused for every report that lacks a pivot type.
			JSONObject emptyField = populatePivotFiledObject(null, null, null);
			for(int i=0;i<reportsList.length();i++) {
				JSONObject fields = new JSONObject();

				JSONObject timeField = new JSONObject();
				JSONObject userField = new JSONObject();
				JSONObject hostField = new JSONObject();

				JSONObject reportData = reportsList.getJSONObject(i);
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), reportData.optLong("SUB_CATEGORY_ID"), QueryConstants.EQUAL);
				Iterator<?> itr = dObj.getRows("UEBAPivotColumns", criteria);
				while(itr.hasNext()) {
					Row pivotRow = (Row) itr.next();
					criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), pivotRow.get("COLUMN_ID"), QueryConstants.EQUAL);
					Row columnRow = dObj.getRow("UEBAColumns", criteria);
					criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"), pivotRow.get("CHILD_COLUMN_ID"), QueryConstants.EQUAL);
					Row compColumnRow = dObj.getRow("UEBAComponentsColumns", criteria);

					// When a sub-category has two pivots of the same type, the last one read wins.
					if (columnRow.get("COLUMN_TYPE").equals(UEBAColumnType.TIME.getType())) {
						timeField = populatePivotFiledObject(pivotRow, compColumnRow, languageSuffix);
					}
					else if (columnRow.get("COLUMN_TYPE").equals(UEBAColumnType.USER.getType())) {
						userField = populatePivotFiledObject(pivotRow, compColumnRow, languageSuffix);
					}
					else if (columnRow.get("COLUMN_TYPE").equals(UEBAColumnType.HOST.getType())) {
					  hostField = populatePivotFiledObject(pivotRow, compColumnRow, languageSuffix);
					}
				}

				fields.put("timePivotField", timeField.isEmpty() ? emptyField : timeField);
				fields.put("userPivotField", userField.isEmpty() ? emptyField : userField);
				fields.put("hostPivotField", hostField.isEmpty() ? emptyField : hostField);

				reportFields.put(reportData.get("id").toString(), fields);
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return reportFields;
	}

	/**
	 * Method to populate pivotField and return
	 * @param pivotRow
	 * @param compColumnRow
	 * @param languageSuffix
	 * @return
	 */
	private static JSONObject populatePivotFiledObject(Row pivotRow, Row compColumnRow, String languageSuffix) {
		// Without a component column row it returns empty strings and an empty pivotId, which is
		// how getDefaultMappingFields builds its blank field.
		JSONObject field = new JSONObject();
		String pivotName = "";
		String pivotDisplayName = "";
		if(compColumnRow != null) {
			pivotName = (String) compColumnRow.get("COLUMN_NAME");
			pivotDisplayName = (String) compColumnRow.get("COLUMN_DISPLAY_NAME"+languageSuffix);
			field.put("pivotId", pivotRow.get("CHILD_COLUMN_ID"));
		}
		else {
			field.put("pivotId", "");
		}
		field.put("pivotName", pivotName);
		field.put("pivotDisplayName", pivotDisplayName);

		return field;
	}
	/**
	 * Method to fetch shared technicians to selected model
	 * @param reportId
	 * @return
	 */
	public static JSONArray showReportSharedTechnicians(Long reportId) {
		// Lists the logins that share the report, as {userId, name, domainName}. The query behind
		// it does not count the model owner.
		JSONArray jsonArray = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObject = getReportsSharedTechniciansDO(criteria);
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject jsonObject = new JSONObject();
					jsonObject.putOpt("userId", row.get("USER_ID"));
					jsonObject.putOpt("name", row.get("NAME"));
					jsonObject.putOpt("domainName", row.get("DOMAINNAME"));
					jsonArray.put(jsonObject);
				}
			}
		} catch (Exception exception) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}
		return jsonArray;
	}

	/**
	 * Method to check if a model is authorised to user or not
	 * @param modelId
	 * @param userId
	 * @return
	 */
	public static boolean isModelAuthorisedToUser(long modelId, long userId) {
		// True when the model exists, is not built-in and, for non-admins, belongs to userId. Any
		// failure returns false.
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));    //Skip built-in models
			if(!UEBATechnicianHandler.isAdministrator()) {    //If not admin, get only user's models
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));

			Connection connection = null;
			DataSet dataset = null;
			try {
				//Get info for the model
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataset != null && dataset.next()) {
					return true;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Method to check if selected user is authorised to enable/disable the input models or not
	 * Used while enabling / disabling models
	 * @param modelIds
	 * @param userId
	 * @return
	 */
	public static JSONObject getAuthorisedModelIdsForEnableDisable(JSONArray modelIds, long userId) {
		// Splits the given ids into authorised and unauthorised. Built-in models are allowed here,
		// unlike in the deletion check.
		JSONObject modelIdsWithAuthorisationStatus = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), JSONUtil.toLongArray(modelIds), QueryConstants.IN);
			if(!UEBATechnicianHandler.isAdministrator()) {    //If not admin, get only user's models
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}

			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("UEBAReportModels");
			List<Long> authorisedModelIdsList = new ArrayList<Long>();
			while(iterator.hasNext()) {
				Row reportModelRow = (Row) iterator.next();
				Long modelId = (Long) reportModelRow.get("MODEL_ID");
				authorisedModelIdsList.add(modelId);
			}

			JSONArray unAuthorisedModelIds = new JSONArray();
			// Each id's text is parsed, so 12 and "12" in the array both match the Long 12 read
			// from the database.
			for(Object modelId:modelIds) {
				if(!authorisedModelIdsList.contains(Long.parseLong(String.valueOf(modelId)))) {
					unAuthorisedModelIds.put(modelId);
				}
			}

			modelIdsWithAuthorisationStatus.put("authorisedModelIds", new JSONArray(authorisedModelIdsList));
			modelIdsWithAuthorisationStatus.put("unAuthorisedModelIds", unAuthorisedModelIds);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelIdsWithAuthorisationStatus;
	}

	/**
	 * Method to check if selected user is authorised to delete the input models or not
	 * Used while delete models
	 * @param modelIds
	 * @param userId
	 * @return
	 */
	public static JSONObject getAuthorisedModelIdsForDeletion(JSONArray modelIds, long userId) {
		// Works like the enable/disable check, but built-in models are always unauthorised.
		JSONObject modelIdsWithAuthorisationStatus = new JSONObject();

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), JSONUtil.toLongArray(modelIds), QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));    //Built-in models are never deletable
			if(!UEBATechnicianHandler.isAdministrator()) {    // If not admin, get only user's models
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}

			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows("UEBAReportModels");
			List<Long> authorisedModelIdsList = new ArrayList<Long>();
			while(iterator.hasNext()) {
				Row reportModelRow = (Row) iterator.next();
				Long modelId = (Long) reportModelRow.get("MODEL_ID");
				authorisedModelIdsList.add(modelId);
			}

			JSONArray unAuthorisedModelIds = new JSONArray();
			for(Object modelId:modelIds) {
				if(!authorisedModelIdsList.contains(Long.parseLong(String.valueOf(modelId)))) {
					unAuthorisedModelIds.put(modelId);
				}
			}

			modelIdsWithAuthorisationStatus.put("authorisedModelIds", new JSONArray(authorisedModelIdsList));
			modelIdsWithAuthorisationStatus.put("unAuthorisedModelIds", unAuthorisedModelIds);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelIdsWithAuthorisationStatus;
	}

	/**
	 * Method to check if a model is editable / viewable
	 * @param modelId
	 * @param userId
	 * @return
	 */
	public static boolean isModelEditable(long modelId, long userId) {		//model is editable if user is admin or model is created by user himself
		// Runs the same query as isModelAuthorisedToUser and returns false on any failure.
		boolean isModelEditable = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));    //Skip built-in models
			if(!UEBATechnicianHandler.isAdministrator()) {    //If not admin, get only user's model
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "USER_ID"), userId, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));

			Connection connection = null;
			DataSet dataset = null;
			try {
				//Get info for the model
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataset != null && dataset.next()) {
					isModelEditable = true;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isModelEditable;
	}

	/**
	 * Method to get share report to technician popup
	 */
	public static JSONObject getShareTechnicianPopUpData(ClientRequest cReq, Long reportId){

		// Wraps the share-technicians body in the REPORT_SHARE_POPUP layout, keeping the
		// configured header and footer.
		JSONObject popupData = new JSONObject();
		try {
			String popupid = "REPORT_SHARE_POPUP";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			JSONObject jsonObject = getshareTechnicianPopUpBody(reportId);
			modalcontent.put("modal_body", jsonObject);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Method to get share technician popup Body
	 */
	public static JSONObject getshareTechnicianPopUpBody(long reportId){

		// Combines the current share list with the share-to-all flag. Each helper logs its own
		// errors, so the body is returned even if one of them fails.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = getReportSharedTechniciansId(reportId);
			jsonObject.putOpt("isSharedToAll", isReportSharedToAll(reportId));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return jsonObject;
	}
	/**
	 * Method to get Report SharedToAll Status
	 */
	public static Boolean isReportSharedToAll(long reportId){
		// True when any model row of the report has SHARE_TO_ALL set.
		boolean status = false;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels","SHARE_TO_ALL"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels","SHARE_TO_ALL"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataSet dataSet = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataSet != null && dataSet.next()){
					status = true;
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}
	/**
	 * Method to get Report SharedTechnicians UserId list
	 */
	public static JSONObject getReportSharedTechniciansId(long reportId){
		// Returns two parallel arrays: techniciansId[i] and techniciansName[i] belong to the same
		// login. Built-in models are excluded.
		JSONArray techniciansId = new JSONArray();
		JSONArray techniciansName = new JSONArray();
		JSONObject returnList = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), false, QueryConstants.EQUAL));  //Skip built-in models
			DataObject dataObject = getReportsSharedTechniciansDO(criteria);
			if( dataObject != null && !dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					techniciansId.put(row.get("USER_ID"));
					techniciansName.put(row.get("NAME"));
				}
			}
			returnList.putOpt("techniciansId", techniciansId);
			returnList.putOpt("techniciansName", techniciansName);
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnList;
	}

// Sharing of reports with technicians, the related table and popup data, and model name lookups.

	public static DataObject getReportsSharedTechniciansDO(Criteria criteria)
	{
		DataObject dataObject = null;
		try
		{
			// Starts from logins and keeps users who hold one of the operator or auditor roles
			// from UVHConstants. It joins them to the reports mapped to them and to those reports'
			// models, and the caller's criteria narrows the result to one model or report. An
			// error returns null.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addSelectColumn(Column.getColumn("AaaLogin","*"));
			selectQuery.addJoin(new Join("AaaLogin", "AaaUser",new String[] {"USER_ID"}, new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles",new String[] {"USER_ID"}, new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles",new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("AaaUser", "UserUEBAReports",new String[] {"USER_ID"}, new String[] {"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join("UserUEBAReports", "UEBAReports",new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"},Join.INNER_JOIN));
				selectQuery.addJoin(new Join("UEBAReports", "UEBAReportModels",new String[] {"UEBA_REPORT_ID"}, new String[] {"UEBA_REPORT_ID"},Join.INNER_JOIN));


			Criteria operatorsCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);

			// the model owner is not counted as a shared technician
			operatorsCriteria = operatorsCriteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), Column.getColumn("UEBAReportModels", "USER_ID"), 1));
			if(criteria != null)
			{
				operatorsCriteria = operatorsCriteria.and(criteria);
			}
			selectQuery.setCriteria(operatorsCriteria);
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return dataObject;
	}

	// Stores the share-to-all flag and the technician list as JSON text on every model row of the
	// report.
	public static void updateShareToAllTechnicians(long reportId, boolean selectAll, JSONArray selectedTechniciansList){
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0);
		    UpdateQuery upquery = new UpdateQueryImpl("UEBAReportModels");
		    upquery.setUpdateColumn("SHARE_TO_ALL", selectAll);
		    upquery.setUpdateColumn("SHARED_TECHNICIANS", selectedTechniciansList.toString());
		    upquery.setCriteria(criteria);
		    CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Shares the report with every operator or auditor, except the owner, who is not already in
	// preSelectedList. The ids added are also appended to SHARED_TECHNICIANS.
	public static void updateShareReportToAllTechnician(long reportId, JSONArray preSelectedList)
	{
		try
		{	
			List<Object> preSelectedArray = JSONUtil.JSONArrayToList(preSelectedList);
			Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),getModelOwner(reportId) , 1));

			DataObject dataObject = UEBATechnicianHandler.getUsersDO(criteria, 2);
			List<Long> userIds=new ArrayList<>();
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("AaaLogin");
				while (iterator.hasNext()) 
				{
					Row userRow = (Row) iterator.next();
					Long userId = (Long)userRow.get("USER_ID");
					userIds.add(userId);
				}
			}

			DataObject newObject = CommonUtil.getPersistence().constructDataObject();
			JSONArray technicainsArray=new JSONArray();
			for(Long userId:userIds)
			{
				// Ids are narrowed to Integer for the contains test, because a Long never equals
				// an Integer. Math.toIntExact throws for ids outside the int range.
				Integer userInt= Math.toIntExact(userId);
				if(!preSelectedArray.contains(userInt))
				{
					Row symParamRow = new Row("UserUEBAReports");
					symParamRow.set("UEBA_REPORT_ID", reportId);
					symParamRow.set("USER_ID", userId);
					technicainsArray.put(userId);
					newObject.addRow(symParamRow);
				}
			}
			CommonUtil.getPersistence().add(newObject);
			addTechniciansToShareList(technicainsArray,reportId);
		}
	 	catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Appends the given ids to the model's SHARED_TECHNICIANS JSON text, skipping ids that the
	// contains test finds already present, and writes the text back to the model row of the
	// report.
	public static void addTechniciansToShareList(JSONArray technicainsArray, long reportId){
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "SHARED_TECHNICIANS"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0);
			selectQuery.setCriteria(criteria);
			DataSet dataSet = null;
			Connection connection = null;
			try{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataSet != null && dataSet.next()){
					JSONArray sharedTechniciansJSONArray = new JSONArray(dataSet.getAsString("SHARED_TECHNICIANS"));
					List<Object> sharedTechnicians = JSONUtil.JSONArrayToList(sharedTechniciansJSONArray);
					int jsonArrayLength=technicainsArray.length();
					for(int i=0;i<jsonArrayLength;i++){
						if(!sharedTechnicians.contains(technicainsArray.get(i))){
							sharedTechniciansJSONArray.put(technicainsArray.get(i));
						}
					}
					DataObject dataObject = CommonUtil.getPersistence().get("UEBAReportModels", criteria);
					Row row = dataObject.getRow("UEBAReportModels",criteria);
					if(row != null){
						row.set("SHARED_TECHNICIANS",sharedTechniciansJSONArray.toString());
						dataObject.updateRow(row);
					}
					CommonUtil.getPersistence().update(dataObject);
				}
			}catch(Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}

		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		
		}
	}

	// Returns the USER_ID of the report's model, or 1 when no model matches or an error occurs.
	public static long getModelOwner(long reportId){
		long userId = 1;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "USER_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"), reportId, 0));
			DataSet dataSet = null;
			Connection connection = null;
			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if(dataSet != null && dataSet.next())
				{
					userId = dataSet.getAsLong("USER_ID");
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} 
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return userId;

	}

	// Adds share rows for the added users first, then loads the report's share rows and deletes
	// those of the removed users.
	public static void updateShareReportToTechnician(long reportId,JSONArray addTechnicianEntryList,JSONArray delTechnicianEntryList)
	{
		try
	 	{
		 	DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		    int totalTechnician=addTechnicianEntryList.length();
			for(int i=0;i<totalTechnician;i++) 
			{
				Row symParamRow = new Row("UserUEBAReports");
				symParamRow.set("UEBA_REPORT_ID", reportId);
				symParamRow.set("USER_ID", addTechnicianEntryList.get(i));
				dataObject.addRow(symParamRow);
			}
			CommonUtil.getPersistence().add(dataObject);

			Criteria reportCriteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			DataObject delrow = CommonUtil.getPersistence().get("UserUEBAReports",reportCriteria);
			Long[] deleteTechniciansList= JSONUtil.toLongArray(delTechnicianEntryList);
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), deleteTechniciansList, 8);
			delrow.deleteRows("UserUEBAReports", criteria);
			CommonUtil.getPersistence().update(delrow);
	 	}
	 	catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Returns -1 when no model matches or an error occurs.
	public static long getReportIdFromModelId(long modelId){
		long reportId = -1;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, 0));
			selectQuery.addSelectColumn(Column.getColumn("UEBAReportModels", "UEBA_REPORT_ID"));
			DataSet dataset = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				if (dataset != null && dataset.next()) {
					reportId = dataset.getAsLong("UEBA_REPORT_ID");
				}
			} catch ( Exception e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		}catch (Exception  e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}

	// Pages the operators and auditors other than the model owner, sorted by name descending, and
	// optionally filtered by the value found under the REPORT_NAME search column. The same query,
	// paged, also provides the total count.
	public static JSONObject getTechniciansTableData(JSONObject inputJSONObject,Long reportId,ClientRequest cReq)
	{
		JSONObject modalbody= new JSONObject();
		try
		{
			String tableviewid="TechnicianReportShare";
			JSONObject tableInputParams=inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams"): new JSONObject();
			JSONObject tableNavigate=inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate"): new JSONObject();
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			List<Map<String,Object>> userArray = new ArrayList<>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
			selectQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("AaaUser"),new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("ADSTechnicianDelegatedRoles"),new String[]{"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("ADSTechnicianDelegatedRoles"), Table.getTable("ADSRoles"),new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column("AaaLogin", "USER_ID"));
			selectQuery.addSelectColumn(new Column("AaaLogin", "NAME"));
			selectQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
			Criteria operatorsCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), new Object[]{UVHConstants.get("ROLE_OPERATOR"), UVHConstants.get("ROLE_AUDITOR")}, 8);
			operatorsCriteria = operatorsCriteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"),getModelOwner(reportId) , 1));
			String searchValue = JSONUtil.getObjectFromArray(tableInputParams.getJSONArray("searchData"), "searchColumn", "REPORT_NAME").optString("searchValue");
			Criteria searchCriteria = null;
			if(!searchValue.isEmpty())
			{
				searchCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchValue, 12, false);

			}

			selectQuery.setCriteria(DBUtil.combineCriteria(operatorsCriteria, searchCriteria));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), false));
			selectQuery.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
			

			DataSet dataSet = null;
			Connection connection = null;
			try 
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataSet != null && dataSet.next()) 
				{
					Map<String, Object> hashMap = new HashMap<>();
					String domainName = dataSet.getAsString("DOMAINNAME");
					hashMap.put("USER_ID", dataSet.getAsLong("USER_ID"));
					hashMap.put("TECHNICIAN_NAME", dataSet.getAsString("NAME"));
					// Logins in the fixed domain string show a localized domain label instead of
					// the raw domain name.
					hashMap.put("DOMAIN_NAME", domainName.equalsIgnoreCase("Log360 UEBA Authentication") ? cReq.getRb().getString("ueba.domain.log360_ueba_authentication") : domainName);
					userArray.add(hashMap);
				}
			} 
			catch (Exception e) 
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} 
			finally 
			{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
			modalbody = EmberTableConfig.getInstance().getEmberTableData(tableviewid, userArray, tableInputParams, tableNavigate, "USER_ID","technician_", cReq, "", null);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	// Builds the technician-selection popup: the configured layout with a localized title, the
	// paged technician table, and the number of technicians currently sharing the report.
	public static JSONObject getTechnicianPopupdata(JSONObject inputJSONObject,Long reportId,ClientRequest cReq){
		JSONObject popupData= new JSONObject();
		try
		{
			String popupid = "REPORT_SHARE_TECHNICIAN_DETAILS";
			JSONObject popupDetails= PopupConfig.getInstance().popupViewData(popupid,cReq.getRb());
				popupData=popupDetails.getJSONObject("popup_data");
				JSONObject modalheader=popupDetails.getJSONObject("modal_header");
				modalheader.put("popup_title",cReq.getRb().getString("ueba.custom_reports.select_technicians"));
				int enabledCount = shareTechniciansCount(reportId);
				JSONObject modalbody=getTechniciansTableData(inputJSONObject,reportId, cReq);
				modalbody.putOpt("usersCount",enabledCount);
				JSONObject modalcontent=new JSONObject();
				modalcontent.put("modal_header",modalheader);
				modalcontent.put("modal_body",modalbody);
				modalcontent.put("modal_footer",popupDetails.getJSONObject("modal_footer"));
				popupData.put("modal_content",modalcontent);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	// Counts the logins that share the report, with the owner left out by the query. Any error
	// returns 0.
	public static int shareTechniciansCount(long reportId)
	{
		try
		{	
			Criteria criteria = new Criteria(Column.getColumn("UserUEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			DataObject dataObject = getReportsSharedTechniciansDO(criteria);
			int count=0;
			if(!dataObject.isEmpty())
			{
				count = dataObject.size("AaaLogin");
			}
			return count;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return 0;
		}
	}

	// Returns the stored MODEL_NAME without localization, or an empty string when the model is
	// missing.
	public static String getModelName(Long modelId){
		String modelName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAReportModels", criteria);
			if(!dobj.isEmpty()){
				modelName = (String)dobj.getFirstRow("UEBAReportModels").get("MODEL_NAME");
			}
		}catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelName;
	}
	
	// Maps each found model id to its stored MODEL_NAME. Ids with no row are simply absent from
	// the map.
	public static Map<Long, String> getModelName(List<Object> modelIds){
		Map<Long, String> modelNames = new HashMap<>();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportModels"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAReportModels", "MODEL_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAReportModels", "MODEL_ID"), modelIds.toArray(), 8));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator itr = dObj.getRows("UEBAReportModels");
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				modelNames.put((Long)row.get("MODEL_ID"), (String)row.get("MODEL_NAME"));
			}
		}catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modelNames;
	}

	// Runs a native query from the database-specific implementation and collects its
	// COMPONENT_REPORT_ID column. preCheckAnomalyModelSave uses this set to block selecting those
	// reports.
	public static HashSet<Long> awsConfiguredReportIds() {
		DataSet dataset = null;
		Connection connection = null;
		HashSet<Long> awsReportIds = new HashSet<>();
		try {
			String query = DBUtil.getNativeQueryImpl().getCspAwsReportIds();
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset != null && dataset.next()) {
				awsReportIds.add(dataset.getAsLong("COMPONENT_REPORT_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return awsReportIds;
	}
	
}
