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

public class AnomalyModelingHandler {

	/**
	 * Builds one page of the anomaly model table for the current user. One query fetches the page
	 * of models and a second query fetches the details for just those models. The source names,
	 * enabled state, last run status, owner and access flag for each row are then worked out in
	 * memory.
	 */
	static JSONObject getAnomalyModelsTableData(
	        boolean isPredefinedModel,
	        JSONObject tableInputParams,
	        JSONObject tableNavigate,
	        ClientRequest cReq) {
	 
	    JSONObject tableData = new JSONObject();
	 
	    try {
	        ADSResourceBundle rb = cReq.getRb();
	        String tableviewid = "AnomalyModelsTable";
	        EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
	 
	        String searchColumn = null;
	        Object searchValue = null;
	       
	        String sortcolumn = tableInputParams.get("sortColumn").toString();
	        String sortorder = tableInputParams.get("sortOrder").toString();
	        int start = Integer.parseInt(tableNavigate.get("start").toString());
	        int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
	 
	        JSONArray searchData = tableInputParams.getJSONArray("searchData");
	        if (!searchData.isEmpty()) {
	            searchColumn = searchData.getJSONObject(0).getString("searchColumn");
	            searchValue = searchData.getJSONObject(0).getString("searchValue");
	        }
	 
	        SelectQuery modelListquery = anomalyModelsListQuery(isPredefinedModel, searchColumn, searchValue, sortcolumn, sortorder, start, range, cReq.languageSuffix(), cReq.getUserId());
	 
	        List<Map<String, Object>> anomalyModelsList = new ArrayList<Map<String, Object>>();
	        DBRetriever.executeQueryCV(modelListquery, anomalyModelsList);
	 
	        List<Long> modelIds = new ArrayList<Long>();
	        for (Map<String, Object> model : anomalyModelsList) {
	            modelIds.add(Long.parseLong(model.get("MODEL_ID").toString()));
	        }
	 
	        // Details are fetched only for the model ids on the current page, so all later dobj
	        // lookups are limited to these models.
	        SelectQuery modelsDetailsQuery = anomalyModelsDetailsQuery(modelIds, cReq.languageSuffix());
	        DataObject dobj = (DataObject) CommonUtil.getPersistence().get(modelsDetailsQuery);
	 
	        // The whole UEBAComponentsReports table is loaded once, so parent component rows can
	        // be found for every model on the page.
	        DataObject compReportDO = CommonUtil.getPersistence().get("UEBAComponentsReports", (Criteria) null);
	 
	        String enabled = rb.getString("ueba.common.enabled");
	        String disabled = rb.getString("ueba.common.disabled");
	        long userId = cReq.getUserId();
	        boolean isAdministrator = cReq.isAdmin();
	 
	        for (Map<String, Object> model : anomalyModelsList) {
	            Long modelId = Long.parseLong(model.get("MODEL_ID").toString());
	            model.put("MODEL_NAME", rb.getString(model.get("MODEL_NAME").toString()));
	            model.put("TOTAL_SHARED_TECHNICIANS", getTotalSharedTechnician(modelId, cReq));
	            model.put("IS_RISK_SCORING_ENABLED", ((Boolean) model.get("IS_RISK_SCORING_ENABLED")) ? enabled : disabled);
	 
	            Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), model.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
	            Iterator iter = dobj.getRows("UEBAReportSubCategoryMapping", criteria);
	 
	            List<Long> subCategoryIds = new ArrayList<Long>();
	            while (iter.hasNext()) {
	                Row row1 = (Row) iter.next();
	                subCategoryIds.add((Long) row1.get("SUB_CATEGORY_ID"));
	            }
	 
	            criteria = new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "MODEL_ID"),modelId , QueryConstants.EQUAL);
	            // A REPORT_SOURCE_ID of -1 is left out here, so such mappings add no source name
	            // and no entry to subCategoryReports.
	            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModelVsReportsSource", "REPORT_SOURCE_ID"), -1L, QueryConstants.NOT_EQUAL));
	            iter = dobj.getRows("UEBAReportModelVsReportsSource", criteria);
	 
	            StringBuilder source = new StringBuilder();
	            Map<Long, String> subCategoryReports = new HashMap<Long, String>();
	 
	            // No component report sources: list the sub-category report names for PAM360 models
	            if (!iter.hasNext() && !subCategoryIds.isEmpty()) {
	                // getRow returns a single row, so only one QueryMapping row for these
	                // sub-categories decides the product check. That check is for all of the
	                // model's sub-categories together.
	                Row row = dobj.getRow("QueryMapping", new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"),subCategoryIds.toArray(), QueryConstants.IN));
	                if (row != null && ((Long) row.get("PRODUCT_ID")).intValue() == ProductConstants.PRODUCT_ID_ME_PAM360) {
	                    for (Long subCategoryId : subCategoryIds) {
	                        row = dobj.getRow("SubCategory", new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL));
	                        source.append(row.get("SUB_CATEGORY_REPORT_NAME" + cReq.languageSuffix()));
	                        source.append(", ");
	                    }
	                }
	            }
	 
