package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.predefinedreports.PredefinedReportsHandler;
import com.zoho.za.ueba.client.api.settings.risk.RiskHandler;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnomalyModelingHandler {
    
    static JSONArray reportsFilterData(JSONArray reportsList, ClientRequest cReq) {
        JSONArray filtersArray = new JSONArray();
        try {
            for (int i = 0; i < reportsList.length(); i++) {
                JSONObject report = reportsList.getJSONObject(i);
                JSONObject filterObject = reportFilterData(report.getLong("id"), cReq);
                JSONArray filterList = report.optJSONArray("filterList");
                JSONObject customReportData = new JSONObject();
                if ( filterList == null || filterList.isEmpty()) {
                    // If reportFilterData failed, it returned an empty object and this throws. The
                    // outer catch then ends the whole loop.
                    JSONObject customReportConfigData = filterObject.getJSONObject("customReportConfigData");
                    JSONObject relationalOperators = customReportConfigData.getJSONObject("relationalOperators");
                    JSONArray logicalOperators = customReportConfigData.getJSONArray("logicalOperators");
                    filterList = new JSONArray();
                    // At most two default filters are built, one from each of the first two filter
                    // columns. If no columns are found, the loop stops at once and filterList
                    // stays empty. Only the second filter shows the logical operator.
                    for(int j = 0; j < 2; j++) {
                        JSONObject componentColumn = customReportConfigData.getJSONArray("columnsArray").optJSONObject(j);
                        if ( componentColumn == null ) {
                            break;
                        }
                        JSONObject filter = new JSONObject();
                        filter.put("filterNo", j + 1);
                        filter.put("columnId", componentColumn.get("id").toString());
                        filter.put("searchColumn", componentColumn.get("columnName").toString());
                        // The column id is looked up in columnOperatorMap to get its data type.
                        // That type is the key into relationalOperators, and the first operator
                        // for the type becomes the default.
                        filter.put("searchType", relationalOperators.getJSONArray(customReportConfigData.getJSONObject("columnOperatorMap").get(filter.getString("columnId")).toString()).getJSONObject(0).get("id"));
                        filter.put("searchValue", "");
                        filter.put("operator", logicalOperators.getJSONObject(0).get("id"));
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
        // On failure an empty object is returned, with no customReportConfigData.
        return filterData;
    }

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
            // With no matching rows, the three structures are returned empty rather than left out.
            if (!dObj.isEmpty()) 
            {
                Iterator iterator = dObj.getRows("UEBAComponentsColumns");
                while (iterator.hasNext()) 
                {
                    Row row = (Row) iterator.next();
                    Long columnId = (Long) row.get("COMPONENT_COLUMN_ID");
                    String columnName = (String) row.get("COLUMN_NAME");
                    // The language suffix picks the localized display-name column.
                    String columnDisplayName = (String) row.get("COLUMN_DISPLAY_NAME" + languageSuffix);
                    // Every column is given data type 1, so all columns share the same set of
                    // relational operators.
                    Long columnDataType = 1L;
                    JSONObject columnObject = new JSONObject();
                    columnObject.put("COLUMN_ID", columnId);
                    columnObject.put("COLUMN_NAME", columnName);
                    columnObject.put("COLUMN_DISPLAY_NAME", columnDisplayName);
                    columnObject.put("COLUMN_DATA_TYPE", columnDataType);
                    // Priorities follow row order and start at 1. For three rows they are 1, 2 and
                    // 3.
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

    static JSONObject preCheckAnomalyModelSave(JSONObject modelData, ClientRequest cReq) {
        JSONObject object = new JSONObject();
        try {
            LogWriter.GENERAL.severe("preCheckAnomalyModelSave...");
            // Every failed check returns early with status false and an i18n message key in
            // errMsg. Status becomes true only if all checks pass.
            object.put("status", false);
            if (GeneralUtil.containsSpecialCharacter(modelData.getString("modelName"))) 
            {
                object.put("errMsg", "ueba.anomaly_modeling.model_name_special_characters");
                object.put("IS_AUDIT", true);
                return object;
            }
            // This applies only to an existing model (modelId other than -1) whose reporting is
            // being turned off. The criteria cover this model's report id and the custom module,
            // and the user and admin flag decide which reports count.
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
            // This must run before the checks below. It builds reportsSelectedObject, which lines
            // 193 and 237 read, and turns viewsRiskScores into an object keyed by viewId, which
            // line 297 reads as a JSON object. It can also fill in reportName, which line 201 then
            // validates.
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
            if (modelData.getBoolean("isRiskScoringEnabled") && !modelData.optBoolean("skipViewsRiskConfCheck") ) 
            {
                Map<String, Map<String, List<String>>> existingBaseMdlsViewsReportsMap = new HashMap<>();
                // With a null DataObject and the flag set to true, this call only collects
                // existing base models and their views and reports into the map. Nothing is added
                // here.
                baseModelsCreation(modelData, null, true, existingBaseMdlsViewsReportsMap);
                JSONArray duplicateCardNames = new JSONArray();
                checkRiskScoreConfCardNames(modelData, duplicateCardNames);
                if ( !duplicateCardNames.isEmpty() ) {
                    object.put("isCardNameDuplicatesErr", true);
                    object.put("cardNames", duplicateCardNames);
                    object.put("errMsg", "ueba.anomaly_modeling.duplicate_card_name_err");
                    object.put("IS_AUDIT", true);
                    return object;
                }
                // This is a warning, not an audit error, so IS_AUDIT is not set. When
                // skipViewsRiskConfCheck is true, this check and the card-name check are both
                // skipped.
                if ( !existingBaseMdlsViewsReportsMap.isEmpty() ) {
                    object.put("viewsRiskConfCardWarn", true);
                    object.put("baseMdlsViewsReportsMap", new JSONObject(existingBaseMdlsViewsReportsMap));
                    object.put("errMsg", "ueba.anomaly_modeling.views_riskconf_cards_warn_msg");
                    return object;
                }
            }
            if (modelData.getJSONObject("reportsSelectedObject") != null) {
                HashSet<Long> awsConfiguredReportIds = awsConfiguredReportIds();
                JSONObject reportsSelected = modelData.getJSONObject("reportsSelectedObject");
                for (String key : reportsSelected.keySet()) {
                    // Keys must parse as longs. A key that does not parse throws, which is caught
                    // below, so status stays false. A remap error is not marked IS_AUDIT.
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
                // PARAMS holds a JSON object whose REPORT_ID is compared as a string with the
                // selected report's "reportId". A row only matches when both that id and the
                // product id agree.
                String reportId = new JSONObject(dataset.getAsString(2)).get("REPORT_ID").toString();
                long productId = dataset.getAsLong(4);
                for(String compReportId : reportIds) {
                    JSONObject reportData = reportsData.getJSONObject(compReportId);
                    if ( reportData.getLong("PRODUCT_ID") == productId && reportData.get("reportId").toString().equals(reportId) ) {
                        reportData.put("SUB_CATEGORY_ID", dataset.getAsLong(3));
                        boolean isAlreadyDeleted = dataset.getAsBoolean(6);
                        // A plain model conflicts with ML reports and vice versa
                        if ( !isAlreadyDeleted && ( modelData.getBoolean("hasPlainModel") ^ !dataset.getAsBoolean(5) ) ) {
                            String productName = reportData.getString("componentName");
                            List<String> reports = productReportsMap.computeIfAbsent(productName, k -> new ArrayList<>());
                            reports.add(reportData.getString("name"));
                        }
                    }
                }
            }
        } catch(Exception error) {
            // After an error the map may hold only the conflicts found so far, and the caller
            // treats it as complete.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(error));
        } finally {
            // Closed in finally so the connection is released even when parsing a row fails.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return productReportsMap;
    }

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
            // This returns rather than continuing, so once a risk-score entry has no matching
            // view, no later entries are checked.
            if (viewData == null) {
                return;
            }
            JSONObject viewBaseModels = viewData.getJSONObject("viewBaseModels");
            Iterator<String> keys = viewBaseModels.keys();
            while (keys.hasNext()) {
                JSONArray baseModelArray = viewBaseModels.getJSONArray(keys.next());
                for (int i = 0; i < baseModelArray.length(); i++) {
                    // -1 marks a base model with no id yet, and it is left out of the card-name
                    // check.
                    Long baseModelId = baseModelArray.getJSONObject(i).optLong("BASE_MODEL_ID", -1L);
                    if (!baseModelId.equals(-1L)) {
                        baseModelIds.add(baseModelId);
                    }
                }
            }
            // A missing cardId is passed as -1.
            if (!RiskHandler.isCardNameUsable(viewRiskScoreConf.optLong("cardId", -1L), viewRiskScoreConf.getString("cardName"), baseModelIds)) {
                duplicateCardNames.put(viewRiskScoreConf.getString("cardName"));
            }
        }
    }

    /**
     * The steps run in this order because each one adds to modelData or to the shared DataObjects
     * that the later steps use. Any exception returns false.
     */
    static boolean saveAnomalyModel(JSONObject modelData, ClientRequest cReq) 
    {
        boolean status = false;
        try 
        {
            DataObject newDObj = CommonUtil.getPersistence().constructDataObject();
            // This holds rows for the empty-model case and is passed to the report, subcategory,
            // card and report-model steps.
            DataObject emptyModelDObj = DataAccess.constructDataObject();
            DataObject columnsPivotColumnsDO = CommonUtil.getPersistence().get(getColumnAndItsMappingsDataQuery());
            List<String> localList = UEBAI18N.getLocalesList();
            Map<String, ADSResourceBundle> localesRb = UEBAI18N.getInstance().getLocalesRb();
            JSONArray productsArray = ProductUtil.getProducts(AnomalyModelingUtil.COMPONENT_NAMES);
            createSubCategoryGroup(modelData, localList);
            createQueryMapping(modelData, productsArray, localList, cReq.languageSuffix());
            addOrUpdateUebaColumnsAndPivotColumns(modelData, columnsPivotColumnsDO, localList);
            baseModelsCreation(modelData, newDObj, false, null);
            addOrUpdateUebaReport(modelData, newDObj, emptyModelDObj, localList, cReq.getUserId());
            createUebaReportSubcatMap(modelData, newDObj, emptyModelDObj);
            createCvAndCvBaseModelMapping(modelData, newDObj);
            createUebaReportColumnMap(modelData, columnsPivotColumnsDO);
            addOrUpdateCardAndCardBaseModelMap(modelData, newDObj, emptyModelDObj, localList, localesRb, cReq);
            addOrUpdateUEBAReportModel(modelData, newDObj, emptyModelDObj, localList, cReq);
            LogWriter.GENERAL.info("Model DO - INSERT:" + newDObj.toString());
            // Column and pivot-column changes are persisted before the new model rows are added.
            CommonUtil.getPersistence().update(columnsPivotColumnsDO);
            CommonUtil.getPersistence().add(newDObj);
            // This runs only after both persistence calls succeed.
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
    
    /**
     * This turns request arrays into objects keyed by id. If two entries share an id, the later
     * one wins. timePivotField is required, while the user and host pivot fields are optional.
     * Because viewsRiskScores is replaced in place, a second call fails at line 393. That failure
     * is caught and logged, so the earlier conversions stay in place.
     */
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
            // When reporting is off and no report name was given, a name is made from the model
            // name. For example, model "Logins" gets report "Logins Report".
            if ( !modelData.getBoolean("isReportingEnabled") && modelData.get("reportName").toString().isEmpty() ) {
                modelData.put("reportName", modelData.get("modelName") + " Report");
            }
            JSONArray viewRiskScores = modelData.getJSONArray("viewsRiskScores");
            JSONObject viewRiskScoresObject = new JSONObject();
            for ( int i = 0; i < viewRiskScores.length(); i++ ) {
                viewRiskScoresObject.put(viewRiskScores.getJSONObject(i).get("viewId").toString(), viewRiskScores.getJSONObject(i));
            }
            modelData.put("viewsRiskScores", viewRiskScoresObject);
        } catch ( Exception ex ) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
    }
}
