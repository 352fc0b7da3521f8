package com.zoho.za.ueba.client.api.settings.anomalymodeling;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintains anomaly-model settings: it re-keys pivot and report column mappings, drops pivots no
 * longer used, and finds or creates the base models each view needs. Every method logs and
 * swallows its own exceptions, so callers never see a failure.
 */
public class AnomalyModelingHandler {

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
        try {
            // Pivot columns.
            Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), oldColumnId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.IN));
            Iterator<?> itr = columnsPivotColumnsDO.getRows("UEBAPivotColumns", criteria);
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), row.get("SUB_CATEGORY_ID"), QueryConstants.EQUAL));
                // If the new column id already has a pivot row for the same sub category, the old
                // row's values are copied onto it rather than re-keying the old row. This keeps
                // one row per (column, sub category). The old row is left as it is.
                Row existingColumnIdRow = columnsPivotColumnsDO.getRow("UEBAPivotColumns", criteria);
                if (existingColumnIdRow != null) {
                    existingColumnIdRow.set("CHILD_COLUMN_ID", row.get("CHILD_COLUMN_ID"));
                    existingColumnIdRow.set("COLUMN_NAME", row.get("COLUMN_NAME"));
                    columnsPivotColumnsDO.updateRow(existingColumnIdRow);
                }
                else {
                    // No row exists yet for the new id in this sub category, so the old row is
                    // re-keyed in place.
                    row.set("COLUMN_ID", uebaColumnId);
                    columnsPivotColumnsDO.updateRow(row);
                }
            }
            // Report fields
            criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.IN);
            itr = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
            while (itr.hasNext()) {
                // Visits every report mapped to any of the given sub categories and moves that
                // report's columns from the old id to the new one.
                criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), ((Row) itr.next()).get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), oldColumnId, QueryConstants.EQUAL));
                Iterator<?> itr1 = columnsPivotColumnsDO.getRows("UEBAReportColumnsReRev", criteria);
                while (itr1.hasNext()) {
                    Row row = (Row)itr1.next();
                    criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL));
                    Row existingColumnIdRow = columnsPivotColumnsDO.getRow("UEBAReportColumnsReRev", criteria);
                    // As with pivots, an existing row for the new id takes over the old row's
                    // settings, so a report never holds the column twice.
                    if (existingColumnIdRow != null) {
                        existingColumnIdRow.set("REPORT_VISIBLE", row.get("REPORT_VISIBLE"));
                        existingColumnIdRow.set("REPORT_DEFAULT_VISIBLE", row.get("REPORT_DEFAULT_VISIBLE"));
                        existingColumnIdRow.set("MANDATORY", row.get("MANDATORY"));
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
                    // The id is marked as processed before the recursive call. This stops a report
                    // chain that leads back to this sub category from recursing without end.
                    processedSubCatIds.add(subCategoryId);
                    criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
                    itr = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
                    while (itr.hasNext()) {
                        Row row = (Row)itr.next();
                        criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"), QueryConstants.EQUAL);
                        // Both exclusions keep the recursion to sub categories reached only
                        // through a shared report. Ids already handled and ids in the current
                        // batch are never revisited.
                        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), processedSubCatIds.toArray(), QueryConstants.NOT_IN));
                        criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryIds.toArray(), QueryConstants.NOT_IN));
                        Iterator<?> itr1 = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
                        Set<Long> ids = new HashSet<Long>();
                        while (itr1.hasNext()) {
                            ids.add((Long) ((Row) itr1.next()).get("SUB_CATEGORY_ID"));
                        }
                        // Recursion happens only when a new sub category was found. The processed
                        // set only grows, so the walk always ends.
                        if (!ids.isEmpty()) {
                            reMapPivotsAndReportColumnMapToNewColumnId(uebaColumnId, oldColumnId, ids, processedSubCatIds, columnsPivotColumnsDO);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Changes already made on the DataObject stay in place when a later step throws.
            // Nothing is rolled back.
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
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
            // Collects the other reports that share this sub category. Their use of the column
            // decides whether the pivot can go.
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), uebaReportId, QueryConstants.NOT_EQUAL));
            Iterator<?> itr = columnsPivotColumnsDO.getRows("UEBAReportSubCategoryMapping", criteria);
            Set<Long> ids = new HashSet<Long>();
            while (itr.hasNext()) {
                ids.add((Long)((Row)itr.next()).get("UEBA_REPORT_ID"));
            }
            criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), ids.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAReportColumnsReRev", "COLUMN_ID"), uebaColumnId, QueryConstants.EQUAL));
            itr = columnsPivotColumnsDO.getRows("UEBAReportColumnsReRev", criteria);
            // The pivot row for this sub category is deleted only when none of the other reports
            // still lists the column.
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
        try {
            JSONObject reportsData = modelData.getJSONObject("reportsSelectedObject");
            JSONArray viewsArray = modelData.getJSONArray("views");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
            query.addSelectColumn(Column.getColumn("ModelTable", "*"));
            query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "*"));
            // The left join keeps base models that have no card mapping. A model can then be
            // matched even when no card uses it yet.
            query.addJoin(new Join("ModelTable", "UEBACardBaseModelMapping", new String[] {"BASE_MODEL_ID"}, new String[] {"BASE_MODEL_ID"}, Join.LEFT_JOIN));
            DataObject baseModelDObject = CommonUtil.getPersistence().get(query);
            // Maps each base model id used by this anomaly model to the IS_DELETED flag it was
            // matched with.
            HashMap<Integer, Boolean> anomMdlBaseModelIds = new HashMap<>();
            for(int i = 0; i < viewsArray.length(); i++) {
                baseModelsCreation(modelData, reportsData, viewsArray.getJSONObject(i), newDObj, baseModelDObject, anomMdlBaseModelIds, isAnomalyModelPreCheck, existingBaseMdlsViewsReportsMap);
            }
            modelData.putOpt("anomMdlBaseModelIds", anomMdlBaseModelIds);
            // A pre-check never persists. The update is also skipped when nothing changed, for
            // example when no blank ENTITY_MAPPING was filled.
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
        try {
            JSONArray columnList = null;
            if(viewData.has("patternList")) {
                columnList = viewData.optJSONArray("patternList");
            }
            else {
                columnList = viewData.getJSONArray("columnList");
            }
            // anomalyType and frequency arrive zero-based and are shifted by one. For example,
            // anomalyType 2 gives reportType 3, the pattern type.
            int reportType = viewData.getInt("anomalyType")+1;
            int frequency = viewData.getInt("frequency")+1;
            boolean seasonality = viewData.getBoolean("seasonality");
            int mapAnomalies = viewData.optInt("mapAnomaliesValue");
            JSONObject viewBaseModels = new JSONObject();
            JSONObject pivots = modelData.getJSONObject("pivots");
            JSONObject pivotFieldsObject = pivots.getJSONObject("pivotFieldsObject");
            // Defaults are algorithm 1 and encoding 1. Type 4 uses 0/0, type 3 uses 2/0, and type
            // 2 uses 3/0 with seasonality or 1/3 without. Types 3 and 4 also force priority
            // (frequency) to 0.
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
            int criteriaType;
            // Pattern views always get -1. Several columns give 2. A single column gives its value
            // minus one, so "1" gives 0 and "2" gives 1. The value is stored on the view as
            // CRITERIA_TYPE.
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
                // During a pre-check, reports without a SUB_CATEGORY_ID are skipped. Otherwise
                // they are processed with sub category -1.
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
                            JSONArray patternSubCategorIds = patternObj.optJSONArray("subcategoryIds");
                            if(patternSubCategorIds != null) {
                                Boolean isPatternPresent = false;
                                // Pattern sub category ids are cast straight to int. A non-Integer
                                // entry throws, and the outer catch then abandons the whole view.
                                for (Object id: patternSubCategorIds) {
                                    if ((int)id == subCategoryId) {
                                        isPatternPresent = true;
                                        break;
                                    }
                                }
                                // The pattern does not apply to this sub category, so no base
                                // model is added to this report's array for it.
                                if(!isPatternPresent) {
                                    continue;
                                }
                            }
                            // For a split parent, only this sub category's model is looked up with
                            // IS_DELETED true. The lookup then matches only deleted base models.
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
                            for(int k = 0; k < pattern.length(); k++) {
                                String pivotFieldId = pattern.getJSONObject(k).get("id").toString();
                                JSONObject pivotField = pivotFieldsObject.getJSONObject(pivotFieldId);
                                // FEATURE_LIST holds the report's pivot names joined by commas, in
                                // pattern order. For example, pivots named a and b give "a,b".
                                if(feature.length() == 0) {
                                    feature.append(pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                                }
                                else {
                                    feature.append(",").append(pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                                }
                            }
                            baseModelObject.put("FEATURE_LIST", feature.toString());
                            if(mapAnomalies > 0) {
                                JSONObject pivotField;
                                // A value of 1 maps anomalies to the user pivot. Any other
                                // positive value maps them to the host pivot.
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
                            int value = Integer.parseInt(columnList.get(j).toString());
                            JSONObject pivotField;
                            // A column value of 1 means the user pivot and anything else the host
                            // pivot. The same pivot name serves as both feature and entity
                            // mapping.
                            if(value == 1) {
                                pivotField = pivots.getJSONObject("userPivotField");
                            }
                            else {
                                pivotField = pivots.getJSONObject("hostPivotField");
                            }
                            baseModelObject.put("FEATURE_LIST", pivotField.getJSONObject("pivotFieldReportsMap").getJSONObject(compReportId).get("pivotName"));
                            baseModelObject.put("ENTITY_MAPPING", baseModelObject.getString("FEATURE_LIST"));
                        }
                        // A false result means a matching model already exists, or the lookup
                        // failed. In a pre-check, a new view reusing a model that already has a
                        // card mapping is reported to the caller.
                        if (!createBaseModel(baseModelObject, newDObj, baseModelDObject, anomMdlBaseModelIds, isAnomalyModelPreCheck, isDeleted)) {
                            if (isAnomalyModelPreCheck) {
                                // BASE_MODEL_ID is present here only because createBaseModel
                                // copies it onto the object when it finds a match.
                                Criteria existingBMCriteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), baseModelObject.getInt("BASE_MODEL_ID"), QueryConstants.EQUAL);
                                if (baseModelDObject.getRows("UEBACardBaseModelMapping", existingBMCriteria).hasNext()) {
                                    Long viewId = viewData.getLong("viewId");
                                    JSONObject viewRiskConf = viewsRiskScores.optJSONObject(viewId.toString());
                                    if (viewRiskConf != null && viewRiskConf.optBoolean("isNew")) {
                                        Map<String, List<String>> productReportsMap = existingBaseMdlsViewsReportsMap.computeIfAbsent(viewRiskConf.getString("viewName"), viewName -> new HashMap<>());
                                        String productName = reportData.getString("componentName");
                                        List<String> reports = productReportsMap.computeIfAbsent(productName, productKey -> new ArrayList<>());
                                        // Report names are kept once per product, even when
                                        // several columns or patterns hit the same existing model.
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
        // Also stays false when an exception is caught, so callers cannot tell a failure apart
        // from an existing model.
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
            // A model matches only when all six fields agree, IS_DELETED included. A deleted and a
            // live model with the same features are therefore distinct.
            Criteria rowCriteria = subCategoryCriteria.and(algorithmCriteria).and(encodingCriteria).and(featureListCriteria).and(priorityCriteria).and(deleteCriteria);
            Row row = baseModelDObject.getRow("ModelTable", rowCriteria);
            if(row != null) {
                baseModelObject.put("BASE_MODEL_ID", row.get("BASE_MODEL_ID"));
                // Only matched models are recorded in this map. Newly created rows are not added
                // here.
                anomMdlBaseModelIds.put(((Integer) row.get("BASE_MODEL_ID")).intValue(), isDeleted);
                // An existing model's entity mapping is filled in only when blank, and never
                // during a pre-check. A null ENTITY_MAPPING throws here, and the exception is
                // logged.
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
                row.set("IS_DELETED", Boolean.FALSE);
                newDObj.addRow(row);
                // Fills in the generated BASE_MODEL_ID on the pending row, so the id can be
                // returned before the DataObject is persisted.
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

}