	            // Build each source report name, prefixed with up to two parent component levels
	            while (iter.hasNext()) {
	                Row sourceReportRow = (Row) iter.next();
	                StringBuilder reportName = new StringBuilder();
	 
	                criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "COMPONENT_REPORT_ID"),sourceReportRow.get("REPORT_SOURCE_ID"), QueryConstants.EQUAL);
	                Row compReportRow = (Row) dobj.getRow("UEBAComponentsReports", criteria);
	                reportName.append(compReportRow.get("DISPLAY_NAME" + cReq.languageSuffix()));
	 
	                criteria = new Criteria(Column.getColumn("UEBAComponentsReports", "PRODUCT_ID"),compReportRow.get("PRODUCT_ID"), QueryConstants.EQUAL);
	                criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "CATEGORY_ID"),compReportRow.get("PARENT_CATEGORY_ID"), QueryConstants.EQUAL));
	                // The parent is looked up one LEVEL above the current row, within the same
	                // product and under the row's PARENT_CATEGORY_ID. This lookup uses
	                // compReportDO, which holds the whole table. dobj holds only rows joined to
	                // the selected models, so their parents are usually absent from it.
	                criteria = criteria.and(new Criteria(Column.getColumn("UEBAComponentsReports", "LEVEL"),(Integer) compReportRow.get("LEVEL") - 1, QueryConstants.EQUAL));
	 
	                compReportRow = (Row) compReportDO.getRow("UEBAComponentsReports", criteria);
	                if (compReportRow != null) {
	                    // Each ancestor found is put in front of the name. Two levels give
	                    // "Grandparent - Parent - Report".
	                    reportName.insert(0, " - ");
	                    reportName.insert(0, compReportRow.get("DISPLAY_NAME" + cReq.languageSuffix()));
	                }
	 
	                // A second level is looked up only when the first parent was found, so at most
	                // two ancestors are added.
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
	                subCategoryReports.put((Long) sourceReportRow.get("SUB_CATEGORY_ID"),
	                        reportName.toString());
	            }
	 
	            // Cuts everything from the last comma onward, which drops the trailing ", " added
	            // after each name. For example "A, B, " becomes "A, B". With no names the cell
	            // shows "-".
	            model.put("SOURCE", source.length() > 0 ? source.substring(0, source.lastIndexOf(",")) : "-");
	 
	            criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), model.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
	            Row reportRow = (Row) dobj.getRow("UEBAReports", criteria);
	            // UEBA_REPORT_ID is replaced by the value read back from UEBAReports, cast to
	            // Long, before the row is handed to the table builder.
	            Long reportId = (Long) reportRow.get("UEBA_REPORT_ID");
	            model.put("UEBA_REPORT_ID", reportId);
	            boolean reportEnabled = (Boolean) reportRow.get("REPORT_ENABLED");
	 
	            // The report counts as enabled only if its group and category are enabled too
	            criteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"),reportRow.get("REPORT_CATEGORY_ID"),
	                    QueryConstants.EQUAL);
	            Row row = dobj.getRow("SubCategoryGroup", criteria);
	            // The enabled flag is ANDed down the chain from report to group to category. A
	            // disabled group or category therefore shows the report as disabled, even when its
	            // own REPORT_ENABLED is true.
	            reportEnabled &= (Boolean) row.get("REPORT_ENABLED");
	 
	            criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"),row.get("CATEGORY_ID"),
	                    QueryConstants.EQUAL);
	            row = dobj.getRow("CategoryTable", criteria);
	            reportEnabled &= (Boolean) row.get("REPORT_ENABLED");
	 
	            model.put("REPORT_ENABLED", reportEnabled);
	 
	            int lastRunStatus = -1;
	            Map<Integer, List<String>> unSuccessReports = new HashMap<>();
	           
	 
	            for (Long subCategoryId : subCategoryIds) {
	                criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
	                Row queryMapRow = (Row) dobj.getRow("QueryMapping", criteria);
	 
	                int status = (Integer) queryMapRow.get("LAST_RUN_STATUS");
	 
	                if (status != -1) {
	                    if (status == 0) {
	                        // A 0 (success) keeps the status 0 only while nothing else was seen
	                        // (-1 or 0); after any failure it becomes 2, a mix of success and
	                        // failure. For example, statuses 0, 0 give 0; statuses 0, 3 give 2.
	                        lastRunStatus = (lastRunStatus < 1) ? 0 : 2;
	                    } else {
	                        // A non-zero status gives 1 only while every status seen so far was
	                        // also non-zero; after any success it becomes 2. Statuses equal to -1
	                        // are skipped, so a model whose statuses are all -1 keeps -1.
	                        lastRunStatus = (lastRunStatus == -1 || lastRunStatus == 1) ? 1 : 2;
	 
	                        // This name is null when the sub-category had no component report
	                        // source row, and the null is still added to the list.
	                        String sourceReportName = subCategoryReports.get(queryMapRow.get("SUB_CATEGORY_ID"));
	                        // Failed reports are grouped under their status code, so each distinct
	                        // non-zero status gets its own list.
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
	            // The criteria is first built on UEBAReportModels to find the model's USER_ID. It
	            // is then replaced by a LOGIN_ID criteria on AaaLogin that uses that USER_ID.
	            criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
	                    Long.valueOf(((Long) dobj.getRow("UEBAReportModels", criteria).get("USER_ID"))), QueryConstants.EQUAL);
	            Row reportModelRow = dobj.getRow("AaaLogin", criteria);
	 
	            String domainName = (String) reportModelRow.get("DOMAINNAME");
	            // Users of the built-in "Log360 UEBA Authentication" domain are shown by name
	            // alone. Users of any other domain are shown as domain\name.
	            model.put("NAME", domainName.equals("Log360 UEBA Authentication") ? reportModelRow.get("NAME") : (domainName + "\\" + reportModelRow.get("NAME")));
	 
	            // A non-administrator is marked authorised only for models whose login matches
	            // their own user id. Administrators are always authorised.
	            if (!isAdministrator && userId != ((Long) reportModelRow.get("LOGIN_ID"))) {
	                model.put("iaAuthorised", false);
	            } else {
	                model.put("iaAuthorised", true);
	            }
	        }
	 
	        // The count is taken from the list query, so it follows the same filters as the shown
	        // page.
	        tableNavigate.put("totalcount", DBUtil.countofQuery(modelListquery));
	 
	        tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, anomalyModelsList, tableInputParams, tableNavigate, "MODEL_ID", null, cReq, "hover-type-2", null);
	 
	        if (isPredefinedModel) {
	            if (isAdministrator) {
	                // For predefined models, an administrator loses the action at index 2. A
	                // non-administrator gets no action list at all.
	                tableData.getJSONObject("tablenavigate").getJSONArray("actionsArray").remove(2);
	            } else {
	                tableData.getJSONObject("tablenavigate").remove("actionsArray");
	            }
	        }
 
	    } catch (Exception e) {
	        // Any failure is logged and swallowed. The caller then receives whatever tableData
	        // holds, which is an empty object if the failure came before line 222.
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    }
	 
	    return tableData;
	 
	}
	 
	/**
	 * Counts the technicians a model is shared with. Predefined models are matched by nothing
	 * here, so they count 0. A non-administrator is also limited to their own models. On any error
	 * the count falls back to 0.
	 */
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
	        // A size of -1 from the data object is treated as no rows.
	        techniciansCount = (dataObjectSize == -1) ? 0 : dataObjectSize;
	    } catch (Exception e) {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    }
	    return techniciansCount;
	}
	 
	/**
	 * Only the MODEL_NAME column can be searched or sorted, on its language-suffixed column. Any
	 * other search column is ignored, and any other sort column leaves the order unset.
	 */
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
        // The inner join with UserUEBAReports limits the list to models whose report is assigned
        // to this user.
        criteria = criteria.and(new Criteria(Column.getColumn("UserUEBAReports", "USER_ID"), userId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", "IS_PREDEFINED"), isPredefinedModel, QueryConstants.EQUAL));
        
        if (searchColumn!= null && searchColumn.equalsIgnoreCase("MODEL_NAME")) {
		    criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportModels", searchColumn + languageSuffix), searchValue, 12, false));
		}
		
		query.setCriteria(criteria);

		if (sortColumn!= null && sortColumn.equalsIgnoreCase("MODEL_NAME")) {
		    List<SortColumn> sortColumnsList = new ArrayList<>();
		    SortColumn modelNameSort = new SortColumn(Column.getColumn("UEBAReportModels", sortColumn + languageSuffix), sortOrder.equalsIgnoreCase("ASC"));
		    // MODEL_ID is a second sort key, so models with the same name keep a stable order
		    // across pages.
		    SortColumn modelIdSort = new SortColumn(Column.getColumn("UEBAReportModels", "MODEL_ID"), sortOrder.equalsIgnoreCase("ASC"));
		    sortColumnsList.add(modelNameSort);
		    sortColumnsList.add(modelIdSort);
		    query.addSortColumns(sortColumnsList);
		}

		query.setRange(new Range(from, size));

		return query;
	}

	/**
	 * Every join is a left join, so a model missing a source, a component report or a login still
	 * gives a row, with nulls in those columns.
	 */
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

	
}
